// Stand-in for the WebRTC Android SDK (org.webrtc), used in tests: plain Java that runs on the JVM
// (the real SDK is native code). It holds only the classes and members the app calls.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A data channel of the stand-in. Once its connection is up it is paired with a channel of the
 * peer connection on the other side: every message sent here is copied and delivered, in order, to
 * that channel's observer on the signaling thread. Messages that arrive before an observer is
 * registered wait for it, as in the SDK.
 */
public class DataChannel {
    /**
     * Only ordered exists here, and createDataChannel never reads it, so messages always arrive in
     * order; in the SDK, ordered = false lets them arrive out of order.
     */
    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING, OPEN, CLOSING, CLOSED
    }

    final PeerConnection owner;
    final String label;
    final int id;
    volatile State state = State.CONNECTING;
    /** The paired channel on the other side; set on the signaling thread. */
    volatile DataChannel remote;
    private Observer observer;
    private final ArrayDeque<Buffer> waiting = new ArrayDeque<>();
    private final AtomicLong bufferedAmount = new AtomicLong();
    final AtomicLong messagesSent = new AtomicLong();
    final AtomicLong bytesSent = new AtomicLong();
    final AtomicLong messagesReceived = new AtomicLong();
    final AtomicLong bytesReceived = new AtomicLong();
    private boolean disposed;

    DataChannel(PeerConnection owner, String label, int id) {
        this.owner = owner;
        this.label = label;
        this.id = id;
    }

    public synchronized void registerObserver(Observer observer) {
        checkDataChannelExists();
        this.observer = observer;
        if (!waiting.isEmpty()) {
            StandInSignalingThread.post(this::flushWaiting);
        }
    }

    public synchronized void unregisterObserver() {
        checkDataChannelExists();
        this.observer = null;
    }

    public State state() {
        checkDataChannelExists();
        return state;
    }

    public long bufferedAmount() {
        checkDataChannelExists();
        return bufferedAmount.get();
    }

    public void close() {
        checkDataChannelExists();
        StandInSignalingThread.post(() -> closeBothSides(this));
    }

    public boolean send(Buffer buffer) {
        checkDataChannelExists();
        if (state != State.OPEN) {
            return false;
        }
        byte[] copy = new byte[buffer.data.remaining()];
        buffer.data.get(copy);
        boolean binary = buffer.binary;
        bufferedAmount.addAndGet(copy.length);
        StandInSignalingThread.post(() -> {
            long previous = bufferedAmount.getAndAdd(-copy.length);
            DataChannel target = remote;
            if (state == State.OPEN && target != null && target.state == State.OPEN) {
                messagesSent.incrementAndGet();
                bytesSent.addAndGet(copy.length);
                owner.dataBytesSent.addAndGet(copy.length);
                target.receive(new Buffer(ByteBuffer.wrap(copy), binary));
            }
            Observer own = currentObserver();
            if (own != null) {
                own.onBufferedAmountChange(previous);
            }
        });
        return true;
    }

    public void dispose() {
        checkDataChannelExists();
        synchronized (this) {
            observer = null;
            waiting.clear();
        }
        disposed = true;
    }

    // ---- stand-in internals (signaling thread) ----

    private void receive(Buffer buffer) {
        messagesReceived.incrementAndGet();
        bytesReceived.addAndGet(buffer.data.remaining());
        owner.dataBytesReceived.addAndGet(buffer.data.remaining());
        Observer target;
        synchronized (this) {
            target = observer;
            if (target == null || !waiting.isEmpty()) {
                waiting.add(buffer);
                return;
            }
        }
        target.onMessage(buffer);
    }

    private void flushWaiting() {
        while (true) {
            Observer target;
            Buffer next;
            synchronized (this) {
                target = observer;
                if (target == null || waiting.isEmpty()) {
                    return;
                }
                next = waiting.poll();
            }
            target.onMessage(next);
        }
    }

    synchronized Observer currentObserver() {
        return observer;
    }

    void moveTo(State next) {
        if (state == next) {
            return;
        }
        state = next;
        Observer target = currentObserver();
        if (target != null) {
            target.onStateChange();
        }
    }

    /** Closes a channel and its pair, each observer seeing CLOSING then CLOSED. */
    static void closeBothSides(DataChannel channel) {
        DataChannel other = channel.remote;
        for (DataChannel c : new DataChannel[]{channel, other}) {
            if (c != null && c.state != State.CLOSED) {
                c.moveTo(State.CLOSING);
            }
        }
        for (DataChannel c : new DataChannel[]{channel, other}) {
            if (c != null && c.state != State.CLOSED) {
                c.moveTo(State.CLOSED);
            }
        }
    }

    private void checkDataChannelExists() {
        if (disposed) {
            throw new IllegalStateException("DataChannel has been disposed.");
        }
    }
}
