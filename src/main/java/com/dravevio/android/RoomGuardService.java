/*
 * Keeps the process at foreground priority while the user is in a room. onCreate registers the
 * "room" notification channel once on Android 8.0 and later. Each onStartCommand posts a silent,
 * minimum-priority, lock-screen-hidden ongoing notification, promotes the service, and takes a
 * partial wake lock if none is held yet. onDestroy releases the wake lock and then removes the
 * notification.
 */
package com.dravevio.android;

import app.call.NotificationChannelHelper;
import app.call.ServiceInsetsHelper;

import app.call2.NotificationHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import androidx.core.app.NotificationCompat;

/**
 * 房间前台服务：在房里期间拿一把 PARTIAL_WAKE_LOCK(CPU 不休眠)，并常驻一条通知
 * 告诉用户「在房间里」，让进程以前台优先级保持后台的信令连接。
 *
 * 服务只负责「保活」，不碰连接本身。
 */
public final class RoomGuardService extends Service {
    private static final int DEFAULT_ID = 44;
    /**
     * Set only after acquire succeeds, so a non-null value means this service holds the lock; it
     * is cleared in onDestroy.
     */
    public PowerManager.WakeLock wakeLock;

    @Override public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // A null NotificationManager skips channel setup; otherwise the channel is built only
            // when absent.
            if (manager != null && NotificationChannelHelper.getRoomChannel(manager) == null) {

                NotificationChannelHelper.reserved();

                NotificationChannel channel = NotificationHelper.createRoomChannel();

                NotificationHelper.describeChannel(channel);
                NotificationChannelHelper.disableBadge(channel);
                NotificationChannelHelper.disableVibration(channel);
                NotificationChannelHelper.silenceChannel(channel);
                NotificationHelper.hideOnLockScreen(channel);
                manager.createNotificationChannel(channel);
            }
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }

        Intent tap = new Intent(this, MainActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 3 keeps this pending intent separate from CallGuardService's, which uses
        // code 0 for the same tap intent, so updating one does not replace the other.
        PendingIntent open = PendingIntent.getActivity(
                this, 3, tap, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "room");
        builder.setSmallIcon(R.drawable.ic_launcher_foreground);
        builder.setContentTitle(getString(R.string.room_guard_title));
        builder.setContentText(getString(R.string.room_guard_body));
        builder.setOngoing(true); // 常驻通知（ongoing）
        builder.setSilent(true);
        builder.setCategory("service");
        // Priority applies only below Android 8.0; from 8.0 the channel's importance decides how
        // prominent the notification is.
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        builder.setContentIntent(open);
        Notification base = builder.build();
        Intrinsics.checkNotNullExpressionValue(base, "build(...)");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInsetsHelper.startRoomForeground(this, base);
        } else {
            startForeground(DEFAULT_ID, base);
        }

        // Repeated starts reach this point again; the null check keeps it to at most one acquired
        // lock per service instance, and a failed attempt is retried on the next start.
        if (wakeLock == null) {
            PowerManager powerManager = getSystemService(PowerManager.class);
            if (powerManager != null) {
                PowerManager.WakeLock lock = null;
                try {
                    lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RoomTalk:room-link");

                } catch (Throwable tr) { Log.w("RoomGuard", "拿不到唤醒锁", tr); }

                if (lock != null) {
                    try {
                        // acquire() with no timeout holds the CPU awake until onDestroy releases
                        // it.
                        lock.acquire();
                        wakeLock = lock;
                    } catch (Throwable tr) {
                        Log.w("RoomGuard", "唤醒锁获取失败", tr);
                    }
                }
            }
        }
        return START_NOT_STICKY; // 被杀后不重启
    }

    @Override public void onDestroy() {
        // isHeld avoids releasing a lock that is no longer held, which throws; any other failure
        // is swallowed so the notification is still removed.
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Throwable ignore) {}
        wakeLock = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
