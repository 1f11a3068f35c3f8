// Stand-in for androidx.lifecycle LifecycleRegistry (as far as known) under the shrinker's name; only so that the library code kept in app/call2/DeferredTask compiles. Nothing in the app calls it.
package androidx.lifecycle;

public class s_2 {
    public void d(k_2 event) {
    }
}
