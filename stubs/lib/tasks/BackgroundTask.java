// Stand-in for androidx.appcompat AppCompatDelegateImpl.AutoNightModeManager (as far as known); only so that the library code kept in app/call2/EventReceiver.kt compiles. Nothing in the app calls it.
package tasks;

public class BackgroundTask {
    public void handleBroadcast() {
    }
}
