// Stand-in for the WebRTC Android SDK (org.webrtc), used in tests: plain Java that runs on the JVM
// (the real SDK is native code). It holds only the classes and members the app calls.
package org.webrtc;

/** A frame; the stand-in's capturers and tracks never produce one. */
public class VideoFrame {
    /** Named only by the SDK internals kept in app/call2/DispatchRunnable.java. */
    public interface I420Buffer {
    }
}
