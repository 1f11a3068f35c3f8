/*
 * Wraps a single appendTextMessage call as a Function0 so it can be posted to the main thread. The
 * mine flag is passed through unchanged.
 */
package app.call2;

import com.dravevio.android.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Posted after a text was sent: adds the sender's own bubble on the main thread. */
public final class CrashCleanupTask implements Function0<Object> {
    public final MainActivity activity;
    public final String text;
    public final boolean mine;

    public CrashCleanupTask(MainActivity activity, String text, boolean mine) {
        this.activity = activity;
        this.text = text;
        this.mine = mine;
    }

    @Override
    public final Object invoke() {
        activity.appendTextMessage(text, mine);
        return Unit.INSTANCE;
    }
}
