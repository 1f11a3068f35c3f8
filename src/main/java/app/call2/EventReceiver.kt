/*
 * One receiver class serves several roles, chosen by the kind fixed at construction. Each branch
 * casts target when a broadcast arrives, so target must be a MainActivity for kinds 0 and 1 and a
 * BackgroundTask for any other kind. The two kind 1 steps share session.mutedByPhoneCall, which
 * the off-hook or ringing step sets and only the idle step clears.
 */
package app.call2

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log
import com.dravevio.android.MainActivity
import com.dravevio.android.R
import tasks.BackgroundTask

/**
 * 多用途接收器（按 kind 统一 when 分发）：
 * - kind=0：下载完成 → 拉起安装界面
 * - kind=1：通话状态 → 来电时静音，通话结束后恢复麦克风
 * - 其他：交给 target 自行处理
 */
class EventReceiver(val kind: Int, val target: Any) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent?) {
        when (kind) {
            0 -> {
                // A null intent also yields -1 through the elvis fallback.
                val completed = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
                // A missing extra reads as -1 and is dropped, as is any download whose id differs
                // from downloadId.
                if (completed <= 0 || completed != (target as MainActivity).downloadId) return
                val activity = target as MainActivity
                // Clearing the id before installing makes a repeated completion broadcast for the
                // same download fail the id check and be ignored.
                activity.downloadId = -1L
                // getUriForDownloadedFile returns null when the download did not succeed, which
                // skips the launch.
                val uri = activity.getSystemService("download").let { (it as DownloadManager).getUriForDownloadedFile(completed) }
                // True only when a URI exists and startActivity returns normally; a thrown
                // exception is logged and read as false.
                val launched = uri != null && runCatching {
                    activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/vnd.android.package-archive")
                        // NEW_TASK allows the start outside an activity task stack, and
                        // READ_URI_PERMISSION lets the receiving app read the content URI.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }); true
                }.onFailure { Log.w("RoomTalk.Update", "拉起安装界面失败", it) }.getOrDefault(false)
                // Both outcomes show a 2600 ms toast and differ only in the string.
                if (launched) {
                    activity.showToastFor(2600L, activity.getString(R.string.update_download_done))
                } else {
                    activity.showToastFor(2600L, activity.getString(R.string.update_install_hint))
                }
            }
            1 -> {
                if (intent?.action == TelephonyManager.ACTION_PHONE_STATE_CHANGED) {
                    val state = intent?.getStringExtra(TelephonyManager.EXTRA_STATE)
                    val activity = target as MainActivity
                    // Ringing then answering passes through this branch twice and just sets the
                    // same state again; nothing happens when mediaType is null.
                    if (state == TelephonyManager.EXTRA_STATE_RINGING || state == TelephonyManager.EXTRA_STATE_OFFHOOK) {
                        val call = activity.session
                        if (call.mediaType != null) { call.mutedByPhoneCall = true; call.media.setMicEnabled(false); call.activity?.postInfoMessage("Call incoming, your audio is muted") ; Log.i("RoomTalk.Session", "蜂窝电话接入 → 静音（连接保持）") }
                    } else if (state == TelephonyManager.EXTRA_STATE_IDLE) {
                        val call = activity.session
                        // Restores only a mute this receiver set, and to micOn rather than on,
                        // so the user's own mute survives the call.
                        if (call.mediaType != null && call.mutedByPhoneCall) { call.mutedByPhoneCall = false; call.media.setMicEnabled(call.micOn); call.activity?.postInfoMessage("Call continues"); Log.i("RoomTalk.Session", "蜂窝电话结束 → 恢复麦克风（micWanted=${call.micOn}）") }
                    }
                }
            }
            else -> (target as BackgroundTask).handleBroadcast()
        }
    }
}
