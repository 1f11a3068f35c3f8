package app.call2;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.dravevio.android.MainActivity;

/** 后台引导对话框的按钮：记下不再提示。 */
public final class SilentGuideClickListener implements DialogInterface.OnClickListener {
    /**
     * Both action values do the same thing: store rt.bgGuide.silent as true.
     */
    public final int action;
    public final SharedPreferences preferences;

    public SilentGuideClickListener(SharedPreferences preferences, int action) {
        this.action = action;
        this.preferences = preferences;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        SharedPreferences silentPreferences = preferences;
        switch (action) {
            case 0: {
                boolean guideActive = MainActivity.bgGuideActive;
                // apply() writes to disk asynchronously; the in-memory value changes at once.
                silentPreferences.edit().putBoolean("rt.bgGuide.silent", true).apply();
                return;
            }
            default: {
                boolean guideActive = MainActivity.bgGuideActive;
                silentPreferences.edit().putBoolean("rt.bgGuide.silent", true).apply();
                return;
            }
        }
    }
}
