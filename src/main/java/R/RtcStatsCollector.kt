/*
 * Suspends until a byte total for the peer connection is known, adds it to session.trafficBytes,
 * and calls flushTrafficStats once the sum reaches 1048576 bytes.
 */
package R

import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import rtc.RtcStatsObserver

class RtcStatsCollector(private val session: CallSession) {
        suspend operator fun invoke() {
            val mediaClient = session.media
            // Resumes with 0 when pc is null or getStats throws; otherwise the continuation goes
            // to RtcStatsObserver, which must resume it.
            val total = suspendCancellableCoroutine<Long> { cont ->
                val pc = mediaClient.pc
                if (pc == null) {
                    if (cont.isActive) cont.resume(0L)
                    return@suspendCancellableCoroutine
                }
                try {
                    pc.getStats(RtcStatsObserver(cont, mediaClient))
                } catch (t: Throwable) {
                    Log.w("RoomTalk.RTC", "读取 RTCStats 失败", t)
                    if (cont.isActive) cont.resume(0L)
                }
            }
            session.trafficBytes += total
            // For example, 900000 stored plus 200000 new gives 1100000, which triggers the flush.
            if (session.trafficBytes >= 1024 * 1024) session.flushTrafficStats()
        }
    }
