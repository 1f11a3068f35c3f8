package app.call2;

import android.content.DialogInterface;

import com.dravevio.android.MainActivity;

/** Sends an empty reply for the given text when the dialog is cancelled. */
public final class MessageCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;
    public final String text;

    public MessageCancelListener(MainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling sends the same empty reply as the action 7 button.
        activity.reportCrash(text, "");
    }
}
