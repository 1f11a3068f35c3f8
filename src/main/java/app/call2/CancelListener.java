/*
 * Reacts to a dialog being cancelled, with mode deciding what target must be. Mode 0 expects the
 * MainActivity and clears the guide. Every other mode expects SharedPreferences and stores
 * rt.bgGuide.silent as true.
 */
package app.call2;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.dravevio.android.MainActivity;

import kotlin.collections.CollectionsKt;

/** Cancel handler: 0 drops the background guide and enters the pending room, otherwise silences the guide. */
public final class CancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final Object target;

    public CancelListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        Object target = this.target;
        switch (mode) {
            case 0:
                {
                    MainActivity activity = (MainActivity) target;
                    // Resets the shared guide state to no steps, index 0 and not showing, so a
                    // later guide starts from scratch.
                    MainActivity.guideSteps = CollectionsKt.emptyList();
                    MainActivity.guideIndex = 0;
                    MainActivity.guideShowing = false;
                    // pendingPasscode is cleared before joinRoom runs, so the same value cannot be
                    // joined twice. When it is already null, cancelling only resets the guide.
                    String pendingRoomId = MainActivity.pendingPasscode;
                    if (pendingRoomId != null) {
                        MainActivity.pendingPasscode = null;
                        Log.i("RoomTalk.UI",
                                "\u4fdd\u6d3b\u5f15\u5bfc\u88ab\u53d6\u6d88 \u2192 \u76f4\u63a5\u8fdb\u623f");
                        activity.joinRoom(pendingRoomId);
                    }
                    return;
                }
            default:
                {
                    ((SharedPreferences) target).edit().putBoolean("rt.bgGuide.silent", true).apply();
                    return;
                }
        }
    }
}
