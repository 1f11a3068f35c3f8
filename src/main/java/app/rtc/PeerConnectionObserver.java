/*
 * Receives peer connection events from the WebRTC library and turns them into updates on its
 * CallMedia session. ICE states, gathering progress and candidate counters are written straight to
 * session fields and logged. Connection changes, incoming data channels, local candidates and
 * remote tracks are posted to the session's mainHandler as TaskRunner or CallbackTask runnables.
 * Renegotiation requests start a RenegotiationJob in the session's coroutine scope. Remote audio
 * tracks are stored on the session and applied at once, and ICE failure is reported through
 * onIceFailure directly on the calling thread.
 */
package app.rtc;

import android.util.Log;

import R.SwitchingCallback;
import tasks.TaskRunner;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import org.webrtc.AudioTrack;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.VideoTrack;

public final class PeerConnectionObserver implements PeerConnection.Observer {
    public final CallMedia this$0;

    public PeerConnectionObserver(CallMedia callMedia) {
        this.this$0 = callMedia;
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreamArr) {
        // A null receiver leaves track null, which matches neither instanceof check below, so
        // nothing happens.
        MediaStreamTrack track = rtpReceiver != null ? rtpReceiver.track() : null;
        if (track instanceof AudioTrack) {
            CallMedia callMedia = this.this$0;
            // The track is stored first, then applyRemoteAudio is called on this callback thread
            // rather than posted.
            callMedia.remoteAudioTrack = (AudioTrack) track;
            callMedia.applyRemoteAudio();
        }
        if (track instanceof VideoTrack) {
            CallMedia callMedia = this.this$0;
            // Kind 3 makes CallbackTask invoke onRemoteTrack on the mainHandler.
            callMedia.mainHandler.post(new CallbackTask(callMedia, 3));
        }
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState state) {
        if (state != null) {
            String name = state.name();
            CallMedia callMedia = this.this$0;
            Log.i("RoomTalk.RTC", "PeerConnection → " + name + " ｜ " + callMedia.iceSummary());
            if (state == PeerConnection.PeerConnectionState.CONNECTED) {
                // Reaching CONNECTED ends any ICE restart, so the flag is cleared before the state
                // is posted; other states leave it unchanged.
                callMedia.iceRestarting = false;
            }
            // Kind 12, carrying the state object; a null state is neither logged nor posted.
            callMedia.mainHandler.post(new TaskRunner(callMedia, 12, state));
        }
    }

