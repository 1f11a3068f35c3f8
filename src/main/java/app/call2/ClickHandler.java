package app.call2;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravevio.android.MainActivity;
import com.dravevio.android.R;

import java.util.ArrayList;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.webrtc.MediaStreamTrack;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import app.call.TypedHolder;
import app.core.UpdateInfo;
import app.core.UpdateManager;
import app.rtc.AudioRoute;
import app.rtc.CallMedia;
import R.CallSession;

/**
 * One listener type for many buttons, with action selecting the branch. Any action above 25 runs
 * the manual bridge check in the default branch.
 */
public final class ClickHandler implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ClickHandler(MainActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                boolean bgGuideActive = MainActivity.bgGuideActive;
                this.activity.submitPasscode();
                return;
            }
            case 1: {
                MainActivity mainActivity = this.activity;
                mainActivity.setVoiceMode(!mainActivity.voiceMode);
                return;
            }
            case 2: {
                MainActivity mainActivity2 = this.activity;
                CallSession callSession = mainActivity2.session;
                if (callSession == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                } else if (!callSession.joined) {
                    mainActivity2.showToastFor(2600, "Enter the room first");
                    return;
                } else {
                    try {
                        // Any Throwable from launching the picker is caught, logged and shown as
                        // files_error, so the click does not crash.
                        mainActivity2.pickerLauncher.launch(new String[]{"*/*"});
                        return;
                    } catch (Throwable throwable) {
                        Log.w("RoomTalk.UI", "打不开系统文件选择器", throwable);
                        String string = mainActivity2.getString(R.string.files_error);
                        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                        mainActivity2.showToastFor(2600, string);
                        return;
                    }
                }
            }
            case 3: {
                boolean bgGuideActive = MainActivity.bgGuideActive;
                // The follow-up ActionTask is handed to requestPermissions together with the
                // permission list: 8 here, 9 for the camera request, 10 in action 16.
                String[] permissions = {"android.permission.RECORD_AUDIO"};
                MainActivity mainActivity3 = this.activity;
                mainActivity3.requestPermissions(permissions, new ActionTask(mainActivity3, 8));
                return;
            }
            case 4: {
                boolean bgGuideActive = MainActivity.bgGuideActive;
                // This request asks for camera and microphone together. Actions 3 and 16 ask for
                // RECORD_AUDIO alone.
                String[] permissions2 = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
                MainActivity mainActivity4 = this.activity;
                mainActivity4.requestPermissions(permissions2, new ActionTask(mainActivity4, 9));
                return;
            }
            case 5: {
                MainActivity mainActivity5 = this.activity;
                CallSession callSession2 = mainActivity5.session;
                if (callSession2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                } else if (callSession2.inCall()) {
                    CallSession callSession3 = mainActivity5.session;
                    if (callSession3 != null) {
                        mainActivity5.setMicState(callSession3.isMicOn());
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("session");
                        throw null;
                    }
                } else {
                    mainActivity5.showToastFor(2600, "Start or answer a call first");
                    return;
                }
            }
            case 6: {
                MainActivity mainActivity6 = this.activity;
                CallSession callSession4 = mainActivity6.session;
                if (callSession4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                } else if (callSession4.inCall()) {
                    CallSession callSession5 = mainActivity6.session;
                    if (callSession5 != null) {
                        boolean camOn;
                        // Outside a video call camOn is left unchanged and only an info message is
                        // posted. The icon is still redrawn from the current value.
                        if (!Intrinsics.areEqual(callSession5.mediaType, "video")) {
                            MainActivity mainActivity7 = callSession5.activity;
                            if (mainActivity7 != null) {
                                mainActivity7.postInfoMessage("Not a video call currently");
                            }
                            camOn = callSession5.camOn;
                        } else {
                            // camOn flips even when enabling the track throws; that failure is
                            // only logged.
                            boolean enabled = !callSession5.camOn;
                            callSession5.camOn = enabled;
                            CallMedia callMedia = callSession5.media;
                            callMedia.getClass();
                            try {
                                MediaStreamTrack mediaStreamTrack = callMedia.videoTrack;
                                if (mediaStreamTrack != null) {
                                    mediaStreamTrack.setEnabled(enabled);
                                }
                            } catch (Throwable e) {
                                Log.w("RoomTalk.RTC", "开关摄像头轨失败", e);
                            }
                            Log.i("RoomTalk.Session", "摄像头 → " + (callSession5.camOn ? "开" : "关"));
                            callSession5.applyVideoState();
                            camOn = callSession5.camOn;
                        }
                        ImageView imageView = mainActivity6.btnCam;
                        if (imageView != null) {
                            MainActivity.setToggleIcon(imageView, camOn, R.drawable.ic_cam_on, R.drawable.ic_cam_off);
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("btnCam");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("session");
                        throw null;
                    }
                } else {
                    // When no call is active, the toast is the same as for the mic button.
                    mainActivity6.showToastFor(2600, "Start or answer a call first");
                    return;
                }
            }
            case 7: {
                CallSession callSession6 = this.activity.session;
                if (callSession6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                } else if (Intrinsics.areEqual(callSession6.mediaType, "video")) {
                    CallMedia callMedia2 = callSession6.media;
                    VideoCapturer videoCapturer = callMedia2.capturer;
                    if (videoCapturer != null) {
                        VideoSource videoSource = callMedia2.videoSource;
                        VideoTrack videoTrack = callMedia2.videoTrack;
                        // The direction is fixed before teardown, so useFront is the opposite of
                        // the camera active at click time. frontCam changes only once a new
                        // capture exists.
                        boolean useFront = !callMedia2.frontCam;
                        // Both renderers are detached from the old track before the capturer is
                        // stopped. Errors are ignored per sink, so one failing renderer does not
                        // leave the other attached.
                        for (SurfaceViewRenderer surfaceViewRenderer : CollectionsKt.listOfNotNull(new SurfaceViewRenderer[]{callMedia2.bigRenderer, callMedia2.smallRenderer})) {
                            if (videoTrack != null) {
                                try {
                                    videoTrack.removeSink(surfaceViewRenderer);
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                        // The field is cleared before stop and dispose. If either call throws, the
                        // field never points at a capturer that may be half released.
                        callMedia2.capturer = null;
                        try {
                            videoCapturer.stopCapture();
                        } catch (Throwable e) {
                            Log.w("RoomTalk.RTC", "停旧摄像头失败", e);
                        }
                        try {
                            videoCapturer.dispose();
                        } catch (Throwable e) {
                            Log.w("RoomTalk.RTC", "释放旧摄像头失败", e);
                        }
                        Triple captureSet = null;
                        try {
                            captureSet = callMedia2.createCapture(useFront);
                        } catch (Throwable e) {
                            Log.w("RoomTalk.RTC", "切换摄像头失败", e);
                        }
                        if (captureSet != null) {
                            VideoCapturer videoCapturer2 = (VideoCapturer) captureSet.getFirst();
                            VideoSource videoSource2 = (VideoSource) captureSet.getSecond();
                            VideoTrack videoTrack2 = (VideoTrack) captureSet.getThird();
                            callMedia2.capturer = videoCapturer2;
                            callMedia2.videoSource = videoSource2;
                            callMedia2.videoTrack = videoTrack2;
                            callMedia2.frontCam = useFront;
                            // The fields already hold the new capture when swapTrack runs; a false
                            // result is only logged.
                            if (!callMedia2.swapTrack(videoTrack2, videoTrack)) {
                                Log.w("RoomTalk.RTC", "新轨没换上，保留旧轨继续用");
                            }
                            // The old source is disposed only after the track swap, on both the
                            // success and the fallback path.
                            if (videoSource != null) {
                                try {
                                    videoSource.dispose();
                                } catch (Throwable ignored) {
                                }
                            }
                            callMedia2.attachRenderers();
                            return;
                        } else {
                            // Switching failed: try to reopen the camera that was in use
                            Triple captureSet2 = null;
                            try {
                                // frontCam is unchanged after a failed switch, so this reopens the
                                // camera that was active before.
                                captureSet2 = callMedia2.createCapture(callMedia2.frontCam);
                            } catch (Throwable ignored) {
                            }
                            if (captureSet2 != null) {
                                callMedia2.capturer = (VideoCapturer) captureSet2.getFirst();
                                callMedia2.videoSource = (VideoSource) captureSet2.getSecond();
                                VideoTrack videoTrack3 = (VideoTrack) captureSet2.getThird();
                                callMedia2.videoTrack = videoTrack3;
                                callMedia2.swapTrack(videoTrack3, videoTrack);
                            } else {
                                // If reopening also fails, the media has no source and no track
                                // and capturer stays null. swapTrack then receives null as the new
                                // track.
                                callMedia2.videoSource = null;
                                callMedia2.videoTrack = null;
                                callMedia2.swapTrack((VideoTrack) null, videoTrack);
                            }
                            if (videoSource != null) {
                                try {
                                    videoSource.dispose();
                                } catch (Throwable ignored) {
                                }
                            }
                            callMedia2.attachRenderers();
                        }
                    }
                    // Reached both when there was no capturer and after the fallback path. The
                    // success path returns before this message.
                    MainActivity mainActivity8 = callSession6.activity;
                    if (mainActivity8 != null) {
                        mainActivity8.postInfoMessage("Failed to switch camera (device may not support it)");
                        return;
                    }
                    return;
                } else {
                    // Calls that are not video ignore the switch without any message.
                    return;
                }
            }
            case 8: {
                MainActivity mainActivity9 = this.activity;
                CallSession callSession7 = mainActivity9.session;
                if (callSession7 != null) {
                    CallMedia callMedia3 = callSession7.media;
                    // Cycle to the next audio route
                    int ordinal = callMedia3.route.ordinal();
                    AudioRoute nextRoute;
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            if (ordinal != 2) {
                                throw new NoWhenBranchMatchedException();
                            }
                            nextRoute = AudioRoute.EARPIECE;
                        } else {
                            nextRoute = AudioRoute.MUTE;
                        }
                    } else {
                        nextRoute = AudioRoute.SPEAKER;
                    }
                    // MUTE is never stored as lastRoute, so lastRoute keeps the last audible route
                    // chosen here.
                    if (nextRoute != AudioRoute.MUTE) {
                        callSession7.lastRoute = nextRoute;
                    }
                    // The media layer is switched before the activity updates its speaker UI.
                    callMedia3.setAudioRoute(nextRoute);
                    mainActivity9.applySpeakerRoute(nextRoute);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
            }
            case 9: {
                CallSession callSession8 = this.activity.session;
                if (callSession8 != null) {
                    callSession8.hangUp(false);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
            }
            case 10: {
                boolean bgGuideActive = MainActivity.bgGuideActive;
                this.activity.minimizeCall();
                return;
            }
            case 11: {
                boolean bgGuideActive = MainActivity.bgGuideActive;
                this.activity.restoreFullscreenCall();
                return;
            }
            case 12: {
                CallSession callSession9 = this.activity.session;
                if (callSession9 != null) {
                    // Same behaviour as action 9: hangup is called with false.
                    callSession9.hangUp(false);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
            }
            case 13: {
                MainActivity mainActivity10 = this.activity;
                CallSession callSession10 = mainActivity10.session;
                if (callSession10 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                } else if (callSession10.inCall()) {
                    CallSession callSession11 = mainActivity10.session;
                    if (callSession11 != null) {
                        mainActivity10.setMicState(callSession11.isMicOn());
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("session");
                        throw null;
                    }
                } else {
                    mainActivity10.showToastFor(2600, "Start or answer a call first");
                    return;
                }
            }
            case 14: {
                CallSession callSession12 = this.activity.session;
                if (callSession12 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                // swapOn is kept equal in the session and in CallMedia before refresh, so both
                // agree on the current layout. Action 15 does the same.
                boolean swapOn = !callSession12.swapOn;
                callSession12.swapOn = swapOn;
                CallMedia callMedia4 = callSession12.media;
                callMedia4.swapOn = swapOn;
                callMedia4.attachRenderers();
                return;
            }
            case 15: {
                CallSession callSession13 = this.activity.session;
                if (callSession13 != null) {
                    boolean swapOn2 = !callSession13.swapOn;
                    callSession13.swapOn = swapOn2;
                    CallMedia callMedia5 = callSession13.media;
                    callMedia5.swapOn = swapOn2;
                    callMedia5.attachRenderers();
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("session");
                throw null;
            }
            case 16: {
                boolean bgGuideActive = MainActivity.bgGuideActive;
                String[] permissions3 = {"android.permission.RECORD_AUDIO"};
                MainActivity mainActivity11 = this.activity;
                mainActivity11.requestPermissions(permissions3, new ActionTask(mainActivity11, 10));
                return;
            }
            case 17: {
                CallSession callSession14 = this.activity.session;
                if (callSession14 != null) {
                    callSession14.redial();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
            }
            case 18: {
                MainActivity mainActivity12 = this.activity;
                UpdateInfo updateInfo = mainActivity12.pendingUpdate;
                // Without a pending update the click does nothing.
                if (updateInfo != null) {
                    okhttp3.OkHttpClient client = UpdateManager.client;
                    // On API 26+ without install permission the download is not started. The
                    // settings page opens instead, and the user has to tap again after granting.
                    if (Build.VERSION.SDK_INT >= 26 && !mainActivity12.getPackageManager().canRequestPackageInstalls()) {
                        String string2 = mainActivity12.getString(R.string.update_perm);
                        Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                        mainActivity12.showToastFor(2600, string2);
                        try {
                            Intent addFlags = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES").setData(Uri.parse("package:" + mainActivity12.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Intrinsics.checkNotNullExpressionValue(addFlags, "addFlags(...)");
                            mainActivity12.startActivity(addFlags);
                            return;
                        } catch (Throwable throwable2) {
                            Log.w("RoomTalk.Update", "打不开「安装未知应用」设置页", throwable2);
                            return;
                        }
                    } else {
                        // -1 remains if enqueueDownload throws. Any id of 0 or less counts as a
                        // failed start and leaves downloadId untouched.
                        long id = -1;
                        try {
                            id = UpdateManager.enqueueDownload(mainActivity12, updateInfo);
                        } catch (Throwable throwable3) {
                            Log.w("RoomTalk.UI", "发起更新下载失败", throwable3);
                        }
                        if (id <= 0) {
                            String string3 = mainActivity12.getString(R.string.update_fail_start);
                            Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
                            mainActivity12.showToastFor(2600L, string3);
                            return;
                        }
                        mainActivity12.downloadId = id;
                        // The update bar is hidden only after a valid id has been stored.
                        View view2 = mainActivity12.updateBar;
                        if (view2 != null) {
                            view2.setVisibility(8);
                            String string4 = mainActivity12.getString(R.string.update_started);
                            Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
                            mainActivity12.showToastFor(2600L, string4);
                            return;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("updateBar");
                        throw null;
                    }
                } else {
                    return;
                }
            }
            case 19: {
                MainActivity mainActivity13 = this.activity;
                // The flag flips first, so the label reads hide while the password is shown and
                // show while it is hidden.
                mainActivity13.passVisible = !mainActivity13.passVisible;
                mainActivity13.updatePasswordVisibility();
                TextView textView = mainActivity13.passToggle;
                if (textView != null) {
                    textView.setText(mainActivity13.getString(mainActivity13.passVisible ? R.string.hide : R.string.show));
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("passToggle");
                    throw null;
                }
            }
            case 20: {
                boolean bgGuideActive = MainActivity.bgGuideActive;
                MainActivity mainActivity14 = this.activity;
                mainActivity14.getClass();
                Dialog dialog = new Dialog(mainActivity14);
                dialog.setContentView(R.layout.dlg_change_bridge);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                ((TextView) dialog.findViewById(R.id.confirm_title)).setText(R.string.bridge_change_title);
                ((TextView) dialog.findViewById(R.id.confirm_msg)).setText(R.string.bridge_change_msg);
                View findViewById = dialog.findViewById(R.id.confirm_buttons);
                Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
                // The confirm buttons are hidden, and the two bridge buttons take their place.
                // They are wired to DialogActionListener actions 5 and 6 with this dialog.
                findViewById.setVisibility(8);
                Button button = (Button) dialog.findViewById(R.id.bridge_saveonly);
                Intrinsics.checkNotNull(button);
                button.setVisibility(0);
                button.setText(mainActivity14.getString(R.string.bridge_saveonly_btn));
                button.setOnClickListener(new DialogActionListener(dialog, mainActivity14, 5));
                Button button2 = (Button) dialog.findViewById(R.id.bridge_reonboard);
                button2.setText(mainActivity14.getString(R.string.bridge_reonboard_btn));
                button2.setOnClickListener(new DialogActionListener(dialog, mainActivity14, 6));
                mainActivity14.styleDialog(dialog);
                dialog.show();
                return;
            }
            case 21: {
                CallSession callSession15 = this.activity.session;
                if (callSession15 != null) {
                    String deviceId = callSession15.peerDeviceId;
                    // Nothing is stored until the peer's device id is known. It is then saved
                    // under "trust." + room, so each room holds one device and a later save
                    // replaces it.
                    if (deviceId == null || StringsKt.isBlank(deviceId)) {
                        MainActivity mainActivity15 = callSession15.activity;
                        if (mainActivity15 != null) {
                            mainActivity15.postInfoMessage("Haven't gotten the peer's device ID yet");
                            return;
                        }
                        return;
                    }
                    TypedHolder typedHolder = callSession15.trust;
                    String room = callSession15.roomId;
                    typedHolder.getClass();
                    Intrinsics.checkNotNullParameter(room, "room");
                    if (!StringsKt.isBlank(deviceId)) {
                        ((SharedPreferences) typedHolder.target).edit().putString("trust." + room, deviceId).apply();
                    }
                    MainActivity mainActivity16 = callSession15.activity;
                    if (mainActivity16 != null) {
                        mainActivity16.runOnMain(new UiUpdateTask(mainActivity16, "ok", "Confirmed as a familiar device", 1));
                        return;
                    }
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("session");
                throw null;
            }
            case 22: {
                CallSession callSession16 = this.activity.session;
                if (callSession16 != null) {
                    CallSession callSession17 = CallSession.INSTANCE;
                    callSession16.resetSession(null);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("session");
                throw null;
            }
            case 23: {
                CallSession callSession18 = this.activity.session;
                if (callSession18 != null) {
                    TypedHolder typedHolder2 = callSession18.trust;
                    String room2 = callSession18.roomId;
                    typedHolder2.getClass();
                    Intrinsics.checkNotNullParameter(room2, "room");
                    ((SharedPreferences) typedHolder2.target).edit().remove("block." + room2).apply();
                    MainActivity mainActivity17 = callSession18.activity;
                    if (mainActivity17 != null) {
                        mainActivity17.postInfoMessage("Unblocked, the peer can join again");
                    }
                    if (callSession18.peerDeviceId != null && !StringsKt.isBlank(callSession18.peerDeviceId)) {
                        callSession18.requestJoin(callSession18.peerDeviceId);
                        return;
                    }
                    MainActivity mainActivity18 = callSession18.activity;
                    if (mainActivity18 != null) {
                        mainActivity18.runOnMain(new UiUpdateTask(mainActivity18, "", "", 1));
                        return;
                    }
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("session");
                throw null;
            }
            case 24: {
                MainActivity mainActivity19 = this.activity;
                CallSession callSession19 = mainActivity19.session;
                if (callSession19 != null) {
                    // "autokick" reads as true when it was never saved, so the first tap stores
                    // false. The checkbox mirrors the stored value.
                    boolean autokick = !((SharedPreferences) callSession19.trust.target).getBoolean("autokick", true);
                    CallSession callSession20 = mainActivity19.session;
                    if (callSession20 != null) {
                        ((SharedPreferences) callSession20.trust.target).edit().putBoolean("autokick", autokick).apply();
                        CompoundButton compoundButton = mainActivity19.autokickBox;
                        if (compoundButton != null) {
                            compoundButton.setChecked(autokick);
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("autokickBox");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("session");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
            }
            case 25: {
                boolean bgGuideActive = MainActivity.bgGuideActive;
                this.activity.sendMessage();
                return;
            }
            default: {
                MainActivity mainActivity20 = this.activity;
                // bridgeSeen lets only the first tap start the check thread. Later taps do
                // nothing, and the flag is not reset here.
                if (!mainActivity20.bridgeSeen) {
                    mainActivity20.bridgeSeen = true;
                    String string5 = mainActivity20.getString(R.string.bridge_checking);
                    Intrinsics.checkNotNullExpressionValue(string5, "getString(...)");
                    // This toast gets 20000L, far more than the 2600 used elsewhere, while the
                    // check runs on its own thread.
                    mainActivity20.showToastFor(20000L, string5);
                    new Thread(new MainActivityTask(mainActivity20, 7), "rt-update-manual").start();
                    return;
                }
                return;
            }
        }
    }
}
