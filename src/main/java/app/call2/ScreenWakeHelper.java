/*
 * Static wrappers that set the show-when-locked and turn-screen-on flags to true on the
 * incoming-call activity and on the main activity. These Activity methods exist from API 27
 * onward.
 */
package app.call2;

import com.dravevio.android.IncomingCallActivity;
import com.dravevio.android.MainActivity;

// 让来电界面显示在锁屏之上并点亮屏幕。
public abstract class ScreenWakeHelper {

    public static void showOverLockIncoming(IncomingCallActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOnIncoming(IncomingCallActivity activity) {
        activity.setTurnScreenOn(true);
    }

    public static void showOverLockMain(MainActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOnMain(MainActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
