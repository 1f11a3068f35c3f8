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
 * One task type for several UI updates: mode picks the branch, and text is its argument, whose
 * meaning depends on mode. Any mode outside 0–5 falls to the peer-info branch.
 */
public final class CallUiTask implements Function0<Object> {
    public final int mode;
    public final String text;
    public final MainActivity activity;

    /**
     * This constructor always yields mode 5. A null text then ends the call, and a non-null text
     * is the media type.
     */
    public CallUiTask(MainActivity activity, String text) {
        mode = 5;
        this.text = text;
        this.activity = activity;
    }

    public CallUiTask(MainActivity activity, String arg, int i) {
        mode = i;
        this.activity = activity;
        text = arg;
    }

    @Override
    public final Object invoke() {
        int visible = 0;
        String s = text;
        MainActivity mainActivity = activity;
        switch (mode) {
            case 0: {
                TextView textView = mainActivity.callTimerTop;
                // Every view or session lookup that finds null passes its name to f0.d_2.h and
                // then throws null. A missing field therefore ends in a NullPointerException
                // instead of skipping the update.
                if (textView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("callTimerTop");
                    throw null;
                }
                textView.setText(s);
                View view = mainActivity.callFloat;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("callFloat");
                    throw null;
                }
                // The floating timer is updated only while the floating view is visible; the top
                // timer always is.
                if (view.getVisibility() == 0) {
                    TextView textView2 = mainActivity.floatTimer;
                    if (textView2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("floatTimer");
                        throw null;
                    }
                    textView2.setText(s);
                }
                return Unit.INSTANCE;
            }
            case 1: {
                MainActivity.showToastShort(mainActivity, s);
                return Unit.INSTANCE;
            }
            case 2: {
                View view2 = mainActivity.screenCall;
                if (view2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("screenCall");
                    throw null;
                }
                // Video mode is switched only while the call screen is not yet visible, so a call
                // already on screen keeps its layout. Any value other than "video" selects
                // non-video.
                if (view2.getVisibility() != 0) {
                    mainActivity.setVideoMode(s.equals("video"));
                }
                // Renderers are initialised before the state label and the mic, camera and speaker
                // toggles are set from the session.
                mainActivity.initRenderers();
                TextView textView3 = mainActivity.callStateText;
                if (textView3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("callStateText");
                    throw null;
                }
                textView3.setText(mainActivity.getString(R.string.st_connected));
                CallSession callSession = mainActivity.session;
                if (callSession == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                mainActivity.setMicState(callSession.micOn);
                CallSession callSession2 = mainActivity.session;
                if (callSession2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                boolean camOn = callSession2.camOn;
                ImageView imageView = mainActivity.btnCam;
                if (imageView != null) {
                    MainActivity.setToggleIcon(imageView, camOn, R.drawable.ic_cam_on, R.drawable.ic_cam_off);
                    CallSession callSession3 = mainActivity.session;
                    if (callSession3 != null) {
                        mainActivity.applySpeakerRoute(callSession3.media.route);
                        return Unit.INSTANCE;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("btnCam");
                throw null;
            }
            case 3: {
                TextView textView4 = mainActivity.statusText;
                if (textView4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("statusText");
                    throw null;
                }
                textView4.setText(s);
                return Unit.INSTANCE;
            }
            case 4: {
                boolean bgGuideActive = MainActivity.bgGuideActive;
                mainActivity.resetRoomState();
                // s may be null here. The toast is shown only for a non-null s that l0.d_2.l0
                // rejects, and always after the room state has been reset.
                if (s != null && !StringsKt.isBlank(s)) {
                    mainActivity.showToastFor(2600, s);
                }
                return Unit.INSTANCE;
            }
            case 5: {
                // A null text ends the call: lastActionTime is stamped first, then the call screen
                // is closed and the service stopped.
                if (s == null) {
                    boolean bgGuideActive = MainActivity.bgGuideActive;
                    mainActivity.lastActionTime = System.currentTimeMillis();
                    mainActivity.endCallScreen();
                    mainActivity.stopCallGuardService();
                } else {
                    View view3 = mainActivity.screenCall;
                    if (view3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("screenCall");
                        throw null;
                    }
                    if (view3.getVisibility() != 0) {
                        mainActivity.setVideoMode(s.equals("video"));
                    }
                    TextView textView5 = mainActivity.callStateText;
                    if (textView5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("callStateText");
                        throw null;
                    }
                    CallSession callSession4 = mainActivity.session;
                    if (callSession4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("session");
                        throw null;
                    }
                    // The label shows connected or wait depending on session.isActive(). Mode 2
                    // always shows connected.
                    textView5.setText(callSession4.inCall() ? mainActivity.getString(R.string.st_connected) : mainActivity.getString(R.string.st_wait));
                    View camButton = mainActivity.btnCam;
                    if (camButton != null) {
                        // The camera button is shown (View.VISIBLE, 0) only for "video". Any other
                        // media type hides it with View.GONE (8).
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
                TextView textView6 = mainActivity.peerInfo;
                if (textView6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("peerInfo");
                    throw null;
                }
                // The label falls back to peer_disconnected when l0.d_2.l0(s) holds. The raw s,
                // not the fallback, is still used below to derive peerName.
                String string = StringsKt.isBlank(s) ? mainActivity.getString(R.string.peer_disconnected) : s;
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                textView6.setText(string);
                String name = s;
                Intrinsics.checkNotNullParameter(name, "<this>");
                // Keep only the part before the " · " separator
                int indexOf = StringsKt.indexOf(name, " · ", 0, false);
                if (indexOf != -1) {
                    name = s.substring(0, indexOf);
                    Intrinsics.checkNotNullExpressionValue(name, "substring(...)");
                }
                // peerName is stored even while the call screen is hidden, so it is already set
                // when the title is drawn later.
                mainActivity.peerName = StringsKt.trim(name).toString();
                View view4 = mainActivity.screenCall;
                if (view4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("screenCall");
                    throw null;
                }
                // Title and big peer label are rewritten only while the call screen is visible (0
                // is View.VISIBLE).
                if (view4.getVisibility() == 0) {
                    TextView textView7 = mainActivity.callTitle;
                    if (textView7 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("callTitle");
                        throw null;
                    }
                    textView7.setText(mainActivity.peerDisplayName());
                    TextView textView8 = mainActivity.callPeerBig;
                    if (textView8 != null) {
                        textView8.setText(mainActivity.peerDisplayName());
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
