/*
 * Dialog button listener that stores rt.bgGuide.silent = true in the given preferences.
 */
package app.call2;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/** 后台引导对话框的按钮：记下不再提示。 */
public final class SilentGuideClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final SharedPreferences preferences;

    public SilentGuideClickListener(SharedPreferences preferences, int action) {
        this.action = action;
        this.preferences = preferences;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        SharedPreferences silentPreferences = preferences;
        // Both action values write the same key, so neither the action nor the which argument
        // changes the result; apply writes asynchronously.
        switch (action) {
            case 0: {
                silentPreferences.edit().putBoolean("rt.bgGuide.silent", true).apply();
                return;
            }
            default: {
                silentPreferences.edit().putBoolean("rt.bgGuide.silent", true).apply();
                return;
            }
        }
    }
}
