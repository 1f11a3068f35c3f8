/*
 * Runs one of seven UI updates on a MainActivity, chosen by the integer mode captured at
 * construction, with one string argument. The two-argument constructor fixes mode 5. The
 * three-argument one accepts any mode, and values other than 0 to 5 fall to the default branch.
 * Each branch reads views, the CallSession and fields straight off the activity and writes the
 * result back to them. invoke returns Unit.INSTANCE on every normal path, so an instance can be
 * passed wherever a Kotlin Function0 is expected.
 */
package app.call2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravevio.android.MainActivity;
import com.dravevio.android.R;

import R.CallSession;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Instances cannot change after construction: all three fields are final and set once in a
 * constructor, so a task can be created on one path and invoked later with the same inputs.
 */
public final class CallUiTask implements Function0<Object> {
    /**
     * Picks the branch: 0 updates the call timer, 1 shows a short toast, 2 handles the connected
     * state, 3 sets the status text, 4 resets the room, 5 sets up or ends the call screen, and any
     * other value updates the peer info.
     */
    public final int mode;
    /**
     * May be null only where a branch tests for it (modes 4 and 5). Mode 2 may call equals on it,
     * and the default branch passes it to isBlank, indexOf and substring.
     */
    public final String text;
    public final MainActivity activity;

    /**
     * Fixes mode 5, so a task built this way sets up the call screen for a non-null media type and
     * ends the call for a null one.
     */
    public CallUiTask(MainActivity activity, String text) {
        mode = 5;
        this.text = text;
        this.activity = activity;
    }

    public CallUiTask(MainActivity activity, String arg, int mode) {
        this.mode = mode;
        this.activity = activity;
        text = arg;
    }

