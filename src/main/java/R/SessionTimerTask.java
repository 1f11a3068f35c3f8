/*
 * Runs one delayed session action chosen by mode, which is fixed at construction: 0 tries to
 * recover P2P after the data channel closed, 1 is the unanswered-call timeout, 2 prewarms the
 * WebRTC factory, 3 ends the call because the other side left, 4 retries the connection, 5
 * restarts ICE after an 8-second wobble, and any other value is the ICE check that rebuilds the
 * peer. Every branch works on the shared CallSession and its media object. Modes 0 and 5 and the
 * default first clear the session flag or task field that marks them as pending.
 */
package R;

import android.util.Log;

import org.webrtc.PeerConnection;

/**
 * Session timer callbacks; mode selects the action.
 */
public final class SessionTimerTask implements Runnable {
    public final int mode;
    public final CallSession session;

    public SessionTimerTask(CallSession session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                // Cleared before the early return, so recovery can be requested again even when no
                // restart happens.
                this.session.recovering = false;
                // Nothing to recover when there is no peer or the media already reports ready.
                if (this.session.peerId == null || this.session.media.isReady()) {
                    return;
                }
                Log.i("RoomTalk.Session", "DC 关闭后主动 ICE 重启，尝试恢复 P2P");
                this.session.media.iceRestarting = false;
                // Zero also switches off the watchdog's 12 s relay-age test until relay activity
                // is recorded again.
                this.session.media.lastRelayAt = 0L;
                this.session.media.restartIce();
                return;
            case 1:
                // If an answer arrived first, this timeout does nothing.
                if (!this.session.waitingForAnswer) {
                    return;
                }
                // The hang-up happens even when no activity is attached; only the message needs
                // one.
                this.session.hangUp(false);
                if (this.session.activity == null) {
                    return;
                }
                this.session.activity.postInfoMessage("The peer didn't answer");
                return;
            case 2:
                // A prewarm failure is only logged. Catching Throwable keeps it from taking down
                // the posting thread.
                try {
                    this.session.media.prewarm();
                    Log.i("RoomTalk.Session", "WebRTC 工厂已预热（进房时零等待）");
                    return;
                } catch (Throwable e) {
                    Log.w("RoomTalk.Session", "工厂预热失败（进房时会重试）：" + e.getClass().getSimpleName());
                    return;
                }
            case 3:
                this.session.endCall("The other party has left");
                return;
            case 4:
                CallSession.retryConnect(this.session);
                return;
            case 5:
                // Cleared first so a new restart can be scheduled; this instance never reposts
                // itself.
                this.session.restartTask = null;
                // A connection that healed on its own during the wait is left alone.
                if (this.session.media.connectionState() == PeerConnection.PeerConnectionState.CONNECTED) {
                    return;
                }
                CallSession callSession = this.session;
                // Counted before restarting, so the log shows this attempt's number.
                callSession.restartCount = 1 + callSession.restartCount;
                Log.w("RoomTalk.Session", "连接抖动 8 秒未自愈，restartIce（第 " + this.session.restartCount + " 次）");
                // The notice is skipped without an activity, but the ICE restart and renegotiation
                // below still run.
                if (this.session.activity != null) {
                    this.session.activity.postNotice("Connection unstable, recovering…");
                }
                this.session.media.restartIce();
                this.session.renegotiate();
                return;
            default:
                // Cleared first. The peer is rebuilt only when one exists and is still not
                // connected.
                this.session.iceCheckTask = null;
                // A null pc means there is no peer to rebuild, so the check ends here.
                if (this.session.media.pc == null || this.session.media.connectionState() == PeerConnection.PeerConnectionState.CONNECTED) {
                    return;
                }
                this.session.media.rebuildPeer();
                return;
        }
    }
}
