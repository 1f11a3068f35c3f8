/*
 * Static one-call wrappers around newer framework APIs. createRoomChannel makes the "room" channel
 * at minimum importance, and callers apply describeChannel and hideOnLockScreen to it separately.
 * The AudioTrack and Configuration helpers are unrelated single setters.
 */
package app.call2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.media.AudioTrack;

/** 新 API 调用的转发点：常驻通知 channel（最低重要性、锁屏隐藏）、AudioTrack、Configuration。 */
public abstract class NotificationHelper {
    public NotificationHelper() {}

    public static NotificationChannel createRoomChannel() {
        return new NotificationChannel("room", "Room online", NotificationManager.IMPORTANCE_MIN);
    }
    public static AudioTrack.Builder withLowLatency(AudioTrack.Builder b) { return b.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY); }
    public static void describeChannel(NotificationChannel ch) {
        ch.setDescription("Stay connected while in the room; no sound, no vibration, hidden on lock screen");
    }
    public static void setColorMode(Configuration c, int mode) { c.colorMode = mode; }
    public static void hideOnLockScreen(NotificationChannel ch) {
        // VISIBILITY_SECRET keeps this channel's notifications off the lock screen.
        ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
    }
}
