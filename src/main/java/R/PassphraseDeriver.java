/*
 * Runnable that turns a passphrase into its derived hex key on whatever thread runs it and posts
 * the outcome back on the session's handler, carrying the caller's requestId unchanged. When
 * alreadyHashed is true the passphrase is used as the key and derivation is skipped.
 */
package R;

import android.util.Log;

import tasks.CallbackTask;
import helper.KeepAliveScheduler;

public final class PassphraseDeriver implements Runnable {

    public final boolean alreadyHashed;

    public final String passphrase;

    public final CallSession session;

    public final int requestId;

    public PassphraseDeriver(boolean alreadyHashed, String passphrase, CallSession callSession, int requestId) {
        this.alreadyHashed = alreadyHashed;
        this.passphrase = passphrase;
        this.session = callSession;
        this.requestId = requestId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        long startTime = System.currentTimeMillis();
        String hex = this.passphrase;
        boolean alreadyHashed = this.alreadyHashed;
        CallSession callSession = this.session;
        int requestId = this.requestId;
        if (!alreadyHashed) {
            try {
                hex = KeepAliveScheduler.deriveKey(hex);
            } catch (Throwable e) {
                Log.e("RoomTalk.Session", "口令派生失败", e);
                // On failure only the error task is posted and the method returns, so no key task
                // follows.
                callSession.handler.post(new CallbackTask(requestId, callSession, e));
                return;
            }
        }
        // The elapsed time covers derivation only when it ran; an already hashed input logs close
        // to 0 ms.
        Log.i("RoomTalk.Session", "口令派生完成，耗时 " + (System.currentTimeMillis() - startTime) + "ms");
        callSession.handler.post(new DerivedKeyTask(requestId, callSession, hex));
    }
}
