/*
 * Picks background-running advice and settings screens from the device's maker string, and formats
 * sizes, durations and file names. All maker tests go through vendor() with substring matching.
 * The hint and screen methods check the maker groups in a fixed order, so a string matching two
 * groups gets the first group's result. The open methods try the maker's screens, then the app's
 * info page, then the system settings. status gives a best guess of reachability and answers true
 * whenever it cannot tell.
 */
package helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.Locale;

/**
 * App helpers: the phone maker's background-running settings (guide steps 2-4 and their hints),
 * size and duration text, outbox file names, and whether the active network can reach out.
 */
public class BatteryHelper {
    protected BatteryHelper() {}

    /** Lower-case maker (falls back to the brand), e.g. "xiaomi", "huawei", "vivo". */
    static String vendor() {
        // If the manufacturer is missing or blank, the brand is used; with neither, the result is
        // "", which matches no group.
        String m = Build.MANUFACTURER;
        if (m == null || m.trim().isEmpty()) m = Build.BRAND;
        return m == null ? "" : m.trim().toLowerCase(Locale.ROOT);
    }

    static boolean isVendor(String... names) {
        String v = vendor();
        for (String n : names) {
            // A plain substring test, so a maker string that merely contains a listed word also
            // matches.
            if (v.contains(n)) return true;
        }
        return false;
    }

    static boolean isHuawei() { return isVendor("huawei", "honor"); }
    static boolean isXiaomi() { return isVendor("xiaomi", "redmi", "poco"); }
    static boolean isOppo() { return isVendor("oppo", "realme", "oneplus"); }
    static boolean isVivo() { return isVendor("vivo", "iqoo"); }
    static boolean isMeizu() { return isVendor("meizu"); }
    static boolean isSamsung() { return isVendor("samsung"); }

    /** The background switch lives on the system battery page (not in the app's info page). */
    public static boolean hasBatterySettings() {
        return isHuawei() || isOppo() || isVivo() || isSamsung();
    }

    /** The ROM has an auto-start / background-launch manager. */
    public static boolean hasAutoStart() {
        return isHuawei() || isXiaomi() || isOppo() || isVivo() || isMeizu();
    }

    /** The ROM restricts a backgrounded app's network and CPU on its own. */
    public static boolean hasBackgroundLock() {
        return isHuawei() || isXiaomi() || isOppo() || isVivo() || isMeizu() || isSamsung();
    }

    /** The ROM's recent-apps screen can lock a card against one-tap cleanup. */
    public static boolean hasRecentLock() {
        return isHuawei() || isXiaomi() || isOppo() || isVivo() || isMeizu();
    }

    public static String batteryHint() {
        // A device in no group gets the generic text on the last line.
        if (isHuawei()) return "Settings \u2192 Battery \u2192 App launch \u2192 this app: turn off \"Manage automatically\", then allow auto-launch, secondary launch and run in background.";
        if (isXiaomi()) return "App info \u2192 Battery saver \u2192 choose \"No restrictions\".";
        if (isOppo()) return "Settings \u2192 Battery \u2192 App battery management \u2192 this app: allow background activity (and \"Allow foreground activity\" if shown).";
        if (isVivo()) return "Settings \u2192 Battery \u2192 Background power consumption management \u2192 this app: allow high background power consumption.";
        if (isMeizu()) return "Settings \u2192 Battery \u2192 this app: allow running in the background.";
        if (isSamsung()) return "Settings \u2192 Battery \u2192 Background usage limits: make sure this app is not in \"Sleeping apps\" or \"Deep sleeping apps\".";
        return "App info \u2192 Battery: choose \"Unrestricted\" (or allow background activity).";
    }

    public static String autoStartHint() {
        if (isHuawei()) return "Phone Manager \u2192 App launch \u2192 this app: switch to manual and allow all three items.";
        if (isXiaomi()) return "Security \u2192 Permissions \u2192 Autostart \u2192 turn this app on.";
        if (isOppo()) return "Phone Manager \u2192 Privacy permissions \u2192 Startup manager \u2192 turn this app on.";
        if (isVivo()) return "i Manager \u2192 App manager \u2192 Autostart manager \u2192 turn this app on.";
        if (isMeizu()) return "Security \u2192 Permissions \u2192 Background management \u2192 this app: allow running in the background.";
        return "Settings \u2192 Apps \u2192 this app: allow auto-start / background running if your phone has such a switch.";
    }

