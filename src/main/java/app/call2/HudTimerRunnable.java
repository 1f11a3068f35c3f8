/*
 * Runnable for two self-rescheduling displays on MainActivity views. Mode 0 shows the recording's
 * elapsed time on recHud every 200 ms for as long as recorder is set. Any other mode shows an m:ss
 * countdown on supportTimer each second, rescheduled through supportTimeout.
 */
package app.call2;

import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.dravevio.android.MainActivity;
import com.dravevio.android.R;

import kotlin.jvm.internal.Intrinsics;

/** 周期刷新：0 = 录音 HUD 计时（每 200ms），其余 = supportTimer 倒计时（每 1s）。 */
public final class HudTimerRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public HudTimerRunnable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MainActivity act = activity;
                // Once recorder becomes null nothing is reposted, so the loop ends by itself.
                if (act.recorder != null) {
                    long elapsed = SystemClock.elapsedRealtime() - act.recordStart;
                    TextView hud = act.recHud;
                    // throwUninitializedPropertyAccessException always throws, so the assignment
                    // after it never runs.
                    if (hud == null) { Intrinsics.throwUninitializedPropertyAccessException("recHud"); hud = null; }
                    hud.setText(act.callStatusLine(elapsed));
                    View hudView = act.recHud;
                    if (hudView == null) { Intrinsics.throwUninitializedPropertyAccessException("recHud"); hudView = null; }
                    hudView.postDelayed(this, 200L);
                }
                return;
            }
            default: {
                MainActivity act = activity;
                // supportTimerStart is used as an end time in epoch milliseconds. The remainder is
                // clamped at zero and rounded up: 61,500 ms gives 62 s, shown as 1:02, and 60,000
                // ms shows 1:00.
                long ms = Math.max(0L, act.supportTimerStart - System.currentTimeMillis());
                int sec = (int) Math.ceil((double) ms / 1000);
                TextView timer = act.supportTimer;
                if (timer == null) { Intrinsics.throwUninitializedPropertyAccessException("supportTimer"); timer = null; }
                timer.setText(String.format("%d:%02d", sec / 60, sec % 60));
                TextView timerView = act.supportTimer;
                if (timerView == null) { Intrinsics.throwUninitializedPropertyAccessException("supportTimer"); timerView = null; }
                // Red at 60 seconds or less, including 0:00 once the end has passed.
                timerView.setTextColor(act.getColor(sec <= 60 ? R.color.load_red : R.color.expiry_badge_bg));
                // What gets reposted is whatever supportTimeout holds, so setting it to null stops
                // the countdown.
                HudTimerRunnable timeout = act.supportTimeout;
                if (timeout != null) {
                    View bar = act.supportBar;
                    if (bar == null) { Intrinsics.throwUninitializedPropertyAccessException("supportBar"); bar = null; }
                    bar.postDelayed(timeout, 1000L);
                }
                return;
            }
        }
    }
}
