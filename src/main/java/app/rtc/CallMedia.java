/*
 * Holds every WebRTC object of one call and the per-connection flags, and keeps them consistent as
 * the call starts, renegotiates, restarts and ends. ensureFactory builds the shared factory
 * lazily, and each later step calls it first. newPeer attaches whatever local tracks startCapture
 * already made, and startCapture adds tracks to a connection that already exists, so the two can
 * run in either order. Teardown is split: closePeer drops the connection and channel but keeps
 * local capture, so rebuildPeer can carry the same tracks, while stopCapture releases capture and
 * resets the audio manager. The fields are public, and the observers built here receive this
 * instance.
 */
package app.rtc;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import R.SessionEventHandler;
import R.SessionTask;
import R.SwitchingCallback;
import app.core.IceEntry;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * The WebRTC side of a session: factory, peer connection, data channel, local capture, renderers
 * and audio route. The session owns one instance for its whole life and wires the callback fields;
 * every callback runs on the main thread. The SDP steps that suspend (negotiate,
 * setRemoteDescription) are in CallMediaSdp.kt.
 */
public final class CallMedia {
    /**
     * Every local track, whether added in newPeer or in startCapture, is added under this one
     * stream id.
     */
    private static final String STREAM_ID = "rt-stream";

    public final Context context;
    /**
     * Posts work to the main looper. initDataChannel uses it to report an already-open channel.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final CoroutineScope scope;
    /** Serialises the SDP steps, so one offer or answer is in flight at a time. */
    public final Mutex sdpLock = MutexKt.Mutex(false);

    /**
     * Created once by ensureFactory and never reset in this class. Every peer connection, source
     * and track is made from it.
     */
    public PeerConnectionFactory factory;
    public AudioDeviceModule audioDeviceModule;
    /**
     * Created before the factory check, so it exists even if the factory was made earlier. The
     * encoder factory, the decoder factory and the camera's SurfaceTextureHelper share its
     * context.
     */
    public EglBase eglBase;
    /**
     * Made on the first camera open and kept, so later cameras reuse it.
     */
    public SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Null when there is no connection. createPeer does nothing while it is set, and closePeer
     * clears it.
     */
    public PeerConnection pc;
    /**
     * The current channel, either opened here by the initiator or adopted in initDataChannel.
     * sendBytes compares against it to notice a replaced or closed channel.
     */
    public DataChannel channel;
    /** STUN/TURN servers for the next peer connection (from the signalling server). */
    public List<IceEntry> iceServers = new ArrayList<>();

    /**
     * Local capture objects, built by startCapture and createCapture and disposed only by
     * stopCapture. closePeer leaves them alone, so a rebuilt connection carries the same tracks.
     */
    public AudioSource audioSource;
    public AudioTrack audioTrack;
    /**
     * Senders are kept so stopCapture can remove the tracks and swapTrack can find the video
     * sender. closePeer clears them, because they belong to the old connection.
     */
    public RtpSender audioSender;
    public RtpSender videoSender;
    public VideoCapturer capturer;
    public VideoSource videoSource;
    public VideoTrack videoTrack;
    /**
     * Chooses which camera startCapture opens, and whether the local preview is mirrored.
     */
    public boolean frontCam = true;
    /**
     * applyMedia refreshes remoteVideoTrack from the live receivers; closePeer clears both remote
     * tracks.
     */
    public AudioTrack remoteAudioTrack;
    public VideoTrack remoteVideoTrack;

    public SurfaceViewRenderer bigRenderer;
    public SurfaceViewRenderer smallRenderer;
    /**
     * swapOn exchanges which renderer shows the remote video and which shows the preview. Nothing
     * is rendered only when both videoMode and videoEnabled are false.
     */
    public boolean swapOn;
    public boolean videoMode;
    public boolean videoEnabled;
    /**
     * MUTE disables the remote audio track, and SPEAKER turns the speakerphone on. Any other
     * route, including the default, plays through the earpiece.
     */
    public AudioRoute route = AudioRoute.EARPIECE;

