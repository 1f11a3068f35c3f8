/*
 * Polls the peer connection once a second while it is not yet CONNECTED and watches for a relay
 * stall. Once a stall has lasted 8 seconds, it tears the media down, resets the retry counters,
 * tells the user, and may hang up. It works only on shared CallSession fields: watchdog,
 * windowStart and the media and retry state.
 */
package R;

import android.util.Log;

import org.webrtc.PeerConnection;

import kotlin.text.StringsKt;

public final class ConnectionWatchdog implements Runnable {
    public final CallSession session;

    public ConnectionWatchdog(CallSession session) {
        this.session = session;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The reference is cleared on entry. Every early return therefore ends the loop, and only
        // the repost at the end re-registers it.
        this.session.watchdog = null;
        if (this.session.media.pc == null || this.session.media.connectionState() == PeerConnection.PeerConnectionState.CONNECTED) {
            return;
        }
        // Relay looks stalled: gathering finished, or the last relay activity is older than 12 s.
        boolean relayStalled = this.session.media.pc != null && this.session.media.connectionState() != PeerConnection.PeerConnectionState.CONNECTED && (this.session.media.iceRestarting || this.session.pendingCandidates.isEmpty()) && this.session.media.iceRetries <= 0 && (this.session.media.iceGatheringComplete || (this.session.media.lastRelayAt > 0 && System.currentTimeMillis() - this.session.media.lastRelayAt >= 12000));
        // Any tick that is not stalled resets the observation window, so the 8 seconds must pass
        // without a break.
        if (!relayStalled) {
            this.session.windowStart = 0L;
        } else {
            // A zero windowStart means no window is open yet. The first stalled tick opens one and
            // logs the candidate summary once.
            if (this.session.windowStart == 0) {
                this.session.windowStart = System.currentTimeMillis();
                Log.w("RoomTalk.Session", "relay=0（收集" + (this.session.media.iceGatheringComplete ? "已完成" : "卡住，注入后超时") + "）→ 起 8 秒观察窗（" + StringsKt.replace(this.session.media.candidateSummary(), "\n", " ", false) + "）");
            }
            // Example: a window opened at 10000 ms fails on the first tick at or after 18000 ms,
            // which is about eight one-second ticks later.
            if (System.currentTimeMillis() - this.session.windowStart >= 8000) {
                Log.e("RoomTalk.Session", "relay=0 观察窗到点仍不通，快速判定失败：".concat(this.session.media.candidateSummary()));
                this.session.closeMedia();
                this.session.cancelTimers();
                this.session.iceFailures = 0;
                this.session.restartCount = 0;
                // Setting relayChecked and zeroing iceFailures and restartCount leave the session
                // in a settled failed state rather than a retrying one.
                this.session.relayChecked = true;
                if (this.session.activity != null) {
                    this.session.activity.postNotice("Can't connect");
                }
                if (this.session.activity != null) {
                    this.session.activity.postInfoMessage("Both direct and relay connections failed. Try having one side switch to WiFi, or try again later.");
                }
                Log.e("RoomTalk.Session", "relay=0 快速判定：".concat(this.session.media.candidateSummary()));
                // The call is hung up only while a retry is pending or an answer is still awaited.
                // Otherwise the session stays open with its media closed.
                if (this.session.pendingRetry != null || this.session.waitingForAnswer) {
                    this.session.hangUp(false);
                    return;
                }
                return;
            }
        }
        // The watchdog is re-registered before reposting, so session.watchdog names the runnable
        // that is waiting on the handler.
        this.session.watchdog = this;
        this.session.handler.postDelayed(this, 1000L);
    }
}
