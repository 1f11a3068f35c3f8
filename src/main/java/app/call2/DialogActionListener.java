/*
 * Handles button clicks in the activity's dialogs, with action selecting the effect. Actions 0 to
 * 6 first dismiss the dialog held in target. They then leave the session, return to the join
 * screen, open the app's settings page or send the task to the background. The second constructor
 * stores a text instead and fixes action at 7, which reaches the default branch and passes that
 * text to reportCrash.
 */
package app.call2;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.dravevio.android.MainActivity;
import com.dravevio.android.R;

import R.CallSession;

import java.util.List;

/**
 * Button handler for the activity's dialogs; {@code action} selects what the click does.
 * Action 7 carries a reply text instead of a dialog.
 */
public final class DialogActionListener implements View.OnClickListener {
    public final int action;
    public final Object target;
    public final MainActivity activity;

    /**
     * target holds the dialog here. Use this constructor only with actions 0 to 6, because the
     * default branch casts target to String.
     */
    public DialogActionListener(Dialog dialog, MainActivity activity, int action) {
        this.action = action;
        target = dialog;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Object none = null;
        Object target = this.target;
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                {
                    ((Dialog) target).dismiss();
                    // Leaves the session, clears room state and then shows the join screen.
                    // Actions 1 and 4 do the same without showing the join screen.
                    CallSession session = activity.session;
                    session.leave();
                    activity.resetRoomState();
                    activity.showJoinScreen();
                    return;
                }
            case 1:
                {
                    ((Dialog) target).dismiss();
                    CallSession session = activity.session;
                    session.leave();
                    activity.resetRoomState();
                    return;
                }
            case 2:
                {
                    // Open this app's system settings page
                    ((Dialog) target).dismiss();
                    try {
                        // The details page is addressed by the package scheme plus this package
                        // name. A failure is logged and shown as a 3.6 second toast.
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    } catch (Throwable e) {
                        Log.w("RoomTalk.UI", "\u6253\u4e0d\u5f00\u5e94\u7528\u8bbe\u7f6e\u9875", e);
                        String string = activity.getString(R.string.perm_settings_open_failed);
                        activity.showToastFor(3600L, string);
                    }
                    return;
                }
            case 3:
                {
                    ((Dialog) target).dismiss();
                    activity.showJoinScreen();
                    return;
                }
            case 4:
                {
                    ((Dialog) target).dismiss();
                    CallSession session = activity.session;
                    session.leave();
                    activity.resetRoomState();
                    return;
                }
            case 5:
                {
                    // Hide the task from recents and send it to the background
                    ((Dialog) target).dismiss();
                    try {
                        ActivityManager systemService = activity.getSystemService(ActivityManager.class);
                        if (systemService != null) {
                            // Only the first app task is changed. A null service, a null or empty
                            // task list, or any throwable skips the change, but the flag and
                            // moveTaskToBack below still run.
                            List appTasks = systemService.getAppTasks();
                            if (appTasks != null) {
                                ActivityManager.AppTask task = (ActivityManager.AppTask) (!appTasks.isEmpty()
                                        ? appTasks.get(0) : none);
                                if (task != null) {
                                    task.setExcludeFromRecents(true);
                                }
                            }
                        }
                    } catch (Throwable e) {}
                    activity.excludedFromRecents = true;
                    // Passing true moves the whole task back even when this activity is not the
                    // task's root.
                    activity.moveTaskToBack(true);
                    return;
                }
            case 6:
                {
                    ((Dialog) target).dismiss();
                    // Leaves the session only; unlike actions 0, 1 and 4, the room state is not
                    // reset.
                    CallSession session = activity.session;
                    session.leave();
                    return;
                }
            default:
                {
                    activity.reportCrash((String) target, "");
                    return;
                }
        }
    }

    public DialogActionListener(MainActivity activity, String text) {
        // Fixed at 7 so that onClick reaches the default branch, which sends text to reportCrash
        // with an empty second argument.
        action = 7;
        this.activity = activity;
        this.target = text;
    }
}
