/*
 * Runnable that carries one deferred callback. Kind 0, set by the AssetFetcher constructor,
 * forwards an index and payload to the fetcher's FetchCallback. Kind 1, set by the CallSession
 * constructor, reports a passcode failure to the session.
 */
package tasks;

import R.CallSession;

import com.dravevio.android.MainActivity;

import java.io.Serializable;

public final class CallbackTask implements Runnable {
    /**
     * Fixed by whichever constructor ran; run casts target according to it, so kind and target's
     * type always match.
     */
    public final int kind;
    public final Object target;
    public final int index;
    public final Serializable payload;

    public CallbackTask(AssetFetcher target, int index, Serializable payload) {
        this.kind = 0;
        this.target = target;
        this.index = index;
        this.payload = payload;
    }

    public CallbackTask(int index, CallSession target, Throwable payload) {
        this.kind = 1;
        this.target = target;
        this.index = index;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((AssetFetcher) this.target).callback.onResult(this.index, this.payload);
                return;
            default:
                CallSession session = (CallSession) this.target;
                // Only a failure for the request index the session still holds is acted on; a task
                // carrying any other index does nothing.
                if (this.index == session.passcodeRequest) {
                    session.clearPasscode();
                    MainActivity mainActivity = session.activity;
                    if (mainActivity != null) {
                        mainActivity.postEvent("Passcode processing failed: " + CallSession.describeError((Throwable) this.payload));
                    }
                }
                return;
        }
    }
}
