/*
 * Handles the buttons of the background-running guide dialog, with mode choosing the action. Modes
 * 0 to 2 each set MainActivity.guideReturnPending and then open a system or vendor settings
 * screen. Each of these modes has a chain of fallbacks, so a screen that cannot start leads to the
 * next candidate rather than a crash. Mode 3 marks guide step 4 done before advancing, and any
 * other mode only advances the guide through nextGuideStep.
 */
package app.call2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dravevio.android.MainActivity;

import helper.BatteryHelper;
import kotlin.collections.CollectionsKt;

import java.util.List;

/** Background-running guide buttons: battery optimisation, battery settings, system settings, guide steps. */
public final class BatteryOptimizationListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public BatteryOptimizationListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        switch (mode) {
            case 0:
                // Set before the launch, so the flag stays true even when none of the screens
                // below can be opened.
                MainActivity.guideReturnPending = true;
                try {
                    // Asks the system to exempt this package from battery optimisation, so the
                    // data URI must be package: followed by the package name. Any throwable, such
                    // as no activity handling this action, drops to the list screen below.
                    Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    Log.i("OemBackground", "\u5df2\u5f39\u51fa\u7535\u6c60\u4f18\u5316\u4e00\u952e\u5bf9\u8bdd\u6846");
                } catch (Throwable e) {
                    try {
                        // The fallback is the general battery optimisation list, where the user
                        // has to pick the app by hand. If this also fails, only a warning is
                        // logged and nothing opens.
                        activity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        Log.i("OemBackground",
                                "\u4e00\u952e\u5bf9\u8bdd\u6846\u4e0d\u53ef\u7528\uff0c\u9000\u56de\u7535\u6c60\u4f18\u5316\u5217\u8868");
                    } catch (Throwable ignored) {
                        Log.w("OemBackground", "\u7535\u6c60\u4f18\u5316\u5165\u53e3\u5168\u4e0d\u53ef\u7528");
                    }
                }
                return;
            case 1:
                MainActivity.guideReturnPending = true;
                // When BatteryHelper reports battery settings, the power usage and battery saver
                // screens are tried in that order. Otherwise vendor settings are tried first, and
                // openFallbackSettings is the last resort.
                if (BatteryHelper.hasBatterySettings()) {
                    // Try each battery settings screen until one opens
                    for (String action : (List<String>) CollectionsKt.listOf(new String[]{"android.intent.action.POWER_USAGE_SUMMARY",
                            "android.settings.BATTERY_SAVER_SETTINGS"})) {
                        try {
                            activity.startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            Log.i("OemBackground", "\u5df2Open battery settings\u9875\uff1a" + action);
                            // Returns on the first screen that starts, so later actions in the
                            // list are not tried.
                            return;
                        } catch (Throwable e) {}
                    }
                    Log.w("OemBackground", "\u6ca1\u6709\u53ef\u7528\u7684\u7535\u6c60\u8bbe\u7f6e\u9875");
                    BatteryHelper.openFallbackSettings(activity);
                    return;
                }
                if (!BatteryHelper.openVendorSettings(activity)) {
                    BatteryHelper.openFallbackSettings(activity);
                }
                return;
            case 2:
                MainActivity.guideReturnPending = true;
                // Tries the vendor screen first. If openVendorSettings returns false, the main
                // Settings app is tried, then openFallbackSettings if even that cannot start.
                if (!BatteryHelper.openVendorSettings(activity)) {
                    try {
                        activity.startActivity(new Intent("android.settings.SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Throwable e) {
                        BatteryHelper.openFallbackSettings(activity);
                    }
                }
                return;
            case 3:
                {
                    // Step 4 is marked done before advancing; the default case advances without
                    // marking anything.
                    activity.markGuideDone(4);
                    activity.nextGuideStep();
                    return;
                }
            default:
                {
                    activity.nextGuideStep();
                    return;
                }
        }
    }
}
