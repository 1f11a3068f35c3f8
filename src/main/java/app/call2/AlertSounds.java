/*
 * Plays an alert and, separately, vibrates, keeping the alert's state in static fields shared with
 * the runnables that drive it. playAlert tries default system sounds in turn and stores the first
 * Ringtone that plays in ringtone. It also posts a RingtoneRepeatRunnable on the main-thread
 * handler to replay it every 6 seconds. Only when no Ringtone plays is a ToneGenerator tone
 * started instead. stopAlert removes the pending tasks, stops and releases whatever is playing,
 * and clears the fields; vibrate touches none of this state.
 */
package app.call2;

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

import java.util.List;

import app.call.NotificationChannelHelper;
import kotlin.collections.CollectionsKt;

/** 提示音/震动：Ringtone → ToneGenerator 合成音兜底，Ringtone 6s 循环。 */
public final class AlertSounds {
    /**
     * Checked by RingtoneRepeatRunnable before each replay: the loop reposts itself only while
     * this is true, and stopAlert sets it false.
     */
    public static boolean alerting;
    public static android.media.Ringtone ringtone;
    public static android.media.ToneGenerator toneGenerator;
    public static CleanupRunnable cleanupTask;
    public static RingtoneRepeatRunnable repeatTask;
    public static final AlertSounds instance = new AlertSounds();
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public AlertSounds() {}

    /** 提示音 —— 闹钟音量为 0 时先调到一半；依次试系统 Ringtone（闹钟/铃声/通知），
     * 都放不出来则用 ToneGenerator 合成音兜底. Ringtone 每 6s 重放, stopAlert 即停. */
    public static void playAlert(Context context) {
        Context ctx = context;
        AudioManager am = ctx.getSystemService(AudioManager.class);
        // At zero volume the alarm stream is raised to half the maximum, rounded up: a maximum of
        // 7 gives 4.
        if (am != null && am.getStreamVolume(AudioManager.STREAM_ALARM) == 0) {
            int vol = (am.getStreamMaxVolume(AudioManager.STREAM_ALARM) + 1) / 2;
            try { am.setStreamVolume(AudioManager.STREAM_ALARM, vol, 0); } catch (Throwable ignored) {}
        }
        // Tried in the order TYPE_ALARM, TYPE_RINGTONE, TYPE_NOTIFICATION; the first Ringtone that
        // plays ends the method.
        for (int ringtoneType : (List<Integer>) CollectionsKt.listOf(new Integer[]{4, 1, 2})) {
            int type = ringtoneType;
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, type);
            // The user's chosen default comes first, then the system default for the same type; a
            // type with neither is skipped.
            if (uri == null) uri = RingtoneManager.getDefaultUri(type);
            if (uri != null) {
                Ringtone rt = null;
                try { rt = RingtoneManager.getRingtone(ctx, uri); } catch (Throwable ignored) {}
                if (rt != null) {
                    try {
                        rt.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(4).setContentType(4).build());
                        rt.play();
                        ringtone = rt;
                        // Any earlier loop is removed so only one replay task is ever queued; the
                        // first replay comes 6 s after this initial play.
                        RingtoneRepeatRunnable previous = AlertSounds.repeatTask;
                        if (previous != null) handler.removeCallbacks(previous);
                        AlertSounds.repeatTask = new RingtoneRepeatRunnable(0);
                        handler.postDelayed(repeatTask, 6000L);
                        return;
                    } catch (Throwable e) {
                        Log.w("RoomTalk.Alert", "Ringtone 播放失败，换下一个源", e);
                    }
                }
            }
        }
        try {
            // Reached only when no Ringtone played: stream 4 is STREAM_ALARM and 100 is the top of
            // ToneGenerator's 0–100 volume range.
            ToneGenerator tg = new ToneGenerator(4, 100);
            // The tone lasts 3000 ms. On success the older generator is released before being
            // replaced; on failure the new one is released and the field is left as it was.
            if (tg.startTone(93, 3000)) {
                if (toneGenerator != null) toneGenerator.release();
                toneGenerator = tg;
            } else {
                tg.release();
            }
        } catch (Throwable e) {
            Log.w("RoomTalk.Alert", "连合成音都没起来", e);
        }
    }

    public static void vibrate(Context ctx) {
        Vibrator vibrator = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = ctx.getSystemService(VibratorManager.class);
            if (manager != null) {
                vibrator = manager.getDefaultVibrator();
            }
        } else {
            Object service = ctx.getSystemService("vibrator");
            if (service instanceof Vibrator) {
                vibrator = (Vibrator) service;
            }
        }
        if (vibrator != null && vibrator.hasVibrator()) {
            // Starts at once, then three 600 ms pulses with 400 ms pauses, 2.6 s in all, played
            // once.
            long[] pattern = {0L, 600L, 400L, 600L, 400L, 600L};
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(NotificationChannelHelper.createOneShotVibration(pattern));
                } else {
                    vibrator.vibrate(pattern, -1);
                }
            } catch (Throwable e) {
                Log.w("RoomTalk.Alert", "震动失败（检查 VIBRATE 权限）", e);
            }
        }
    }

    /**
     * Pending tasks are removed before the fields are cleared, so a queued replay cannot fire
     * after the stop.
     */
    public synchronized void stopAlert() {
        alerting = false;
        if (cleanupTask != null) handler.removeCallbacks(cleanupTask);
        if (repeatTask != null) handler.removeCallbacks(repeatTask);
        cleanupTask = null;
        repeatTask = null;
        // Each stop runs in its own try, so a failing Ringtone.stop does not keep the tone
        // generator from being stopped and released.
        try { Ringtone rt = ringtone; if (rt != null) rt.stop(); } catch (Throwable ignored) {}
        try {
            ToneGenerator tg = toneGenerator;
            if (tg != null) tg.stopTone();
            ToneGenerator current = toneGenerator;
            if (current != null) current.release();
        } catch (Throwable ignored) {}
        ringtone = null;
        toneGenerator = null;
    }
}
