package R;

import android.util.Log;

import tasks.CallbackTask;
import helper.KeepAliveScheduler;

/**
 * Derives the key on the running thread and posts either the key or the error, tagged with
 * requestId, to the session handler.
 */
public final class PassphraseDeriver implements Runnable {

    public final boolean alreadyHashed;

    public final String passphrase;

    public final CallSession session;

    public final int requestId;

    public PassphraseDeriver(boolean z, String str, CallSession callSession, int i) {
        this.alreadyHashed = z;
        this.passphrase = str;
        this.session = callSession;
        this.requestId = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        long startTime = System.currentTimeMillis();
        String hex = this.passphrase;
        boolean z = this.alreadyHashed;
        CallSession callSession = this.session;
        int i = this.requestId;
        // A passphrase flagged as already hashed is passed through unchanged.
        if (!z) {
            try {
                String key = KeepAliveScheduler.deriveKey(hex);
                hex = key;
            } catch (Throwable th) {
                Log.e("RoomTalk.Session", "口令派生失败", th);
                // On failure only the error is posted, and no key task follows.
                callSession.handler.post(new CallbackTask(i, callSession, th));
                return;
            }
        }
        // The logged time covers derivation only and is near zero when the value was already
        // hashed.
        Log.i("RoomTalk.Session", "口令派生完成，耗时 " + (System.currentTimeMillis() - startTime) + "ms");
        callSession.handler.post(new DerivedKeyTask(i, callSession, hex));
    }
}
