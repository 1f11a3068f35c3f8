/*
 * Copies the stored text to the clipboard on long press and reports the outcome with a 2.6 second
 * toast.
 */
package app.call2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.view.View;

import com.dravevio.android.MainActivity;

/** Copies a message's text to the clipboard on long press. */
public final class CopyLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;
    public final String text;

    public CopyLongClickListener(MainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final boolean onLongClick(View view) {
        MainActivity activity = this.activity;
        Object systemService = activity.getSystemService("clipboard");
        ClipboardManager manager;
        // A service that is null or not a ClipboardManager leaves manager null. That case shows
        // Copy failed instead of throwing.
        if (systemService instanceof ClipboardManager) {
            manager = (ClipboardManager) systemService;
        } else {
            manager = null;
        }
        if (manager == null) {
            activity.showToastFor(2600L, "Copy failed");
        } else {
            manager.setPrimaryClip(ClipData.newPlainText("msg", text));
            // Android 13+ shows its own copy confirmation
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                activity.showToastFor(2600L, "Copied");
            }
        }
        // Returning true marks the long press as consumed, whether or not the copy succeeded.
        return true;
    }
}