    public static String recentLockHint() {
        if (isHuawei()) return "Open recent apps, swipe down on this app's card until the lock icon shows.";
        if (isXiaomi()) return "Open recent apps, long-press this app's card and tap the lock icon.";
        if (isOppo()) return "Open recent apps, tap the \u22ee menu on this app's card and choose \"Lock\".";
        if (isVivo()) return "Open recent apps, swipe down on this app's card (or long-press it) and tap \"Lock\".";
        if (isMeizu()) return "Open recent apps, swipe down on this app's card to lock it.";
        return "Open recent apps and lock this app's card if your phone offers it.";
    }

    /** Vendor auto-start / background-management screens, tried in order. */
    static ComponentName[] vendorScreens() {
        // Each group lists candidate activities in the order openVendorSettings tries them. An
        // unknown maker gets an empty array.
        if (isHuawei()) return new ComponentName[]{
                new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")};
        if (isXiaomi()) return new ComponentName[]{
                new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")};
        if (isOppo()) return new ComponentName[]{
                new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
                new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
                new ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")};
        if (isVivo()) return new ComponentName[]{
                new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")};
        if (isMeizu()) return new ComponentName[]{
                new ComponentName("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity")};
        if (isSamsung()) return new ComponentName[]{
                new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity")};
        return new ComponentName[0];
    }

    /** Opens the maker's own background / auto-start screen; false when none could be started. */
    public static boolean openVendorSettings(Context context) {
        for (ComponentName cn : vendorScreens()) {
            try {
                // NEW_TASK lets this start from a non-Activity context. Any throwable, such as a
                // missing activity or a refused start, moves on to the next screen.
                context.startActivity(new Intent().setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Log.i("OemBackground", "\u5df2\u6253\u5f00\u5382\u5546\u8bbe\u7f6e\u9875\uff1a" + cn.flattenToShortString());
                return true;
            } catch (Throwable e) {
            }
        }
        return false;
    }

    /** This app's info page, or the system settings when that cannot open. */
    public static void openFallbackSettings(Context context) {
        try {
            // The package: URI opens this app's own details page; if that fails, the general
            // settings screen is tried, and a second failure is only logged.
            context.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                    .setData(Uri.parse("package:" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable e) {
            try {
                context.startActivity(new Intent("android.settings.SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable error) {
                Log.w("OemBackground", "\u8bbe\u7f6e\u9875\u90fd\u6253\u4e0d\u5f00", error);
            }
        }
    }

    /** "m:ss", e.g. 65000 gives "1:05". */
    public static String formatDuration(long ms) {
        // A negative duration counts as 0, giving "0:00". Minutes are not wrapped into hours, so
        // 3,600,000 gives "60:00".
        long sec = Math.max(0L, ms) / 1000L;
        return String.format(Locale.US, "%d:%02d", sec / 60L, sec % 60L);
    }

    /** "512 B", "1.5 KB", "2.0 MB", "1.25 GB". */
    public static String formatSize(long bytes) {
        // Units step at powers of 1024. 1023 gives "1023 B", 1024 gives "1.0 KB", and 1536 gives
        // "1.5 KB".
        if (bytes < 1024L) return bytes + " B";
        if (bytes < 1024L * 1024L) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024L * 1024L) return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
        return String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    /** A file in dir that does not exist yet: "a.txt", then "a (1).txt", "a (2).txt", ... */
    public static File uniqueFile(File dir, String name) {
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        // Only a dot after the first character splits the name. ".hidden" becomes ".hidden (1)",
        // and "a.tar.gz" becomes "a.tar (1).gz".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // Counts up from 1 until a name is free; the first candidate is the name unchanged.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + " (" + i + ")" + ext);
        }
        return file;
    }

    /** A plain file name: no path separators, reserved or control characters; never empty. */
    public static String sanitizeName(String name) {
        // Replaces backslash, slash, colon, *, ?, quote, <, >, | and control characters with "_",
        // then trims. For example, "a/b?.txt" becomes "a_b_.txt".
        String clean = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (clean.isEmpty() || clean.equals(".") || clean.equals("..")) return "file";
        return clean;
    }

    /**
     * Whether the active network can reach out: there is an active network and, when its link
     * properties are known, it has a default route.
     */
    public static boolean status(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Without a ConnectivityManager, the network is assumed reachable.
        if (cm == null) return true;
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        try {
            LinkProperties lp = cm.getLinkProperties(network);
            // Unknown link properties and any exception also count as reachable. Only known
            // properties with no default route give false.
            if (lp == null) return true;
            for (RouteInfo route : lp.getRoutes()) {
                if (route.isDefaultRoute()) return true;
            }
            return false;
        } catch (Throwable t) {
            return true;
        }
    }
}
