/*
 * Collects a WebRTC stats report and hands the bytes moved since the previous report to a waiting
 * coroutine continuation. The running total lives in media.statsBytes, so successive observers on
 * the same CallMedia continue from one another's totals.
 */
package rtc;

import java.util.Map;

import app.rtc.CallMedia;

import kotlinx.coroutines.CancellableContinuation;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

/**
 * Sums bytesSent + bytesReceived over the transports of one stats report and resumes with the
 * bytes moved since the previous report (the running total is kept on the media object).
 */
public final class RtcStatsObserver implements RTCStatsCollectorCallback {
    /**
     * Resumed once at most, and only while still active, so a cancelled waiter is not resumed.
     */
    public final CancellableContinuation<Long> cont;
    public final CallMedia media;

    public RtcStatsObserver(CancellableContinuation<Long> cont, CallMedia media) {
        this.cont = cont;
        this.media = media;
    }

    @Override
    public void onStatsDelivered(RTCStatsReport report) {
        long total = 0;
        // Only entries whose type is "transport" count; other stats entries are skipped.
        for (RTCStats stats : report.getStatsMap().values()) {
            if (!"transport".equals(stats.getType())) {
                continue;
            }
            Map<String, Object> members = stats.getMembers();
            total += bytes(members.get("bytesSent")) + bytes(members.get("bytesReceived"));
        }
        long previous = this.media.statsBytes;
        this.media.statsBytes = total;
        // A rebuilt peer connection starts counting from zero again.
        long delta = total >= previous ? total - previous : total;
        if (this.cont.isActive()) {
            // A successful Result is passed as the bare value.
            this.cont.resumeWith(Long.valueOf(delta));
        }
    }

    private static long bytes(Object value) {
        // A missing or non-numeric member counts as 0 rather than failing the sum.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
