// Stand-in for the WebRTC SDK's package-private EglBase14Impl (its EglConnection's release lambda); only so that the library code kept in app/call2/CleanupRunnable.java compiles. Nothing in the app calls it.
package org.webrtc;

public class EglBase14Impl {
    public static class EglConnection {
        public static void releaseEglConnection() {
        }
    }
}
