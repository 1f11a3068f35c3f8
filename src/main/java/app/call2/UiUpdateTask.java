/*
 * Copies a trust level and note into the activity's fields, then redraws the trust bar from them.
 */
package app.call2;

import com.dravevio.android.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Kind 1: sets the trust level and note shown in the trust bar and redraws it. */
public final class UiUpdateTask implements Function0<Object> {
    public final MainActivity activity;
    public final String level;
    public final String note;
    public final int kind;

    public UiUpdateTask(MainActivity activity, String level, String note, int kind) {
        this.activity = activity;
        this.level = level;
        this.note = note;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // Both fields are written before refreshTrustBar, so the redraw sees the new pair
        // together.
        activity.trustLevelText = level;
        activity.trustNote = note;
        activity.refreshTrustBar();
        return Unit.INSTANCE;
    }
}