    /**
     * Candidate tallies per connection, zeroed by resetStats each time newPeer runs.
     */
    public int hostCandidates;
    public int srflxCandidates;
    public int prflxCandidates;
    public int relayCandidates;
    public String iceConnectionState = "NEW";
    public boolean iceGatheringComplete;
    /**
     * "?" means no candidate pair has been recorded since the last reset.
     */
    public String selectedLocalCandidate = "?";
    public String selectedRemoteCandidate = "?";
    /**
     * Set by restartIce and cleared when newPeer builds a connection.
     */
    public boolean iceRestarting;
    public int iceRetries;
    /**
     * Wall-clock milliseconds of the last remote relay candidate the connection accepted.
     */
    public long lastRelayAt;
    /**
     * True from the moment negotiate sets and sends an offer until an answer is applied, the offer
     * is rolled back, or the connection closes. While it is true, negotiate makes no new offer.
     */
    public boolean offered;
    /** Transport bytes (sent + received) of the last stats report, kept by rtc.RtcStatsObserver. */
    public long statsBytes;
    /**
     * Time of the last restartIce that went through. Zero means none yet, which lets the first
     * restart skip the 2 s check.
     */
    public long restartStamp;
    /**
     * Reset to false whenever a new channel is created or adopted.
     */
    public boolean idSent;
    /**
     * Cleared by closePeer, since they describe the old connection.
     */
    public SessionDescription pendingOffer;
    public SessionDescription pendingAnswer;

    /**
     * Callbacks wired by the owning session. They are null until set; CallMediaSdp.kt calls
     * onLocalDescription only when it is non-null.
     */
    public SessionTask onChannelOpen;
    public SessionTask onChannelClosed;
    public SessionTask onRemoteTrack;
    public SessionEventHandler onTextMessage;
    public SessionEventHandler onBinaryMessage;
    public Function1<Object, ?> onStateChange;
    public Function1<Object, ?> onIceCandidate;
    public SwitchingCallback onIceFailure;
    /** Receives each local offer or answer (a SessionDescription) to send to the peer. */
    public Function1<Object, ?> onLocalDescription;

    public CallMedia(Context context, CoroutineScope scope) {
        // Keeps the application context when there is one, because this object lives for the whole
        // session. Otherwise it keeps the given context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.scope = scope;
    }

    /** Builds the factory, EGL context and audio module ahead of the first connection. */
    public final void prewarm() {
        ensureFactory();
    }

    /**
     * Safe to call repeatedly: each object is built only when missing.
     * PeerConnectionFactory.initialize must run before the builder creates the factory, so it
     * comes first. The audio module asks for the hardware echo canceller and noise suppressor.
     */
    final void ensureFactory() {
        if (eglBase == null) {
            eglBase = EglBase.create();
        }
        if (factory != null) {
            return;
        }
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
        if (audioDeviceModule == null) {
            audioDeviceModule = JavaAudioDeviceModule.builder(context)
                    .setUseHardwareAcousticEchoCanceler(true)
                    .setUseHardwareNoiseSuppressor(true)
                    .createAudioDeviceModule();
        }
        factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(audioDeviceModule)
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                .createPeerConnectionFactory();
    }

    /**
     * Makes the peer connection, carrying the local tracks that exist, unless there is one. The
     * initiator also opens the data channel; the connection then asks for negotiation itself
     * (onRenegotiationNeeded), so the initiator offers. The other side gets the channel from the
     * peer (onDataChannel).
     */
    public final void createPeer(boolean initiator) {
        // A second call keeps the existing connection and channel, even when `initiator` differs
        // from the first call.
        if (pc != null) {
            return;
        }
        PeerConnection peer = newPeer();
        if (initiator) {
            // The channel is ordered and sets no retransmit or lifetime limit, so frames arrive in
            // the order they were sent.
            DataChannel.Init init = new DataChannel.Init();
            init.ordered = true;
            DataChannel dc = peer.createDataChannel("rt", init);
            channel = dc;
            // A new channel has not carried the id yet, so the flag starts over.
            idSent = false;
            dc.registerObserver(new DataChannelObserver(dc, this));
        }
    }

