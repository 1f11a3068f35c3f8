/*
 * Runs a foreground service for the length of a call, so the process keeps foreground priority
 * after the app goes to the background. onCreate registers the "call-guard" notification channel
 * once on Android 8.0 and later. onStartCommand builds a silent, ongoing notification on that
 * channel with the peer in its title, and promotes the service with it. Tapping the notification
 * brings back MainActivity, and onDestroy removes the notification.
 */
package com.dravevio.android;

import app.call.NotificationChannelHelper;
import app.call.ServiceInsetsHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import androidx.core.app.NotificationCompat;

/**
 * 前台服务 "通话中"：通话期间把进程升级为前台，切到后台时保持连接。
 * 用户也能从通知栏感知"正在通话"。
 */
public final class CallGuardService extends Service {
    /**
     * Used with startForeground only below Android 14; the Android 14+ branch passes the
     * notification to ServiceInsetsHelper instead.
     */
    private static final int NOTIFICATION_ID = 42;

    @Override public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // The channel is built only when this lookup returns null, so later starts reuse the
            // registered channel and skip the configuration below.
            if (NotificationChannelHelper.getCallGuardChannel(manager) == null) {

                NotificationChannelHelper.reserved();

                NotificationChannel channel = NotificationChannelHelper.createCallGuardChannel();

                NotificationChannelHelper.setCallChannelDescription(channel);
                NotificationChannelHelper.disableBadge(channel);
                NotificationChannelHelper.disableVibration(channel);
                NotificationChannelHelper.silenceChannel(channel);

                // All settings are applied before registering, because an app cannot change most
                // of a channel's behaviour after it is created.
                manager.createNotificationChannel(channel);
            }
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is no peer to show, so the service stops itself instead of going
        // foreground.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        // A null or blank peer is shown as "Peer".
        final String peer = (intent.getStringExtra("peer") != null && !StringsKt.isBlank(intent.getStringExtra("peer"))) ? intent.getStringExtra("peer") : "Peer";
        // 点通知 → 回到已有 MainActivity
        Intent tap = new Intent(this, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means each start updates the same pending intent
        // rather than adding a new one; FLAG_IMMUTABLE is required when targeting Android 12 and
        // later.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // On Android 8.0 and later the notification appears only if "call-guard" names a
        // registered channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "call-guard");
        builder.setSmallIcon(R.drawable.ic_launcher_foreground);
        builder.setContentTitle("In call · " + peer);
        builder.setContentText("Moved to background, connection kept");
        builder.setOngoing(true); // 常驻通知（ongoing）
        builder.setSilent(true);
        builder.setCategory("call");
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInsetsHelper.startCallForeground(this, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        return START_NOT_STICKY; // 被杀后不拉起
    }

    /**
     * Removing the notification as the service stops keeps it from outliving the call.
     */
    @Override public void onDestroy() { stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }
}
