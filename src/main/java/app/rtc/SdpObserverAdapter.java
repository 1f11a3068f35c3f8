package app.rtc;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CancellableContinuation;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Bridges WebRTC's callback-based SdpObserver to a suspended coroutine, where the kind code
 * decides which callbacks resume the stored continuation. Kinds 0 and 1 wait on create operations
 * and resume with the created SessionDescription or with a RuntimeException carrying the error.
 * Kind 2, kind 3 (used by LocalDescriptionSetter) and any higher kind wait on set operations and
 * resume with Unit or with a RuntimeException.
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
    public void onCreateFailure(String error) {
        int kind = this.kind;
        CancellableContinuation continuation = this.$completion;
        switch (kind) {
            case 0:
            case 1:
                // The parameter check throws on a null error string before the continuation is
                // touched.
                Intrinsics.checkNotNullParameter(error, "err");
                // The failure result makes the suspended caller see this RuntimeException thrown
                // at its resume point.
                continuation.resumeWith(ResultKt.createFailure(new RuntimeException(error)));
                return;
            case 2:
                Intrinsics.checkNotNullParameter(error, "err");
                // Create failures do not resume set-kind continuations; those wait only for
                // onSetSuccess or onSetFailure.
                return;
            case 3:
                Intrinsics.checkNotNullParameter(error, "err");
                return;
            default:
                Intrinsics.checkNotNullParameter(error, "err");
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
                // Resumes with the description itself as the successful value; set kinds fall to
                // the default branch and ignore create success.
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
    public void onSetFailure(String error) {
        int kind = this.kind;
        CancellableContinuation continuation = this.$completion;
        switch (kind) {
            case 0:
            case 1:
                Intrinsics.checkNotNullParameter(error, "err");
                // Create kinds ignore set failures, and onSetSuccess likewise leaves them
                // suspended, because they resume only from the create callbacks.
                return;
            case 2:
                Intrinsics.checkNotNullParameter(error, "err");
                continuation.resumeWith(ResultKt.createFailure(new RuntimeException(error)));
                return;
            case 3:
                Intrinsics.checkNotNullParameter(error, "err");
                continuation.resumeWith(ResultKt.createFailure(new RuntimeException(error)));
                return;
            default:
                Intrinsics.checkNotNullParameter(error, "err");
                continuation.resumeWith(ResultKt.createFailure(new RuntimeException(error)));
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
                // Unit is the successful value for set kinds; kinds 0 and 1 break without
                // resuming.
                continuation.resumeWith(Unit.INSTANCE);
                break;
            case 3:
                continuation.resumeWith(Unit.INSTANCE);
                break;
            default:
                continuation.resumeWith(Unit.INSTANCE);
                break;
        }
    }
}
