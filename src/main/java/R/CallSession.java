/*
 * Keeps all room and call state in one object and routes events between the signalling socket, the
 * peer connection in media, and the activity. startSession starts key derivation on a worker
 * thread and connectSignal opens the signalling client; on every socket open resetChannel sends
 * the join. Server frames then reach handleSignal and data-channel frames reach handleDataMessage.
 * An offer or answer goes out by signalling first and by the data channel second, and is otherwise
 * held until refreshMedia; candidates that arrive early wait for flushCandidates. Every timer is a
 * runnable on the one main-looper handler, and teardown resets everything for leave, stopAll, a
 * new startSession and the server's closed message.
 */
package R;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.dravevio.android.IncomingCallActivity;
import com.dravevio.android.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.call.NotificationChannelHelper;
import app.call.TypedHolder;
import app.call2.ActionTask;
import app.call2.CallRinger;
import app.call2.CallUiTask;
import app.call2.DispatchRunnable;
import app.call2.HudTimerRunnable;
import app.call2.MainActivityTask;
import app.core.SignalMessages;
import app.rtc.AudioRoute;
import app.rtc.CallMedia;
import app.rtc.CallbackTask;

import helper.BatteryHelper;
import helper.KeepAliveScheduler;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.ExecutorsKt;
import kotlinx.coroutines.SupervisorKt;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * 房间会话：口令派生 → 信令连接 → 每次连上都入房 → 点对点数据通道（文字、文件、语音留言）→ 音视频通话。
 * Everything runs on the main thread except key derivation and file sending, which post back
 * through handler.
 */
public final class CallSession {
    /** The current session, for the keep-alive alarm receiver. */
    public static CallSession INSTANCE;

    /**
     * The screen this session drives; every method reads it into a local and null-checks it before
     * use.
     */
    public MainActivity activity;
    public final Context context;
    /**
     * Main-looper handler: all timers, progress reports and cross-thread results are posted here,
     * and stopAll clears everything queued on it.
     */
    public final Handler handler;
    /** SDP, stats and negotiation coroutines; a SupervisorJob on a main-thread dispatcher. */
    public final CoroutineScope scope;
    /**
     * The current signalling client; stopSignal nulls it before closing it, so callbacks that read
     * this field stop seeing the old client.
     */
    public SignalClient signal;
    public NetworkWatcher networkWatcher;
    /**
     * Peer connection, capture and data channel; its callbacks are wired to this session in the
     * constructor.
     */
    public final CallMedia media;
    /** The "rt_trust" preferences: device id, trusted and blocked devices per room, autokick. */
    public final TypedHolder trust;

    /** What startSession received (passcode or support id), kept for a rejoin after recreate. */
    public String passcode = "";
    /** Id of the latest key derivation; older results are dropped. */
    public int passcodeRequest;
    /** The derived room key (hex) or the support id; "" when not in a room. */
    public String roomId = "";
    /**
     * Set when the id passed to startSession matches the support-id pattern. In a support room
     * "peer" messages are ignored, the trust bar and status notices are skipped, startCall
     * refuses, and no keep-alive alarm is scheduled.
     */
    public boolean supportRoom;
    /**
     * Set by the server's "support-ready" message, together with agentName.
     */
    public boolean supportReady;
    public String agentName = "";
    /** In a room: the keep-alive alarm keeps running while this is set. */
    public boolean live;
    /** Bumped per session and per call, so stale progress reports are dropped. */
    public int generation;
    /**
     * joining is set by startSession and cleared by the "joined" reply, which sets joined;
     * teardown clears both.
     */
    public boolean joined;
    public boolean joining;
    /**
     * Set on every signalling open by resetChannel; here only teardown clears them.
     */
    public boolean connected;
    public boolean wasConnected;
    public boolean retryPending;
    /**
     * While set, startSession puts a new NetworkWatcher into background mode, onRing also posts a
     * full-screen notification, and refreshBackgroundState schedules the keep-alive alarm.
     */
    public boolean backgrounded;
    public String progressText = "";
    /** This connection's id on the signalling server. */
    public String selfId;
    /** The other party's id on the signalling server ("to" of relayed signals). */
    public String peerId;
    /**
     * Taken from the "did" of a "peer" message when it triggers autokick, or from the peer's "id"
     * data message; resetSession adds it to the room's block list.
     */
    public String peerDeviceId;
    /**
     * Files and voice notes waiting for the data channel; teardown completes each one's onDone
     * with false.
     */
    public final ArrayList<PendingSend> pendingSends = new ArrayList<>();
    /** Held by the transfer on the data channel; the next send waits until it has ended. */
    private final Object sendLock = new Object();
    /**
     * The single incoming transfer; beginReceive replaces it and endReceive or teardown finishes
     * it.
     */
    public ChunkWriter chunkWriter;
    /**
     * Traffic sampled during a call; flushTrafficStats adds it to the stored total and resets it
     * to zero.
     */
    public long trafficBytes;

    /** "audio" or "video" while a call exists (ringing out or running); null without a call. */
    public String mediaType;
    /**
     * Derived together by setCallKind: any kind other than "video" gives audioOnly true and the
     * other two false.
     */
    public boolean audioOnly;
    public boolean videoMode;
    public boolean camOn;
    /** The user's microphone choice (restored after a phone call muted it). */
    public boolean micOn = true;
    /**
     * While set, isMicOn records the user's choice in micOn but leaves the track as it is.
     */
    public boolean mutedByPhoneCall;
    public AudioRoute lastRoute = AudioRoute.SPEAKER;
    public boolean swapOn;
    /**
     * Wall-clock millis at beginCallMedia, the call clock's starting point.
     */
    public long startedAt;
    /**
     * True from startCall until the peer's ring-answer; inCall is false meanwhile.
     */
    public boolean waitingForAnswer;
    /**
     * A fresh UUID from startCall, or the ring id adopted by answerCall; ring-answer messages for
     * any other id are ignored.
     */
    public String callId;
    /** An incoming ring not answered yet. */
    public String ringCallId;
    /**
     * The kind of the ringing call; it stays set after answerCall clears ringCallId.
     */
    public String ringMedia;
    /**
     * The delayed retryConnect (SessionTimerTask mode 4); while non-null, scheduleRecovery does
     * nothing.
     */
    public SessionTimerTask pendingRetry;