    private PeerConnection newPeer() {
        ensureFactory();
        ArrayList<PeerConnection.IceServer> servers = new ArrayList<>();
        // Each entry becomes one IceServer. Its URLs go through String.valueOf, and a null
        // username or credential becomes "" for the builder.
        for (IceEntry entry : iceServers) {
            ArrayList<String> urls = new ArrayList<>();
            for (Object url : entry.urls) {
                urls.add(String.valueOf(url));
            }
            servers.add(PeerConnection.IceServer.builder(urls)
                    .setUsername(entry.username == null ? "" : entry.username)
                    .setPassword(entry.credential == null ? "" : entry.credential)
                    .createIceServer());
        }
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(servers);
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // The connection keeps gathering candidates after the first round instead of stopping
        // once.
        config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        // The counters and flags are reset before the connection exists, so its observer starts
        // from clean values.
        resetStats();
        iceConnectionState = "NEW";
        iceRestarting = false;
        offered = false;
        PeerConnection peer = factory.createPeerConnection(config, new PeerConnectionObserver(this));
        pc = peer;
        // Tracks that survived closePeer, as in rebuildPeer, are attached again here; before any
        // capture there are none.
        if (audioTrack != null) {
            audioSender = peer.addTrack(audioTrack, Collections.singletonList(STREAM_ID));
        }
        if (videoTrack != null) {
            videoSender = peer.addTrack(videoTrack, Collections.singletonList(STREAM_ID));
        }
        return peer;
    }

    /** Closes the peer connection and makes a new one, as initiator, with the same tracks. */
    public final void rebuildPeer() {
        // The old channel is released without a closed report. createPeer(true) then opens a fresh
        // channel and leads to a new offer.
        closePeer();
        createPeer(true);
        Log.i("RoomTalk.RTC", "PeerConnection 已重建");
    }

    /** Adopts the channel the peer opened and reports it open if it already is. */
    public final void initDataChannel(DataChannel dc) {
        // An earlier different channel is released, so only one channel at a time has this class's
        // observer. Adopting the same channel again skips the release.
        DataChannel old = channel;
        if (old != null && old != dc) {
            releaseChannel(old);
        }
        channel = dc;
        idSent = false;
        dc.registerObserver(new DataChannelObserver(dc, this));
        // The observer registered above only sees later state changes. A channel that is already
        // open is therefore reported by posting to the main thread.
        if (dc.state() == DataChannel.State.OPEN) {
            mainHandler.post(new CallbackTask(this, 1));
        }
    }

    /** The data channel is open. */
    public final boolean isReady() {
        DataChannel dc = channel;
        try {
            // Calling state() on a disposed channel throws IllegalStateException, which counts as
            // not ready.
            return dc != null && dc.state() == DataChannel.State.OPEN;
        } catch (IllegalStateException disposed) {
            return false;
        }
    }

    /** Sends one text frame on the data channel; false when it is not open or the send fails. */
    public final boolean sendText(String text) {
        DataChannel dc = channel;
        if (dc == null || !isReady()) {
            return false;
        }
        try {
            // The false flag sends a text frame, encoded as UTF-8. The result is the library's own
            // success flag.
            return dc.send(new DataChannel.Buffer(ByteBuffer.wrap(text.getBytes(Charsets.UTF_8)), false));
        } catch (Throwable t) {
            Log.w("RoomTalk.RTC", "DataChannel 发送失败", t);
            return false;
        }
    }

