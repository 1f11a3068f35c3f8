// Stand-in for the WebRTC SDK's EglRenderer (its removeFrameListener/removeRenderListener lambdas); only so that the library code kept in app/call2/DispatchRunnable.java compiles. Nothing in the app calls it.
package org.webrtc;

import java.util.concurrent.CountDownLatch;

public class EglRenderer {
    public interface FrameListener {
    }

    public interface RenderListener {
    }

    public static void removeFrameListenerOnRenderThread(EglRenderer renderer, CountDownLatch latch, FrameListener listener) {
    }

    public static void removeRenderListenerOnRenderThread(EglRenderer renderer, CountDownLatch latch, RenderListener listener) {
    }
}
