// Stand-in for androidx.core TraceCompat (as far as known) under the shrinker's name; only so that the library code kept in app/call2/DeferredTask compiles. Nothing in the app calls it.
package tracing;

public class TraceSupport {
    public static int level;
}
