/*
 * Runnable whose mode chooses the work: 0 stops the current alert through AlertSounds.instance, 1
 * releases a WebRTC EglBase10 connection, and any other value releases an EglBase14 connection.
 */
package app.call2;

import org.webrtc.EglBase10Impl;
import org.webrtc.EglBase14Impl;

/** 小 Runnable：0 = 停提示音，1/其余 = EGL 连接的回调。 */
public final class CleanupRunnable implements Runnable {
    public final int mode;

    public CleanupRunnable(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                AlertSounds.instance.stopAlert();
                return;
            }
            case 1: {
                EglBase10Impl.EglConnection.releaseEglConnection();
                return;
            }
            default: {
                EglBase14Impl.EglConnection.releaseEglConnection();
                return;
            }
        }
    }
}
