// Stand-in for the WebRTC Android SDK (org.webrtc), used in tests: plain Java that runs on the JVM
// (the real SDK is native code). It holds only the classes and members the app calls.
package org.webrtc;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A peer connection of the stand-in. Two connections in one process pair up through the offer and
 * answer the app carries between them: every description this connection creates names it by its
 * session id (the {@code o=} line), and setRemoteDescription looks that id up in a process-wide
 * registry. Once both sides hold both descriptions (signaling state STABLE on each) the transport
 * is "up": ICE and connection states move to CONNECTED, the data channels pair, and messages flow
 * between paired channels. Tracks described in a remote description appear as remote tracks.
 * Every observer callback runs on the stand-in's signaling thread.
 */
public class PeerConnection {
    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum PeerConnectionState {
        NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum SdpSemantics {
        PLAN_B, UNIFIED_PLAN
    }

    public enum ContinualGatheringPolicy {
        GATHER_ONCE, GATHER_CONTINUALLY
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        }

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    public static class IceServer {
        final List<String> urls;
        final String username;
        final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) {
                    throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                }
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    /**
     * Here sdpSemantics and continualGatheringPolicy are never read and the ICE servers are never
     * contacted: every description has one m= section per sent track, and one loopback host
     * candidate is gathered. The SDK honours all three settings.
     */
    public static class RTCConfiguration {
        final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    // ---- stand-in state ----

    private static final Map<String, PeerConnection> REGISTRY = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    private final String sessionId;
    private long sdpVersion;
    private volatile Observer observer;
    private final RTCConfiguration configuration;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;
    private volatile IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private PeerConnection remotePeer;
    private boolean transportUp;
    private volatile boolean closed;
    private boolean negotiationNeeded;
    private boolean iceRestartPending;
    private String iceUfrag = randomToken(4);
    private String icePwd = randomToken(22);
    private String gatheredUfrag;
    private IceCandidate localCandidate;
    private final int port = 49152 + RANDOM.nextInt(16383);
    private int nextChannelId;
    private int nextSenderId;
    final List<DataChannel> channels = new CopyOnWriteArrayList<>();
    private final List<RtpSender> senders = new CopyOnWriteArrayList<>();
    private final Map<String, RtpReceiver> remoteReceivers = Collections.synchronizedMap(new LinkedHashMap<>());
    final AtomicLong dataBytesSent = new AtomicLong();
    final AtomicLong dataBytesReceived = new AtomicLong();

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
        String id;
        do {
            id = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE);
        } while (REGISTRY.putIfAbsent(id, this) != null);
        this.sessionId = id;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public PeerConnectionState connectionState() {
        return connectionState;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (closed) {
            throw new IllegalStateException("PeerConnection is closed.");
        }
        DataChannel channel;
        synchronized (this) {
            channel = new DataChannel(this, label, nextChannelId);
            nextChannelId += 2;
        }
        channels.add(channel);
        StandInSignalingThread.post(() -> {
            updateNegotiationNeeded();
            maybeConnect();
        });
        return channel;
    }

    /**
     * The constraints are ignored here. The SDK reads options from them, such as an ICE restart,
     * which only restartIce triggers here.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StandInSignalingThread.post(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                return;
            }
            if (iceRestartPending) {
                iceRestartPending = false;
                iceUfrag = randomToken(4);
                icePwd = randomToken(22);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp()));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StandInSignalingThread.post(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is closed.");
                return;
            }
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer.");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        StandInSignalingThread.post(() -> {
            String what = "Failed to set local " + sdp.type.canonicalForm() + " sdp: ";
            if (closed) {
                sdpObserver.onSetFailure(what + "Called in wrong state: closed");
                return;
            }
            SignalingState next = nextState(sdp.type, true);
            if (next == null) {
                sdpObserver.onSetFailure(what + "Called in wrong state: " + signalingState);
                return;
            }
            if (sdp.type != SessionDescription.Type.ROLLBACK && !sessionId.equals(sessionIdOf(sdp.description))) {
                sdpObserver.onSetFailure(what + "The description was not created by this PeerConnection.");
                return;
            }
            if (sdp.type != SessionDescription.Type.ROLLBACK) {
                localDescription = sdp;
            }
            setSignalingState(next);
            sdpObserver.onSetSuccess();
            gatherIfNeeded();
            if (next == SignalingState.STABLE) {
                onStable();
            }
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        StandInSignalingThread.post(() -> {
            String what = "Failed to set remote " + sdp.type.canonicalForm() + " sdp: ";
            if (closed) {
                sdpObserver.onSetFailure(what + "Called in wrong state: closed");
                return;
            }
            SignalingState next = nextState(sdp.type, false);
            if (next == null) {
                sdpObserver.onSetFailure(what + "Called in wrong state: " + signalingState);
                return;
            }
            // Only a description made by a live connection in this process names a registered
            // session. Any other description leaves remotePeer null, so this side never connects,
            // whereas the SDK connects to whatever peer the descriptions and candidates lead to.
            PeerConnection peer = REGISTRY.get(String.valueOf(sessionIdOf(sdp.description)));
            if (transportUp && peer != remotePeer) {
                // An established transport cannot be taken over by another peer's session.
                sdpObserver.onSetFailure(what + "The remote session changed; the transport belongs to another session.");
                return;
            }
            remoteDescription = sdp;
            remotePeer = peer;
            setSignalingState(next);
            applyRemoteTracks(sdp.description);
            sdpObserver.onSetSuccess();
            if (next == SignalingState.STABLE) {
                onStable();
            }
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return !closed && remoteDescription != null;
    }

    public void restartIce() {
        StandInSignalingThread.post(() -> {
            if (closed) {
                return;
            }
            iceRestartPending = true;
            updateNegotiationNeeded();
        });
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (closed) {
            throw new IllegalStateException("C++ addTrack failed.");
        }
        RtpSender sender;
        synchronized (this) {
            sender = new RtpSender("sender" + (nextSenderId++), track, new ArrayList<>(streamIds));
        }
        senders.add(sender);
        StandInSignalingThread.post(this::updateNegotiationNeeded);
        return sender;
    }

    /**
     * Here the sender leaves getSenders at once. Under Unified Plan the SDK keeps it listed, with
     * a null track, because its transceiver remains.
     */
    public boolean removeTrack(RtpSender sender) {
        boolean removed = senders.remove(sender);
        if (removed) {
            StandInSignalingThread.post(this::updateNegotiationNeeded);
        }
        return removed;
    }

    public List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    /**
     * Only receivers for tracks named in remote descriptions are listed here. Under Unified Plan
     * the SDK also lists the receiver of each transceiver that addTrack created.
     */
    public List<RtpReceiver> getReceivers() {
        synchronized (remoteReceivers) {
            return new ArrayList<>(remoteReceivers.values());
        }
    }

    /** Reports what this connection has really carried: the data-channel messages and bytes. */
    public void getStats(RTCStatsCollectorCallback callback) {
        // The report holds only these transport, candidate-pair and data-channel entries, and its
        // byte counts cover data-channel payloads alone. The SDK adds peer-connection, candidate,
        // codec and RTP entries and counts every byte the transport carries.
        StandInSignalingThread.post(() -> {
            long now = System.currentTimeMillis() * 1000L;
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            Map<String, Object> transport = new LinkedHashMap<>();
            transport.put("bytesSent", BigInteger.valueOf(dataBytesSent.get()));
            transport.put("bytesReceived", BigInteger.valueOf(dataBytesReceived.get()));
            transport.put("dtlsState", transportUp ? (closed ? "closed" : "connected") : "new");
            if (transportUp) {
                transport.put("selectedCandidatePairId", "CP" + sessionId);
                Map<String, Object> pair = new LinkedHashMap<>();
                pair.put("transportId", "T" + sessionId);
                pair.put("state", "succeeded");
                pair.put("nominated", Boolean.TRUE);
                pair.put("bytesSent", BigInteger.valueOf(dataBytesSent.get()));
                pair.put("bytesReceived", BigInteger.valueOf(dataBytesReceived.get()));
                stats.put("CP" + sessionId, new RTCStats(now, "candidate-pair", "CP" + sessionId, pair));
            }
            stats.put("T" + sessionId, new RTCStats(now, "transport", "T" + sessionId, transport));
            for (DataChannel channel : channels) {
                Map<String, Object> members = new LinkedHashMap<>();
                members.put("label", channel.label);
                members.put("protocol", "");
                members.put("dataChannelIdentifier", channel.id);
                members.put("state", channel.state.name().toLowerCase(java.util.Locale.US));
                members.put("messagesSent", channel.messagesSent.get());
                members.put("bytesSent", BigInteger.valueOf(channel.bytesSent.get()));
                members.put("messagesReceived", channel.messagesReceived.get());
                members.put("bytesReceived", BigInteger.valueOf(channel.bytesReceived.get()));
                String id = "D" + channel.id;
                stats.put(id, new RTCStats(now, "data-channel", id, members));
            }
            callback.onStatsDelivered(new RTCStatsReport(now, stats));
        });
    }

    /** Closes this connection; its observer sees CLOSED, the other side sees DISCONNECTED. */
    public void close() {
        StandInSignalingThread.invokeAndWait(this::closeOnSignalingThread);
    }

    /**
     * Here only the observer is dropped, and senders and receivers are left as they are. The SDK's
     * dispose also disposes the connection's senders, receivers and transceivers.
     */
    public void dispose() {
        close();
        StandInSignalingThread.invokeAndWait(() -> observer = null);
    }

    // ---- stand-in internals (signaling thread) ----

    private void closeOnSignalingThread() {
        if (closed) {
            return;
        }
        closed = true;
        REGISTRY.remove(sessionId, this);
        setSignalingState(SignalingState.CLOSED);
        for (DataChannel channel : channels) {
            DataChannel.closeBothSides(channel);
        }
        setIceConnectionState(IceConnectionState.CLOSED);
        setConnectionState(PeerConnectionState.CLOSED);
        PeerConnection peer = remotePeer;
        if (transportUp && peer != null && !peer.closed && peer.remotePeer == this) {
            peer.setIceConnectionState(IceConnectionState.DISCONNECTED);
            peer.setConnectionState(PeerConnectionState.DISCONNECTED);
        }
    }

    private SignalingState nextState(SessionDescription.Type type, boolean local) {
        SignalingState now = signalingState;
        switch (type) {
            case OFFER:
                if (local) {
                    return now == SignalingState.STABLE || now == SignalingState.HAVE_LOCAL_OFFER ? SignalingState.HAVE_LOCAL_OFFER : null;
                }
                return now == SignalingState.STABLE || now == SignalingState.HAVE_REMOTE_OFFER ? SignalingState.HAVE_REMOTE_OFFER : null;
            case ANSWER:
                if (local) {
                    return now == SignalingState.HAVE_REMOTE_OFFER ? SignalingState.STABLE : null;
                }
                return now == SignalingState.HAVE_LOCAL_OFFER ? SignalingState.STABLE : null;
            case ROLLBACK:
                return now == SignalingState.HAVE_LOCAL_OFFER || now == SignalingState.HAVE_REMOTE_OFFER ? SignalingState.STABLE : null;
            default:
                return null;
        }
    }

    private void onStable() {
        negotiationNeeded = false;
        updateNegotiationNeeded();
        maybeConnect();
    }

    /** Fires onRenegotiationNeeded once per needed change, only in STABLE, as the SDK does. */
    private void updateNegotiationNeeded() {
        if (closed || signalingState != SignalingState.STABLE || negotiationNeeded) {
            return;
        }
        String local = localDescription == null ? "" : localDescription.description;
        boolean needed = iceRestartPending;
        if (!needed) {
            for (DataChannel channel : channels) {
                if (channel.remote == null && !local.contains("m=application")) {
                    needed = true;
                    break;
                }
            }
        }
        List<String> sent = new ArrayList<>();
        for (RtpSender sender : senders) {
            MediaStreamTrack track = sender.track();
            if (track != null) {
                sent.add(track.id());
            }
        }
        List<String> described = new ArrayList<>();
        for (String[] entry : tracksOf(local)) {
            described.add(entry[2]);
        }
        if (!needed) {
            for (String id : sent) {
                if (!described.contains(id)) {
                    needed = true;
                    break;
                }
            }
        }
        if (!needed) {
            for (String id : described) {
                if (!sent.contains(id)) {
                    needed = true;
                    break;
                }
            }
        }
        if (needed) {
            negotiationNeeded = true;
            Observer o = observer;
            if (o != null) {
                o.onRenegotiationNeeded();
            }
        }
    }

    private void gatherIfNeeded() {
        if (iceUfrag.equals(gatheredUfrag) || closed) {
            return;
        }
        gatheredUfrag = iceUfrag;
        setIceGatheringState(IceGatheringState.GATHERING);
        // This is a single host candidate on the loopback address with a random port, gathered at
        // once. The SDK gathers a candidate per network interface, usually skipping loopback, and
        // uses the configured ICE servers for server-reflexive and relay candidates.
        localCandidate = new IceCandidate("0", 0, "candidate:" + (sessionId.hashCode() & 0x7fffffff) + " 1 udp 2122260223 "
                + HOST + " " + port + " typ host generation 0 ufrag " + iceUfrag);
        Observer o = observer;
        if (o != null) {
            o.onIceCandidate(localCandidate);
        }
        setIceGatheringState(IceGatheringState.COMPLETE);
    }

    private void maybeConnect() {
        PeerConnection peer = remotePeer;
        if (closed || peer == null || peer.closed || peer.remotePeer != this) {
            return;
        }
        if (signalingState != SignalingState.STABLE || peer.signalingState != SignalingState.STABLE) {
            return;
        }
        // The transport comes up as soon as both sides are STABLE with each other, with no ICE
        // checks or DTLS handshake. The SDK reports CONNECTED only after connectivity checks and
        // the handshake succeed.
        if (!transportUp) {
            transportUp = true;
            peer.transportUp = true;
            becomeConnected(peer);
            peer.becomeConnected(this);
        }
        pairDataChannels(peer);
        peer.pairDataChannels(this);
    }

    private void becomeConnected(PeerConnection peer) {
        setIceConnectionState(IceConnectionState.CHECKING);
        setConnectionState(PeerConnectionState.CONNECTING);
        Observer o = observer;
        if (o != null) {
            o.onIceConnectionReceivingChange(true);
            o.onSelectedCandidatePairChanged(new CandidatePairChangeEvent(localCandidate, peer.localCandidate));
        }
        setIceConnectionState(IceConnectionState.CONNECTED);
        setConnectionState(PeerConnectionState.CONNECTED);
    }

    /** Opens each channel made here that has no pair yet, handing its pair to the other side. */
    private void pairDataChannels(PeerConnection peer) {
        String local = localDescription == null ? "" : localDescription.description;
        String remote = remoteDescription == null ? "" : remoteDescription.description;
        if (!local.contains("m=application") || !remote.contains("m=application")) {
            return;
        }
        for (DataChannel channel : channels) {
            if (channel.remote != null || channel.state != DataChannel.State.CONNECTING) {
                continue;
            }
            DataChannel other = new DataChannel(peer, channel.label, channel.id);
            other.state = DataChannel.State.OPEN;
            other.remote = channel;
            channel.remote = other;
            peer.channels.add(other);
            channel.moveTo(DataChannel.State.OPEN);
            Observer o = peer.observer;
            if (o != null) {
                o.onDataChannel(other);
            }
        }
    }

    private void applyRemoteTracks(String description) {
        List<String> present = new ArrayList<>();
        for (String[] entry : tracksOf(description)) {
            String kind = entry[0];
            String streamId = entry[1];
            String trackId = entry[2];
            present.add(trackId);
            if (remoteReceivers.containsKey(trackId)) {
                continue;
            }
            MediaStream stream = new MediaStream(streamId);
            MediaStreamTrack track;
            if (MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind)) {
                VideoTrack video = new VideoTrack(trackId);
                stream.tracks.add(video);
                track = video;
            } else {
                AudioTrack audio = new AudioTrack(trackId);
                stream.tracks.add(audio);
                track = audio;
            }
            RtpReceiver receiver = new RtpReceiver("receiver-" + trackId, track);
            remoteReceivers.put(trackId, receiver);
            Observer o = observer;
            if (o != null) {
                o.onAddTrack(receiver, new MediaStream[]{stream});
                o.onTrack(new RtpTransceiver(null, receiver));
            }
        }
        synchronized (remoteReceivers) {
            remoteReceivers.entrySet().removeIf(e -> {
                if (present.contains(e.getKey())) {
                    return false;
                }
                e.getValue().track().state = MediaStreamTrack.State.ENDED;
                return true;
            });
        }
    }

