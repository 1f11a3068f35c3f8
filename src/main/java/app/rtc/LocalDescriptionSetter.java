package app.rtc;

import kotlin.Unit;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public abstract class LocalDescriptionSetter {
    /**
     * Suspends until setLocalDescription reports through kind 3. A set success resumes with Unit,
     * and a set failure throws.
     */
    public static final Object awaitSetLocalDescription(PeerConnection peerConnection, SessionDescription sessionDescription, Y.b continuation) {
        m0.c_2 cancellable = new m0.c_2(w0.l_2.z(continuation));
        cancellable.l();
        peerConnection.setLocalDescription(new SdpObserverAdapter(cancellable, 3), sessionDescription);
        Object result = cancellable.k();
        // COROUTINE_SUSPENDED is passed up unchanged so the caller suspends. Any other outcome
        // completes with Unit.
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
