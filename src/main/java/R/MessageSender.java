/*
 * Runnable that sends one byte range of a file through CallSession.sendFilePart on whatever thread
 * runs it, then posts the outcome back on the session's handler. The range, file metadata and
 * completion callback are fixed at construction, and the posted TaskRunner carries the callback
 * together with a boolean holder that only a successful sendFilePart return can set.
 */
package R;

import android.util.Log;

import java.io.File;

import tasks.TaskRunner;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class MessageSender implements Runnable {

    public final CallSession session;

    public final String roomId;

    public final String senderId;

    public final String contentType;

    public final String fileName;

    public final long offset;

    public final long size;

    public final File file;

    public final Function1 callback;

    public MessageSender(CallSession callSession, String roomId, String senderId, String contentType, String fileName, long offset, long size, File file, Function1 doneCallback) {
        this.session = callSession;
        this.roomId = roomId;
        this.senderId = senderId;
        this.contentType = contentType;
        this.fileName = fileName;
        this.offset = offset;
        this.size = size;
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
        Function1 doneCallback = this.callback;
        // Starts false, so an exception before sendFilePart returns is reported as a failed send.
        Ref.BooleanRef result = new Ref.BooleanRef();
        try {
            result.element = callSession.sendFilePart(roomId, senderId, contentType, fileName, offset, size, file);
        } catch (Throwable e) {
            Log.w("RoomTalk.Session", "发送失败", e);
        } finally {
            // Runs in finally, so the callback is posted whether the send succeeded, returned
            // false or threw; it then runs on the handler's thread, not this one.
            callSession.handler.post(new TaskRunner(doneCallback, 5, result));
        }
    }
}
