/*
 * Runs after a crash-report attempt, carrying the success flag and the user's note. Only success
 * touches the files in the app's private files directory.
 */
package app.call2;

import android.util.Log;

import com.dravevio.android.MainActivity;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Result of sending a crash report with the user's note. On success both crash files go; on
 * failure they stay, and the next start sends the report again (the flag is already written).
 */
public final class OperationResultTask implements Function0<Object> {
    public final boolean success;
    public final MainActivity activity;
    public final String note;

    public OperationResultTask(boolean success, MainActivity activity, String note) {
        this.success = success;
        this.activity = activity;
        this.note = note;
    }

    @Override
    public final Object invoke() {
        if (!success) {
            // Only the note's length is logged, never its text.
            Log.w("RoomTalk.UI", "crash report not sent, retried on next start (note length " + note.length() + ")");
            return Unit.INSTANCE;
        }
        // Each delete has its own try, so trouble with the first file still lets the flag be
        // removed; a file that is already gone makes delete return false rather than throw.
        try {
            new File(activity.getFilesDir(), "crash-last.txt").delete();
        } catch (Throwable ignored) {
        }
        try {
            new File(activity.getFilesDir(), "crash-reported.flag").delete();
        } catch (Throwable ignored) {
        }
        return Unit.INSTANCE;
    }
}
