/*
 * Receives activity results, with kind telling what result holds. Kind 0 takes a list of picked
 * URIs and hands them to a new rt-pick thread if the session is connected or joining. Kind 1 takes
 * a save destination URI and pairs it with activity.captureFile on an rt-save thread. Any other
 * kind takes a map of permission grants: it runs the stored pending action when every grant is
 * true, and otherwise shows a dialog offering the app settings page.
 */
package app.call2;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;

import com.dravevio.android.MainActivity;
import com.dravevio.android.R;

import R.CallSession;
import kotlin.jvm.functions.Function0;
import tasks.TaskRunner;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Activity results: 0 picked files to send, 1 save destination, otherwise permission grants. */
public final class ResultCallback implements ActivityResultCallback {
    public final int kind;
    public final MainActivity activity;

    public ResultCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (kind) {
            case 0:
                {
                    MainActivity activity = this.activity;
                    Collection uris = (List) result;
                    // A null or empty list does nothing, not even a toast.
                    if (uris != null && !uris.isEmpty()) {
                        CallSession session = activity.session;
                        if (!session.connected && !session.joining) {
                            activity.showToastFor(2600L, "Room disconnected, file not sent, please re-enter the room");
                        } else {
                            // The work runs on its own thread, so the callback returns at once.
                            // TaskRunner receives the URIs, the value 2 and the activity.
                            new Thread(new TaskRunner(uris, 2, activity), "rt-pick").start();
                        }
                    }
                    return;
                }
            case 1:
                {
                    Uri uri = (Uri) result;
                    MainActivity activity = this.activity;
                    File pendingSaveFile = activity.captureFile;
                    // Cleared before the check so that a stale file is never paired with a later
                    // result. A null URI therefore drops the pending save.
                    activity.captureFile = null;
                    if (uri != null && pendingSaveFile != null) {
                        new Thread(new DispatchRunnable(activity, uri, pendingSaveFile, 0), "rt-save").start();
                    }
                    return;
                }
            default:
                {
                    Map grants = (Map) result;
                    MainActivity activity = this.activity;
                    Function0 pendingAction = activity.pendingPermissionAction;
                    // The action is taken and cleared first, so it runs at most once and is
                    // discarded when any permission is denied.
                    activity.pendingPermissionAction = null;
                    // The labels route the outcome. An empty map skips the if and falls out to the
                    // denial dialog. The loop breaks out of granted when every value was true,
                    // which leads to invoking the action. A false value ends the loop and breaks
                    // out of denied, leading to the dialog. Example: {A: true, B: false} stops at
                    // B and shows the dialog.
                    denied: {
                        if (!grants.isEmpty()) {
                            Collection results = grants.values();
                            granted: {
                                if (results == null || !results.isEmpty()) {
                                    Iterator iterator = results.iterator();
                                    do {
                                        if (!iterator.hasNext()) {
                                            break granted;
                                        }
                                    } while ((Boolean) iterator.next());
                                    break denied;
                                }
                            }
                            // Every permission was granted
                            if (pendingAction != null) {
                                pendingAction.invoke();
                            }
                            return;
                        }
                    }
                    CallSession session = activity.session;
                    // Outside a call, idle resources are released before the dialog is shown.
                    if (!session.inCall()) {
                        activity.releaseIdleResources();
                    }
                    Dialog dialog = new Dialog(activity);
                    dialog.setContentView(R.layout.dialog_confirm);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    ((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.perm_denied_title);
                    ((TextView) dialog.findViewById(R.id.dlg_msg)).setText(R.string.perm_denied_msg);
                    View extra = dialog.findViewById(R.id.dlg_extra);
                    // GONE: this view takes no space in the dialog.
                    extra.setVisibility(View.GONE);
                    Button settingsButton = (Button) dialog.findViewById(R.id.dlg_btn_primary);
                    settingsButton.setText(activity.getString(R.string.perm_open_settings));
                    // Action 2 dismisses the dialog and opens this app's details settings page.
                    settingsButton.setOnClickListener(new DialogActionListener(dialog, activity, 2));
                    Button cancelButton = (Button) dialog.findViewById(R.id.dlg_btn_secondary);
                    cancelButton.setText(activity.getString(R.string.dialog_cancel));
                    // This button only dismisses. Cancelling or touching outside also closes the
                    // dialog, as set above.
                    cancelButton.setOnClickListener(new DialogDismissListener(dialog, 1));
                    activity.styleDialog(dialog);
                    dialog.show();
                    return;
                }
        }
    }
}
