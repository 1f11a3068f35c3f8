package app.call2;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravevio.android.MainActivity;
import com.dravevio.android.R;

import R.CallSession;

/**
 * One task type for several UI updates: mode picks the branch, and text is its argument, whose
 * meaning depends on mode. Any mode outside 0–5 falls to the peer-info branch.
 */
public final class CallUiTask implements e0.a_2 {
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
    public final Object a() {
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
                    f0.d_2.h("callTimerTop");
                    throw null;
                }
                textView.setText(s);
                View view = mainActivity.callFloat;
                if (view == null) {
                    f0.d_2.h("callFloat");
                    throw null;
                }
                // The floating timer is updated only while the floating view is visible; the top
                // timer always is.
                if (view.getVisibility() == 0) {
                    TextView textView2 = mainActivity.floatTimer;
                    if (textView2 == null) {
                        f0.d_2.h("floatTimer");
                        throw null;
                    }
                    textView2.setText(s);
                }
                return T.f.c;
            }
            case 1: {
                MainActivity.showToastShort(mainActivity, s);
                return T.f.c;
            }
            case 2: {
                View view2 = mainActivity.screenCall;
                if (view2 == null) {
                    f0.d_2.h("screenCall");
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
                    f0.d_2.h("callStateText");
                    throw null;
                }
                textView3.setText(mainActivity.getString(R.string.st_connected));
                CallSession callSession = mainActivity.session;
                if (callSession == null) {
                    f0.d_2.h("session");
                    throw null;
                }
                mainActivity.setMicState(callSession.micOn);
                CallSession callSession2 = mainActivity.session;
                if (callSession2 == null) {
                    f0.d_2.h("session");
                    throw null;
                }
                boolean camOn = callSession2.camOn;
                ImageView imageView = mainActivity.btnCam;
                if (imageView != null) {
                    MainActivity.setToggleIcon(imageView, camOn, R.drawable.ic_cam_on, R.drawable.ic_cam_off);
                    CallSession callSession3 = mainActivity.session;
                    if (callSession3 != null) {
                        mainActivity.applySpeakerRoute(callSession3.media.route);
                        return T.f.c;
                    }
                    f0.d_2.h("session");
                    throw null;
                }
                f0.d_2.h("btnCam");
                throw null;
            }
            case 3: {
                TextView textView4 = mainActivity.statusText;
                if (textView4 == null) {
                    f0.d_2.h("statusText");
                    throw null;
                }
                textView4.setText(s);
                return T.f.c;
            }
            case 4: {
                boolean bgGuideActive = MainActivity.bgGuideActive;
                mainActivity.resetRoomState();
                // s may be null here. The toast is shown only for a non-null s that l0.d_2.l0
                // rejects, and always after the room state has been reset.
                if (s != null && !l0.d_2.l0(s)) {
                    mainActivity.showToastFor(2600, s);
                }
                return T.f.c;
            }
            case 5: {
                // A null text ends the call: lastActionTime is stamped first, then the call screen
                // is closed and the service stopped.
                if (s == null) {
                    boolean bgGuideActive = MainActivity.bgGuideActive;
                    mainActivity.lastActionTime = System.currentTimeMillis();
                    mainActivity.endCallScreen();
                    mainActivity.stopCallService();
                } else {
                    View view3 = mainActivity.screenCall;
                    if (view3 == null) {
                        f0.d_2.h("screenCall");
                        throw null;
                    }
                    if (view3.getVisibility() != 0) {
                        mainActivity.setVideoMode(s.equals("video"));
                    }
                    TextView textView5 = mainActivity.callStateText;
                    if (textView5 == null) {
                        f0.d_2.h("callStateText");
                        throw null;
                    }
                    CallSession callSession4 = mainActivity.session;
                    if (callSession4 == null) {
                        f0.d_2.h("session");
                        throw null;
                    }
                    // The label shows connected or wait depending on session.isActive(). Mode 2
                    // always shows connected.
                    textView5.setText(callSession4.isActive() ? mainActivity.getString(R.string.st_connected) : mainActivity.getString(R.string.st_wait));
                    View camButton = mainActivity.btnCam;
                    if (camButton != null) {
                        // The camera button is shown (View.VISIBLE, 0) only for "video". Any other
                        // media type hides it with View.GONE (8).
                        if (!s.equals("video")) {
                            visible = 8;
                        }
                        camButton.setVisibility(visible);
                    } else {
                        f0.d_2.h("btnCam");
                        throw null;
                    }
                }
                return T.f.c;
            }
            default: {
                TextView textView6 = mainActivity.peerInfo;
                if (textView6 == null) {
                    f0.d_2.h("peerInfo");
                    throw null;
                }
                // The label falls back to peer_disconnected when l0.d_2.l0(s) holds. The raw s,
                // not the fallback, is still used below to derive peerName.
                String string = l0.d_2.l0(s) ? mainActivity.getString(R.string.peer_disconnected) : s;
                f0.d_2.d(string, "getString(...)");
                textView6.setText(string);
                String name = s;
                f0.d_2.e(name, "<this>");
                // Keep only the part before the " · " separator
                int indexOf = l0.d_2.j0(name, " · ", 0, false, 6);
                if (indexOf != -1) {
                    name = s.substring(0, indexOf);
                    f0.d_2.d(name, "substring(...)");
                }
                // peerName is stored even while the call screen is hidden, so it is already set
                // when the title is drawn later.
                mainActivity.peerName = l0.d_2.t0(name).toString();
                View view4 = mainActivity.screenCall;
                if (view4 == null) {
                    f0.d_2.h("screenCall");
                    throw null;
                }
                // Title and big peer label are rewritten only while the call screen is visible (0
                // is View.VISIBLE).
                if (view4.getVisibility() == 0) {
                    TextView textView7 = mainActivity.callTitle;
                    if (textView7 == null) {
                        f0.d_2.h("callTitle");
                        throw null;
                    }
                    textView7.setText(mainActivity.peerDisplayName());
                    TextView textView8 = mainActivity.callPeerBig;
                    if (textView8 != null) {
                        textView8.setText(mainActivity.peerDisplayName());
                        return T.f.c;
                    }
                    f0.d_2.h("callPeerBig");
                    throw null;
                }
                return T.f.c;
            }
        }
    }
}
