// Stand-in for the WebRTC Android SDK (org.webrtc), used in tests: plain Java that runs on the JVM
// (the real SDK is native code). It holds only the classes and members the app calls.
package org.webrtc;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The stand-in's "signaling thread": one daemon thread per process. Every observer callback of the
 * stand-in runs here, in the order it was queued, never inside the caller's own call.
 */
final class StandInSignalingThread {
    private static volatile Thread thread;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread t = new Thread(runnable, "signaling_thread");
        t.setDaemon(true);
        thread = t;
        return t;
    });

    private StandInSignalingThread() {
    }

    static void post(Runnable task) {
        EXECUTOR.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                // An observer that throws must not stop the thread for every other connection.
                Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                if (handler != null) {
                    handler.uncaughtException(Thread.currentThread(), t);
                } else {
                    t.printStackTrace();
                }
            }
        });
    }

    static boolean isCurrent() {
        return Thread.currentThread() == thread;
    }

    /** Runs the task on the signaling thread and waits for it, as the SDK's blocking calls do. */
    static void invokeAndWait(Runnable task) {
        if (isCurrent()) {
            task.run();
            return;
        }
        Future<?> done = EXECUTOR.submit(task);
        try {
            done.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        }
    }
}
