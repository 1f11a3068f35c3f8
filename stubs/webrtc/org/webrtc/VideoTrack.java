// Stand-in for the WebRTC Android SDK (org.webrtc), used in tests: plain Java that runs on the JVM
// (the real SDK is native code). It holds only the classes and members the app calls.
package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Keeps its sinks; no frames flow through the stand-in. */
public class VideoTrack extends MediaStreamTrack {
    final Set<VideoSink> sinks = new CopyOnWriteArraySet<>();

    VideoTrack(String id) {
        super(id, VIDEO_TRACK_KIND);
    }

    public void addSink(VideoSink sink) {
        if (sink == null) {
            throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        }
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    @Override
    public void dispose() {
        sinks.clear();
        super.dispose();
    }
}
