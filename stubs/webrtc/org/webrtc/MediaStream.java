// Stand-in for the WebRTC Android SDK (org.webrtc), used in tests: plain Java that runs on the JVM
// (the real SDK is native code). It holds only the classes and members the app calls.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    final List<MediaStreamTrack> tracks = new ArrayList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }
}
