/*
 * Data channel observer that forwards a channel's payloads and state changes to its session by
 * posting runnables to the session's mainHandler: MessageDelivery for messages,
 * ConnectionStateNotifier for open and non-open states.
 */
package app.rtc;

import java.nio.ByteBuffer;

import kotlin.jvm.internal.Intrinsics;

import org.webrtc.DataChannel;

public final class DataChannelObserver implements DataChannel.Observer {
    public final DataChannel $channel;
    public final CallMedia this$0;

    public DataChannelObserver(DataChannel dataChannel, CallMedia callMedia) {
        this.$channel = dataChannel;
        this.this$0 = callMedia;
    }

    @Override
    public final void onBufferedAmountChange(long amount) {
    }

    @Override
    public final void onMessage(DataChannel.Buffer buffer) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        ByteBuffer data = buffer.data;
        // Copies exactly the unread bytes into an owned array before posting, so the posted task
        // holds only that array and never the library's ByteBuffer.
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        boolean binary = buffer.binary;
        CallMedia callMedia = this.this$0;
        callMedia.mainHandler.post(new MessageDelivery(binary, callMedia, bytes));
    }

    @Override
    public final void onStateChange() {
        // Every state other than OPEN, including CONNECTING, CLOSING and CLOSED, is reported as
        // closed.
        boolean open = this.$channel.state() == DataChannel.State.OPEN;
        CallMedia callMedia = this.this$0;
        callMedia.mainHandler.post(new ConnectionStateNotifier(callMedia, open));
    }
}
