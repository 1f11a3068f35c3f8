/*
 * Arms a one-shot wake-up alarm for KeepAliveReceiver, turns a passcode into a fixed-length hex
 * key, and builds the plain-text crash report. The three static helpers share no state except the
 * constants: schedule arms only the next alarm, so the receiver side has to call it again for the
 * wake-ups to repeat, and anything that cancels the alarm must build the same broadcast
 * PendingIntent. deriveKey is deterministic, so equal passcodes give equal keys across installs.
 * crashReport only formats text; writing and sending it happen elsewhere.
 */
package helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.dravevio.android.KeepAliveReceiver;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The keep-alive alarm (fallback wake-up while in a room), the passcode key derivation and the
 * crash report text.
 */
public final class KeepAliveScheduler {
    /** Set once per process by MainActivity when it installs the CrashHandler. */
    public static boolean crashHandlerInstalled;

    /** Wake-up interval of the fallback alarm. */
    static final long INTERVAL_MS = 5 * 60 * 1000L;

    /** Fixed app salt: the same passcode gives the same key on every device. */
    static final byte[] SALT = "dravevio.roomtalk.passcode.v1".getBytes(StandardCharsets.UTF_8);

    private KeepAliveScheduler() {}

    /**
     * Arms the next keep-alive alarm. Request code 78, KeepAliveReceiver and the KEEP_ALIVE action
     * must stay equal to the cancels in KeepAliveReceiver and MainActivity.resetRoomState.
     */
    public static void schedule(Context context) {
        // Without an AlarmManager nothing is armed and no error is raised, so a caller cannot tell
        // this from success.
        AlarmManager am = context.getSystemService(AlarmManager.class);
        if (am == null) return;
        try {
            // FLAG_UPDATE_CURRENT and the fixed request code, component and action make every call
            // produce an equal PendingIntent, so AlarmManager replaces a pending alarm instead of
            // stacking a second one.
            PendingIntent pi = PendingIntent.getBroadcast(context, 78,
                    new Intent(context, KeepAliveReceiver.class).setAction(context.getPackageName() + ".action.KEEP_ALIVE"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Elapsed realtime counts from boot and ignores wall-clock changes; with INTERVAL_MS
            // of 300000 the alarm is due 300 s after this call.
            long at = SystemClock.elapsedRealtime() + INTERVAL_MS;
            // Allowed while idle, so the alarm still fires in Doze (no exact-alarm permission).
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
            // The logged figure is INTERVAL_MS / 1000, which is 300 for the current interval.
            Log.i("RoomTalk.KeepAlive", "\u95f9\u949f\u515c\u5e95\u5df2\u5b89\u6392\uff1a" + (INTERVAL_MS / 1000L) + "s \u540e");
        } catch (Throwable t) {
            // Any failure, including a rejected PendingIntent, is only logged; no alarm is pending
            // afterwards until schedule runs again.
            Log.w("RoomTalk.KeepAlive", "\u95f9\u949f\u515c\u5e95\u5b89\u6392\u5931\u8d25", t);
        }
    }

    /** PBKDF2-HMAC-SHA256 of the passcode with the app salt, as lower-case hex (64 chars). */
    public static String deriveKey(String passcode) {
        // 20000 iterations and a 256-bit length give a 32-byte key, which the loop below turns
        // into 64 hex characters.
        PBEKeySpec spec = new PBEKeySpec(passcode.toCharArray(), SALT, 20000, 256);
        byte[] key;
        try {
            key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            // The checked exception is rethrown unchecked, so callers see a runtime failure only
            // when the platform lacks this algorithm.
            throw new IllegalStateException("PBKDF2WithHmacSHA256 unavailable", e);
        } finally {
            // Runs on success and failure alike, wiping the spec's copy of the passcode
            // characters; the passcode String itself stays as passed in.
            spec.clearPassword();
        }
        StringBuilder sb = new StringBuilder(key.length * 2);
        for (byte b : key) {
            // Each byte becomes two lower-case digits, high nibble first; the & 15 drops sign
            // extension, so byte -1 gives (b >> 4) = -1, masked to 15, and yields "ff".
            sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return sb.toString();
    }

    /** The text CrashHandler writes to crash-last.txt and FeedbackSender later sends as detail. */
    public static String crashReport(Context context, Thread thread, Throwable throwable) {
        String version;
        try {
            // If the package lookup throws, the report still builds and shows "?" as the version.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            version = "?";
        }
        StringWriter trace = new StringWriter();
        PrintWriter pw = new PrintWriter(trace);
        // printStackTrace writes the exception, its frames and any causes, so the report carries
        // the thrown message text.
        throwable.printStackTrace(pw);
        pw.flush();
        // Locale.US keeps the digits ASCII whatever the device language, and Z appends the numeric
        // zone offset, for example +0800.
        return "time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date())
                + "\napp: " + context.getPackageName() + " " + version
                + "\ndevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nos: Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nthread: " + thread.getName()
                + "\n\n" + trace;
    }
}
