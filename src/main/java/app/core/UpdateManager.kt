/*
 * Checks update sources and queues the package download through the system DownloadManager.
 * checkForUpdate starts one thread per entry in hosts, each running an UpdateCheckTask that shares
 * the queue, the counter and the host count. It returns the first outcome placed in the queue, or
 * UpdateResult.noUpdate after 17000 ms or on any exception.
 */
package app.core

import android.content.Context
import android.net.Uri
import android.os.Environment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient

/** 自更新：探测更新源，下载安装包。 */
object UpdateManager {
    @JvmField
    val client = OkHttpClient.Builder().apply {
        connectTimeout(15000L, TimeUnit.MILLISECONDS)
        readTimeout(10000L, TimeUnit.MILLISECONDS)
    }.build()

    /**
     * The getter reads the property on every access, so hosts always holds exactly one entry and
     * follows changes to that property.
     */
    val hosts get() = listOf(System.getProperty("dravevio.base.url", "https://app.example"))

    // —— 并发探测各更新源，取最先送回的结果；都没结果时用默认结果 ————————————
    @JvmStatic
    fun checkForUpdate(): UpdateOutcome {
        val decisive: UpdateOutcome = UpdateResult.noUpdate
        val winner = LinkedBlockingQueue<UpdateOutcome>()
        val pos = AtomicInteger(0)
        val total = hosts.size
        for (h in hosts) {
                Thread(UpdateCheckTask(h, winner, pos, total), "rt-update-probe").start()
        }
        // Probe threads still running when poll returns are not stopped, and anything they add to
        // the queue afterwards is never read.
        return try { winner.poll(17_000, TimeUnit.MILLISECONDS) ?: decisive } catch (e: Throwable) { decisive }
    }

    // —— 下载安装包（系统 DownloadManager；进度显示在系统通知里）————————
    @JvmStatic
    fun enqueueDownload(ctx: Context, info: UpdateInfo): Long {
        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
        val request = android.app.DownloadManager.Request(Uri.parse(info.apkUrl)).apply {
            setTitle("DraveVio ${info.versionName}")
            setDescription("Downloading the new version…")
            setMimeType("application/vnd.android.package-archive")
            setNotificationVisibility(
                android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
            )
            // Lands in the app-specific external Downloads dir; versionName 2.1 gives
            // dravevio-2.1.apk.
            setDestinationInExternalFilesDir(
                ctx, Environment.DIRECTORY_DOWNLOADS, "dravevio-${info.versionName}.apk",
            )
        }
        // Returns the id DownloadManager assigns, while the transfer itself runs in the system
        // service.
        return dm.enqueue(request)
    }
}
