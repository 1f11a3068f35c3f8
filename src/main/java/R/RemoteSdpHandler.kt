/*
 * Applies the remote data and type to session.media and then calls flushCandidates. Any Throwable,
 * including a null data or type hitting !!, is logged and swallowed, and flushCandidates is then
 * skipped.
 */
package R

import android.util.Log
import app.rtc.setRemoteDescription

class RemoteSdpHandler(private val session: CallSession, private val data: String?, private val type: String?) {
        suspend operator fun invoke() {
            try {
                session.media.setRemoteDescription(data!!, type!!)
                // Remote candidates that arrived before this description are applied now.
                session.flushCandidates()
            } catch (t: Throwable) {
                Log.w("RoomTalk.Session", "处理远端 SDP 失败", t)
            }
        }
    }
