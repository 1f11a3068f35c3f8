// Stand-in for the WebRTC Android SDK (org.webrtc), used in tests: plain Java that runs on the JVM
// (the real SDK is native code). It holds only the classes and members the app calls.
package org.webrtc;

public class RtpTransceiver {
    private final RtpSender sender;
    private final RtpReceiver receiver;

    RtpTransceiver(RtpSender sender, RtpReceiver receiver) {
        this.sender = sender;
        this.receiver = receiver;
    }
}
