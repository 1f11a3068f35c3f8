/*
 * OnShowListener that, once the dialog is shown, posts a TaskRunner built from the dialog, mode 1
 * and the activity onto the dialog's decor view.
 */
package app.call2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import com.dravevio.android.MainActivity;

import tasks.TaskRunner;

/** 对话框显示后，在其 decorView 上投递后续处理。 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final Dialog dialog;
    public final MainActivity activity;

    public DialogShowListener(Dialog dialog, MainActivity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onShow(DialogInterface di) {
        // The stored dialog is used, not the DialogInterface argument; if there is no window or
        // decor view, nothing is posted.
        Window win = ((Dialog) dialog).getWindow();
        if (win != null) {
            View decor = win.getDecorView();
            if (decor != null) {
                decor.post(new TaskRunner(dialog, 1, activity));
            }
        }
    }
}
