// Stand-in for androidx.lifecycle Lifecycle.Event (as far as known) under the shrinker's name; only so that the library code kept in app/call2/DeferredTask compiles. Nothing in the app calls it.
package androidx.lifecycle;

public enum k_2 {
    ON_PAUSE,
    ON_STOP
}
