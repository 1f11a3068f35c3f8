// Stand-in for an androidx owner of an empty runnable (as far as known); only so that the library code kept in app/call2/DeferredTask compiles. Nothing in the app calls it.
package host;

public class LifecycleHost {
}
