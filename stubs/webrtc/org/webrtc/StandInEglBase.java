// Stand-in for the WebRTC Android SDK (org.webrtc), used in tests: plain Java that runs on the JVM
// (the real SDK is native code). It holds only the classes and members the app calls.
package org.webrtc;

/** What EglBase.create() returns in the stand-in: a context object and a released flag. */
final class StandInEglBase implements EglBase {
    private final Context context = new Context() {
    };
    private boolean released;

    @Override
    public Context getEglBaseContext() {
        if (released) {
            throw new IllegalStateException("EglBase released");
        }
        return context;
    }

    @Override
    public void release() {
        released = true;
    }
}
