package app.rtc;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CancellableContinuation;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Kinds 0 and 1 await a create call, so only the create callbacks resume them. Kinds 2, 3 and any
 * other await a set call, so only the set callbacks resume them. Callbacks for the other operation
 * are ignored, so each continuation is resumed once.
 */
public final class SdpObserverAdapter implements SdpObserver {
    public final int kind;
    public final CancellableContinuation $completion;

    public SdpObserverAdapter(CancellableContinuation continuation, int kind) {
        this.kind = kind;
        this.$completion = continuation;
    }

    private final void ignoreCreateSuccess(SessionDescription description) {
    }

    private final void dropCreateSuccess(SessionDescription description) {
    }

    private final void skipCreateSuccess(SessionDescription description) {
    }

    private final void ignoreSetSuccess() {
    }

    private final void skipSetSuccess() {
    }

    @Override
    public void onCreateFailure(String str) {
        int kind = this.kind;
        CancellableContinuation continuation = this.$completion;
        switch (kind) {
            case 0:
            case 1:
                Intrinsics.checkNotNullParameter(str, "err");
                RuntimeException runtimeException = new RuntimeException(str);
                // Wrapping the error in Result.Failure makes the awaiting coroutine throw a
                // RuntimeException that carries the native error text.
                continuation.resumeWith(ResultKt.createFailure(runtimeException));
                return;
            case 2:
                Intrinsics.checkNotNullParameter(str, "err");
                // Set kinds ignore create failures. Their continuation is resumed only by the set
                // callbacks.
                return;
            case 3:
                Intrinsics.checkNotNullParameter(str, "err");
                return;
            default:
                Intrinsics.checkNotNullParameter(str, "err");
                return;
        }
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        int kind = this.kind;
        CancellableContinuation continuation = this.$completion;
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(sessionDescription, "desc");
                // The created description is the resume value.
                continuation.resumeWith(sessionDescription);
                return;
            case 1:
                Intrinsics.checkNotNullParameter(sessionDescription, "desc");
                continuation.resumeWith(sessionDescription);
                return;
            default:
                return;
        }
    }

    @Override
    public void onSetFailure(String str) {
        int kind = this.kind;
        CancellableContinuation continuation = this.$completion;
        switch (kind) {
            case 0:
            case 1:
                // Create kinds drop set failures, because only the create callbacks resume their
                // continuation.
                Intrinsics.checkNotNullParameter(str, "err");
                return;
            case 2:
                Intrinsics.checkNotNullParameter(str, "err");
                RuntimeException runtimeException = new RuntimeException(str);
                continuation.resumeWith(ResultKt.createFailure(runtimeException));
                return;
            case 3:
                Intrinsics.checkNotNullParameter(str, "err");
                RuntimeException runtimeException2 = new RuntimeException(str);
                continuation.resumeWith(ResultKt.createFailure(runtimeException2));
                return;
            default:
                Intrinsics.checkNotNullParameter(str, "err");
                RuntimeException runtimeException3 = new RuntimeException(str);
                continuation.resumeWith(ResultKt.createFailure(runtimeException3));
                return;
        }
    }

    @Override
    public void onSetSuccess() {
        int kind = this.kind;
        CancellableContinuation continuation = this.$completion;
        switch (kind) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                // Set kinds resume with Unit, since a completed set has no payload.
                Unit result = Unit.INSTANCE;
                continuation.resumeWith(result);
                break;
            case 3:
                Unit result2 = Unit.INSTANCE;
                continuation.resumeWith(result2);
                break;
            default:
                Unit result3 = Unit.INSTANCE;
                continuation.resumeWith(result3);
                break;
        }
    }
}