    private String buildSdp() {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(sessionId).append(' ').append(++sdpVersion).append(" IN IP4 ").append(HOST).append("\r\n");
        sdp.append("s=-\r\n");
        sdp.append("t=0 0\r\n");
        int mid = 0;
        String remote = remoteDescription == null ? "" : remoteDescription.description;
        if (!channels.isEmpty() || remote.contains("m=application")) {
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
            appendTransport(sdp, mid++);
            sdp.append("a=sctp-port:5000\r\n");
        }
        for (RtpSender sender : senders) {
            MediaStreamTrack track = sender.track();
            if (track == null) {
                continue;
            }
            boolean video = MediaStreamTrack.VIDEO_TRACK_KIND.equals(track.kind());
            // Each media section offers one codec, VP8 or opus, where the SDK lists every codec
            // its encoder and decoder factories support.
            sdp.append("m=").append(track.kind()).append(video ? " 9 UDP/TLS/RTP/SAVPF 96\r\n" : " 9 UDP/TLS/RTP/SAVPF 111\r\n");
            appendTransport(sdp, mid++);
            sdp.append("a=sendrecv\r\n");
            String streamId = sender.streamIds().isEmpty() ? "-" : sender.streamIds().get(0);
            sdp.append("a=msid:").append(streamId).append(' ').append(track.id()).append("\r\n");
            sdp.append(video ? "a=rtpmap:96 VP8/90000\r\n" : "a=rtpmap:111 opus/48000/2\r\n");
        }
        return sdp.toString();
    }

