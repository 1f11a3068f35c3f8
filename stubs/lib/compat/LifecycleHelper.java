// Stand-in for an androidx static accessor (ComponentActivity back-press fallback) (as far as known); only so that the library code kept in app/call2/DeferredTask compiles. Nothing in the app calls it.
package compat;

public class LifecycleHelper {
    public static void runDeferred(LifecycleHelper owner) {
    }
}
