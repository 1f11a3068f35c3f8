// Stand-in for the WebRTC Android SDK (org.webrtc), used in tests: plain Java that runs on the JVM
// (the real SDK is native code). It holds only the classes and members the app calls.
package org.webrtc;

public class MediaSource {
    public enum State {
        INITIALIZING, LIVE, ENDED, MUTED
    }

    volatile State state = State.LIVE;

    public void dispose() {
        state = State.ENDED;
    }
}
