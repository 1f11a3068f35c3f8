package R;

import android.util.Log;

import java.io.File;

import J.TaskRunner;
import e0.DoneCallback;
import f0.BooleanResult;

/**
 * Sends one part of a file on the running thread. Offset and size are passed to sendFilePart as
 * given.
 */
public final class MessageSender implements Runnable {

    public final CallSession session;

    public final String roomId;

    public final String senderId;

    public final String contentType;

    public final String fileName;

    public final long offset;

    public final long size;

    public final File file;

    public final DoneCallback callback;

    public MessageSender(CallSession callSession, String str, String str2, String str3, String str4, long j, long j2, File file, DoneCallback doneCallback) {
        this.session = callSession;
        this.roomId = str;
        this.senderId = str2;
        this.contentType = str3;
        this.fileName = str4;
        this.offset = j;
        this.size = j2;
        this.file = file;
        this.callback = doneCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CallSession callSession = this.session;
        String roomId = this.roomId;
        String senderId = this.senderId;
        String contentType = this.contentType;
        String fileName = this.fileName;
        long offset = this.offset;
        long size = this.size;
        File file = this.file;
        DoneCallback doneCallback = this.callback;
        BooleanResult result = new BooleanResult();
        try {
            // The result stays false if sendFilePart throws.
            result.value = callSession.sendFilePart(roomId, senderId, contentType, fileName, offset, size, file);
        } catch (Throwable th) {
            Log.w("RoomTalk.Session", "发送失败", th);
        } finally {
            // The result is posted on every path, so the callback runs exactly once per part on
            // the session handler.
            callSession.handler.post(new TaskRunner(doneCallback, 5, result));
        }
    }
}
