/*
 * Hold-to-talk touch handler that keeps all recording state on MainActivity. On down it starts a
 * MediaRecorder through startVoiceRecording, records the file and start time, restyles holdTalk,
 * shows recHud and schedules a MainActivityTask 60 seconds later. Moves set recordLocked from the
 * finger's height, and up and cancel both end through stopVoiceRecording.
 */
package app.call2;

import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dravevio.android.MainActivity;
import com.dravevio.android.R;

import kotlin.jvm.internal.Intrinsics;
import R.CallSession;
import androidx.core.content.ContextCompat;

import java.io.File;

/**
 * "按住说话" 按钮的触摸处理：
 * 按下 → 开始录音（VOICE_COMMUNICATION 源起不来则退回 MIC 源），并在 60s 后触发定时任务；
 * 移动时手指上移超过 60dp 切换 recordLocked 并刷新 HUD；松手按 recordLocked 结束录音，取消事件按 true 结束。
 * 通话中或没有录音权限时不录音。
 */
public final class VoiceRecordTouchListener implements View.OnTouchListener {
    public final MainActivity activity;

    public VoiceRecordTouchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        Intrinsics.checkNotNull(v);
        Intrinsics.checkNotNull(event);
        MainActivity act = activity;
        // Threshold in pixels, 60 dp above the view's top edge: at density 3 that is -180, and
        // event.getY() turns negative once the finger is above the view.
        float cancelY = -(act.getResources().getDisplayMetrics().density * 60f);
        int action = event.getActionMasked();
        boolean uiHandled = false;
        if (action == 0) {
            uiHandled = true;
            // recordLocked resets on every down, even when a recording is already running and
            // nothing new starts.
            act.recordLocked = false;
            if (act.recorder == null) {
                CallSession callSession = act.session;
                if (callSession == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    callSession = null;
                }
                // During a call only a toast is shown. Without RECORD_AUDIO, the permission is
                // requested with ActionTask mode 11 passed along, and no recording starts.
                if (callSession.inCall()) act.showToastFor(2600L, "Can't send voice messages during a call");
                else if (ContextCompat.checkSelfPermission(act, "android.permission.RECORD_AUDIO") != 0) act.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, new ActionTask(act, 11));
                else {
                    File dir = new File(act.getCacheDir(), "voice"); dir.mkdirs();
                    // Files go in cache/voice and are named by the current epoch milliseconds.
                    File file = new File(dir, "rec-" + System.currentTimeMillis() + ".m4a");
                    // 先用 VOICE_COMMUNICATION 麦源，起不来再退回 MIC 源
                    MediaRecorder recorder;
                    try { recorder = act.startVoiceRecording(MediaRecorder.AudioSource.VOICE_COMMUNICATION, file); }
                    catch (Throwable firstTry) {
                        Log.w("RoomTalk.UI", "VOICE_COMMUNICATION 录音起不来，退回 MIC 源", firstTry);
                        try { recorder = act.startVoiceRecording(MediaRecorder.AudioSource.MIC, file); }
                        catch (Throwable secondTry) { Log.w("RoomTalk.UI", "录音起不来", secondTry); file.delete(); act.showToastFor(2600L, "Can't open the microphone, can't record"); return true; }
                    }
                    // recordStart is the elapsedRealtime base that HudTimerRunnable and the move
                    // branch subtract from.
                    act.recorder = recorder; act.voiceFile = file; act.recordStart = SystemClock.elapsedRealtime();
                    View holdTalk = act.holdTalk;
                    if (holdTalk == null) { Intrinsics.throwUninitializedPropertyAccessException("holdTalk"); holdTalk = null; }
                    holdTalk.setBackgroundResource(R.drawable.hold_talk_bg_rec); act.holdTalk.setTextColor(Color.WHITE); act.holdTalk.setText(act.getString(R.string.rec_release_cancel));
                    View recHud = act.recHud;
                    if (recHud == null) { Intrinsics.throwUninitializedPropertyAccessException("recHud"); recHud = null; }
                    recHud.setVisibility(View.VISIBLE); act.recTicker.run();
                    // 60s 后执行录音定时任务
                    MainActivityTask maxTask = new MainActivityTask(act, 8);
                    act.recTimerTask = maxTask;
                    View recHudFinal = act.recHud;
                    if (recHudFinal == null) { Intrinsics.throwUninitializedPropertyAccessException("recHud"); recHudFinal = null; }
                    recHudFinal.postDelayed(maxTask, 60000L);
                }
            }
        } else if (action == 2) {
            if (!uiHandled) {
                uiHandled = true;
                // Locked means the finger is further above the view than cancelY: at density 3, y
                // = -200 locks and y = -150 unlocks. The HUD is rewritten only when the state
                // flips while a recorder exists.
                boolean locked = event.getY() < cancelY;
                if (locked != act.recordLocked) { act.recordLocked = locked; if (act.recorder != null) { TextView recHud = act.recHud; if (recHud == null) { Intrinsics.throwUninitializedPropertyAccessException("recHud"); recHud = null; } recHud.setText(act.callStatusLine(SystemClock.elapsedRealtime() - act.recordStart)); } }
            }
        } else if (action == 1) {
            uiHandled = true;
            // Up passes the current recordLocked, so the last move decides how stopVoiceRecording
            // ends; cancel always passes true.
            act.stopVoiceRecording(act.recordLocked);
        } else if (action == 3) {
            uiHandled = true;
            act.stopVoiceRecording(true);
        }
        return uiHandled;
    }
}
