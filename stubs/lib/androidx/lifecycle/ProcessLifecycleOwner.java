// Stand-in for androidx.lifecycle ProcessLifecycleOwner (as far as known); only so that the library code kept in app/call2/DeferredTask compiles. Nothing in the app calls it.
package androidx.lifecycle;

public class ProcessLifecycleOwner {
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent;
    public boolean stopSent;
    public LifecycleRegistry registry;
}
