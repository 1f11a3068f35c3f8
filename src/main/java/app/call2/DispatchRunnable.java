/*
 * Runnable that carries three untyped arguments and a kind, and casts them per kind inside run.
 * The kinds save a file to a content URI, send feedback, run a callback for a thread waiting on a
 * latch, and start EmojiCompat font loading. The rest forward to EglRenderer and VideoFileRenderer
 * helpers. Callers must pass objects of the types each kind casts to, or run throws
 * ClassCastException. Kinds 0 and 1 report their outcome back through runOnMain.
 */
package app.call2;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dravevio.android.MainActivity;

import app.call.TypedHolder;
import app.core.FeedbackSender;
import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.MetadataRepoLoaderCallback;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.webrtc.EglRenderer;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;

/** 各处小 Runnable 收口为一行调用。 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public DispatchRunnable(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) first;
                Uri uri = (Uri) second;
                File file = (File) third;
                Ref.BooleanRef ok = new Ref.BooleanRef();
                try {
                    OutputStream out = activity.getContentResolver().openOutputStream(uri);
                    if (out != null) {
                        // Both streams are closed by try-with-resources while copying in 8192-byte
                        // chunks; ok is set only after the copy finishes.
                        try (OutputStream target = out; FileInputStream in = new FileInputStream(file)) { ByteStreamsKt.copyTo(in, target, 8192); }
                        ok.element = true;
                    }
                } catch (Throwable e) { Log.w("RoomTalk.UI", "另存为失败", e); }
                // The result is always posted to the main thread; ok stays false if no output stream
                // was opened or anything above threw.
                activity.runOnMain(new RtcSendTask(activity, 2, ok));
                return;
            }
            case 1: {
                String value = (String) third;
                MainActivity activity = (MainActivity) first;
                String key = (String) second;
                // The boolean outcome and the key are passed on to OperationResultTask on the main
                // thread.
                boolean success = FeedbackSender.sendFeedback(activity, key, value);
                activity.runOnMain(new OperationResultTask(success, activity, key));
                return;
            }
            case 2: {
                Ref.BooleanRef holder = (Ref.BooleanRef) first;
                Function0 cb = (Function0) second;
                CountDownLatch latch = (CountDownLatch) third;
                // The latch counts down in finally, so a thread awaiting it is released even if cb
                // throws. A null result throws on unboxing and leaves holder.element unchanged.
                try {
                    holder.element = (Boolean) cb.invoke();
                } finally {
                    latch.countDown();
                }
                return;
            }
            case 3: {
                TypedHolder holder = (TypedHolder) first;
                MetadataRepoLoaderCallback callback = (MetadataRepoLoaderCallback) second;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) third;
                // Throws NullPointerException when holder is null, before any loading starts;
                // holder.target must be a Context.
                holder.getClass();
                try {
                    androidx.emoji2.text.FontRequestEmojiCompatConfig provider = DefaultEmojiCompatConfig.create((Context) holder.target);
                    if (provider == null) {
                        // A missing provider becomes a failure reported through the catch below.
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    // 先在锁内把 executor 交给加载器，再开始加载
                    androidx.emoji2.text.FontRequestMetadataLoader ec = ((androidx.emoji2.text.FontRequestMetadataLoader) provider.metadataLoader);
                    synchronized (ec.lock) { ec.executor = executor; }
                    // The loader receives an ExecutorShutdownCallback that wraps the caller's
                    // callback together with the executor.
                    provider.metadataLoader.load(new androidx.emoji2.text.ExecutorShutdownCallback(callback, executor));
                } catch (Throwable t) {
                    // On any failure the callback is told, and the executor is shut down as well.
                    callback.onFailed(t);
                    executor.shutdown();
                }
                return;
            }
            case 4: {
                EglRenderer renderer = (EglRenderer) first;
                CountDownLatch latch = (CountDownLatch) second;
                EglRenderer.FrameListener listener = (EglRenderer.FrameListener) third;
                // Kinds 4 and 5 only forward renderer, latch and listener to the matching
                // EglRenderer static helper.
                EglRenderer.removeFrameListenerOnRenderThread(renderer, latch, listener);
                return;
            }
            case 5: {
                EglRenderer renderer = (EglRenderer) first;
                CountDownLatch latch = (CountDownLatch) second;
                EglRenderer.RenderListener listener = (EglRenderer.RenderListener) third;
                EglRenderer.removeRenderListenerOnRenderThread(renderer, latch, listener);
                return;
            }
            default: {
                VideoFileRenderer renderer = (VideoFileRenderer) first;
                VideoFrame.I420Buffer yuvFrame = (VideoFrame.I420Buffer) second;
                VideoFrame frame = (VideoFrame) third;
                // Every kind above 5 is treated as a frame write.
                VideoFileRenderer.writeFrameToFile(renderer, yuvFrame, frame);
                return;
            }
        }
    }
}
