/*
 * Drives two repeating jobs on the session handler, selected by mode. Mode 0 refreshes the call
 * clock once a second. Any other mode launches a stats collection every 30 seconds for as long as
 * a peer connection exists, and clears session.trustTask once it is gone.
 */
package R;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import app.call2.CallUiTask;

public final class CallTimer implements Runnable {
    public final int mode;
    public final CallSession session;

    public CallTimer(CallSession session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                // Elapsed whole seconds are shown as minutes:seconds. For example, 125 s becomes
                // "02:05". Past 99 minutes the minutes field simply grows wider.
                long sec = (System.currentTimeMillis() - this.session.startedAt) / 1000;
                if (this.session.activity != null) {
                    this.session.activity.runOnMain(new CallUiTask(this.session.activity, String.format("%02d:%02d", sec / 60, sec % 60), 0));
                }
                // Reposting itself keeps the clock ticking until something removes this runnable
                // from the handler.
                this.session.handler.postDelayed(this, 1000L);
                return;
            default:
                // With no peer connection the loop stops without reposting, and the session's
                // reference to it is dropped.
                if (this.session.media.pc == null) {
                    this.session.trustTask = null;
                    return;
                } else {
                    BuildersKt.launch(this.session.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> new RtcStatsCollector(this.session).invoke(cont));
                    this.session.handler.postDelayed(this, 30000L);
                    return;
                }
        }
    }
}
