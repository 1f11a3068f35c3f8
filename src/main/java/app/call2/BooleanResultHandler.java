package app.call2;

import com.dravevio.android.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Result of a voice-note send: kind 1 through the support socket (onResult), kind 2 to the peer
 * (the send's completion callback, invoke). The bubble is already shown, so only a failure is
 * reported.
 */
public final class BooleanResultHandler implements Function1<Object, Object> {
    public final MainActivity activity;
    public final int kind;

    public BooleanResultHandler(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    public final void onResult(Object result) {
        if (!Boolean.TRUE.equals(result)) {
            activity.postInfoMessage(kind == 1 ? "Voice message not sent to support" : "Voice message not sent");
        }
    }

    @Override
    public final Object invoke(Object result) {
        onResult(result);
        return Unit.INSTANCE;
    }
}