    @Override
    public final Object invoke() {
        // Starts as 0 (View.VISIBLE); mode 5 changes it to 8 (View.GONE) for a call that is not
        // video.
        int visible = 0;
        String s = text;
        MainActivity mainActivity = activity;
        switch (mode) {
            case 0: {
                TextView topTimer = mainActivity.callTimerTop;
                // Every view or session lookup that finds null throws an
                // UninitializedPropertyAccessException with its name instead of skipping the update.
                if (topTimer == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("callTimerTop");
                    throw null;
                }
                topTimer.setText(s);
                View callFloat = mainActivity.callFloat;
                if (callFloat == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("callFloat");
                    throw null;
                }
                // The floating timer is written only while the floating view is shown, so a hidden
                // copy keeps its old text until the next tick arrives while it is visible.
                if (callFloat.getVisibility() == View.VISIBLE) {
                    TextView floatTimer = mainActivity.floatTimer;
                    if (floatTimer == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("floatTimer");
                        throw null;
                    }
                    floatTimer.setText(s);
                }
                return Unit.INSTANCE;
            }
            case 1: {
                MainActivity.showToastShort(mainActivity, s);
                return Unit.INSTANCE;
            }
            case 2: {
                View screenCall = mainActivity.screenCall;
                if (screenCall == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("screenCall");
                    throw null;
                }
                // The media mode is set only while the call screen is not yet visible, so a
                // repeated notice during a shown call cannot flip it. "video" gives true and any
                // other value, such as "audio", gives false.
                if (screenCall.getVisibility() != View.VISIBLE) {
                    mainActivity.setVideoMode(s.equals("video"));
                }
                // Renderers are initialised before the controls are synced, so they exist by the
                // time the camera state and audio route are applied below.
                mainActivity.initRenderers();
                TextView stateText = mainActivity.callStateText;
                if (stateText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("callStateText");
                    throw null;
                }
                // After connecting, the mic, camera icon and speaker route are copied from the
                // session so the buttons match the session's state.
                stateText.setText(mainActivity.getString(R.string.st_connected));
                CallSession session = mainActivity.session;
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                mainActivity.setMicState(session.micOn);
                CallSession camSession = mainActivity.session;
                if (camSession == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                boolean camOn = camSession.camOn;
                ImageView camButton = mainActivity.btnCam;
                if (camButton != null) {
                    MainActivity.setToggleIcon(camButton, camOn, R.drawable.ic_cam_on, R.drawable.ic_cam_off);
                    CallSession routeSession = mainActivity.session;
                    if (routeSession != null) {
                        // Reapplies the session's current audio route to the UI last; the session
                        // must still be set at this point or the branch throws.
                        mainActivity.applySpeakerRoute(routeSession.media.route);
                        return Unit.INSTANCE;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("btnCam");
                throw null;
            }
            case 3: {
                TextView statusText = mainActivity.statusText;
                if (statusText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("statusText");
                    throw null;
                }
                statusText.setText(s);
                return Unit.INSTANCE;
            }
            case 4: {
                mainActivity.resetRoomState();
                // s may be null here. The toast is shown only for a non-null s that
                // StringsKt.isBlank rejects, and always after the room state has been reset.
                if (s != null && !StringsKt.isBlank(s)) {
                    mainActivity.showToastFor(2600, s);
                }
                return Unit.INSTANCE;
            }
            case 5: {
                // A null text means the call is over: the last-action time is stamped first, then
                // the call screen closes and the guard service stops.
                if (s == null) {
                    mainActivity.lastActionTime = System.currentTimeMillis();
                    mainActivity.endCallScreen();
                    mainActivity.stopCallGuardService();
                } else {
                    View screenCall = mainActivity.screenCall;
                    if (screenCall == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("screenCall");
                        throw null;
                    }
                    if (screenCall.getVisibility() != View.VISIBLE) {
                        mainActivity.setVideoMode(s.equals("video"));
                    }
                    TextView stateText = mainActivity.callStateText;
                    if (stateText == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("callStateText");
                        throw null;
                    }
                    CallSession session = mainActivity.session;
                    if (session == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("session");
                        throw null;
                    }
                    // Shows st_connected only when session.inCall() is true, otherwise st_wait, so
                    // the same branch serves both outgoing and answered calls.
                    stateText.setText(session.inCall() ? mainActivity.getString(R.string.st_connected) : mainActivity.getString(R.string.st_wait));
                    View camButton = mainActivity.btnCam;
                    if (camButton != null) {
                        // The camera button is shown only for "video". For example, s = "audio"
                        // sets visible to 8 and hides it.
                        if (!s.equals("video")) {
                            visible = 8;
                        }
                        camButton.setVisibility(visible);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("btnCam");
                        throw null;
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                TextView peerInfo = mainActivity.peerInfo;
                if (peerInfo == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("peerInfo");
                    throw null;
                }
                // The label falls back to peer_disconnected when StringsKt.isBlank(s) holds. The
                // raw s, not the fallback, is still used below to derive peerName.
                String label = StringsKt.isBlank(s) ? mainActivity.getString(R.string.peer_disconnected) : s;
                // When the label is the fallback string, this check covers the getString result.
                Intrinsics.checkNotNullExpressionValue(label, "getString(...)");
                peerInfo.setText(label);
                String name = s;
                Intrinsics.checkNotNullParameter(name, "<this>");
                // Keep only the part before the " · " separator
                int separatorIndex = StringsKt.indexOf(name, " · ", 0, false);
                if (separatorIndex != -1) {
                    name = s.substring(0, separatorIndex);
                    Intrinsics.checkNotNullExpressionValue(name, "substring(...)");
                }
                // Example: s = "Guest · tablet" gives separatorIndex 5 and peerName "Guest".
                // Without a separator, "  Guest  " trims to "Guest". A blank s leaves peerName as
                // an empty string.
                mainActivity.peerName = StringsKt.trim(name).toString();
                View screenCall = mainActivity.screenCall;
                if (screenCall == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("screenCall");
                    throw null;
                }
                // The title and big peer name change only while the call screen is visible; both
                // read peerDisplayName after peerName has been updated above.
                if (screenCall.getVisibility() == View.VISIBLE) {
                    TextView callTitle = mainActivity.callTitle;
                    if (callTitle == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("callTitle");
                        throw null;
                    }
                    callTitle.setText(mainActivity.peerDisplayName());
                    TextView peerBig = mainActivity.callPeerBig;
                    if (peerBig != null) {
                        peerBig.setText(mainActivity.peerDisplayName());
                        return Unit.INSTANCE;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("callPeerBig");
                    throw null;
                }
                return Unit.INSTANCE;
            }
        }
    }
}
