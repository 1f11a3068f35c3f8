/*
 * Starts and stops the incoming-call alert, with all of its state held in static fields shared by
 * every caller. playRingtone raises a silent alarm stream and tries the system default sounds in
 * turn, falling back to a synthesized tone. It keeps whichever player started in ringtone or
 * toneGenerator. stopRinging, reached through INSTANCE, stops and releases those players, cancels
 * any queued pendingStop on the main-looper handler, and clears vibration and the call
 * notification. createCallChannel registers the notification channel that the call alert uses.
 */
package app.call2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import com.dravevio.android.IncomingCallActivity;
import com.dravevio.android.MainActivity;

import app.call.NotificationChannelHelper;
import app.call.PrecomputedTextHelper;

import tasks.RingtoneStopTask;

import kotlin.collections.CollectionsKt;

import java.util.List;

/**
 * 来电提醒：系统默认铃声（都不可用时用合成来电音兜底）、来电通知通道，以及统一的收声入口。
 */
public final class CallRinger {
    public static volatile ActionTask currentCall;
    /**
     * Set only after play() has succeeded; stopRinging stops it and resets it to null.
     */
    public static Ringtone ringtone;
    /**
     * Kept only when startTone reports success, so stopRinging never has to release a tone that
     * failed to start.
     */
    public static ToneGenerator toneGenerator;
    public static MainActivityTask pendingStop;
    /**
     * On devices below P, each playRingtone call removes the previously posted task before posting
     * a new one, so at most one of these is queued.
     */
    public static RingtoneStopTask ringtoneStop;
    public static final CallRinger INSTANCE = new CallRinger();
    /**
     * Bound to the main looper, so every task posted here runs on the UI thread.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    /** 建来电通知通道，顺带删掉旧版通道 roomtalk-incoming-call。 */
    public static void createCallChannel(MainActivity ctx) {
        // Notification channels exist only from API 26, so on older devices nothing is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // 旧通道删不掉只记一笔，新通道照建。
        try {
            if (NotificationChannelHelper.getLegacyIncomingChannel(nm) != null) {
                NotificationChannelHelper.deleteLegacyIncomingChannel(nm);
                Log.i("RoomTalk.IncomingCall", "已清理旧版来电通道 roomtalk-incoming-call");
            }
        } catch (Throwable t) {
            Log.w("RoomTalk.IncomingCall", "清理旧通道失败（不影响来电）: " + t.getClass().getSimpleName());
        }
        NotificationChannelHelper.reserved();
        NotificationChannel channel = NotificationChannelHelper.createIncomingAlertChannel();
        NotificationChannelHelper.setIncomingCallDescription(channel);
        NotificationChannelHelper.enableBadge(channel);
        NotificationChannelHelper.enableCallVibration(channel);
        // Pattern {0, 500, 1000}: start at once, vibrate for 500 ms, then pause for 1000 ms.
        channel.setVibrationPattern(new long[]{0, 500, 1000});
        NotificationChannelHelper.silenceChannel(channel);
        NotificationChannelHelper.setLockscreenVisibilityPublic(channel);
        // The channel is registered only after all of its settings are applied.
        nm.createNotificationChannel(channel);
    }