    /**
     * Sends one binary frame. Blocks (call it off the main thread) while more than 4 MiB wait in
     * the channel's buffer, so a long file does not overrun it.
     */
    public final boolean sendBytes(byte[] data) {
        DataChannel dc = channel;
        try {
            // Polls every 10 ms. The wait ends when the buffer falls to 4,194,304 bytes or less,
            // or when the channel closes or is replaced. For example, with 5 MiB buffered the
            // thread sleeps until enough has drained.
            while (dc != null && isReady() && dc == channel && dc.bufferedAmount() > 4L * 1024 * 1024) {
                Thread.sleep(10L);
            }
            // Checked again after waiting, so a frame is never sent on a channel that was replaced
            // or closed meanwhile.
            if (dc == null || dc != channel || !isReady()) {
                return false;
            }
            return dc.send(new DataChannel.Buffer(ByteBuffer.wrap(data), true));
        } catch (InterruptedException e) {
            // The interrupt flag is restored, so the caller can still see the interruption.
            Thread.currentThread().interrupt();
            return false;
        } catch (Throwable t) {
            Log.w("RoomTalk.RTC", "DataChannel 发送失败", t);
            return false;
        }
    }

    /** Current connection state, or null without a peer connection. */
    public final PeerConnection.PeerConnectionState connectionState() {
        PeerConnection peer = pc;
        if (peer == null) {
            return null;
        }
        try {
            // Calling this after dispose throws, and that is reported as null, the same as having
            // no connection.
            return peer.connectionState();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Adds a remote candidate. False when there is no remote description yet (the caller keeps it
     * for later). A relay candidate counts as relay activity for the watchdog.
     */
    public final boolean addIceCandidate(IceCandidate candidate) {
        PeerConnection peer = pc;
        // Until a remote description is set, the candidate could not be applied, so false tells
        // the caller to queue it.
        if (peer == null || peer.getRemoteDescription() == null) {
            return false;
        }
        boolean added = peer.addIceCandidate(candidate);
        // After splitting on whitespace and counting from 0, field 6 is "typ" and field 7 is the
        // candidate type.
        if (added && "relay".equals(candidateField(candidate.sdp, 7))) {
            lastRelayAt = System.currentTimeMillis();
        }
        return added;
    }

    /** ICE restart: the next offer carries new credentials. At most one per 2 s. */
    public final void restartIce() {
        PeerConnection peer = pc;
        if (peer == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Example: after a restart at 10,000 ms, a call at 11,500 ms is ignored because 1,500 is
        // under 2,000. A call at 12,000 ms goes through.
        if (restartStamp != 0 && now - restartStamp < 2000) {
            return;
        }
        restartStamp = now;
        iceRestarting = true;
        Log.i("RoomTalk.RTC", "restartIce ｜ " + iceSummary());
        // This does not send an offer itself. The connection asks for renegotiation, and that
        // offer carries the new credentials.
        peer.restartIce();
    }

    /** Resets the candidate tallies, the selected pair and the gathering flag. */
    public final void resetStats() {
        hostCandidates = 0;
        srflxCandidates = 0;
        prflxCandidates = 0;
        relayCandidates = 0;
        selectedLocalCandidate = "?";
        selectedRemoteCandidate = "?";
        iceGatheringComplete = false;
    }

    /** Shows or hides the remote video as videoEnabled says, then renderers and remote audio. */
    public final void applyMedia() {
        PeerConnection peer = pc;
        if (peer != null) {
            // Keeps the last live remote video track found among the receivers. If none is live,
            // the earlier value stays.
            for (RtpReceiver receiver : peer.getReceivers()) {
                MediaStreamTrack track = receiver.track();
                if (track instanceof VideoTrack && track.state() == MediaStreamTrack.State.LIVE) {
                    remoteVideoTrack = (VideoTrack) track;
                }
            }
        }
        VideoTrack remote = remoteVideoTrack;
        if (remote != null) {
            try {
                // Failures are ignored, for example on a track the library already disposed.
                remote.setEnabled(videoEnabled);
            } catch (Throwable ignored) {
            }
        }
        attachRenderers();
        applyRemoteAudio();
    }

    /** Plays the remote audio unless the route is MUTE, on the speaker or the earpiece. */
    public final void applyRemoteAudio() {
        AudioTrack remote = remoteAudioTrack;
        if (remote != null) {
            try {
                remote.setEnabled(route != AudioRoute.MUTE);
            } catch (Throwable ignored) {
            }
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // The speakerphone is on only for SPEAKER; EARPIECE and MUTE both turn it off.
            audioManager.setSpeakerphoneOn(route == AudioRoute.SPEAKER);
        }
    }

    public final void setAudioRoute(AudioRoute audioRoute) {
        route = audioRoute;
        applyRemoteAudio();
    }

    public final void setMicEnabled(boolean enabled) {
        AudioTrack track = audioTrack;
        if (track != null) {
            // Only the local track's enabled flag changes, with no renegotiation. Before capture
            // starts there is no track and nothing happens.
            track.setEnabled(enabled);
        }
    }

    /**
     * Starts the microphone and, for a video call, the camera, and adds them to the peer
     * connection (which then asks for negotiation). Returns whether the camera started.
     */
    public final boolean startCapture(boolean video) {
        ensureFactory();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // The communication mode is set before any track exists, and stopCapture sets it back
            // to normal.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        PeerConnection peer = pc;
        // The microphone track is created only once; later calls reuse it.
        if (audioTrack == null) {
            audioSource = factory.createAudioSource(new MediaConstraints());
            audioTrack = factory.createAudioTrack("audio-" + UUID.randomUUID(), audioSource);
            if (peer != null) {
                audioSender = peer.addTrack(audioTrack, Collections.singletonList(STREAM_ID));
            }
        }
        // When video is not wanted, the result is whether a camera track already exists. When a
        // camera already exists, the result is true without reopening it.
        if (!video || videoTrack != null) {
            return videoTrack != null;
        }
        Triple capture;
        try {
            // A camera failure returns false and leaves the microphone track in place.
            capture = createCapture(frontCam);
        } catch (Throwable t) {
            Log.w("RoomTalk.RTC", "打开摄像头失败", t);
            return false;
        }
        capturer = (VideoCapturer) capture.getFirst();
        videoSource = (VideoSource) capture.getSecond();
        videoTrack = (VideoTrack) capture.getThird();
        if (peer != null) {
            videoSender = peer.addTrack(videoTrack, Collections.singletonList(STREAM_ID));
        }
        // Attaches the new preview at once; attachRenderers itself decides whether anything is
        // drawn.
        attachRenderers();
        return true;
    }

    /** Opens a camera facing the given way: (capturer, source, track), capture started. */
    public final Triple<VideoCapturer, VideoSource, VideoTrack> createCapture(boolean front) {
        ensureFactory();
        Camera2Enumerator enumerator = new Camera2Enumerator(context);
        String chosen = null;
        // The first device facing the requested way wins.
        for (String name : enumerator.getDeviceNames()) {
            if (front ? enumerator.isFrontFacing(name) : enumerator.isBackFacing(name)) {
                chosen = name;
                break;
            }
        }
        if (chosen == null) {
            throw new IllegalStateException("no " + (front ? "front" : "back") + " camera");
        }
        VideoCapturer videoCapturer = enumerator.createCapturer(chosen, null);
        if (surfaceTextureHelper == null) {
            // Built on the shared EGL context and reused by later cameras.
            surfaceTextureHelper = SurfaceTextureHelper.create("rt-capture", eglBase.getEglBaseContext());
        }
        VideoSource source = factory.createVideoSource(videoCapturer.isScreencast());
        // The capturer must be initialized with the helper and the source's observer before
        // startCapture is called.
        videoCapturer.initialize(surfaceTextureHelper, context, source.getCapturerObserver());
        // Requests 1280×720 at 30 frames per second.
        videoCapturer.startCapture(1280, 720, 30);
        VideoTrack track = factory.createVideoTrack("video-" + UUID.randomUUID(), source);
        return new Triple<>(videoCapturer, source, track);
    }

    /** Puts newTrack (may be null) on the video sender in place of oldTrack, without renegotiation. */
    public final boolean swapTrack(VideoTrack newTrack, VideoTrack oldTrack) {
        RtpSender sender = videoSender;
        PeerConnection peer = pc;
        // If no sender was remembered, the connection's senders are searched for the one carrying
        // oldTrack; the last match wins.
        if (sender == null && peer != null) {
            for (RtpSender s : peer.getSenders()) {
                if (s.track() != null && s.track() == oldTrack) {
                    sender = s;
                }
            }
        }
        if (sender == null) {
            return false;
        }
        try {
            // The false argument leaves ownership of newTrack with the caller. Because no
            // renegotiation happens, the peer keeps the same stream.
            return sender.setTrack(newTrack, false);
        } catch (Throwable t) {
            Log.w("RoomTalk.RTC", "换轨失败", t);
            return false;
        }
    }

    /**
     * Puts the remote video on the big renderer and the local preview on the small one (swapped
     * when swapOn); with video off in both videoMode and videoEnabled, both renderers are empty.
     */
    public final void attachRenderers() {
        SurfaceViewRenderer big = bigRenderer;
        SurfaceViewRenderer small = smallRenderer;
        VideoTrack local = videoTrack;
        VideoTrack remote = remoteVideoTrack;
        // Both tracks are first detached from both renderers. This way a swap or a switch to audio
        // never leaves a track drawing into two views.
        for (VideoTrack track : new VideoTrack[]{local, remote}) {
            if (track == null) {
                continue;
            }
            try {
                if (big != null) {
                    track.removeSink(big);
                }
                if (small != null) {
                    track.removeSink(small);
                }
            } catch (Throwable ignored) {
            }
        }
        // Rendering is skipped only when both flags are false; either one alone is enough to
        // attach the views.
        if (!videoMode && !videoEnabled) {
            return;
        }
        SurfaceViewRenderer remoteView = swapOn ? small : big;
        SurfaceViewRenderer localView = swapOn ? big : small;
        try {
            if (remote != null && remoteView != null) {
                remote.addSink(remoteView);
            }
            if (local != null && localView != null) {
                local.addSink(localView);
                // Only the local preview is mirrored, and only when it comes from the front
                // camera.
                localView.setMirror(frontCam);
            }
        } catch (Throwable t) {
            Log.w("RoomTalk.RTC", "挂接渲染器失败", t);
        }
    }

    public final void releaseRenderer(SurfaceViewRenderer renderer) {
        // The renderer is detached from both tracks before release, so no frame reaches a released
        // renderer.
        for (VideoTrack track : new VideoTrack[]{videoTrack, remoteVideoTrack}) {
            if (track != null) {
                try {
                    track.removeSink(renderer);
                } catch (Throwable ignored) {
                }
            }
        }
        renderer.release();
    }

    /** Stops the camera and microphone and disposes their sources and tracks. */
    public final void stopCapture() {
        PeerConnection peer = pc;
        // The senders are removed from the connection first, while the tracks are still alive.
        for (RtpSender sender : new RtpSender[]{audioSender, videoSender}) {
            if (peer != null && sender != null) {
                try {
                    peer.removeTrack(sender);
                } catch (Throwable ignored) {
                }
            }
        }
        audioSender = null;
        videoSender = null;
        VideoTrack local = videoTrack;
        if (local != null) {
            for (SurfaceViewRenderer renderer : new SurfaceViewRenderer[]{bigRenderer, smallRenderer}) {
                if (renderer != null) {
                    try {
                        local.removeSink(renderer);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        VideoCapturer videoCapturer = capturer;
        capturer = null;
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (Throwable t) {
                Log.w("RoomTalk.RTC", "停摄像头失败", t);
            }
            try {
                videoCapturer.dispose();
            } catch (Throwable ignored) {
            }
        }
        // The objects are kept in a local array and the fields are cleared before disposal, so no
        // other method sees a disposed object. Each track is disposed before its source.
        Object[] disposables = {videoTrack, videoSource, audioTrack, audioSource};
        videoTrack = null;
        videoSource = null;
        audioTrack = null;
        audioSource = null;
        for (Object item : disposables) {
            try {
                if (item instanceof MediaStreamTrack) {
                    ((MediaStreamTrack) item).dispose();
                } else if (item instanceof org.webrtc.MediaSource) {
                    ((org.webrtc.MediaSource) item).dispose();
                }
            } catch (Throwable ignored) {
            }
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Undoes the speakerphone and communication mode set during the call.
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /** Closes the data channel and the peer connection (without reporting the channel closed). */
    public final void closePeer() {
        DataChannel dc = channel;
        // The field is cleared first, so a sendBytes already running sees the channel replaced and
        // stops. releaseChannel unregisters the observer, which is why no closed report follows.
        channel = null;
        if (dc != null) {
            releaseChannel(dc);
        }
        PeerConnection peer = pc;
        pc = null;
        audioSender = null;
        videoSender = null;
        remoteAudioTrack = null;
        remoteVideoTrack = null;
        pendingOffer = null;
        pendingAnswer = null;
        // Cleared so negotiate can offer on the next connection.
        offered = false;
        if (peer != null) {
            try {
                peer.dispose();
            } catch (Throwable t) {
                Log.w("RoomTalk.RTC", "关闭 PeerConnection 失败", t);
            }
        }
    }

    private static void releaseChannel(DataChannel dc) {
        try {
            // The observer is unregistered first, so close and dispose raise no callbacks.
            // Failures are ignored because the channel may already be gone.
            dc.unregisterObserver();
            dc.close();
            dc.dispose();
        } catch (Throwable ignored) {
        }
    }

    /** One line for the log: ICE state, gathering, candidate tallies and the selected pair. */
    public final String iceSummary() {
        return "ICE=" + iceConnectionState + " 收集=" + (iceGatheringComplete ? "完成" : "进行中")
                + " host=" + hostCandidates + " srflx=" + srflxCandidates + " prflx=" + prflxCandidates
                + " relay=" + relayCandidates + " 选中=" + selectedLocalCandidate + " ←→ " + selectedRemoteCandidate;
    }

    /** The same facts, one per line. */
    public final String candidateSummary() {
        return "ICE=" + iceConnectionState + "\n收集=" + (iceGatheringComplete ? "完成" : "进行中")
                + "\nhost=" + hostCandidates + " srflx=" + srflxCandidates + " prflx=" + prflxCandidates + " relay=" + relayCandidates
                + "\n本端=" + selectedLocalCandidate + "\n远端=" + selectedRemoteCandidate;
    }

    /** "addr:port typ=type" of a candidate line (fields 4, 5 and 7), "?" for a missing field. */
    public static String describeCandidate(CallMedia media, String sdp) {
        // Example: for "candidate:f 1 udp p ADDR PORT typ host", this gives "ADDR:PORT typ=host".
        // A short line gives "?" in each missing field.
        return candidateField(sdp, 4) + ":" + candidateField(sdp, 5) + " typ=" + candidateField(sdp, 7);
    }

    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    /**
     * A null line counts as empty, and blank pieces, such as the one a leading space produces, are
     * dropped. An index past the end gives "?".
     */
    private static String candidateField(String sdp, int index) {
        ArrayList<String> fields = new ArrayList<>();
        for (String piece : WHITESPACE.split(sdp == null ? "" : sdp)) {
            if (!StringsKt.isBlank(piece)) {
                fields.add(piece);
            }
        }
        String field = CollectionsKt.getOrNull(fields, index);
        return field == null ? "?" : field;
    }
}
