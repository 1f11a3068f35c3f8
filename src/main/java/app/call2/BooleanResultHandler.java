/*
 * Turns a send's result into UI feedback. Only Boolean.TRUE counts as success. A successful kind 1
 * changes nothing on screen.
 */
package app.call2;

import com.dravevio.android.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Result of a send: a voice note through the support socket (kind 1, onResult), a voice note
 * (kind 2) or a file (kind 3) to the peer (the send's completion callback, invoke). The bubble is
 * already shown, so a failure is reported; a send to the peer that went out puts the room's state
 * back on the status line in place of its progress.
 */
public final class BooleanResultHandler implements Function1<Object, Object> {
    public final MainActivity activity;
    public final int kind;

    public BooleanResultHandler(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    public final void onResult(Object result) {
        // Calling equals on Boolean.TRUE means a null or non-Boolean result counts as a failure
        // without a separate check.
        if (!Boolean.TRUE.equals(result)) {
            activity.postInfoMessage(kind == 1 ? "Voice message not sent to support" : kind == 2 ? "Voice message not sent" : "File not sent");
        } else if (kind != 1) {
            activity.session.showRoomState();
        }
    }

    @Override
    public final Object invoke(Object result) {
        onResult(result);
        return Unit.INSTANCE;
    }
}
