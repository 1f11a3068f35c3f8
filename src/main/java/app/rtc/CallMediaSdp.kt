/*
 * Runs the offer/answer exchange as suspending steps under sdpLock. Each library call is awaited
 * through a continuation, so one step finishes before the next begins. negotiate sends offers,
 * setRemoteDescription applies the peer's descriptions and answers offers, and both track the
 * shared offered flag. RenegotiationJob wraps negotiate so a failure is logged instead of ending
 * the scope.
 */
package app.rtc

import android.util.Log
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.withLock
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

// The suspending SDP steps of CallMedia. Each local offer or answer goes to onLocalDescription,
// which sends it to the peer; they run in CallMedia.scope.

/**
 * Creates an offer, sets it as the local description and hands it to onLocalDescription. Skipped
 * while an offer is out and unanswered (offered), or while a remote offer is being answered: the
 * peer connection asks again (onRenegotiationNeeded) once it is stable.
 */
suspend fun CallMedia.negotiate() {
    // Creating, setting and sending the offer all happen while holding the lock, so no remote
    // description can be applied halfway through.
    sdpLock.withLock {
        val peer = pc ?: return
        val state = peer.signalingState()
        // An offer is made from STABLE, or from HAVE_LOCAL_OFFER while offered is false. Any other
        // state, such as HAVE_REMOTE_OFFER, returns, and setRemoteDescription answers in that
        // case.
        if (state != PeerConnection.SignalingState.STABLE &&
            !(state == PeerConnection.SignalingState.HAVE_LOCAL_OFFER && !offered)
        ) {
            return
        }
        val offer = suspendCancellableCoroutine<SessionDescription> { cont ->
            peer.createOffer(SdpObserverAdapter(cont, 0), MediaConstraints())
        }
        setLocal(peer, offer)
        // Set only after the local description was applied. If setLocal throws, offered stays
        // false and RenegotiationJob logs the error.
        offered = true
        Log.i("RoomTalk.RTC", "发出 offer ｜ " + iceSummary())
        // The offer is handed on only after it is set locally, so the peer never receives an offer
        // this side failed to apply.
        onLocalDescription?.invoke(offer)
    }
}

/**
 * Applies the peer's offer or answer ([type] "offer"/"answer"). An offer is answered, and the
 * answer goes to onLocalDescription. An offer from a new peer connection of the peer (its session
 * id changed) gets a new local peer connection first. When both sides offered at once, the side
 * with the lower session id takes back its offer and answers; the other ignores the peer's offer.
 */
suspend fun CallMedia.setRemoteDescription(sdp: String, type: String) {
    sdpLock.withLock {
        // type must be a canonical form such as "offer" or "answer".
        val description = SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp)
        val isOffer = description.type == SessionDescription.Type.OFFER
        var peer = pc
        if (isOffer && peer != null) {
            val previous = peer.remoteDescription?.description
            // Ids come from field 1 of the o= line. For "o=- 4611 2 IN …" the id is "4611". A
            // changed id means a new connection on the peer, and so does an o= line present on
            // only one side. The first offer, with no previous remote description, never triggers
            // a rebuild.
            if (previous != null && sessionIdOf(previous) != sessionIdOf(sdp)) {
                Log.i("RoomTalk.RTC", "对端换了新连接 → 重建本端 PeerConnection")
                closePeer()
                peer = null
            }
        }
        if (peer == null) {
            // An answer with no connection has nothing to match and is dropped.
            if (!isOffer) return
            // The answering side opens no channel here; per createPeer's doc, it receives the
            // channel from the peer.
            createPeer(false)
            peer = pc ?: return
        }
        if (isOffer && peer.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
            // Example: a local id of 7 against a remote id of 5 keeps the local offer and ignores
            // the peer's. A local id of 3 against 5, equal ids, or an id that is not a number all
            // roll back and answer.
            val localId = peer.localDescription?.description?.let(::sessionIdOf)?.toBigIntegerOrNull()
            val remoteId = sessionIdOf(sdp)?.toBigIntegerOrNull()
            if (localId != null && remoteId != null && localId > remoteId) {
                Log.i("RoomTalk.RTC", "双方同时 offer → 本端保留自己的 offer")
                return
            }
            // The rollback discards the local offer and returns to STABLE, so the peer's offer can
            // be applied.
            setLocal(peer, SessionDescription(SessionDescription.Type.ROLLBACK, ""))
            offered = false
        }
        suspendCancellableCoroutine<Unit> { cont ->
            peer.setRemoteDescription(SdpObserverAdapter(cont, 2), description)
        }
        if (!isOffer) {
            // The answer settles the exchange, so negotiate may offer again.
            offered = false
            return
        }
        val answer = suspendCancellableCoroutine<SessionDescription> { cont ->
            peer.createAnswer(SdpObserverAdapter(cont, 1), MediaConstraints())
        }
        setLocal(peer, answer)
        onLocalDescription?.invoke(answer)
    }
}

private suspend fun setLocal(peer: PeerConnection, description: SessionDescription) {
    // Waits for the local description to be set, through LocalDescriptionSetter, which receives
    // the continuation.
    suspendCoroutineUninterceptedOrReturn<Unit> { cont ->
        LocalDescriptionSetter.awaitSetLocalDescription(peer, description, cont)
    }
}

/** The session id of the o= line, which names the peer connection that made the description. */
private fun sessionIdOf(sdp: String): String? =
    sdp.lineSequence().firstOrNull { it.startsWith("o=") }
        ?.substring(2)?.trim()?.split(Regex("\\s+"))?.getOrNull(1)

/** The coroutine that renegotiates; launched in CallMedia.scope when the connection asks for it. */
class RenegotiationJob(private val media: CallMedia) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            media.negotiate()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled scope still stops. Any other failure is only
            // logged.
            throw e
        } catch (t: Throwable) {
            Log.w("RoomTalk.RTC", "重新协商失败", t)
        }
    }
}
