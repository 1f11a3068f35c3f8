/*
 * Java-callable form of a Kotlin suspend function that sets a peer connection's local description
 * and suspends until the SDP observer reports the outcome.
 */
package app.rtc;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.CancellableContinuationKt;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public abstract class LocalDescriptionSetter {
    public static final Object awaitSetLocalDescription(PeerConnection peerConnection, SessionDescription sessionDescription, Continuation<? super Unit> continuation) {
        Object result = CancellableContinuationKt.suspendCancellableCoroutine(cancellable -> {
            // Kind 3 makes the adapter resume with Unit on set success, or with a RuntimeException
            // carrying the error on set failure.
            peerConnection.setLocalDescription(new SdpObserverAdapter(cancellable, 3), sessionDescription);
            return Unit.INSTANCE;
        }, continuation);
        // COROUTINE_SUSPENDED must be returned as is so the caller suspends; any other result
        // means the coroutine already completed and is reported as Unit.
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
