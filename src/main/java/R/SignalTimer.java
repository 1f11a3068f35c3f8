/*
 * Signalling-client timer whose mode selects one of five jobs. Mode 0 polls every 2 s until the
 * network is ready, then connects. Mode 1 runs a heartbeat tick. Mode 2 runs a deferred reconnect.
 * Mode 3 calls the primary provider and rearms the heartbeat. Any other mode schedules a
 * reconnect. Each job reads and writes shared SignalClient fields and checks active, so a stopped
 * client ignores any timer still queued.
 */
package R;

import android.util.Log;

public final class SignalTimer implements Runnable {
    public final int mode;
    public final SignalClient signal;

    public SignalTimer(int mode, SignalClient signal) {
        this.mode = mode;
        this.signal = signal;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                // The task reference is cleared on entry. A new task is stored only when another
                // poll is scheduled.
                this.signal.networkRetryTask = null;
                if (this.signal.active) {
                    if ((Boolean) this.signal.networkReady.invoke()) {
                        Log.i("RoomTalk.Signal", "网络就绪 → 发起连接");
                        // A fresh connect after waiting for the network starts with no failures
                        // counted.
                        this.signal.failCount = 0;
                        this.signal.connect();
                        return;
                    } else {
                        if (this.signal.networkRetryTask != null) {
                            this.signal.mainHandler.removeCallbacks(this.signal.networkRetryTask);
                        }
                        SignalClient signalClient = this.signal;
                        // A new runnable is posted rather than this one, and it is stored so that
                        // it can be cancelled later.
                        SignalTimer signalTimer = new SignalTimer(0, this.signal);
                        signalClient.networkRetryTask = signalTimer;
                        this.signal.mainHandler.postDelayed(signalTimer, 2000L);
                        return;
                    }
                }
                return;
            case 1:
                // Each heartbeat tick clears its own reference. The client's heartbeat scheduler
                // is expected to arm the next one.
                this.signal.heartbeatTask = null;
                if (this.signal.active) {
                    // The flag is set true whenever this tick sends a ping. Finding it still true
                    // on the next tick is treated as a missed reply.
                    if (this.signal.heartbeatAcked) {
                        // State works as a grace counter. Just after connecting, each missed reply
                        // uses up one chance instead of failing. For example, a state of 2
                        // survives two missed replies, and the third declares the link dead.
                        if (this.signal.state > 0) {
                            SignalClient signalClient = this.signal;
                            int remaining = signalClient.state - 1;
                            signalClient.state = remaining;
                            Log.w("RoomTalk.Signal", "刚连上，宽限期内不判死（还剩 " + remaining + " 次探活机会）");
                            this.signal.adjustHeartbeat();
                            this.signal.heartbeatAcked = true;
                            this.signal.send("{\"type\":\"ping\"}");
                            this.signal.scheduleHeartbeat();
                            return;
                        }
                        Log.w("RoomTalk.Signal", "心跳无应答，判定连接已死");
                        this.signal.adjustHeartbeat();
                        // A missed reply with no grace left goes to the same reconnect path that a
                        // closed connection uses.
                        this.signal.scheduleReconnect("心跳无应答");
                        return;
                    }
                    // A ping is sent and the flag is armed, so the next tick can tell whether a
                    // reply came back.
                    this.signal.heartbeatAcked = true;
                    this.signal.send("{\"type\":\"ping\"}");
                    this.signal.scheduleHeartbeat();
                    return;
                }
                return;
            case 2:
                // A disconnect() since this was posted has connected already and cleared the flag.
                if (!this.signal.reconnectPending) return;
                // The flag is cleared before connecting, so a repeat of this timer posted later
                // does nothing.
                this.signal.reconnectPending = false;
                if (this.signal.active) {
                    this.signal.connect();
                    return;
                }
                return;
            case 3:
                if (this.signal.active) {
                    this.signal.primaryProvider.invoke();
                    this.signal.scheduleHeartbeat();
                    return;
                }
                return;
            default:
                // Every mode above 3 falls through to here.
                this.signal.scheduleReconnect("连接被关闭");
                return;
        }
    }
}
