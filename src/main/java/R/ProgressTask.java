/*
 * One runnable type serves two progress updates, and the constructor's parameter order picks the
 * mode. Mode 0 stores call progress text if the session generation still matches. Mode 1 shows a
 * sending-percentage notice on the activity.
 */
package R;

import com.dravevio.android.MainActivity;

public final class ProgressTask implements Runnable {
    public final int mode;
    public final CallSession session;
    /**
     * In mode 0 this is a session generation. In mode 1 it is the percentage shown to the user.
     */
    public final int token;
    public final String text;

    public ProgressTask(int token, CallSession session, String text) {
        this.mode = 0;
        this.token = token;
        this.session = session;
        this.text = text;
    }

    public ProgressTask(CallSession session, String text, int token) {
        this.mode = 1;
        this.session = session;
        this.text = text;
        this.token = token;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                // An update posted for an older generation, or after the session stopped being
                // live, is dropped.
                if (this.token != this.session.generation || !this.session.live) {
                    return;
                }
                this.session.progressText = this.text;
                SignalClient signalClient = this.session.signal;
                // The text is always stored, but the peer is notified only while signalling is
                // connected.
                if (signalClient != null && signalClient.isConnected()) {
                    this.session.notifyProgress();
                    return;
                }
                return;
            default:
                MainActivity mainActivity = this.session.activity;
                if (mainActivity == null) {
                    return;
                }
                // Example: text "a.jpg" with token 42 shows "Sending a.jpg 42%".
                mainActivity.postNotice("Sending " + this.text + " " + this.token + "%");
                return;
        }
    }
}
