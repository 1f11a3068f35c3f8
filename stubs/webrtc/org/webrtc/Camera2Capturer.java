// Stand-in for the WebRTC Android SDK (org.webrtc), used in tests: plain Java that runs on the JVM
// (the real SDK is native code). It holds only the classes and members the app calls.
package org.webrtc;

import android.content.Context;

/** An inert camera capturer: it reports start and stop to its observer and produces no frames. */
public class Camera2Capturer implements CameraVideoCapturer {
    private final String cameraName;
    private final CameraEventsHandler eventsHandler;
    private CapturerObserver capturerObserver;
    private boolean capturing;
    private boolean disposed;

    /**
     * The camera name is never checked here; the SDK's constructor throws IllegalArgumentException
     * when no attached camera has that name.
     */
    public Camera2Capturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (disposed) {
            throw new IllegalStateException("capturer is disposed");
        }
        if (capturerObserver == null) {
            throw new IllegalStateException("capturer not initialized");
        }
        if (capturing) {
            return;
        }
        capturing = true;
        capturerObserver.onCapturerStarted(true);
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        if (!capturing) {
            return;
        }
        capturing = false;
        capturerObserver.onCapturerStopped();
    }

    @Override
    public synchronized void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException ignored) {
        }
        disposed = true;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
