/*
 * Handles clicks for many different buttons of MainActivity through one listener class,
 * dispatching on the action integer fixed at construction. Values 0 to 25 each have a branch, and
 * any other value falls to the default bridge-check branch. Many branches read the activity's
 * CallSession and throw UninitializedPropertyAccessException when it is null rather than ignoring
 * the click. Branches range from single delegations to activity methods, through permission
 * requests that pass an ActionTask continuation, to inline work on the session's CallMedia: camera
 * toggle and switch, audio route cycling and renderer swap. Some branches also edit
 * SharedPreferences held by session.trust.
 */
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
 * Each instance is bound to one action number. The activity can register many instances, one per
 * button, all sharing the same activity reference.
 */
public final class ClickHandler implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ClickHandler(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Several numbers share identical behaviour: 5 and 13 (mic), 9 and 12 (hang up), 14 and 15
        // (view swap).
        switch (this.action) {
            case 0: {
                this.activity.submitPasscode();
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                // Flips voice mode by passing the negation of the current flag to setVoiceMode, so
                // two clicks return to the starting mode.
                activity.setVoiceMode(!activity.voiceMode);
                return;
            }
            case 2: {
                MainActivity activity = this.activity;
                CallSession session = activity.session;
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                } else if (!session.joined) {
                    activity.showToastFor(2600, "Enter the room first");
                    return;
                } else {
                    try {
                        activity.pickerLauncher.launch(new String[]{"*/*"});
                        return;
                    } catch (Throwable throwable) {
                        Log.w("RoomTalk.UI", "打不开系统文件选择器", throwable);
                        String message = activity.getString(R.string.files_error);
                        Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                        activity.showToastFor(2600, message);
                        return;
                    }
                }
            }
            case 3: {
                String[] permissions = {"android.permission.RECORD_AUDIO"};
                MainActivity activity = this.activity;
                // Asks for RECORD_AUDIO and hands over an ActionTask built with 8 to continue.
                // Case 4 does the same with CAMERA plus RECORD_AUDIO and 9, and case 16 does it
                // with RECORD_AUDIO and 10.
                activity.requestPermissions(permissions, new ActionTask(activity, 8));
                return;
            }
            case 4: {
                String[] permissions = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
                MainActivity activity = this.activity;
                activity.requestPermissions(permissions, new ActionTask(activity, 9));
                return;
            }
            case 5: {
                MainActivity activity = this.activity;
                CallSession session = activity.session;
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                } else if (session.inCall()) {
                    CallSession currentSession = activity.session;
                    if (currentSession != null) {
                        activity.setMicState(currentSession.isMicOn());
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("session");
                        throw null;
                    }
                } else {
                    activity.showToastFor(2600, "Start or answer a call first");
                    return;
                }
            }
            case 6: {
                MainActivity activity = this.activity;
                CallSession session = activity.session;
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                } else if (session.inCall()) {
                    CallSession currentSession = activity.session;
                    if (currentSession != null) {
                        boolean camOn;
                        // In a call that is not video, the camera is left alone: an info message
                        // is posted and the icon is refreshed with the unchanged camOn.
                        if (!Intrinsics.areEqual(currentSession.mediaType, "video")) {
                            MainActivity sessionActivity = currentSession.activity;
                            if (sessionActivity != null) {
                                sessionActivity.postInfoMessage("Not a video call currently");
                            }
                            camOn = currentSession.camOn;
                        } else {
                            // For video, camOn is flipped first and then pushed to the existing
                            // video track. If there is no track, setEnabled is skipped; if it
                            // throws, the error is logged and applyVideoState and the icon update
                            // still run.
                            boolean enabled = !currentSession.camOn;
                            currentSession.camOn = enabled;
                            CallMedia media = currentSession.media;
                            media.getClass();
                            try {
                                MediaStreamTrack track = media.videoTrack;
                                if (track != null) {
                                    track.setEnabled(enabled);
                                }
                            } catch (Throwable e) {
                                Log.w("RoomTalk.RTC", "开关摄像头轨失败", e);
                            }
                            Log.i("RoomTalk.Session", "摄像头 → " + (currentSession.camOn ? "开" : "关"));
                            currentSession.applyVideoState();
                            camOn = currentSession.camOn;
                        }
                        // Both paths end here, so the camera icon always reflects the session's
                        // camOn after a click during a call.
                        ImageView imageView = activity.btnCam;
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
                    activity.showToastFor(2600, "Start or answer a call first");
                    return;
                }
            }
            case 7: {
                CallSession session = this.activity.session;
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                } else if (Intrinsics.areEqual(session.mediaType, "video")) {
                    CallMedia media = session.media;
                    VideoCapturer oldCapturer = media.capturer;
                    // With no active capturer, nothing is torn down and control falls to the
                    // failure message below.
                    if (oldCapturer != null) {
                        VideoSource oldSource = media.videoSource;
                        VideoTrack oldTrack = media.videoTrack;
                        boolean useFront = !media.frontCam;
                        // The old track is detached from both renderers, skipping null ones,
                        // before capture stops, so neither renderer keeps receiving frames from
                        // the track being replaced.
                        for (SurfaceViewRenderer renderer : CollectionsKt.listOfNotNull(new SurfaceViewRenderer[]{media.bigRenderer, media.smallRenderer})) {
                            if (oldTrack != null) {
                                try {
                                    oldTrack.removeSink(renderer);
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                        // The capturer field is cleared before stop and dispose. Each step has its
                        // own try, so a failing stopCapture still lets dispose and the new capture
                        // run.
                        media.capturer = null;
                        try {
                            oldCapturer.stopCapture();
                        } catch (Throwable e) {
                            Log.w("RoomTalk.RTC", "停旧摄像头失败", e);
                        }
                        try {
                            oldCapturer.dispose();
                        } catch (Throwable e) {
                            Log.w("RoomTalk.RTC", "释放旧摄像头失败", e);
                        }
                        Triple captureSet = null;
                        try {
                            // createCapture returns a Triple of capturer, source and track in that
                            // order, as the casts below read it. A throw leaves captureSet null
                            // and takes the fallback path.
                            captureSet = media.createCapture(useFront);
                        } catch (Throwable e) {
                            Log.w("RoomTalk.RTC", "切换摄像头失败", e);
                        }
                        if (captureSet != null) {
                            VideoCapturer newCapturer = (VideoCapturer) captureSet.getFirst();
                            VideoSource newSource = (VideoSource) captureSet.getSecond();
                            VideoTrack newTrack = (VideoTrack) captureSet.getThird();
                            media.capturer = newCapturer;
                            media.videoSource = newSource;
                            media.videoTrack = newTrack;
                            media.frontCam = useFront;
                            // A false result from swapTrack is only logged; the media fields keep
                            // the new capturer, source, track and facing set above.
                            if (!media.swapTrack(newTrack, oldTrack)) {
                                Log.w("RoomTalk.RTC", "新轨没换上，保留旧轨继续用");
                            }
                            // The old source is disposed only after the new track has been swapped
                            // in.
                            if (oldSource != null) {
                                try {
                                    oldSource.dispose();
                                } catch (Throwable ignored) {
                                }
                            }
                            media.attachRenderers();
                            return;
                        } else {
                            // Switching failed: try to reopen the camera that was in use
                            Triple fallbackSet = null;
                            try {
                                fallbackSet = media.createCapture(media.frontCam);
                            } catch (Throwable ignored) {
                            }
                            if (fallbackSet != null) {
                                media.capturer = (VideoCapturer) fallbackSet.getFirst();
                                media.videoSource = (VideoSource) fallbackSet.getSecond();
                                VideoTrack reopenedTrack = (VideoTrack) fallbackSet.getThird();
                                media.videoTrack = reopenedTrack;
                                media.swapTrack(reopenedTrack, oldTrack);
                            } else {
                                media.videoSource = null;
                                media.videoTrack = null;
                                media.swapTrack((VideoTrack) null, oldTrack);
                            }
                            if (oldSource != null) {
                                try {
                                    oldSource.dispose();
                                } catch (Throwable ignored) {
                                }
                            }
                            // After reattaching, control falls through to the failure message
                            // below, even when reopening the previous camera succeeded.
                            media.attachRenderers();
                        }
                    }
                    // The message is posted only when the session still holds an activity;
                    // otherwise the click ends silently.
                    MainActivity activity = session.activity;
                    if (activity != null) {
                        activity.postInfoMessage("Failed to switch camera (device may not support it)");
                        return;
                    }
                    return;
                } else {
                    return;
                }
            }
            case 8: {
                MainActivity activity = this.activity;
                CallSession session = activity.session;
                if (session != null) {
                    CallMedia media = session.media;
                    // Cycle to the next audio route
                    int ordinal = media.route.ordinal();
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
                    // lastRoute records only non-MUTE routes, so stepping into MUTE keeps the
                    // previous audible route remembered.
                    if (nextRoute != AudioRoute.MUTE) {
                        session.lastRoute = nextRoute;
                    }
                    // The route is applied to the media first and then mirrored in the UI.
                    media.setAudioRoute(nextRoute);
                    activity.applySpeakerRoute(nextRoute);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
            }
            case 9: {
                CallSession session = this.activity.session;
                if (session != null) {
                    // Hangs up with false; case 12 is identical.
                    session.hangUp(false);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
            }
            case 10: {
                this.activity.minimizeCall();
                return;
            }
            case 11: {
                this.activity.restoreFullscreenCall();
                return;
            }
            case 12: {
                CallSession session = this.activity.session;
                if (session != null) {
                    session.hangUp(false);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
            }
            case 13: {
                MainActivity activity = this.activity;
                CallSession session = activity.session;
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                } else if (session.inCall()) {
                    CallSession currentSession = activity.session;
                    if (currentSession != null) {
                        activity.setMicState(currentSession.isMicOn());
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("session");
                        throw null;
                    }
                } else {
                    activity.showToastFor(2600, "Start or answer a call first");
                    return;
                }
            }
            case 14: {
                CallSession session = this.activity.session;
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                // The session flag and the media flag are kept equal. attachRenderers then rebinds
                // the views, so each click swaps which renderer shows which stream.
                boolean swapOn = !session.swapOn;
                session.swapOn = swapOn;
                CallMedia media = session.media;
                media.swapOn = swapOn;
                media.attachRenderers();
                return;
            }
            case 15: {
                CallSession session = this.activity.session;
                if (session != null) {
                    boolean swapOn = !session.swapOn;
                    session.swapOn = swapOn;
                    CallMedia media = session.media;
                    media.swapOn = swapOn;
                    media.attachRenderers();
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("session");
                throw null;
            }
            case 16: {
                String[] permissions = {"android.permission.RECORD_AUDIO"};
                MainActivity activity = this.activity;
                activity.requestPermissions(permissions, new ActionTask(activity, 10));
                return;
            }
            case 17: {
                CallSession session = this.activity.session;
                if (session != null) {
                    session.redial();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
            }
            case 18: {
                MainActivity activity = this.activity;
                // Without a pending update the click does nothing.
                UpdateInfo updateInfo = activity.pendingUpdate;
                if (updateInfo != null) {
                    okhttp3.OkHttpClient client = UpdateManager.client;
                    // On Android 8.0 and later, installing requires permission to install unknown
                    // apps. Without it, the update_perm toast shows and this package's settings
                    // page opens; no download starts, so the user must tap again after granting
                    // it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                        String message = activity.getString(R.string.update_perm);
                        Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                        activity.showToastFor(2600, message);
                        try {
                            Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES").setData(Uri.parse("package:" + activity.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");
                            activity.startActivity(intent);
                            return;
                        } catch (Throwable e) {
                            Log.w("RoomTalk.Update", "打不开「安装未知应用」设置页", e);
                            return;
                        }
                    } else {
                        // id starts at -1, so a throwing enqueueDownload is treated like a failed
                        // one. For example, an exception leaves id at -1, the id <= 0 check fails
                        // the download, and the update_fail_start toast shows.
                        long id = -1;
                        try {
                            id = UpdateManager.enqueueDownload(activity, updateInfo);
                        } catch (Throwable e) {
                            Log.w("RoomTalk.UI", "发起更新下载失败", e);
                        }
                        if (id <= 0) {
                            String failMessage = activity.getString(R.string.update_fail_start);
                            Intrinsics.checkNotNullExpressionValue(failMessage, "getString(...)");
                            activity.showToastFor(2600L, failMessage);
                            return;
                        }
                        // The download id is stored before the update bar is hidden; a missing bar
                        // throws after the download has already been queued.
                        activity.downloadId = id;
                        View updateBar = activity.updateBar;
                        if (updateBar != null) {
                            updateBar.setVisibility(View.GONE);
                            String startedMessage = activity.getString(R.string.update_started);
                            Intrinsics.checkNotNullExpressionValue(startedMessage, "getString(...)");
                            activity.showToastFor(2600L, startedMessage);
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
                MainActivity activity = this.activity;
                // Flips the password visibility flag and reapplies it. The toggle label then reads
                // hide while the password is visible and show while it is hidden.
                activity.passVisible = !activity.passVisible;
                activity.updatePasswordVisibility();
                TextView textView = activity.passToggle;
                if (textView != null) {
                    textView.setText(activity.getString(activity.passVisible ? R.string.hide : R.string.show));
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("passToggle");
                    throw null;
                }
            }
            case 20: {
                MainActivity activity = this.activity;
                activity.getClass();
                // Reuses a confirmation layout: its confirm buttons are hidden, and the save-only
                // and re-onboard buttons are wired to DialogActionListener actions 5 and 6. Both
                // listeners hold the dialog.
                Dialog dialog = new Dialog(activity);
                dialog.setContentView(R.layout.dlg_change_bridge);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                ((TextView) dialog.findViewById(R.id.confirm_title)).setText(R.string.bridge_change_title);
                ((TextView) dialog.findViewById(R.id.confirm_msg)).setText(R.string.bridge_change_msg);
                View confirmButtons = dialog.findViewById(R.id.confirm_buttons);
                Intrinsics.checkNotNullExpressionValue(confirmButtons, "findViewById(...)");
                confirmButtons.setVisibility(View.GONE);
                Button saveOnlyButton = (Button) dialog.findViewById(R.id.bridge_saveonly);
                Intrinsics.checkNotNull(saveOnlyButton);
                saveOnlyButton.setVisibility(View.VISIBLE);
                saveOnlyButton.setText(activity.getString(R.string.bridge_saveonly_btn));
                saveOnlyButton.setOnClickListener(new DialogActionListener(dialog, activity, 5));
                Button reonboardButton = (Button) dialog.findViewById(R.id.bridge_reonboard);
                reonboardButton.setText(activity.getString(R.string.bridge_reonboard_btn));
                reonboardButton.setOnClickListener(new DialogActionListener(dialog, activity, 6));
                activity.styleDialog(dialog);
                dialog.show();
                return;
            }
            case 21: {
                CallSession session = this.activity.session;
                if (session != null) {
                    String deviceId = session.peerDeviceId;
                    // Trusting needs the peer's device id; a null or blank id posts an info
                    // message and stores nothing.
                    if (deviceId == null || StringsKt.isBlank(deviceId)) {
                        MainActivity activity = session.activity;
                        if (activity != null) {
                            activity.postInfoMessage("Haven't gotten the peer's device ID yet");
                            return;
                        }
                        return;
                    }
                    TypedHolder trust = session.trust;
                    String room = session.roomId;
                    trust.getClass();
                    Intrinsics.checkNotNullParameter(room, "room");
                    // Stores the device id under "trust." plus the room id; for room "r1" the key
                    // is "trust.r1". apply writes asynchronously.
                    if (!StringsKt.isBlank(deviceId)) {
                        ((SharedPreferences) trust.target).edit().putString("trust." + room, deviceId).apply();
                    }
                    MainActivity activity = session.activity;
                    if (activity != null) {
                        // Confirms on the main thread through a UiUpdateTask built with "ok", the
                        // message and 1, and only when the session still has an activity.
                        activity.runOnMain(new UiUpdateTask(activity, "ok", "Confirmed as a familiar device", 1));
                        return;
                    }
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("session");
                throw null;
            }
            case 22: {
                CallSession session = this.activity.session;
                if (session != null) {
                    CallSession instance = CallSession.INSTANCE;
                    // Resets the session with a null argument.
                    session.resetSession(null);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("session");
                throw null;
            }
            case 23: {
                CallSession session = this.activity.session;
                if (session != null) {
                    TypedHolder trust = session.trust;
                    String room = session.roomId;
                    trust.getClass();
                    // Removes the key "block." plus the room id. If the peer's device id is known,
                    // a join is requested for it; otherwise a UiUpdateTask with empty strings is
                    // run on the main thread.
                    Intrinsics.checkNotNullParameter(room, "room");
                    ((SharedPreferences) trust.target).edit().remove("block." + room).apply();
                    MainActivity activity = session.activity;
                    if (activity != null) {
                        activity.postInfoMessage("Unblocked, the peer can join again");
                    }
                    if (session.peerDeviceId != null && !StringsKt.isBlank(session.peerDeviceId)) {
                        session.requestJoin(session.peerDeviceId);
                        return;
                    }
                    MainActivity owner = session.activity;
                    if (owner != null) {
                        owner.runOnMain(new UiUpdateTask(owner, "", "", 1));
                        return;
                    }
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("session");
                throw null;
            }
            case 24: {
                MainActivity activity = this.activity;
                CallSession session = activity.session;
                if (session != null) {
                    // The preference defaults to true when absent, so the first click on fresh
                    // preferences stores false and unchecks the box.
                    boolean autokick = !((SharedPreferences) session.trust.target).getBoolean("autokick", true);
                    CallSession currentSession = activity.session;
                    if (currentSession != null) {
                        ((SharedPreferences) currentSession.trust.target).edit().putBoolean("autokick", autokick).apply();
                        CompoundButton compoundButton = activity.autokickBox;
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
                // Sending is delegated to the activity.
                this.activity.sendMessage();
                return;
            }
            default: {
                MainActivity activity = this.activity;
                // bridgeSeen lets only the first click start a check; later clicks do nothing. The
                // check shows a 20000 ms toast and runs MainActivityTask 7 on a new thread named
                // "rt-update-manual".
                if (!activity.bridgeSeen) {
                    activity.bridgeSeen = true;
                    String message = activity.getString(R.string.bridge_checking);
                    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                    activity.showToastFor(20000L, message);
                    new Thread(new MainActivityTask(activity, 7), "rt-update-manual").start();
                    return;
                }
                return;
            }
        }
    }
}
