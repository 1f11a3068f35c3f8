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

/**
 * Handles session events by kind: 0 is a network change, 1 a local ICE candidate, 2 data channel
 * text, 3 incoming file bytes, 4 a connection state, and any other value signalling JSON.
 */
public final class SessionEventHandler implements Function1 {

    public final int kind;

    public final CallSession session;

    public SessionEventHandler(CallSession callSession, int i) {
        this.kind = i;
        this.session = callSession;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        JSONObject msgCopy;
        try {
            switch (this.kind) {
                case 0:
                    String why = (String) obj;
                    // The signal client is disconnected at once. During a call the negotiation
                    // flags, stats and ICE state are reset as well, and a new watchdog is posted
                    // after 1000 ms.
                    Log.i("RoomTalk.Session", "网络变化（" + why + "）→ 立刻重连 + 通话中补 ICE 重启");
                    CallSession s = this.session;
                    SignalClient signalClient = s.signal;
                    if (signalClient != null) {
                        signalClient.disconnect();
                    }
                    if (s.mediaType != null) {
                        CallMedia media = s.media;
                        // The previous negotiation attempt's flags are cleared before the watchdog
                        // runs.
                        media.offered = false;
                        media.restartStamp = 0L;
                        media.resetStats();
                        s.clearIceState();
                        s.watchdog = new ConnectionWatchdog(s);
                        s.handler.postDelayed(s.watchdog, 1000L);
                    }
                    return Unit.INSTANCE;
                case 1:
                    IceCandidate c = (IceCandidate) obj;
                    CallSession s2 = this.session;
                    String peer = s2.peerId;
                    // Candidates are dropped, not queued, when there is no peer or no signal
                    // client.
                    if (peer != null) {
                        SignalClient signalClient2 = s2.signal;
                        if (signalClient2 != null) {
                            String room = s2.roomId;
                            String sdp = c.sdp;
                            String mid = c.sdpMid;
                            int index = c.sdpMLineIndex;
                            JSONObject inner = new JSONObject()
                                    .put("candidate", sdp);
                            // sdpMid is omitted when null, while sdpMLineIndex is always sent,
                            // e.g. {"candidate":{"candidate":"…","sdpMLineIndex":0}}.
                            if (mid != null) {
                                inner.put("sdpMid", mid);
                            }
                            inner.put("sdpMLineIndex", index);
                            JSONObject candidatePayload = new JSONObject().put("candidate", inner);
                            signalClient2.send(SignalMessages.signalMessage(room, peer, candidatePayload));
                        }
                    }
                    return Unit.INSTANCE;
                case 2:
                    String text = (String) obj;
                    CallSession s3 = this.session;
                    try {
                        // Text that is not valid JSON is ignored without any notice.
                        msgCopy = new JSONObject(text);
                    } catch (Exception ignored) {
                        return Unit.INSTANCE;
                    }
                    s3.handleDataMessage(msgCopy);
                    return Unit.INSTANCE;
                case 3:
                    byte[] data = (byte[]) obj;
                    CallSession s4 = this.session;
                    ChunkWriter writer = s4.chunkWriter;
                    // Bytes are dropped when no writer is open. On a write error the stream is
                    // closed and the writer cleared, so the rest of that transfer is discarded and
                    // the user is told it was not saved.
                    if (writer != null) {
                        try {
                            writer.stream.write(data);
                            // bytesWritten counts only bytes the stream accepted without throwing.
                            writer.bytesWritten += (long) data.length;
                        } catch (Throwable e) {
                            Log.w("RoomTalk.Session", "写入分片失败", e);
                            try {
                                writer.stream.close();
                            } catch (Throwable ignored2) {
                            }
                            s4.chunkWriter = null;
                            MainActivity activity = s4.activity;
                            if (activity != null) {
                                activity.postInfoMessage("Error writing while receiving, this one wasn't saved");
                            }
                        }
                    }
                    return Unit.INSTANCE;
                case 4:
                    PeerConnection.PeerConnectionState state = (PeerConnection.PeerConnectionState) obj;
                    CallSession s5 = this.session;
                    Log.i("RoomTalk.Session", "连接状态: " + state);
                    switch (state) {
                        case CONNECTED:
                            // A successful connection resets both counters, relayChecked and any
                            // pending restart.
                            s5.iceFailures = 0;
                            s5.restartCount = 0;
                            s5.relayChecked = false;
                            s5.cancelRestart();
                            s5.clearIceState();
                            MainActivity activity3 = s5.activity;
                            if (activity3 != null) {
                                activity3.postNotice(s5.mediaType != null ? "In call" : "Connected");
                            }
                            break;
                        case FAILED:
                            // Once relayChecked is set, FAILED and DISCONNECTED take no action
                            // here.
                            if (s5.relayChecked) {
                                Log.i("RoomTalk.Session", "连接状态: FAILED（relay=0 已判定过，不再三振）");
                                break;
                            } else {
                                s5.cancelRestart();
                                // After three consecutive failures the session gives up. Counts 1
                                // and 2 restart ICE; count 3 resets both counters, posts both
                                // errors and, in a call or audio-only mode, schedules recovery.
                                int fails = s5.iceFailures + 1;
                                s5.iceFailures = fails;
                                CallMedia media2 = s5.media;
                                if (fails >= 3) {
                                    Log.e("RoomTalk.Session", "ICE 连续失败 " + fails + " 次，判定连不通：" + media2.iceSummary());
                                    s5.iceFailures = 0;
                                    s5.restartCount = 0;
                                    MainActivity activity4 = s5.activity;
                                    if (activity4 != null) {
                                        activity4.postNotice("Can't connect");
                                    }
                                    MainActivity activity5 = s5.activity;
                                    if (activity5 != null) {
                                        activity5.postInfoMessage("Network unreachable, can't connect to the peer");
                                    }
                                    if (s5.mediaType != null || s5.audioOnly) {
                                        s5.scheduleRecovery(false);
                                    }
                                } else {
                                    Log.w("RoomTalk.Session", "ICE 失败（第 " + fails + " 次），restartIce 重试");
                                    MainActivity activity6 = s5.activity;
                                    if (activity6 != null) {
                                        // The notice shows the running count, e.g. "(2/3)".
                                        activity6.postNotice("Connection lost, retrying (" + s5.iceFailures + "/3)…");
                                    }
                                    media2.resetStats();
                                    s5.restartIce();
                                }
                            }
                            break;
                        case DISCONNECTED:
                            if (s5.relayChecked) {
                                break;
                            } else {
                                MainActivity activity7 = s5.activity;
                                if (activity7 != null) {
                                    activity7.postNotice("Connection unstable…");
                                }
                                // DISCONNECTED restarts ICE immediately without counting toward
                                // the three-failure limit.
                                s5.restartIce();
                            }
                            break;
                        case CLOSED:
                            // CLOSED only cancels a pending restart and leaves the counters as
                            // they are.
                            s5.cancelRestart();
                            break;
                    }
                    return Unit.INSTANCE;
                case 5:
                    JSONObject m = (JSONObject) obj;
                    this.session.handleSignal(m);
                    return Unit.INSTANCE;
                // Kind 5 and any other value both forward the JSON to handleSignal.
                default:
                    JSONObject m2 = (JSONObject) obj;
                    this.session.handleSignal(m2);
                    return Unit.INSTANCE;
            }
        } catch (Throwable th) {
            // Any Throwable, including checked ones, is rethrown unchanged and not wrapped.
            throw sneakyThrow(th);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
