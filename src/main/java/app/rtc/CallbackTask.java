/*
 * Runnable whose kind code decides whether it starts a renegotiation coroutine or fires one of the
 * session's optional callbacks. PeerConnectionObserver posts kinds 2 and 3 to the session's
 * mainHandler for remote tracks. Each callback is read from the session when run executes, not
 * when the task is built, and is skipped if it is null at that moment.
 */
package app.rtc;

import R.SessionTask;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class CallbackTask implements Runnable {
    public final int kind;
    public final CallMedia session;

    public CallbackTask(CallMedia callMedia, int kind) {
        this.kind = kind;
        this.session = callMedia;
    }

    // 0: renegotiate, 1: channel open callback, others: remote track callback
    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CallMedia callMedia = this.session;
                // Launches in the session's own scope, the same launch that onRenegotiationNeeded
                // performs.
                BuildersKt.launch(callMedia.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new RenegotiationJob(callMedia));
                return;
            case 1:
                SessionTask callback = this.session.onChannelOpen;
                if (callback != null) {
                    callback.invoke();
                    return;
                }
                return;
            case 2:
                SessionTask trackCallback = this.session.onRemoteTrack;
                if (trackCallback != null) {
                    trackCallback.invoke();
                    return;
                }
                return;
            default:
                SessionTask videoCallback = this.session.onRemoteTrack;
                if (videoCallback != null) {
                    videoCallback.invoke();
                    return;
                }
                return;
        }
    }
}
