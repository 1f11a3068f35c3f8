/*
 * Shows a full-screen incoming-call screen that can appear over the lock screen and wake the
 * display, with the caller name, a voice or video label, and accept and reject buttons. On create
 * and on every resume it checks CallRinger's static ring fields under a lock on
 * CallRinger.INSTANCE, and finishes if nothing is ringing. Otherwise it posts a DeferredTask to a
 * main-thread handler after 31 seconds, and removes that task in onDestroy.
 */
package com.dravevio.android;

import app.call2.CallButtonListener;
import app.call2.CallRinger;
import app.call2.DeferredTask;
import app.call2.ScreenWakeHelper;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import kotlin.text.StringsKt;

/**
 * 来电全屏页：显示来电人、类型(语音/视频)、接听/拒绝。
 * 能越过锁屏显示并点亮屏幕；来电已结束时直接退出，超时后由兜底任务处理。
 */
public final class IncomingCallActivity extends Activity {
    /** Id of the incoming-call notification (the one CallRinger.stopRinging cancels). */
    public static final int DEFAULT_ID = 46;

    /**
     * Bound to the main looper so the timeout task runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public DeferredTask timeoutTask;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android 8.1 added activity-level lock-screen and screen-on calls; older versions use the
        // window flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ScreenWakeHelper.showOverLockIncoming(this);
            ScreenWakeHelper.turnScreenOnIncoming(this);
        } else {
            //noinspection deprecation
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setContentView(R.layout.activity_incoming_call);

        // A missing kind defaults to audio, and any value other than "video" gets the voice-call
        // label.
        String kind = (getIntent().getStringExtra("ring.kind") != null) ? getIntent().getStringExtra("ring.kind") : "audio";
        final String name = (getIntent().getStringExtra("ring.name") != null) ? getIntent().getStringExtra("ring.name") : "";
        // A missing or blank name is shown as "Peer".
        String label = StringsKt.isBlank(name) ? "Peer" : name;
        ((TextView) findViewById(R.id.ringNameLabel)).setText(label);
        ((TextView) findViewById(R.id.ringTypeLabel))
                .setText(getString(kind.equals("video") ? R.string.ring_video_call : R.string.ring_voice_call));

        // 接听
        findViewById(R.id.ringAcceptButton).setOnClickListener(new CallButtonListener(this, 0));
        // 拒绝
        findViewById(R.id.ringRejectButton).setOnClickListener(new CallButtonListener(this, 1));

        // 进来时铃声已停（来电已结束）：不留空壳界面，直接退出
        boolean alreadyRinging;
        // Ringing counts as active if any of ringtone, toneGenerator or pendingStop is non-null;
        // all three are read inside one synchronized block on CallRinger.INSTANCE.
        synchronized (CallRinger.INSTANCE) {
            alreadyRinging = !(CallRinger.ringtone == null && CallRinger.toneGenerator == null
                    && CallRinger.pendingStop == null);
        }
        if (!alreadyRinging) {
            Log.i("RoomTalk.IncomingCallActivity", "来电已结束，空壳界面直接退");
            finish();
            // Returning here skips the timeout, so timeoutTask stays null and onDestroy has
            // nothing to remove.
            return;
        }

        // 兜底超时
        timeoutTask = new DeferredTask(0, this);
        // Posted only when a ring was seen at creation; 31000L is 31 seconds.
        handler.postDelayed(timeoutTask, 31000L);
    }

    @Override public final void onDestroy() {
        // Removing the callback stops the task from running after the activity is gone.
        if (timeoutTask != null) handler.removeCallbacks(timeoutTask);
        super.onDestroy();
    }

    @Override public final void onResume() {
        super.onResume();
        // 没在响铃时不要留下一个空壳界面，直接收掉
        boolean ringing;
        synchronized (CallRinger.INSTANCE) {
            ringing = !(CallRinger.ringtone == null && CallRinger.toneGenerator == null && CallRinger.pendingStop == null);
        }
        // Covers a ring that ends while the activity is paused or in the background.
        if (!ringing) finish();
    }
}
