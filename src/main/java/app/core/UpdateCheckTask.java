/*
 * Each instance probes one mirror. It fetches version.json with a blocking OkHttp call and turns a
 * 2xx JSON reply into either an UpdateAvailable or UpdateResult.noUpdate, which it offers to a
 * queue shared by all probes. The tasks also share finishedCount and totalCount, so whichever task
 * finishes last, in whatever order, also offers UpdateResult.finished. Non-2xx replies, missing
 * bodies and errors put nothing on the queue, but they still count as finished.
 */
package app.core;

import android.os.Build;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * 探测单个镜像的线上 version.json。线上版本比本机新则把 [UpdateAvailable] 入队，不比本机新则入队
 * “无更新”，探测失败只记日志；无论成败都累计完成数，最后一个完成的任务再入队完成哨兵。
 */
public final class UpdateCheckTask implements Runnable {

    public final String baseUrl;
    public final LinkedBlockingQueue queue;
    public final AtomicInteger finishedCount;
    public final int totalCount;

    public UpdateCheckTask(
            String baseUrl,
            LinkedBlockingQueue queue,
            AtomicInteger finishedCount,
            int totalCount
    ) {
        this.baseUrl = baseUrl;
        this.queue = queue;
        this.finishedCount = finishedCount;
        this.totalCount = totalCount;
    }

    @Override
    public final void run() {
        // The millisecond timestamp in the t parameter makes each request URL differ from the
        // previous one.
        long time = System.currentTimeMillis();
        String baseUrl = this.baseUrl;
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        sb.append("/version.json?t=");
        sb.append(time);
        String versionUrl = sb.toString();
        UpdateOutcome result = null;
        Throwable failure = null;
        try {
            Request.Builder builder = new Request.Builder();
            builder.url(versionUrl);
            StringBuilder ua = new StringBuilder();
            ua.append("DraveVio/1.0.1 (Android ");
            ua.append(Build.VERSION.SDK_INT);
            ua.append(')');
            builder.header("User-Agent", ua.toString());
            OkHttpClient client = UpdateManager.client;
            // getClass() throws NullPointerException if the shared client is null.
            client.getClass();
            // execute blocks until the response arrives, so run must not be called on the main
            // thread.
            Response response = client.newCall(builder.build()).execute();
            // 结果只在响应成功关闭后才生效
            UpdateOutcome candidate = null;
            Throwable cause = null;
            try {
                int code = response.code();
                // Only 2xx codes are read; e.g. a 304 or 404 is logged and yields nothing.
                if (200 <= code && code < 300) {
                    ResponseBody body = response.body();
                    // A null body leaves candidate null, so this mirror adds nothing to the queue.
                    if (body != null) {
                        JSONObject json = new JSONObject(body.string());
                        // A missing versionCode reads as 0, which is not above the local 2, so it
                        // counts as no update.
                        int versionCode = json.optInt("versionCode", 0);
                        StringBuilder log = new StringBuilder();
                        log.append(versionUrl);
                        log.append(" → 200，线上 code=");
                        log.append(versionCode);
                        log.append(" / 本机 2");
                        Log.i("RoomTalk.Update", log.toString());
                        // The local version code is the constant 2, so an online code of 3 is an
                        // update and 2 is not.
                        if (versionCode > 2) {
                            String versionName = json.optString("versionName");
                            // optString returns an empty string for a missing key, so an absent or
                            // blank versionName becomes v plus the code, e.g. v3.
                            if (StringsKt.isBlank(versionName)) {
                                StringBuilder vn = new StringBuilder();
                                vn.append("v");
                                vn.append(versionCode);
                                versionName = vn.toString();
                            }
                            String apk = json.optString("apk");
                            // The download URL is the mirror base, a slash and the file name, e.g.
                            // {base}/dravevio.apk by default.
                            if (StringsKt.isBlank(apk)) apk = "dravevio.apk";
                            Intrinsics.checkNotNull(versionName);
                            StringBuilder apkSb = new StringBuilder();
                            apkSb.append(baseUrl);
                            apkSb.append('/');
                            apkSb.append(apk);
                            UpdateInfo updateInfo = new UpdateInfo(versionCode, versionName, apkSb.toString());
                            candidate = new UpdateAvailable(updateInfo);
                        } else {
                            // noUpdate is one shared instance, so consumers can compare it by
                            // identity.
                            candidate = UpdateResult.noUpdate;
                        }
                    }
                } else {
                    StringBuilder log = new StringBuilder();
                    log.append(versionUrl);
                    log.append(" → HTTP ");
                    log.append(code);
                    log.append("，跳过");
                    Log.i("RoomTalk.Update", log.toString());
                }
            } catch (Throwable primary) {
                cause = primary;
                throw cause;
            } finally {
                CloseableKt.closeFinally(response, cause);
            }
            result = candidate;
        } catch (Throwable e) {
            failure = e;
        }
        if (failure != null) {
            StringBuilder fail = new StringBuilder();
            fail.append("探测未成功（");
            fail.append(versionUrl);
            fail.append("）：");
            fail.append(failure.getClass().getSimpleName());
            fail.append(": ");
            fail.append(failure.getMessage());
            Log.i("RoomTalk.Update", fail.toString());
        }
        LinkedBlockingQueue queue = this.queue;
        // Nothing is offered for mirrors that were skipped or failed.
        if (result != null) queue.offer(result);
        // incrementAndGet gives each task a distinct count; when totalCount tasks share the
        // counter, exactly one reaches it. E.g. with 3 mirrors the third to finish gets 3 and
        // offers finished right after its own result.
        if (this.finishedCount.incrementAndGet() == this.totalCount) {
            queue.offer(UpdateResult.finished);
        }
    }
}
