/*
 * Reports the end of a file copy or save-as. The type of arg is fixed by kind and cast without a
 * check.
 */
package app.call2;

import com.dravevio.android.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import transfer.OutgoingFile;

/**
 * After a picked file was copied, or a save-as finished: 0 the copy failed (arg: the file name
 * box), 1 the copy is ready (arg: OutgoingFile) and is shown and sent, 2 the save-as result
 * (arg: BooleanRef).
 */
public final class RtcSendTask implements Function0<Object> {
    public final MainActivity activity;
    public final int kind;
    public final Object arg;

    public RtcSendTask(MainActivity activity, int kind, Object arg) {
        this.activity = activity;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0:
                // Example: a box whose element is report.pdf gives "Couldn't read report.pdf, not
                // sent".
                activity.showToastFor(2600L, "Couldn't read " + ((Ref.ObjectRef) arg).element + ", not sent");
                break;
            case 1: {
                // The bubble is added before sendMedia starts, using the copy's absolute path and
                // its length on disk. Duration is 0 for a file, and handler kind 3 selects the
                // "File not sent" message.
                OutgoingFile outgoing = (OutgoingFile) arg;
                String path = outgoing.file.getAbsolutePath();
                long size = outgoing.file.length();
                activity.appendFileMessage(path, outgoing.name, size, true);
                activity.session.sendMedia("file", outgoing.name, outgoing.mime, size, 0L, path, new BooleanResultHandler(activity, 3));
                break;
            }
            default:
                activity.showToastFor(2600L, ((Ref.BooleanRef) arg).element ? "Saved" : "Save failed");
                break;
        }
        return Unit.INSTANCE;
    }
}
