// Stand-in for the WebRTC Android SDK (org.webrtc), used in tests: plain Java that runs on the JVM
// (the real SDK is native code). It holds only the classes and members the app calls.
package org.webrtc;

import java.util.List;

public class RtpSender {
    private final String id;
    private final List<String> streamIds;
    private volatile MediaStreamTrack track;

    RtpSender(String id, MediaStreamTrack track, List<String> streamIds) {
        this.id = id;
        this.track = track;
        this.streamIds = streamIds;
    }

    /** Replaces the sent track without renegotiation, like RTCRtpSender.replaceTrack. */
    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        // Ignores takeOwnership and always succeeds, unlike WebRTC, which can return false.
        this.track = track;
        return true;
    }

    public MediaStreamTrack track() {
        return track;
    }

    List<String> streamIds() {
        return streamIds;
    }
}
