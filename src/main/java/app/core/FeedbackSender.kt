/*
 * Builds one JSON crash report from the app version, device facts and the caller's text. It POSTs
 * the report to the /feedback path under the dravevio.base.url system property, or under a fixed
 * default base when that property is absent. Every step runs inside one try, so any failure
 * becomes a false return after a log line, and the connection is disconnected in finally on every
 * path.
 */
package app.core

import android.content.Context
import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// 匿名崩溃反馈：拼好 JSON 后用 HttpURLConnection POST 出去。
object FeedbackSender {

    /** 发送匿名崩溃反馈。失败只打日志不抛出，返回是否送达。 */
    @JvmStatic
    fun sendFeedback(
        ctx: Context,
        msg: String,
        detail: String
    ): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            // A failed package lookup or a null versionName both become "?".
            val appVersion = (runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }
                .getOrNull() ?: "?")
            @Suppress("DEPRECATION") val sdk = Build.VERSION.SDK_INT
            val abis = @Suppress("DEPRECATION") Build.SUPPORTED_ABIS.joinToString(",")
            val extra = JSONObject()
                .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("os", "Android ${Build.VERSION.RELEASE} (API $sdk)")
                .put("abi", abis)
            // msg is cut to 4000 chars and detail to 16000, so a 20000-char stack trace sends only
            // its first 16000 chars.
            val bodyText = JSONObject()
                .put("kind", "crash")
                .put("app", "android")
                .put("version", appVersion)
                .put("msg", msg.take(4000))
                .put("detail", detail.take(16000))
                .put("extra", extra)
                .toString()
            // The length is taken from the UTF-8 bytes, not from the chars, because fixed-length
            // streaming needs the exact byte count; non-ASCII text has more bytes than chars.
            val bytes = bodyText.toByteArray(Charsets.UTF_8)
            conn = (URL(System.getProperty("dravevio.base.url", "https://app.example") + "/feedback").openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000
                requestMethod = "POST"; doOutput = true; useCaches = false
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Cache-Control", "no-cache")
                // 字节数已知，固定长度一次写完，不用分块编码
                setFixedLengthStreamingMode(bytes.size)
            }
            conn.outputStream.use { it.write(bytes) }
            // Reading responseCode completes the request; only 200 to 299 counts as delivered.
            val code = conn.responseCode
            if (code in 200..299) { Log.i("RoomTalk.Feedback", "反馈已送达"); true }
            else {
                // errorStream may be null, read errors are ignored, and at most 200 chars of the
                // body are logged.
                val err = runCatching { conn.errorStream?.bufferedReader()?.use { it.readText() }?.take(200) }.getOrNull()
                Log.w("RoomTalk.Feedback", "反馈被拒：HTTP $code $err"); false
            }
        } catch (t: Throwable) {
            // Only the exception class name is logged, not its message.
            Log.w("RoomTalk.Feedback", "反馈没能发出去：${t.javaClass.simpleName}")
            false
        } finally {
            runCatching { conn?.disconnect() }
        }
    }

}
