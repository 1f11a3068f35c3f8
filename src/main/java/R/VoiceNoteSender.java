/*
 * Runnable that reads a recorded voice file, Base64-encodes it and sends it with its duration as a
 * support message over the session's signaling client, then posts the boolean outcome with the
 * callback on the session's handler. The whole file is held in memory as bytes and then as text.
 */
package R;

import android.util.Base64;
import android.util.Log;

import java.io.File;

import tasks.TaskRunner;
import app.call2.BooleanResultHandler;
import app.core.SignalMessages;
import kotlin.jvm.internal.Ref;
import kotlin.io.FilesKt;

public final class VoiceNoteSender implements Runnable {

    public final String path;

    public final CallSession session;

    public final long duration;

    public final BooleanResultHandler callback;

    public VoiceNoteSender(String path, CallSession callSession, long duration, BooleanResultHandler booleanResultHandler) {
        this.path = path;
        this.session = callSession;
        this.duration = duration;
        this.callback = booleanResultHandler;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String path = this.path;
        CallSession callSession = this.session;
        long duration = this.duration;
        BooleanResultHandler booleanResultHandler = this.callback;
        Ref.BooleanRef result = new Ref.BooleanRef();
        try {
            File file = new File(path);
            // A missing path, a directory or an empty file each end as a failure through the catch
            // below.
            if (!file.isFile() || file.length() <= 0L) {
                throw new IllegalStateException("录音文件不存在");
            }
            // NO_WRAP keeps the output free of line breaks, and every 3 bytes become 4 characters,
            // so a 30,000-byte recording encodes to 40,000 characters.
            String encoded = Base64.encodeToString(FilesKt.readBytes(file), Base64.NO_WRAP);
            SignalClient signalClient = callSession.signal;
            boolean sent;
            if (signalClient != null) {
                String roomId = callSession.roomId;
                sent = signalClient.send(SignalMessages.supportMessage(roomId, encoded, duration));
            } else {
                sent = false;
            }
            // True only when a signaling client exists and its send reports success.
            result.element = sent;
        } catch (Throwable e) {
            Log.w("RoomTalk.Session", "客服语音留言发送失败", e);
        } finally {
            // Posted in finally, so the callback runs on the handler after a success, a false send
            // or any thrown error alike.
            callSession.handler.post(new TaskRunner(booleanResultHandler, 7, result));
        }
    }
}
