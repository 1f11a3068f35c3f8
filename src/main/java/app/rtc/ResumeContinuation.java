package app.rtc;

public final class ResumeContinuation extends Y.b {
    public CallMedia L$0;
    public Object L$1;
    public Object result;
    public int label;
    public final CallMedia this$0;

    public ResumeContinuation(CallMedia callMedia, Y.b completion) {
        super(completion);
        this.this$0 = callMedia;
    }

    @Override
    public final Object f(Object obj) {
        this.result = obj;
        // Setting the sign bit marks this as a resumption, so resume continues from label instead
        // of starting again.
        this.label |= Integer.MIN_VALUE;
        return CallMedia.resume(this.this$0, this);
    }
}
