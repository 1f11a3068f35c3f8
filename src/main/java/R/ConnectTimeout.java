/*
 * Runs once when a signalling connect attempt has taken too long, and cancels the socket if that
 * attempt is still the current one and has not connected.
 */
package R;

import android.util.Log;

import okhttp3.WebSocket;

public final class ConnectTimeout implements Runnable {
    public final SignalClient signal;
    public final int token;

    public ConnectTimeout(int token, SignalClient signal) {
        this.signal = signal;
        this.token = token;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The pending-timeout reference is cleared first, so the client no longer holds a finished
        // timer even when the check below returns early.
        this.signal.connectTimeout = null;
        // The token is the generation captured when the attempt started. A timer left over from an
        // older attempt finds a newer generation and does nothing.
        if (!this.signal.active || this.signal.connected || this.token != this.signal.generation) {
            return;
        }
        Log.w("RoomTalk.Signal", "连接建立超时（15000ms 没连上），主动放弃这次握手");
        try {
            WebSocket webSocket = this.signal.socket;
            if (webSocket != null) {
                // Cancelling the call ends the attempt; onFailure then schedules the reconnect.
                // Errors from cancel are ignored.
                webSocket.cancel();
            }
        } catch (Throwable ignored) {
        }
    }
}
