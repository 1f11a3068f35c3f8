/*
 * Runs one job on a MainActivity chosen by an action code. The jobs are: auto-silencing an
 * unanswered call, hiding the toast, showing the background-keepalive guide dialog, scrolling
 * messages to the bottom, positioning the call float, re-showing the guide, checking for updates,
 * and stopping voice recording. Update results go back through runOnMain as TransferResultTask.
 * Action 4 forwards only an available update, with code 1, while action 7 forwards every outcome,
 * with code 0. Any unlisted action behaves like 5.
 */
package app.call2;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dravevio.android.MainActivity;
import com.dravevio.android.R;

import app.core.UpdateAvailable;
import app.core.UpdateManager;
import app.core.UpdateOutcome;

public final class MainActivityTask implements Runnable {

    public final int action;

    public final MainActivity activity;

    public MainActivityTask(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.action) {
            case 0:
                Log.i("RoomTalk.IncomingCall", "来电 30000 ms 无人理会，自动收声");
                // stopRinging also cancels and clears CallRinger.pendingStop, so a queued
                // auto-stop cannot run a second time.
                CallRinger.INSTANCE.stopRinging(activity);
                return;
            case 1:
                View view = activity.toastView;
                // GONE: the toast gives up its layout space as well as hiding.
                view.setVisibility(View.GONE);
                return;
            case 2:
                Dialog dialog = activity.holdDialog;
                // Shown only when no hold dialog is showing and the activity is still alive.
                // Storing the new dialog in holdDialog keeps a later run from stacking a second
                // one.
                if ((dialog == null || !dialog.isShowing()) && !activity.isFinishing() && !activity.isDestroyed()) {
                    Dialog guide = new Dialog(activity);
                    guide.setContentView(R.layout.dialog_guide);
                    // Back and outside taps cannot close the dialog; only its two buttons act on
                    // it.
                    guide.setCancelable(false);
                    guide.setCanceledOnTouchOutside(false);
                    ((TextView) guide.findViewById(R.id.guideTitle)).setText(R.string.bg_guide_title);
                    ((TextView) guide.findViewById(R.id.guideBody)).setText(activity.getString(R.string.bg_guide_body_fmt, activity.getString(R.string.app_name)));
                    guide.findViewById(R.id.guideRom).setVisibility(View.GONE);
                    Button whyButton = (Button) guide.findViewById(R.id.btnGuideWhy);
                    whyButton.setText(activity.getString(R.string.bg_guide_why_btn));
                    // Both buttons get the same DialogActionListener type; action 3 handles the
                    // "why" button and action 4 handles the dismiss button.
                    whyButton.setOnClickListener(new DialogActionListener(guide, activity, 3));
                    Button dismissButton = (Button) guide.findViewById(R.id.btnGuideDismiss);
                    dismissButton.setText(activity.getString(R.string.dialog_cancel));
                    dismissButton.setOnClickListener(new DialogActionListener(guide, activity, 4));
                    activity.styleDialog(guide);
                    activity.holdDialog = guide;
                    guide.show();
                    return;
                }
                return;
            case 3:
                ScrollView scrollView = activity.msgScroll;
                // Scrolls to the bottom of the message list.
                scrollView.fullScroll(View.FOCUS_DOWN);
                return;
            case 4: {
                UpdateOutcome state = UpdateManager.checkForUpdate();
                // Any outcome other than UpdateAvailable is dropped without reaching the UI.
                if (state instanceof UpdateAvailable) {
                    activity.runOnMain(new TransferResultTask(activity, state, 1));
                    return;
                }
                return;
            }
            case 5: {
                activity.positionCallFloat();
                return;
            }
            case 6: {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Log.i("RoomTalk.UI", "后台保活引导：通话已结束，补弹");
                    activity.maybeShowGuide(false);
                    return;
                }
                return;
            }
            case 7: {
                UpdateOutcome state = UpdateManager.checkForUpdate();
                // Unlike action 4, every outcome is forwarded here, with code 0.
                activity.runOnMain(new TransferResultTask(activity, state, 0));
                return;
            }
            case 8: {
                // Passes false to stopVoiceRecording.
                activity.stopVoiceRecording(false);
                return;
            }
            default: {
                // Any action outside 0 to 8 positions the call float, the same as action 5.
                activity.positionCallFloat();
                return;
            }
        }
    }
}