    /**
     * restartCount grows with every immediate ICE restart in restartIce; teardown zeroes both
     * counters.
     */
    public int iceFailures;
    public int restartCount;
    /**
     * Cleared by startSession, setCallKind and clearIceState.
     */
    public boolean relayChecked;
    /**
     * Set back to 0 by clearIceState.
     */
    public long windowStart;
    /** Remote candidates that came before the remote description. */
    public final ArrayList<IceCandidate> pendingCandidates = new ArrayList<>();
    public boolean recovering;
    /**
     * Removed from the handler by clearIceState and cancelTimers.
     */
    public ConnectionWatchdog watchdog;
    /**
     * Delayed ICE restart (mode 5); while non-null, restartIce returns at once.
     */
    public SessionTimerTask restartTask;
    /**
     * Check 15 s after an immediate ICE restart (mode 6); only one is scheduled at a time.
     */
    public SessionTimerTask iceCheckTask;
    /**
     * Gives up an unanswered outgoing ring after 45 s (mode 1).
     */
    public SessionTimerTask answerTimeout;
    /**
     * Ends a call after the peer left (mode 3); onPeer cancels it when the peer returns in time.
     */
    public SessionTimerTask leftTask;
    /**
     * The call clock (CallTimer mode 0), posted at once when the call media starts.
     */
    public CallTimer clockTask;
    /** The 30 s traffic-stats task (CallTimer mode 1). */
    public CallTimer trustTask;

