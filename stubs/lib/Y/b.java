// Stand-in for kotlin.coroutines.jvm.internal.ContinuationImpl under the shrinker's name; only so that the library code kept in app/rtc/NegotiationContinuation.java and app/rtc/ResumeContinuation.java compiles. Nothing in the app calls it.
package Y;

public abstract class b {
    public b(b completion) {
    }

    public abstract Object f(Object result);
}
