// Stand-in for the WebRTC Android SDK (org.webrtc), used in tests: plain Java that runs on the JVM
// (the real SDK is native code). It holds only the classes and members the app calls.
package org.webrtc;

/** An inert EGL holder: there is no GPU context on the JVM. */
public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        return new StandInEglBase();
    }

    Context getEglBaseContext();

    void release();
}
