/*
 * Dismisses the given dialog on click. Both mode branches do the same, so mode does not change the
 * result.
 */
package app.call2;

import android.app.Dialog;
import android.view.View;

/** Closes the given dialog when clicked. */
public final class DialogDismissListener implements View.OnClickListener {
    public final int mode;
    public final Dialog dialog;

    /**
     * ResultCallback passes mode 1 here for the cancel button of its denial dialog.
     */
    public DialogDismissListener(Dialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        Dialog dialog = this.dialog;
        switch (mode) {
            case 0:
                {
                    dialog.dismiss();
                    return;
                }
            default:
                {
                    dialog.dismiss();
                    return;
                }
        }
    }
}
