/*
 * A single Function1 type serves several CallSession callbacks, with kind choosing the behaviour:
 * network change, outgoing local ICE candidate, incoming data-channel text, incoming binary file
 * chunk, peer connection state change, and incoming signaling JSON. Each branch reads and mutates
 * shared CallSession and CallMedia state directly and returns Unit. Any Throwable, including the
 * checked JSONException from the JSON builders, is rethrown unchanged through sneakyThrow because
 * invoke cannot declare checked exceptions.
 */
package R;

import android.util.Log;

import com.dravevio.android.MainActivity;

import app.core.SignalMessages;
import app.rtc.CallMedia;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

public final class SessionEventHandler implements Function1 {

    public final int kind;

    public final CallSession session;

    public SessionEventHandler(CallSession callSession, int kind) {
        this.kind = kind;
        this.session = callSession;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        JSONObject msgCopy;
        try {
            switch (this.kind) {
                case 0:
                    String why = (String) obj;
                    Log.i("RoomTalk.Session", "网络变化（" + why + "）→ 立刻重连 + 通话中补 ICE 重启");
                    CallSession s = this.session;
                    // Kind 0: the signaling connection is dropped on every network change, while
                    // the ICE reset below runs only during a call, that is, when mediaType is
                    // non-null.
                    SignalClient signalClient = s.signal;
                    if (signalClient != null) {
                        signalClient.disconnect();
                    }
                    if (s.mediaType != null) {
                        CallMedia media = s.media;
                        media.offered = false;
                        media.restartStamp = 0L;
                        media.resetStats();
                        s.clearIceState();
                        // The new watchdog first runs one second later, after the media flags and
                        // ICE state above have been cleared.
                        s.watchdog = new ConnectionWatchdog(s);
                        s.handler.postDelayed(s.watchdog, 1000L);
                    }
                    return Unit.INSTANCE;
                case 1:
                    IceCandidate candidate = (IceCandidate) obj;
                    CallSession owner = this.session;
                    String peer = owner.peerId;
                    // Kind 1: a candidate is sent only when both a peer and a signaling client
                    // exist; otherwise it is dropped silently, not queued.
                    if (peer != null) {
                        SignalClient client = owner.signal;
                        if (client != null) {
                            String room = owner.roomId;
                            String sdp = candidate.sdp;
                            String mid = candidate.sdpMid;
                            int index = candidate.sdpMLineIndex;
                            // Builds
                            // {"candidate":{"candidate":sdp,"sdpMid":mid,"sdpMLineIndex":index}},
                            // omitting sdpMid when it is null, then wraps it for the room and
                            // peer.
                            JSONObject inner = new JSONObject()
                                    .put("candidate", sdp);
                            if (mid != null) {
                                inner.put("sdpMid", mid);
                            }
                            inner.put("sdpMLineIndex", index);
                            JSONObject candidatePayload = new JSONObject().put("candidate", inner);
                            client.send(SignalMessages.signalMessage(room, peer, candidatePayload));
                        }
                    }
                    return Unit.INSTANCE;
                case 2:
                    String text = (String) obj;
                    try {
                        // Kind 2: text that is not valid JSON is discarded without logging.
                        msgCopy = new JSONObject(text);
                    } catch (Exception ignored) {
                        return Unit.INSTANCE;
                    }
                    this.session.handleDataMessage(msgCopy);
                    return Unit.INSTANCE;
                case 3:
                    byte[] data = (byte[]) obj;
                    CallSession receiver = this.session;
                    ChunkWriter writer = receiver.chunkWriter;
                    // Kind 3: chunks that arrive while no writer is open are dropped, and
                    // bytesWritten counts only bytes whose write returned normally.
                    if (writer != null) {
                        try {
                            writer.stream.write(data);
                            writer.bytesWritten += (long) data.length;
                        } catch (Throwable e) {
                            Log.w("RoomTalk.Session", "写入分片失败", e);
                            try {
                                writer.stream.close();
                            } catch (Throwable ignored) {
                            }
                            // Clearing the writer after a failed write sends every later chunk of
                            // that transfer into the dropped case above.
                            receiver.chunkWriter = null;
                            MainActivity activity = receiver.activity;
                            if (activity != null) {
                                activity.postInfoMessage("Error writing while receiving, this one wasn't saved");
                            }
                        }
                    }
                    return Unit.INSTANCE;
                case 4:
                    PeerConnection.PeerConnectionState state = (PeerConnection.PeerConnectionState) obj;
                    CallSession callSession = this.session;
                    Log.i("RoomTalk.Session", "连接状态: " + state);
                    // Kind 4: states with no case here, such as NEW or CONNECTING, are only
                    // logged.
                    switch (state) {
                        case CONNECTED:
                            // A successful connection resets both failure counters and the relay
                            // flag, so the next failure sequence counts from one again.
                            callSession.iceFailures = 0;
                            callSession.restartCount = 0;
                            callSession.relayChecked = false;
                            callSession.cancelRestart();
                            callSession.clearIceState();
                            MainActivity activity = callSession.activity;
                            if (activity != null) {
                                activity.postNotice(callSession.mediaType != null ? "In call" : "Connected");
                            }
                            break;
                        case FAILED:
                            // While relayChecked is set, FAILED and DISCONNECTED are ignored here;
                            // the CONNECTED branch clears it.
                            if (callSession.relayChecked) {
                                Log.i("RoomTalk.Session", "连接状态: FAILED（relay=0 已判定过，不再三振）");
                                break;
                            } else {
                                callSession.cancelRestart();
                                // Counts consecutive FAILED states: the first two show (1/3) and
                                // (2/3) and restart ICE; the third reaches fails = 3, reports the
                                // peer unreachable and resets the counter to 0, so a fourth
                                // failure starts again at 1.
                                int fails = callSession.iceFailures + 1;
                                callSession.iceFailures = fails;
                                CallMedia media = callSession.media;
                                if (fails >= 3) {
                                    Log.e("RoomTalk.Session", "ICE 连续失败 " + fails + " 次，判定连不通：" + media.iceSummary());
                                    callSession.iceFailures = 0;
                                    callSession.restartCount = 0;
                                    MainActivity noticeActivity = callSession.activity;
                                    if (noticeActivity != null) {
                                        noticeActivity.postNotice("Can't connect");
                                    }
                                    MainActivity infoActivity = callSession.activity;
                                    if (infoActivity != null) {
                                        infoActivity.postInfoMessage("Network unreachable, can't connect to the peer");
                                    }
                                    // Recovery is scheduled only for a media or audio-only call; a
                                    // data-only session just reports the failure.
                                    if (callSession.mediaType != null || callSession.audioOnly) {
                                        callSession.scheduleRecovery(false);
                                    }
                                } else {
                                    Log.w("RoomTalk.Session", "ICE 失败（第 " + fails + " 次），restartIce 重试");
                                    MainActivity noticeActivity = callSession.activity;
                                    if (noticeActivity != null) {
                                        noticeActivity.postNotice("Connection lost, retrying (" + callSession.iceFailures + "/3)…");
                                    }
                                    media.resetStats();
                                    callSession.restartIce();
                                }
                            }
                            break;
                        case DISCONNECTED:
                            if (callSession.relayChecked) {
                                break;
                            } else {
                                MainActivity noticeActivity = callSession.activity;
                                if (noticeActivity != null) {
                                    noticeActivity.postNotice("Connection unstable…");
                                }
                                // DISCONNECTED restarts ICE without touching iceFailures, so it
                                // never counts toward the three-failure limit.
                                callSession.restartIce();
                            }
                            break;
                        case CLOSED:
                            callSession.cancelRestart();
                            break;
                    }
                    return Unit.INSTANCE;
                case 5:
                    // Kind 5 and the default branch behave identically.
                    this.session.handleSignal((JSONObject) obj);
                    return Unit.INSTANCE;
                default:
                    this.session.handleSignal((JSONObject) obj);
                    return Unit.INSTANCE;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Erasure turns the cast into a no-op, so the original Throwable is thrown unchanged; the
     * RuntimeException return type only lets callers write throw, and the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
