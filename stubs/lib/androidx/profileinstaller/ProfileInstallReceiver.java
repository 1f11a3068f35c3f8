// Stand-in for profileinstaller's ProfileInstallReceiver; only so that the library code kept in app/call/TypedHolder compiles. Nothing in the app calls it.
package androidx.profileinstaller;

public class ProfileInstallReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
    }
}
