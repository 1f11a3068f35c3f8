/*
 * Runnable that hands one received data channel message to the session: binary payloads go as raw
 * bytes to onBinaryMessage, and text payloads are decoded as UTF-8 and passed to onTextMessage.
 */
package app.rtc;

import R.SessionEventHandler;
import kotlin.text.Charsets;

public final class MessageDelivery implements Runnable {
    public final boolean binary;
    public final CallMedia session;
    public final byte[] data;

    public MessageDelivery(boolean binary, CallMedia callMedia, byte[] bytes) {
        this.binary = binary;
        this.session = callMedia;
        this.data = bytes;
    }

    @Override
    public final void run() {
        byte[] bytes = this.data;
        boolean binary = this.binary;
        CallMedia callMedia = this.session;
        if (binary) {
            SessionEventHandler messageHandler = callMedia.onBinaryMessage;
            if (messageHandler != null) {
                messageHandler.invoke(bytes);
                return;
            }
            return;
        }
        SessionEventHandler textHandler = callMedia.onTextMessage;
        if (textHandler != null) {
            textHandler.invoke(new String(bytes, Charsets.UTF_8));
        }
    }
}
