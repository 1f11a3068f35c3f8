/*
 * Carries a derived room key back to its session; run applies it only while its request number is
 * still the session's latest, so a slow derivation never overwrites roomId.
 */
package R;

/**
 * Main thread: the room key derived by PassphraseDeriver. Only the latest request continues the
 * join; a result for an older passcode is dropped.
 */
public final class DerivedKeyTask implements Runnable {
    public final int requestId;
    public final CallSession session;
    public final String hex;

    public DerivedKeyTask(int requestId, CallSession session, String hex) {
        this.requestId = requestId;
        this.session = session;
        this.hex = hex;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Example: requests 1 and 2 are in flight and 1 finishes last; its task sees
        // passcodeRequest 2 and returns without touching roomId.
        if (this.requestId != this.session.passcodeRequest) {
            return;
        }
        this.session.roomId = this.hex;
        this.session.connectSignal();
    }
}