    private void appendTransport(StringBuilder sdp, int mid) {
        sdp.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
        sdp.append("a=ice-pwd:").append(icePwd).append("\r\n");
        sdp.append("a=setup:").append(signalingState == SignalingState.HAVE_REMOTE_OFFER ? "active" : "actpass").append("\r\n");
        sdp.append("a=mid:").append(mid).append("\r\n");
    }

    private static String sessionIdOf(String description) {
        if (description == null) {
            return null;
        }
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("o=")) {
                String[] fields = line.substring(2).trim().split("\\s+");
                return fields.length > 1 ? fields[1] : null;
            }
        }
        return null;
    }

    /** Each entry: kind, stream id, track id, from the m= and a=msid: lines. */
    private static List<String[]> tracksOf(String description) {
        List<String[]> tracks = new ArrayList<>();
        String kind = null;
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2).split(" ")[0];
            } else if (line.startsWith("a=msid:") && kind != null) {
                String[] ids = line.substring(7).trim().split("\\s+");
                if (ids.length == 2) {
                    tracks.add(new String[]{kind, ids[0], ids[1]});
                }
            }
        }
        return tracks;
    }

    private void setSignalingState(SignalingState next) {
        if (signalingState == next) {
            return;
        }
        signalingState = next;
        Observer o = observer;
        if (o != null) {
            o.onSignalingChange(next);
        }
    }

    private void setIceConnectionState(IceConnectionState next) {
        if (iceConnectionState == next) {
            return;
        }
        iceConnectionState = next;
        Observer o = observer;
        if (o != null) {
            o.onIceConnectionChange(next);
        }
    }

    private void setConnectionState(PeerConnectionState next) {
        if (connectionState == next) {
            return;
        }
        connectionState = next;
        Observer o = observer;
        if (o != null) {
            o.onConnectionChange(next);
        }
    }

    private void setIceGatheringState(IceGatheringState next) {
        if (iceGatheringState == next) {
            return;
        }
        iceGatheringState = next;
        Observer o = observer;
        if (o != null) {
            o.onIceGatheringChange(next);
        }
    }

    private static String randomToken(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return token.toString();
    }
}
