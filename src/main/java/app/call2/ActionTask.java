/*
 * Dispatches one button action, fixed by kind, to the activity's ring overlay, the CallRinger
 * singleton or the activity's CallSession, and returns Unit.INSTANCE as the Function0 result. Kind
 * 3 does no work of its own: it chains a new kind-10 task through the permission request, so the
 * accept path runs only after the grant.
 */
package app.call2;

import android.view.View;

import com.dravevio.android.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import R.CallSession;

/**
 * Follow-up actions of the call and ring buttons, picked by kind: 3 answer the ring (asks for the
 * microphone first), 4 reject the ring, 5 tap on the floating call window, 6 the ring is over
 * (hide the in-app ring overlay), 8 start a voice call, 9 start a video call, 10 accept the ring
 * once the microphone is granted, 11 the microphone was granted from hold-to-talk.
 * It is handed to requestPermissions / runOnMain as a Function0 and kept in CallRinger.currentCall
 * as the reject hook; execute() runs the same action as invoke().
 */
public final class ActionTask implements Function0<Object> {
    public final int kind;
    public final MainActivity activity;

    public ActionTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Runs the action for callers that want no return value.
     */
    public final void execute() {
        invoke();
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.activity;
        // Read once before the switch, even for kinds that never use it.
        CallSession session = activity.session;
        switch (kind) {
            case 3:
                // Answering needs the microphone; the ring is accepted by kind 10 once it is granted.
                activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, new ActionTask(activity, 10));
                break;
            // The ringtone, currentCall and overlay are cleared before the session is told, so the
            // ring UI is already gone if rejectCall throws.
            case 4:
                CallRinger.INSTANCE.stopRinging(activity);
                CallRinger.currentCall = null;
                activity.ringOverlay.setVisibility(View.GONE);
                session.rejectCall();
                break;
            case 5:
                activity.restoreFullscreenCall();
                break;
            case 6:
                activity.ringOverlay.setVisibility(View.GONE);
                break;
            case 8:
                session.startCall("audio");
                break;
            case 9:
                session.startCall("video");
                break;
            // Same teardown order as the reject path, then answerCall.
            case 10:
                CallRinger.INSTANCE.stopRinging(activity);
                CallRinger.currentCall = null;
                activity.ringOverlay.setVisibility(View.GONE);
                session.answerCall();
                break;
            // Every kind not listed above, 11 included, lands here.
            default:
                // The press that asked for the permission has already ended, so nothing is recording.
                activity.showToastFor(2600L, "Microphone allowed, hold the button to talk");
                break;
        }
        return Unit.INSTANCE;
    }
}
