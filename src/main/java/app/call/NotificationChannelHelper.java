/*
 * Static wrappers that each make one Android call for the app's call and room alerts: creating,
 * looking up, deleting or configuring a notification channel, starting a notification builder, or
 * making a vibration effect. Channel ids, names, importance levels and descriptions are fixed
 * inside the methods. A caller creates a channel, applies the setters it needs, then hands it to
 * NotificationManager. The system keeps sound and vibration as first created for an existing
 * channel id, so those setters matter only before that first hand-over.
 */
package app.call;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.VibrationEffect;

import com.dravevio.android.MainActivity;

public abstract class NotificationChannelHelper {
    public static void setIncomingCallDescription(NotificationChannel channel) {
        channel.setDescription("Light up the screen and ring when the peer starts a call");
    }

    public static void enableBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static void enableCallVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void setPeerAlertDescription(NotificationChannel channel) {
        channel.setDescription("Alert you when the peer enters the room (sound played by the app itself)");
    }

    /**
     * The channel id matches createIncomingAlertChannel; on Android 8 and later, a notification
     * posted to a channel that was never created is not shown.
     */
    public static Notification.Builder newIncomingCallBuilder(MainActivity context) {
        return new Notification.Builder(context, "roomtalk-incoming-call-v2");
    }

    /**
     * Low importance shows this channel's notifications without sound or a heads-up popup.
     */
    public static NotificationChannel createCallGuardChannel() {
        return new NotificationChannel("call-guard", "In call",
                NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * NotificationManager returns null when no channel with this id exists, so null means the
     * channel hasn't been created yet.
     */
    public static NotificationChannel getCallGuardChannel(NotificationManager nm) {
        return nm.getNotificationChannel("call-guard");
    }

    /**
     * Repeat index 0 loops the pattern from its start until cancelled; timings alternate off and
     * on in milliseconds, so {0, 500, 1000} vibrates 500 ms, pauses 1000 ms and repeats.
     */
    public static VibrationEffect createVibrationWaveform(long[] pattern) {
        return VibrationEffect.createWaveform(pattern, 0);
    }

    public static void reserved() {}

    public static void setCallChannelDescription(NotificationChannel channel) {
        channel.setDescription("Stay connected during a call, tap the notification to return to the call");
    }

    public static void deleteLegacyIncomingChannel(NotificationManager nm) {
        nm.deleteNotificationChannel("roomtalk-incoming-call");
    }

    public static void registerCallReceiver(MainActivity context, BroadcastReceiver receiver, IntentFilter filter) {
        // The receiver stays private to this app, so other apps cannot reach it.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * High importance lets this channel's notifications make sound and appear as heads-up popups.
     */
    public static NotificationChannel createIncomingAlertChannel() {
        return new NotificationChannel("roomtalk-incoming-call-v2", "Incoming call alert",
                NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel getLegacyIncomingChannel(NotificationManager nm) {
        return nm.getNotificationChannel("roomtalk-incoming-call");
    }

    /**
     * Repeat index -1 plays the pattern once, unlike createVibrationWaveform.
     */
    public static VibrationEffect createOneShotVibration(long[] pattern) {
        return VibrationEffect.createWaveform(pattern, -1);
    }

    public static void disableBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void deletePeerAlertChannel(NotificationManager nm) {
        nm.deleteNotificationChannel("roomtalk-peer-alert");
    }

    public static NotificationChannel createPeerAlertChannel() {
        return new NotificationChannel("roomtalk-peer-alert", "Peer online alert",
                NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel getPeerAlertChannel(NotificationManager nm) {
        return nm.getNotificationChannel("roomtalk-peer-alert");
    }

    public static void disableVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static NotificationChannel getRoomChannel(NotificationManager nm) {
        return nm.getNotificationChannel("room");
    }

    /**
     * Passing null for both the sound and its attributes leaves the channel silent rather than
     * using the default notification sound.
     */
    public static void silenceChannel(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    /**
     * Public visibility shows the whole notification on the lock screen, even a secure one.
     */
    public static void setLockscreenVisibilityPublic(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }
}