    @Override
    public void onDataChannel(DataChannel channel) {
        if (channel == null) {
            return;
        }
        CallMedia callMedia = this.this$0;
        callMedia.mainHandler.post(new TaskRunner(callMedia, 13, channel));
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        if (iceCandidate != null) {
            CallMedia callMedia = this.this$0;
            String input = iceCandidate.sdp;
            if (input == null) {
                input = "";
            }
            // Splits the candidate SDP on runs of whitespace the way Kotlin's regex split does:
            // with no match the whole string is the single element, otherwise the result is the
            // pieces between matches plus the tail.
            Pattern whitespace = Pattern.compile("\\s+");
            Intrinsics.checkNotNullExpressionValue(whitespace, "compile(...)");
            int start = 0;
            Matcher matcher = whitespace.matcher(input);
            Iterable parts;
            if (!matcher.find()) {
                parts = CollectionsKt.listOf(input.toString());
            } else {
                ArrayList pieces = new ArrayList<>(10);
                do {
                    pieces.add(input.subSequence(start, matcher.start()).toString());
                    start = matcher.end();
                } while (matcher.find());
                pieces.add(input.subSequence(start, input.length()).toString());
                parts = pieces;
            }
            // Leading or trailing whitespace leaves empty pieces, which are dropped here. An empty
            // or null sdp therefore yields no fields, and address, port and type all become "?".
            ArrayList fields = new ArrayList<>();
            for (Object part : parts) {
                if (!StringsKt.isBlank((String) part)) {
                    fields.add(part);
                }
            }
            // Candidate line fields: 4 = address, 5 = port, 7 = type
            String addr = (String) CollectionsKt.getOrNull(fields, 4);
            if (addr == null) {
                addr = "?";
            }
            String port = (String) CollectionsKt.getOrNull(fields, 5);
            if (port == null) {
                port = "?";
            }
            String type = (String) CollectionsKt.getOrNull(fields, 7);
            if (type == null) {
                type = "?";
            }
            String mid = iceCandidate.sdpMid;
            if (mid == null) {
                mid = "?";
            }
            String summary = addr + ":" + port + " typ=" + type + " mid=" + mid;
            // Only the four standard types are counted. A missing type ("?") or any other value
            // increments nothing, but the candidate is still logged and posted.
            switch (type) {
                case "host":
                    callMedia.hostCandidates += 1;
                    break;
                case "prflx":
                    callMedia.prflxCandidates += 1;
                    break;
                case "relay":
                    callMedia.relayCandidates += 1;
                    break;
                case "srflx":
                    callMedia.srflxCandidates += 1;
                    break;
                default:
                    break;
            }
            Log.i("RoomTalk.RTC", "ICE 候选 " + summary);
            // Kind 14, carrying the original IceCandidate rather than the parsed fields.
            callMedia.mainHandler.post(new TaskRunner(callMedia, 14, iceCandidate));
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidateArr) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        String name;
        if (state == null || (name = state.name()) == null) {
            name = "?";
        }
        // The name is stored for every state, including the "?" used when the state is null.
        this.this$0.iceConnectionState = name;
        // FAILED and DISCONNECTED are logged as errors and reported through onIceFailure, which is
        // called on this thread rather than posted; all other states are only logged at info
        // level.
        if (name.equals("FAILED") || name.equals("DISCONNECTED")) {
            Log.e("RoomTalk.RTC", "ICE 连接状态 → " + name + " ｜ " + this.this$0.iceSummary());
            SwitchingCallback callback = this.this$0.onIceFailure;
            if (callback != null) {
                callback.invoke(name);
                return;
            }
            return;
        }
        Log.i("RoomTalk.RTC", "ICE 连接状态 → " + name);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        Log.i("RoomTalk.RTC", "ICE 收包 → " + receiving);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        String name;
        if (state == null || (name = state.name()) == null) {
            name = "?";
        }
        // COMPLETE sets iceGatheringComplete and GATHERING clears it; any other state, such as
        // NEW, leaves the flag unchanged.
        if (name.equals("COMPLETE")) {
            this.this$0.iceGatheringComplete = true;
            Log.i("RoomTalk.RTC", "ICE 收集完成 ｜ " + this.this$0.iceSummary());
            return;
        }
        if (name.equals("GATHERING")) {
            this.this$0.iceGatheringComplete = false;
        }
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public void onRenegotiationNeeded() {
        CallMedia callMedia = this.this$0;
        // Same launch as CallbackTask kind 0.
        BuildersKt.launch(callMedia.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new RenegotiationJob(callMedia));
    }

    @Override
    public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        IceCandidate localCandidate;
        IceCandidate remoteCandidate;
        // Each side is updated only when the event carries it; otherwise the last described
        // candidate stays in place and is logged again.
        if (event != null && (localCandidate = event.local) != null) {
            this.this$0.selectedLocalCandidate = CallMedia.describeCandidate(this.this$0, localCandidate.sdp);
        }
        if (event != null && (remoteCandidate = event.remote) != null) {
            this.this$0.selectedRemoteCandidate = CallMedia.describeCandidate(this.this$0, remoteCandidate.sdp);
        }
        Log.i("RoomTalk.RTC", "选中候选对 " + this.this$0.selectedLocalCandidate + " ←→ " + this.this$0.selectedRemoteCandidate + " ｜ " + this.this$0.iceSummary());
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState state) {
        // String concatenation turns a null state into the text "null" in the log.
        String stateName = state != null ? state.name() : null;
        Log.i("RoomTalk.RTC", "ICE 信令状态 → " + stateName);
    }

    @Override
    public void onTrack(RtpTransceiver transceiver) {
        if (transceiver != null) {
            CallMedia callMedia = this.this$0;
            // Kind 2 makes CallbackTask invoke onRemoteTrack on the mainHandler; the transceiver
            // itself is not passed on.
            callMedia.mainHandler.post(new CallbackTask(callMedia, 2));
        }
    }
}
