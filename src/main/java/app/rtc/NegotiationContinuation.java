package app.rtc;

import org.webrtc.PeerConnection;

public final class NegotiationContinuation extends Y.b {
    public CallMedia L$0;
    public Object L$1;
    public PeerConnection L$2;
    public boolean Z$0;
    public Object result;
    public int label;
    public final CallMedia this$0;

    public NegotiationContinuation(CallMedia callMedia, Y.b completion) {
        super(completion);
        this.this$0 = callMedia;
    }

    @Override
    public final Object f(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // Null arguments are passed because, with the label sign bit set, negotiate takes its
        // saved state from the L$ fields.
        return this.this$0.negotiate(null, null, this);
    }
}