    /** 系统振动器；API31 起从 VibratorManager 取，低版本走旧 service（已废弃但仍可用）。 */
    @SuppressWarnings("deprecation")
    public static Vibrator getVibrator(Context ctx) {
        // From API 31 the vibrator comes from VibratorManager; a missing manager yields null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = ctx.getSystemService(VibratorManager.class);
            if (vm == null) return null;
            return vm.getDefaultVibrator();
        }
        Object v = ctx.getSystemService(Context.VIBRATOR_SERVICE);
        // The instanceof test also turns a null service into a null result.
        return (v instanceof Vibrator) ? (Vibrator) v : null;
    }

    /**
     * 依次试 来电铃声 → 闹钟 → 通知 的系统默认声源，走闹钟流播放；
     * 都起不来就用合成来电音（最长 30s）兜底。
     */
    public static void playRingtone(MainActivity ctx) {
        AudioManager am = ctx.getSystemService(AudioManager.class);

        // 闹钟流音量为 0 时先拉到一半再播。
        if (am != null
                && am.getStreamVolume(AudioManager.STREAM_ALARM) == 0) {
            int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            // Rounds half of the maximum up: a maximum of 7 gives 4, and 15 gives 8. A failed
            // volume change is ignored, and playback goes ahead at the current level.
            int targetVol = (maxVol + 1) / 2;
            try {
                am.setStreamVolume(AudioManager.STREAM_ALARM, targetVol, 0);
            } catch (Throwable ignored) {}
        }

        // The order is ringtone, then alarm, then notification; the first source that plays
        // returns at once.
        for (Number type : (List<? extends Number>) CollectionsKt.listOf(new Integer[]{
                RingtoneManager.TYPE_RINGTONE,
                RingtoneManager.TYPE_ALARM,
                RingtoneManager.TYPE_NOTIFICATION
        })) {
            int typeValue = type.intValue();
            // Uses the user's chosen default first and falls back to the built-in default URI for
            // that type.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, typeValue);
            if (uri == null) uri = RingtoneManager.getDefaultUri(typeValue);
            if (uri == null) continue;

            Ringtone r = null;
            try { r = RingtoneManager.getRingtone(ctx, uri); } catch (Throwable ignored) {}
            if (r == null) continue;

            try {
                // USAGE_ALARM plays the sound on the alarm stream, which is the stream whose
                // volume may have just been raised above.
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                r.setAudioAttributes(attrs);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PrecomputedTextHelper.enableLooping(r);
                } else {
                    // P 以下 Ringtone 没有循环开关，4 秒后交给 RingtoneStopTask 接手。
                    if (ringtoneStop != null) handler.removeCallbacks(ringtoneStop);
                    ringtoneStop = new RingtoneStopTask(1, r);
                    handler.postDelayed(ringtoneStop, 4000);
                }
                // If play() throws, the catch logs it and the loop moves on to the next source
                // type.
                r.play();
                ringtone = r;
                return;
            } catch (Throwable t) {
                Log.w("RoomTalk.IncomingCall", "来电铃声源不可用，换下一个", t);
            }
        }
        try {
            // Reached only when no source type produced a playing Ringtone.
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
            // Plays for at most 30000 ms. If the tone does not start, the generator is released at
            // once, because nothing else keeps a reference to it.
            if (tone.startTone(ToneGenerator.TONE_SUP_RINGTONE, 30000)) {
                toneGenerator = tone;
            } else {
                tone.release();
            }
        } catch (Throwable t) {
            Log.w("RoomTalk.IncomingCall", "合成来电音也没起来", t);
        }
    }

    /** 停掉铃声、合成音、振动和来电通知；重复调用无害，各步出错都静默忽略。 */
    public final synchronized void stopRinging(Context ctx) {
        // Cancels a queued delayed stop so that it cannot fire after this call; synchronizing on
        // the instance keeps concurrent stops from interleaving.
        if (pendingStop != null) {
            handler.removeCallbacks(pendingStop);
        }
        pendingStop = null;

        // Each step has its own try block, so a failure in one step does not skip the steps that
        // follow.
        try {
            if (ringtone != null) {
                ringtone.stop();
            }
        } catch (Throwable ignored) {}
        ringtone = null;

        try {
            if (toneGenerator != null) {
                toneGenerator.stopTone();
            }
            if (toneGenerator != null) {
                toneGenerator.release();
            }
        } catch (Throwable ignored) {}
        toneGenerator = null;

        try {
            Vibrator v = getVibrator(ctx);
            if (v != null) v.cancel();
        } catch (Throwable ignored) {}

        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // Removes the call notification posted under IncomingCallActivity.DEFAULT_ID.
            if (nm != null) nm.cancel(IncomingCallActivity.DEFAULT_ID);
        } catch (Throwable ignored) {}
    }
}