    public CallSession(MainActivity activity) {
        this.activity = activity;
        // The activity is also the Context used for cache files, preferences and alarms.
        this.context = activity;
        this.handler = new Handler(Looper.getMainLooper());
        // Coroutines dispatched through handler.post, so SDP and stats coroutines run on the main
        // thread in turn with every other callback here.
        CoroutineContext dispatcher = ExecutorsKt.from(this.handler::post);
        // SupervisorJob: one failing child coroutine does not cancel the scope or its siblings.
        this.scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(dispatcher));
        this.media = new CallMedia(activity, this.scope);
        this.trust = new TypedHolder(activity);
        CallMedia m = this.media;
        // Each media callback is a small task object whose number selects the session method it
        // calls; the numbers must match those classes.
        m.onChannelOpen = new SessionTask(1, this);
        m.onChannelClosed = new SessionTask(2, this);
        m.onRemoteTrack = new SessionTask(3, this);
        m.onIceCandidate = new SessionEventHandler(this, 1);
        m.onTextMessage = new SessionEventHandler(this, 2);
        m.onBinaryMessage = new SessionEventHandler(this, 3);
        m.onStateChange = new SessionEventHandler(this, 4);
        m.onIceFailure = new SwitchingCallback(1);
        // Locally created offers and answers go through sendLocalDescription, which picks the path
        // or holds them.
        m.onLocalDescription = description -> {
            sendLocalDescription((SessionDescription) description);
            return Unit.INSTANCE;
        };
        // The latest session replaces any previous one for the keep-alive receiver; stopAll clears
        // it only if it is still this one.
        INSTANCE = this;
        // Posted instead of run, so it runs after the constructor and the caller's current
        // main-thread work have finished.
        this.handler.post(new SessionTimerTask(this, 2));
    }

    /**
     * A blank or missing message falls back to the class name: a NullPointerException without a
     * message yields "NullPointerException".
     */
    public static String describeError(Throwable t) {
        String msg = t.getMessage();
        return msg == null || msg.trim().isEmpty() ? t.getClass().getSimpleName() : msg;
    }

    /** Rebuilds the peer connection after scheduleRecovery, when still in the room with a peer. */
    public static void retryConnect(CallSession session) {
        // Cleared first so a later scheduleRecovery can queue a new attempt.
        session.pendingRetry = null;
        // Nothing to rebuild after leaving the room, without a peer, or when the data channel is
        // already ready.
        if (!session.live || session.peerId == null || session.media.isReady()) {
            return;
        }
        Log.i("RoomTalk.Session", "恢复：重建 P2P 连接");
        // The offering side rebuilds; the other side follows the new offer.
        if (session.offersTo(session.peerId)) {
            session.media.rebuildPeer();
        }
    }

    // ---------------------------------------------------------------- room

    /** Enters a room by passcode, or a support room by its "s.<uuid>" id. */
    public void startSession(String passOrSupportId) {
        // A running session is torn down first, so only one room is live at a time.
        if (this.live) {
            teardown();
        }
        this.passcode = passOrSupportId;
        // The new request id and generation make results of the previous session's derivation and
        // reports stale.
        this.passcodeRequest += 1;
        this.generation += 1;
        // A support id matches sessionIdPattern; anything else is taken as a passcode.
        this.supportRoom = SignalMessages.sessionIdPattern.matches(passOrSupportId);
        this.supportReady = false;
        this.agentName = "";
        this.roomId = "";
        this.live = true;
        this.joining = true;
        this.joined = false;
        this.connected = false;
        this.wasConnected = false;
        this.relayChecked = false;
        // Network events come back through SessionEventHandler mode 0.
        NetworkWatcher watcher = new NetworkWatcher(this.activity, new SessionEventHandler(this, 0));
        this.networkWatcher = watcher;
        // Registration failure is only logged: the session continues without network-change
        // callbacks.
        try {
            if (watcher.connectivity != null) {
                watcher.connectivity.registerDefaultNetworkCallback(watcher.defaultCallback);
            }
        } catch (Throwable t) {
            Log.w("RoomTalk.NetWatch", "网络监听注册失败", t);
        }
        if (this.backgrounded) {
            watcher.setBackground(true);
        }
        // A support id is used as the room as it is; a passcode is derived off the main thread.
        new Thread(new PassphraseDeriver(this.supportRoom, passOrSupportId, this, this.passcodeRequest), "rt-derive").start();
    }

    /** Continues the join once the room key is known (DerivedKeyTask). */
    public void connectSignal() {
        // Any earlier client is stopped first, so only one socket feeds this session.
        stopSignal();
        // The four tasks are the client's callbacks into this session; their mode numbers must
        // match the SessionTask and SessionEventHandler dispatch.
        SignalClient client = new SignalClient(new SessionTask(4, this), new SessionEventHandler(this, 5), new SessionTask(6, this), new SessionTask(0, this));
        this.signal = client;
        client.active = true;
        client.connect();
    }

    /** The key derivation failed: the passcode is dropped and the room is not joined. */
    public void clearPasscode() {
        teardown();
    }

    /** Runs on every signalling (re)open: joins the room again. */
    public void resetChannel() {
        // Flags are set even when no room id is known yet, since the socket itself is open.
        this.connected = true;
        this.wasConnected = true;
        this.retryPending = false;
        SignalClient client = this.signal;
        // Without a room id the join waits; the next socket open sends it.
        if (client == null || this.roomId.length() == 0) {
            return;
        }
        try {
            // The join carries the room key, this device's label and its persistent device id,
            // which the peer's autokick and trust checks compare.
            String join = new JSONObject().put("type", "join").put("room", this.roomId)
                    .put("name", selfLabel()).put("did", this.trust.getOrCreateDeviceId()).toString();
            client.send(join);
            Log.i("RoomTalk.Session", "信令已连上 → 入房");
        } catch (Throwable t) {
            Log.w("RoomTalk.Session", "入房消息发送失败", t);
        }
    }

    /** Server messages. */
    public void handleSignal(JSONObject m) {
        SignalClient client = this.signal;
        // Any frame shows the link is alive, so the pending ping counts as answered.
        if (client != null) {
            client.heartbeatAcked = false;
        }
        String type = m.optString("type");
        MainActivity a = this.activity;
        try {
            switch (type) {
                case "pong":
                    return;
                case "joined": {
                    // The server assigns a new id on each join; offersTo compares it against the
                    // peer's id.
                    this.selfId = m.optString("id");
                    this.joined = true;
                    this.joining = false;
                    if (a != null && !this.supportRoom) {
                        // The host flag decides whether autoKicks may act on this side.
                        a.peerIsHost = m.optBoolean("host");
                        a.refreshTrustBar();
                    }
                    showRoomState();
                    return;
                }
                case "peer": {
                    if (this.supportRoom) {
                        return;
                    }
                    onPeer(m.optString("id"), m.optString("name"), m.optString("did"));
                    return;
                }
                case "peer-left": {
                    if (!m.optString("id").equals(this.peerId)) {
                        return;
                    }
                    Log.i("RoomTalk.Session", "对方已离开房间");
                    // Clearing peerId makes startCall, sendMedia and sendLocalDescription stop
                    // using the relayed path.
                    this.peerId = null;
                    // No restart for a connection whose other end has gone; a channel that is
                    // still open is kept for the peer's return.
                    cancelRestart();
                    if (!this.media.isReady()) {
                        closeMedia();
                    }
                    if (a != null) {
                        a.runOnMain(new CallUiTask(a, "", 6));
                    }
                    // A ring that was still showing is dropped and the push listener resumes.
                    if (this.ringCallId != null && a != null) {
                        this.ringCallId = null;
                        a.startPushListener();
                    }
                    // A call ends unless the peer comes back soon (its signalling may just have
                    // dropped while the media still flows).
                    if (this.mediaType != null && this.leftTask == null) {
                        this.leftTask = new SessionTimerTask(this, 3);
                        // Example: a peer leaving mid-call with the data channel open gets 10 s to
                        // come back; without a channel the call ends after 1.5 s.
                        this.handler.postDelayed(this.leftTask, this.media.isReady() ? 10000L : 1500L);
                    }
                    return;
                }
                case "signal": {
                    String from = m.optString("from");
                    // The sender of the first relayed signal is adopted as peer when no "peer"
                    // message has named one.
                    if (this.peerId == null && from.length() > 0) {
                        this.peerId = from;
                    }
                    JSONObject payload = m.optJSONObject("payload");
                    if (payload != null) {
                        handlePayload(payload);
                    }
                    return;
                }
                case "ring":
                    onRing(m.optString("callId"), m.optString("media", "audio"), m.optString("name"));
                    return;
                case "ring-answer": {
                    // An answer to another call, or one arriving after the ring was given up, is
                    // ignored.
                    if (!m.optString("callId").equals(this.callId) || !this.waitingForAnswer) {
                        return;
                    }
                    if (m.optBoolean("accept")) {
                        Log.i("RoomTalk.Session", "对方已接听");
                        this.waitingForAnswer = false;
                        beginCallMedia();
                    } else {
                        // remote=true, so no hangup is sent back to the peer that declined.
                        hangUp(true);
                        if (a != null) {
                            a.postInfoMessage("The peer declined");
                        }
                    }
                    return;
                }
                case "support-ready": {
                    this.supportReady = true;
                    this.agentName = m.optString("name");
                    if (a != null) {
                        a.supportConnected = true;
                        a.supportAgent.setText(this.agentName.trim().isEmpty() ? "Support" : this.agentName);
                        long expires = m.optLong("expires");
                        // A positive expiry restarts the support countdown from that value; 0 or
                        // missing leaves the timer as it is.
                        if (expires > 0) {
                            a.supportTimerStart = expires;
                            a.cancelSupportTimeout();
                            a.supportTimeout = new HudTimerRunnable(a, 1);
                            a.supportTimeout.run();
                        }
                        a.postNotice("Connected");
                    }
                    return;
                }
                case "support-msg": {
                    if (a == null) {
                        return;
                    }
                    if ("audio".equals(m.optString("kind"))) {
                        // Support voice arrives inline as base64 and is written whole to a new
                        // inbox file.
                        File file = receivedFile("voice-" + System.currentTimeMillis() + ".m4a");
                        FilesKt.writeBytes(file, Base64.decode(m.optString("dataB64"), Base64.NO_WRAP));
                        a.appendVoiceMessage(file.getAbsolutePath(), m.optLong("dur"), false);
                    } else {
                        a.appendTextMessage(m.optString("text"), false);
                    }
                    return;
                }
                case "closed": {
                    String reason = m.optString("reason");
                    Log.i("RoomTalk.Session", "房间已关闭：" + reason);
                    // teardown clears roomId and the flags before the toast, so nothing reconnects
                    // to the closed room.
                    teardown();
                    // Back to the gate, with the reason as a toast.
                    if (a != null) {
                        a.postEvent("kicked".equals(reason) ? "You were removed from the room" : "The room was closed");
                    }
                    return;
                }
                default:
                    Log.d("RoomTalk.Session", "未知信令：" + type);
            }
        } catch (Throwable t) {
            Log.w("RoomTalk.Session", "处理信令失败：" + type, t);
        }
    }

    /** The other party is (or just came) in the room. */
    private void onPeer(String id, String label, String did) {
        MainActivity a = this.activity;
        this.peerId = id;
        // The peer came back in time: the pending end of the call is cancelled and the call
        // continues.
        if (this.leftTask != null) {
            this.handler.removeCallbacks(this.leftTask);
            this.leftTask = null;
        }
        if (a != null) {
            a.runOnMain(new CallUiTask(a, label, 6));
        }
        // Only a non-empty device id is checked; the kick also blocks it again and closes the
        // media.
        if (did.length() > 0 && autoKicks(did)) {
            Log.i("RoomTalk.Trust", "已拉黑的设备进房 → 自动踢出");
            this.peerDeviceId = did;
            resetSession(null);
            return;
        }
        // Descriptions held while no path was open go out now.
        refreshMedia();
        // An open data channel means the connection still works; no new offer is made.
        if (this.media.isReady()) {
            return;
        }
        // One side offers: the lower server id. The other waits for the offer.
        if (offersTo(id)) {
            // An existing but unusable connection is rebuilt; otherwise a new one is created as
            // the offerer.
            if (this.media.pc != null) {
                this.media.rebuildPeer();
            } else {
                this.media.createPeer(true);
            }
        }
    }

    /**
     * Plain string order of the server ids: with ids "a1" and "b2" the side holding "a1" offers.
     * False while either id is unknown, so neither side offers before its join is confirmed.
     */
    final boolean offersTo(String other) {
        return this.selfId != null && other != null && this.selfId.compareTo(other) < 0;
    }

    /** An SDP or ICE payload from the peer (relayed signal, or the data channel). */
    private void handlePayload(JSONObject payload) {
        JSONObject c = payload.optJSONObject("candidate");
        if (c != null) {
            // A candidate without "sdpMid" gets a null mid; it is then matched by sdpMLineIndex,
            // which defaults to 0 when absent.
            IceCandidate candidate = new IceCandidate(c.has("sdpMid") ? c.optString("sdpMid") : null, c.optInt("sdpMLineIndex"), c.optString("candidate"));
            // A candidate that cannot be added yet, before the remote description, waits in
            // pendingCandidates.
            if (!this.media.addIceCandidate(candidate)) {
                this.pendingCandidates.add(candidate);
            }
            return;
        }
        String sdp = payload.optString("sdp");
        String sdpType = payload.optString("type");
        // A payload with neither candidate nor sdp is ignored. The SDP is applied in a coroutine
        // on scope, so remote descriptions are handled in arrival order on the main thread.
        if (sdp.length() > 0) {
            BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, cont) -> new RemoteSdpHandler(this, sdp, sdpType).invoke(cont));
        }
    }

    /** Applies the remote candidates kept until the remote description was set. */
    public void flushCandidates() {
        if (this.pendingCandidates.isEmpty()) {
            return;
        }
        // The queue is copied and cleared before the loop, so candidates that still fail are
        // queued again instead of being retried forever in this pass.
        List<IceCandidate> list = new ArrayList<>(this.pendingCandidates);
        this.pendingCandidates.clear();
        for (IceCandidate candidate : list) {
            if (!this.media.addIceCandidate(candidate)) {
                this.pendingCandidates.add(candidate);
            }
        }
    }

    /** Sends a local offer or answer: through signalling, else the data channel, else held. */
    void sendLocalDescription(SessionDescription description) {
        try {
            // Payload holds the SDP text and its type name, as handlePayload on the other side
            // reads them.
            JSONObject payload = new JSONObject().put("sdp", description.description).put("type", description.type.canonicalForm());
            SignalClient client = this.signal;
            // The relayed path needs a known peer, a connected client and a send that reports
            // success.
            if (this.peerId != null && client != null && client.isConnected()
                    && client.send(SignalMessages.signalMessage(this.roomId, this.peerId, payload))) {
                return;
            }
            // The same payload tagged "t":"sdp" goes over the data channel; the receiver's
            // handleDataMessage routes it back to handlePayload.
            if (this.media.isReady() && this.media.sendText(payload.put("t", "sdp").toString())) {
                return;
            }
        } catch (Throwable t) {
            Log.w("RoomTalk.Session", "发送 SDP 失败", t);
        }
        // Held until a path opens (peer presence, or the data channel: refreshMedia).
        if (description.type == SessionDescription.Type.OFFER) {
            this.media.pendingOffer = description;
        } else {
            this.media.pendingAnswer = description;
        }
    }

    /** Sends the offer or answer that was held while no path to the peer was open. */
    public void refreshMedia() {
        SessionDescription offer = this.media.pendingOffer;
        SessionDescription answer = this.media.pendingAnswer;
        // Both slots are cleared before resending, so one that still cannot go out is held again
        // by sendLocalDescription rather than sent twice.
        this.media.pendingOffer = null;
        this.media.pendingAnswer = null;
        if (offer != null) {
            sendLocalDescription(offer);
        }
        if (answer != null) {
            sendLocalDescription(answer);
        }
    }

    /** Data-channel messages, keyed by "t". */
    public void handleDataMessage(JSONObject m) {
        MainActivity a = this.activity;
        String t = m.optString("t");
        try {
            switch (t) {
                case "id":
                    onPeerDevice(m.optString("id"));
                    return;
                case "msg":
                    if (a != null) {
                        a.appendTextMessage(m.optString("text"), false);
                    }
                    return;
                case "xfer":
                    // A transfer is a "begin" message, binary frames written to chunkWriter, then
                    // an "end" message with the same id; other phases are ignored.
                    if ("begin".equals(m.optString("phase"))) {
                        beginReceive(m);
                    } else if ("end".equals(m.optString("phase"))) {
                        endReceive(m.optString("id"));
                    }
                    return;
                case "sdp":
                    handlePayload(m);
                    return;
                case "cam":
                    // The peer's camera state only enables remote video in a video call; in an
                    // audio call it stays off.
                    this.media.videoEnabled = m.optBoolean("on") && "video".equals(this.mediaType);
                    this.media.applyMedia();
                    return;
                case "hangup":
                    // A hangup while ringing and not yet in a call only stops the ring; with no
                    // call and no ring it is ignored.
                    if (this.ringCallId != null && this.mediaType == null) {
                        // The caller gave up before this side answered.
                        this.ringCallId = null;
                        if (a != null) {
                            a.startPushListener();
                        }
                    } else if (this.mediaType != null) {
                        // remote=true, so no hangup is echoed back.
                        hangUp(true);
                        if (a != null) {
                            a.postInfoMessage("Call ended");
                        }
                    }
                    return;
                default:
                    Log.d("RoomTalk.Session", "未知数据消息：" + t);
            }
        } catch (Throwable e) {
            Log.w("RoomTalk.Session", "处理数据消息失败：" + t, e);
        }
    }

    /** The peer's device id: trust level for this room, and autokick of a blocked device. */
    private void onPeerDevice(String deviceId) {
        this.peerDeviceId = deviceId;
        MainActivity a = this.activity;
        if (autoKicks(deviceId)) {
            Log.i("RoomTalk.Trust", "已拉黑的设备 → 自动踢出");
            resetSession(null);
            return;
        }
        // The trusted device of this room, stored under "trust." plus the room key; null when none
        // was ever stored.
        String trusted = ((SharedPreferences) this.trust.target).getString("trust." + this.roomId, null);
        if (a == null) {
            return;
        }
        // Three outcomes: nothing stored gives "first", a different device gives "warn", the same
        // device clears the note.
        if (trusted == null) {
            a.trustLevelText = "first";
            a.trustNote = "First time this device joins the room";
        } else if (!trusted.equals(deviceId)) {
            a.trustLevelText = "warn";
            a.trustNote = "A different device than last time";
        } else {
            a.trustLevelText = "";
            a.trustNote = "";
        }
        a.refreshTrustBar();
    }

    /** The host removes a blocked device at once while autokick is on. */
    private boolean autoKicks(String deviceId) {
        MainActivity a = this.activity;
        // Only the host kicks; autokick counts as on unless stored false, and the device must be
        // on this room's block list.
        boolean host = a != null && a.peerIsHost;
        return host && ((SharedPreferences) this.trust.target).getBoolean("autokick", true)
                && this.trust.loadBlockedRooms(this.roomId).contains(deviceId);
    }

    /** Kicks the peer: its device goes on this room's block list and the server removes it. */
    public void resetSession(Object reason) {
        String device = this.peerDeviceId;
        SharedPreferences prefs = (SharedPreferences) this.trust.target;
        // The block list is stored comma-joined under "block." plus the room key; a device already
        // on it is not added twice.
        if (device != null && device.length() > 0) {
            List blocked = new ArrayList(this.trust.loadBlockedRooms(this.roomId));
            if (!blocked.contains(device)) {
                blocked.add(device);
            }
            prefs.edit().putString("block." + this.roomId, android.text.TextUtils.join(",", blocked)).apply();
        }
        SignalClient client = this.signal;
        String peer = this.peerId;
        // The kick goes to the server only with a client and a known peer; the local reset below
        // happens either way.
        if (client != null && peer != null) {
            try {
                client.send(new JSONObject().put("type", "kick").put("room", this.roomId).put("to", peer).toString());
            } catch (Throwable t) {
                Log.w("RoomTalk.Trust", "踢人消息发送失败", t);
            }
        }
        // A running call is ended without telling the peer.
        if (this.mediaType != null) {
            hangUp(true);
        }
        this.peerId = null;
        this.peerDeviceId = null;
        // Without this the peer connection to the kicked device would stay up.
        closeMedia();
        MainActivity a = this.activity;
        if (a != null) {
            a.trustLevelText = "";
            a.trustNote = "";
            a.refreshTrustBar();
            a.runOnMain(new CallUiTask(a, "", 6));
        }
    }

    /** After an unblock: that device may join again (it rejoins with the passcode). */
    public void requestJoin(String deviceId) {
        Log.i("RoomTalk.Trust", "已解除拉黑，可再次进房");
        MainActivity a = this.activity;
        if (a != null) {
            a.refreshTrustBar();
        }
    }

    // ---------------------------------------------------------------- files

    private File receivedFile(String name) {
        File dir = new File(this.context.getCacheDir(), "inbox");
        // Received files land under the cache directory's "inbox"; the name passes through
        // sanitizeName and uniqueFile first.
        dir.mkdirs();
        return BatteryHelper.uniqueFile(dir, BatteryHelper.sanitizeName(name));
    }

    private void beginReceive(JSONObject m) throws Exception {
        ChunkWriter old = this.chunkWriter;
        // Only one incoming transfer exists: an unfinished earlier one is closed and its partial
        // file deleted.
        if (old != null) {
            try {
                old.stream.close();
            } catch (Throwable ignored) {
            }
            old.file.delete();
        }
        String kind = m.optString("kind");
        String name = m.optString("name");
        if (name.trim().isEmpty()) {
            // Example: an unnamed voice note becomes "voice-<millis>.m4a", an unnamed file
            // "file-<millis>" without extension.
            name = ("voice".equals(kind) ? "voice-" : "file-") + System.currentTimeMillis() + ("voice".equals(kind) ? ".m4a" : "");
        }
        File file = receivedFile(name);
        this.chunkWriter = new ChunkWriter(m.optString("id"), kind, name, m.optString("mime"), m.optLong("size"), m.optLong("dur"), file, new FileOutputStream(file));
    }

    private void endReceive(String id) {
        ChunkWriter writer = this.chunkWriter;
        // An end for another id is ignored, so a stale end cannot close the current transfer.
        if (writer == null || !writer.id.equals(id)) {
            return;
        }
        this.chunkWriter = null;
        try {
            writer.stream.close();
        } catch (Throwable ignored) {
        }
        MainActivity a = this.activity;
        // The byte count must equal the announced size: announced 5000 but 4096 written means the
        // file is deleted and reported.
        if (writer.bytesWritten != writer.size) {
            writer.file.delete();
            if (a != null) {
                a.postInfoMessage("Error writing while receiving, this one wasn't saved");
            }
            return;
        }
        if (a == null) {
            return;
        }
        if ("voice".equals(writer.kind)) {
            a.appendVoiceMessage(writer.file.getAbsolutePath(), writer.duration, false);
        } else {
            a.appendFileMessage(writer.file.getAbsolutePath(), writer.name, writer.size, false);
        }
    }

    /** The room's state on the status line, as after the data channel opened or the room was entered. */
    public void showRoomState() {
        MainActivity a = this.activity;
        if (a == null || this.supportRoom) {
            return;
        }
        // "Connected" or "In call" needs both a peer and a ready data channel; otherwise the
        // waiting text is shown.
        if (this.peerId != null && this.media.isReady()) {
            a.postNotice(this.mediaType != null ? "In call" : "Connected");
        } else {
            a.postNotice(a.getString(com.dravevio.android.R.string.waiting_peer));
        }
    }

    /** Sends a file or voice note now, or queues it until the data channel opens. */
    public void sendMedia(String kind, String name, String mime, long size, long durMs, String path, Function1 onDone) {
        // Every send gets a fresh UUID, which the begin and end messages share.
        String id = UUID.randomUUID().toString();
        if (this.peerId != null && this.media.isReady()) {
            this.handler.post(new tasks.TaskRunner(this, 9, name));
            // Reading and sending happen on a worker thread; main-thread steps are posted back
            // through handler.
            new Thread(new MessageSender(this, id, kind, name, mime, size, durMs, new File(path), onDone), "rt-send").start();
        } else {
            Log.i("RoomTalk.Session", "通道未就绪，排队待发：" + name);
            // Without a peer or a ready channel the send waits in pendingSends; teardown fails it
            // with false.
            this.pendingSends.add(new PendingSend(id, kind, name, mime, size, durMs, path, onDone));
        }
    }

    /**
     * Blocking, off the main thread: the begin message, the bytes as binary frames, then the end
     * message. True when everything was handed to the channel.
     */
    public boolean sendFilePart(String id, String kind, String name, String mime, long size, long durMs, File file) throws Exception {
        // The lock keeps two transfers from interleaving frames: the receiver holds one
        // chunkWriter and beginReceive discards an unfinished one.
        synchronized (this.sendLock) {
            return sendTransfer(id, kind, name, mime, size, durMs, file);
        }
    }

    private boolean sendTransfer(String id, String kind, String name, String mime, long size, long durMs, File file) throws Exception {
        // The begin message goes out on the main thread; if it fails no bytes are sent.
        if (!runOnMainAndWait(new TransferBegin(this, id, kind, name, mime, size, durMs))) {
            return false;
        }
        // The file is sent in 16 KiB binary frames.
        byte[] buffer = new byte[16 * 1024];
        long sent = 0;
        int lastPct = 0;
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                // copyOf gives each frame its own array of exactly n bytes, so the reused buffer
                // is not shared with a queued frame.
                if (!this.media.sendBytes(Arrays.copyOf(buffer, n))) {
                    return false;
                }
                sent += n;
                // Reports come at 10-point steps below 100. Example with size 200000: 2 chunks are
                // 32768 bytes, 16%, reported; 3 chunks 24%, skipped; 4 chunks 32%, reported. Size
                // 0 reads as 100% and is never reported.
                int pct = size > 0 ? (int) (sent * 100 / size) : 100;
                if (pct >= lastPct + 10 && pct < 100) {
                    lastPct = pct;
                    this.handler.post(new ProgressTask(this, name.isEmpty() ? "voice message" : name, pct));
                }
            }
        }
        String end = new JSONObject().put("t", "xfer").put("phase", "end").put("id", id).toString();
        // The end message is sent on the main thread; the send's result is the transfer's result.
        return runOnMainAndWait(() -> this.media.sendText(end));
    }

    /**
     * Posts the action to the main thread and blocks until it has run or 15 s have passed; on
     * timeout the result is false unless it was already set.
     */
    private boolean runOnMainAndWait(Function0 action) throws InterruptedException {
        Ref.BooleanRef result = new Ref.BooleanRef();
        CountDownLatch latch = new CountDownLatch(1);
        this.handler.post(new DispatchRunnable(result, action, latch, 2));
        latch.await(15, TimeUnit.SECONDS);
        return result.element;
    }

    // ---------------------------------------------------------------- calls

    /** Rings the peer; media starts once the peer answers. */
    public void startCall(String kind) {
        MainActivity a = this.activity;
        // No call in a support room, and only one call at a time.
        if (this.supportRoom || this.mediaType != null) {
            return;
        }
        SignalClient client = this.signal;
        if (this.peerId == null || !this.media.isReady() || client == null) {
            if (a != null) {
                a.postInfoMessage("Not connected to the peer yet");
            }
            return;
        }
        // A new generation drops progress reports of an earlier call.
        this.generation += 1;
        this.callId = UUID.randomUUID().toString();
        setCallKind(kind);
        this.waitingForAnswer = true;
        try {
            // The ring goes through the signalling server, which also reaches a peer whose app is
            // in the background.
            client.send(new JSONObject().put("type", "ring").put("room", this.roomId).put("callId", this.callId)
                    .put("media", kind).put("name", selfLabel()).toString());
        } catch (Throwable t) {
            Log.w("RoomTalk.Session", "呼叫发送失败", t);
        }
        Log.i("RoomTalk.Session", "发起" + kind + "通话，等待对方接听");
        if (a != null) {
            a.runOnMain(new CallUiTask(a, kind));
        }
        // Without a ring-answer within 45 s the answer timeout task runs.
        this.answerTimeout = new SessionTimerTask(this, 1);
        this.handler.postDelayed(this.answerTimeout, 45000L);
    }

    private void setCallKind(String kind) {
        this.mediaType = kind;
        this.audioOnly = !"video".equals(kind);
        this.videoMode = !this.audioOnly;
        this.camOn = !this.audioOnly;
        this.micOn = true;
        this.mutedByPhoneCall = false;
        this.relayChecked = false;
    }

    /** The peer rings: ring here, with the lock-screen call screen while in the background. */
    private void onRing(String id, String kind, String name) {
        // A second ring during a call, or one without a screen, is declined at once.
        MainActivity a = this.activity;
        if (this.mediaType != null || a == null) {
            sendRingAnswer(id, kind, false);
            return;
        }
        this.ringCallId = id;
        this.ringMedia = kind;
        String caller = name.length() > 0 ? name : a.peerDisplayName();
        a.ringTitle.setText(caller);
        a.ringSubtitle.setText("video".equals(kind) ? "Video call" : "Voice call");
        a.ringOverlay.setVisibility(View.VISIBLE);
        CallRinger.playRingtone(a);
        CallRinger.currentCall = new ActionTask(a, 4);
        // Any earlier stop is removed, so the ringtone stops 30 s after the latest ring.
        if (CallRinger.pendingStop != null) {
            CallRinger.handler.removeCallbacks(CallRinger.pendingStop);
        }
        CallRinger.pendingStop = new MainActivityTask(a, 0);
        CallRinger.handler.postDelayed(CallRinger.pendingStop, 30000L);
        if (this.backgrounded) {
            try {
                Intent intent = new Intent(a, IncomingCallActivity.class).putExtra("ring.kind", kind).putExtra("ring.name", caller)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Distinct request codes 46 and 47 keep the two PendingIntents apart;
                // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
                PendingIntent full = PendingIntent.getActivity(a, 46, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Decline declines in place (RingActionReceiver), without bringing the app forward.
                PendingIntent decline = PendingIntent.getBroadcast(a, 47, new Intent("com.dravevio.android.action.RING_REJECT").setPackage(a.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification notification = NotificationChannelHelper.newIncomingCallBuilder(a)
                        .setSmallIcon(android.R.drawable.sym_call_incoming)
                        .setContentTitle(caller)
                        .setContentText("video".equals(kind) ? "Video call" : "Voice call")
                        .setCategory(Notification.CATEGORY_CALL)
                        .setFullScreenIntent(full, true)
                        .setContentIntent(full)
                        .addAction(new Notification.Action.Builder(null, "Decline", decline).build())
                        .build();
                NotificationManager nm = a.getSystemService(NotificationManager.class);
                if (nm != null) {
                    nm.notify(IncomingCallActivity.DEFAULT_ID, notification);
                }
            } catch (Throwable t) {
                Log.w("RoomTalk.IncomingCall", "来电通知失败", t);
            }
        }
    }

    private void sendRingAnswer(String id, String kind, boolean accept) {
        SignalClient client = this.signal;
        // Without a client or a ring id nothing is sent; rejectCall with no ring therefore sends
        // nothing.
        if (client == null || id == null) {
            return;
        }
        try {
            client.send(SignalMessages.ringAnswerMessage(id, kind, accept));
        } catch (Throwable t) {
            Log.w("RoomTalk.Session", "接听应答发送失败", t);
        }
    }

    /** Answers the ringing call (ActionTask 3/10). */
    public void answerCall() {
        String id = this.ringCallId;
        if (id == null) {
            return;
        }
        String kind = this.ringMedia;
        // Cleared before answering, so a second tap finds no ring and returns.
        this.ringCallId = null;
        sendRingAnswer(id, kind, true);
        this.generation += 1;
        this.callId = id;
        setCallKind(kind);
        this.waitingForAnswer = false;
        // The answering side starts media now; the caller starts on the accept in handleSignal.
        beginCallMedia();
    }

    /** Declines the ringing call (ActionTask 4). */
    public void rejectCall() {
        String id = this.ringCallId;
        this.ringCallId = null;
        sendRingAnswer(id, this.ringMedia, false);
    }

    /** The ring overlay's decline button. */
    public void redial() {
        MainActivity a = this.activity;
        if (a != null) {
            new ActionTask(a, 4).invoke();
        } else {
            rejectCall();
        }
    }

    /** Both sides: local tracks (renegotiation follows), call clock, stats and the call screen. */
    private void beginCallMedia() {
        cancelAnswerTimeout();
        boolean video = "video".equals(this.mediaType);
        // camOn is true only for a video call whose camera actually started capturing.
        boolean camera = this.media.startCapture(video);
        this.camOn = video && camera;
        this.media.videoMode = this.videoMode;
        this.media.setMicEnabled(this.micOn);
        this.startedAt = System.currentTimeMillis();
        // The clock starts at once; the stats task first runs after 30 s.
        this.clockTask = new CallTimer(this, 0);
        this.handler.post(this.clockTask);
        this.trustTask = new CallTimer(this, 1);
        this.handler.postDelayed(this.trustTask, 30000L);
        MainActivity a = this.activity;
        if (a != null) {
            a.onCallStarted(this.mediaType);
        }
    }

    private void cancelAnswerTimeout() {
        if (this.answerTimeout != null) {
            this.handler.removeCallbacks(this.answerTimeout);
            this.answerTimeout = null;
        }
    }

    /** A call is up: answered and running (not ringing out). */
    public boolean inCall() {
        // mediaType is set while ringing out, so waitingForAnswer tells a running call from an
        // outgoing ring.
        return this.mediaType != null && !this.waitingForAnswer;
    }

    /** Toggles the microphone and returns the new state. */
    public boolean isMicOn() {
        this.micOn = !this.micOn;
        // While a phone call holds the mic muted, only the choice is recorded; the track stays
        // off.
        if (!this.mutedByPhoneCall) {
            this.media.setMicEnabled(this.micOn);
        }
        return this.micOn;
    }

    /** After a camera toggle: renderers here, the peer's remote view there. */
    public void applyVideoState() {
        this.media.attachRenderers();
        try {
            this.media.sendText(new JSONObject().put("t", "cam").put("on", this.camOn).toString());
        } catch (Throwable t) {
            Log.w("RoomTalk.Session", "摄像头状态发送失败", t);
        }
    }

    /**
     * Ends the call. remote: the peer ended it (or is gone), so it is not told; otherwise the peer
     * gets a hangup over the data channel, which also stops its ringing.
     */
    public void hangUp(boolean remote) {
        // Without a call nothing happens, so repeated hangups are harmless.
        if (this.mediaType == null) {
            return;
        }
        Log.i("RoomTalk.Session", "挂断（" + (remote ? "对方" : "本端") + "）");
        if (!remote) {
            try {
                // The hangup goes over the data channel; if it fails the local call still ends.
                this.media.sendText(new JSONObject().put("t", "hangup").put("callId", this.callId).toString());
            } catch (Throwable ignored) {
            }
        }
        this.mediaType = null;
        this.waitingForAnswer = false;
        this.audioOnly = false;
        this.videoMode = false;
        this.camOn = false;
        this.mutedByPhoneCall = false;
        this.callId = null;
        // All call timers are removed, so none fires after the call has ended.
        cancelAnswerTimeout();
        if (this.clockTask != null) {
            this.handler.removeCallbacks(this.clockTask);
            this.clockTask = null;
        }
        if (this.trustTask != null) {
            this.handler.removeCallbacks(this.trustTask);
            this.trustTask = null;
        }
        if (this.leftTask != null) {
            this.handler.removeCallbacks(this.leftTask);
            this.leftTask = null;
        }
        // Capture stops but the peer connection stays open for messages and later calls.
        this.media.stopCapture();
        this.media.videoEnabled = false;
        MainActivity a = this.activity;
        if (a != null) {
            a.runOnMain(new CallUiTask(a, null));
        }
    }

    /** Hangs up and says why. */
    public void endCall(String reason) {
        // leftTask is dropped before hangUp, so hangUp does not try to remove it from the handler.
        this.leftTask = null;
        hangUp(true);
        MainActivity a = this.activity;
        if (a != null) {
            a.postInfoMessage(reason);
        }
    }

    // ---------------------------------------------------------------- ICE recovery

    /** Resets the relay watch. */
    public void clearIceState() {
        if (this.watchdog != null) {
            this.handler.removeCallbacks(this.watchdog);
            this.watchdog = null;
        }
        this.windowStart = 0L;
        this.relayChecked = false;
        // Queued candidates belong to the old connection and are dropped with it.
        this.pendingCandidates.clear();
    }

    public void cancelRestart() {
        if (this.restartTask != null) {
            this.handler.removeCallbacks(this.restartTask);
            this.restartTask = null;
        }
    }

    /**
     * A FAILED connection cannot heal: ICE restarts now, with a rebuild check later. A
     * DISCONNECTED one may heal: the restart waits 8 s (SessionTimerTask mode 5). One at a time.
     */
    public void restartIce() {
        if (this.restartTask != null) {
            return;
        }
        // Example: FAILED gives an immediate restart and renegotiation with a check after 15 s;
        // DISCONNECTED gives a delayed restart after 8 s.
        if (this.media.connectionState() == org.webrtc.PeerConnection.PeerConnectionState.FAILED) {
            this.restartCount += 1;
            this.media.restartIce();
            renegotiate();
            if (this.iceCheckTask == null) {
                this.iceCheckTask = new SessionTimerTask(this, 6);
                this.handler.postDelayed(this.iceCheckTask, 15000L);
            }
        } else {
            this.restartTask = new SessionTimerTask(this, 5);
            this.handler.postDelayed(this.restartTask, 8000L);
        }
    }

    /** After three ICE failures in a call: rebuild the peer connection (now, or in 3 s). */
    public void scheduleRecovery(boolean now) {
        if (this.pendingRetry != null) {
            return;
        }
        // The rebuild runs later as SessionTimerTask mode 4, which calls retryConnect.
        this.pendingRetry = new SessionTimerTask(this, 4);
        this.handler.postDelayed(this.pendingRetry, now ? 0L : 3000L);
    }

    /** Launches a renegotiation (an offer; an ICE restart rides on it). */
    public void renegotiate() {
        // Posted to the media's own handler; mode 0 of CallbackTask starts the offer.
        this.media.mainHandler.post(new CallbackTask(this.media, 0));
    }

    public void closeMedia() {
        // Capture stops before the peer connection closes.
        this.media.stopCapture();
        this.media.closePeer();
    }

    public void cancelTimers() {
        // Every timer is removed from the handler and its field nulled, so the null checks in
        // restartIce, scheduleRecovery and the call methods allow new scheduling.
        Runnable[] tasks = {this.watchdog, this.restartTask, this.iceCheckTask, this.pendingRetry, this.trustTask, this.clockTask, this.answerTimeout, this.leftTask};
        for (Runnable task : tasks) {
            if (task != null) {
                this.handler.removeCallbacks(task);
            }
        }
        this.watchdog = null;
        this.restartTask = null;
        this.iceCheckTask = null;
        this.pendingRetry = null;
        this.trustTask = null;
        this.clockTask = null;
        this.answerTimeout = null;
        this.leftTask = null;
    }

    // ---------------------------------------------------------------- status

    /** Shows the progress text (only while signalling is connected: ProgressTask). */
    public void notifyProgress() {
        MainActivity a = this.activity;
        if (a != null) {
            a.postNotice(this.progressText);
        }
    }

    /** Adds the sampled call traffic to the stored total. */
    public void flushTrafficStats() {
        SharedPreferences prefs = this.context.getSharedPreferences("rt.stats", Context.MODE_PRIVATE);
        // Example: stored 1000 plus 500 sampled gives 1500; trafficBytes is then zeroed so the
        // next flush does not count the same bytes again.
        long total = prefs.getLong("traffic", 0L) + this.trafficBytes;
        prefs.edit().putLong("traffic", total).apply();
        Log.i("RoomTalk.Session", "通话流量累计 " + total + " 字节");
        this.trafficBytes = 0L;
    }

    public void refreshBackgroundState() {
        Log.i("RoomTalk.Session", this.backgrounded ? "转后台" : "回前台");
        // The alarm wakes the process to check the link while a room is open in the background.
        if (this.backgrounded && this.live && !this.supportRoom) {
            KeepAliveScheduler.schedule(this.context);
        }
    }

    private static String selfLabel() {
        // Example: model and Android release joined with " · Android ", sent as this device's name
        // in joins and rings.
        return Build.MODEL + " · Android " + Build.VERSION.RELEASE;
    }

    // ---------------------------------------------------------------- leave

    /** Leaves the room and returns the screen to the gate. */
    public void leave() {
        Log.i("RoomTalk.Session", "退出房间");
        teardown();
        MainActivity a = this.activity;
        if (a != null) {
            // teardown runs first, so the screen switches to the gate with no room state left.
            a.runOnMain(new CallUiTask(a, null, 4));
        }
    }

    /** Everything leave() does but the screen, plus every pending callback (onDestroy). */
    public void stopAll() {
        teardown();
        // Removing everything on the handler also drops queued coroutine steps, since the scope
        // dispatches through handler.post.
        this.handler.removeCallbacksAndMessages(null);
        if (INSTANCE == this) {
            INSTANCE = null;
        }
    }

    private void teardown() {
        // A pending ring is declined before stopSignal, while the answer can still go out.
        if (this.ringCallId != null) {
            rejectCall();
            if (this.activity != null) {
                this.activity.startPushListener();
            }
        }
        // hangUp(false) runs before closeMedia, so the peer still gets the hangup over the data
        // channel.
        hangUp(false);
        stopSignal();
        cancelTimers();
        closeMedia();
        NetworkWatcher watcher = this.networkWatcher;
        this.networkWatcher = null;
        if (watcher != null) {
            watcher.release();
        }
        // A half-received file is closed and deleted rather than left in the inbox.
        ChunkWriter writer = this.chunkWriter;
        this.chunkWriter = null;
        if (writer != null) {
            try {
                writer.stream.close();
            } catch (Throwable ignored) {
            }
            writer.file.delete();
        }
        // Queued sends report failure so their callers are not left waiting.
        for (PendingSend pending : this.pendingSends) {
            if (pending.onDone != null) {
                pending.onDone.invoke(Boolean.FALSE);
            }
        }
        this.pendingSends.clear();
        this.pendingCandidates.clear();
        // A derivation still running is dropped when it finishes.
        this.passcodeRequest += 1;
        // Both counters grow, so late derivation results and progress reports of this session are
        // dropped.
        this.generation += 1;
        this.passcode = "";
        this.roomId = "";
        this.live = false;
        this.joined = false;
        this.joining = false;
        this.connected = false;
        this.wasConnected = false;
        this.retryPending = false;
        this.supportRoom = false;
        this.supportReady = false;
        this.agentName = "";
        this.selfId = null;
        this.peerId = null;
        this.peerDeviceId = null;
        this.recovering = false;
        this.iceFailures = 0;
        this.restartCount = 0;
    }

    private void stopSignal() {
        SignalClient client = this.signal;
        this.signal = null;
        if (client == null) {
            return;
        }
        // The old client is marked inactive and its generation bumped before the socket closes,
        // and its posted work is cleared, so its late callbacks are recognisable as stale.
        client.active = false;
        client.connected = false;
        client.generation += 1;
        client.mainHandler.removeCallbacksAndMessages(null);
        okhttp3.WebSocket socket = client.socket;
        client.socket = null;
        if (socket != null) {
            try {
                // 1000 is the WebSocket normal-closure code; a failure while closing is ignored.
                socket.close(1000, "leave");
            } catch (Throwable ignored) {
            }
        }
    }
}
