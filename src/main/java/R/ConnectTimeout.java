package R;

import android.util.Log;

import checks.Checks;

import net.DataChannelHolder;

/**
 * Abandons a signalling handshake that is still not connected when this fires.
 */
public final class ConnectTimeout implements Runnable {
    public final SignalClient signal;
    public final int token;

    public ConnectTimeout(int token, SignalClient signal) {
        this.signal = signal;
        this.token = token;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.signal.connectTimeout = null;
        // The token ties this timeout to one connect attempt; after a newer attempt raises the
        // generation, it does nothing.
        if (!this.signal.active || this.signal.connected || this.token != this.signal.generation) {
            return;
        }
        Log.w("RoomTalk.Signal", "连接建立超时（15000ms 没连上），主动放弃这次握手");
        try {
            DataChannelHolder dataChannelHolder = this.signal.socket;
            if (dataChannelHolder != null) {
                Checks.checkNotNull(dataChannelHolder.writer);
                // Closing the writer ends the attempt. Errors from close are ignored.
                dataChannelHolder.writer.close();
            }
        } catch (Throwable th) {
        }
    }
}
