/*
 * Handles the answer and reject buttons of the incoming-call screen. Action 0 answers: it silences
 * the ringer and brings MainActivity forward carrying the ring.answer extra. Any other action
 * rejects: it silences the ringer and broadcasts a reject action to this app only. Both paths
 * finish the incoming-call activity afterwards.
 */
package app.call2;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.dravevio.android.IncomingCallActivity;
import com.dravevio.android.MainActivity;

public final class CallButtonListener implements View.OnClickListener {

    /**
     * Selects the branch in onClick: 0 answers, and every other value rejects.
     */
    public final int action;

    public final IncomingCallActivity activity;

    public CallButtonListener(IncomingCallActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        IncomingCallActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                // Sound is stopped before the activity switch, so the ringing ends even while
                // MainActivity is still starting.
                CallRinger.INSTANCE.stopRinging(activity);
                Intent intent = new Intent(activity, MainActivity.class);
                intent.setAction("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.LAUNCHER");
                // A running MainActivity is reused and receives ring.answer through onNewIntent.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("ring.answer", true);
                activity.startActivity(intent);
                activity.finish();
                return;
            }
            default: {
                CallRinger.INSTANCE.stopRinging(activity);
                try {
                    // setPackage limits delivery of the reject broadcast to receivers inside this
                    // app's own package.
                    activity.sendBroadcast(new Intent("com.dravevio.android.action.RING_REJECT").setPackage(activity.getPackageName()));
                } catch (Throwable e) {
                    // A failed broadcast is only logged, because the ringer is already stopped and
                    // the screen still has to close.
                    Log.w("RoomTalk.IncomingCallActivity", "拒绝广播发送失败（本地已收声）", e);
                }
                activity.finish();
                return;
            }
        }
    }
}
