/*
 * Runs the app's single activity, which switches among a passcode gate, a chat room and a call
 * view by changing visibility inside one layout; the call view is either full screen or a
 * draggable float. onCreate binds the views, wires the listeners and creates the CallSession,
 * which the other methods read and drive. Work done off the main thread comes back through
 * runOnMain. Static fields and the "rt.hint" SharedPreferences carry a background keep-alive guide
 * across rounds and across activity instances. That guide can open before joining a room or after
 * reconnects pile up. Lifecycle callbacks tell the session whether the app is in the foreground
 * and save the passcode for recreation; onDestroy tears down the signal socket and the WebRTC
 * objects in a fixed order.
 */
package com.dravevio.android;

import app.call2.ActionTask;
import app.call2.AlertSounds;
import app.call2.BatteryOptimizationListener;
import app.call2.BooleanResultHandler;
import app.call2.CallRinger;
import app.call2.CallUiTask;
import app.call2.CancelListener;
import app.call2.ClickHandler;
import app.call2.ClickableLinkSpan;
import app.call2.CopyLongClickListener;
import app.call2.CrashCleanupTask;
import app.call2.DeferredTask;
import app.call2.DialogActionListener;
import app.call2.DialogShowListener;
import app.call2.DispatchRunnable;
import app.call2.DragTouchListener;
import app.call2.EditorActionListener;
import app.call2.EventReceiver;
import app.call2.HudTimerRunnable;
import app.call2.MainActivityTask;
import app.call2.MessageCancelListener;
import app.call2.MessageClickHandler;
import app.call2.NoOpCallback;
import app.call2.PlatformFactory;
import app.call2.ResultCallback;
import app.call2.ScreenWakeHelper;
import app.call2.SilentGuideClickListener;
import app.call2.VoiceRecordTouchListener;

import app.call.NotificationChannelHelper;

import app.core.CrashHandler;
import app.core.UpdateInfo;

import R.CallSession;
import R.NetworkWatcher;
import R.SignalClient;
import R.VoiceNoteSender;

import app.rtc.AudioRoute;
import app.rtc.CallMedia;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Triple;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.audio.AudioDeviceModule;

import tasks.TaskRunner;

import helper.BatteryHelper;
import helper.KeepAliveScheduler;

import okhttp3.WebSocket;

public final class MainActivity extends AppCompatActivity {
    /**
     * The highest signal reconnect count onResume has already acted on. A later resume opens the
     * guide or the checklist only when the client's count has grown past it. Being static, it
     * survives activity recreation within the process.
     */
    public static long lastVerifyBase;
    /**
     * True while a guide round or the self-check checklist is open. maybeShowGuide returns early
     * while it is set, and the checklist path in onResume checks it too, so a second dialog does
     * not open on top of the first.
     */
    public static boolean guideShowing;
    /**
     * The index into guideSteps of the step now shown. showGuideStep reads it, nextGuideStep
     * advances it, and finishGuide resets it to 0.
     */
    public static int guideIndex;
    /**
     * A passcode held back while a guide round runs before joining. finishGuide clears it and
     * joins with it; submitPasscode takes it back when no round opens.
     */
    public static String pendingPasscode;
    /**
     * Read and cleared in onResume. When set, the step at guideIndex counts as just returned from:
     * it is marked done under that step's rule, and the guide moves on.
     */
    public static boolean guideReturnPending;
    /**
     * Set when maybeShowGuide is asked during a call. endCallScreen clears it and posts a delayed
     * task. resetRoomState clears it without posting, and so does a non-gate request made while
     * the gate is showing.
     */
    public static boolean callPaused;
    /**
     * The step numbers (1 to 4) of the current round, typed as Object and cast to List wherever it
     * is read. It is empty between rounds, so getOrNull gives null and showGuideStep finishes the
     * round.
     */
    public static Object guideSteps = CollectionsKt.emptyList();

    public View screenRoom;
    public TextView ringSubtitle;
    public View screenCall;
    public TextView updateBar;
    public View ringOverlay;
    /**
     * Set once initRenderers has initialised both SurfaceViewRenderers, so init is not repeated on
     * the same renderer. onDestroy clears it after releasing them.
     */
    public boolean renderersReady;
    public TextView toastView;
    public boolean videoCall;
    public EditText passInput;
    public UpdateInfo pendingUpdate;
    /**
     * The DownloadManager id of the update being downloaded. The download-complete receiver
     * opens the installer only for this id.
     */
    public long downloadId;
    /**
     * The first tap on the version label sets this, so only one manual update check starts.
     */
    public boolean bridgeSeen;
    public TextView passToggle;
    public TextView gateBadge;
    public TextView callBadge;
    public TextView gateDigitHint;
    public TextView gateVersion;
    /**
     * Keeps the phoneStateReceiver registration balanced. onCallStarted registers only while this
     * is false, and stopCallGuardService unregisters only while it is true.
     */
    public boolean phoneReceiverRegistered;
    /**
     * Read by updatePasswordVisibility. While false, the passcode input is masked.
     */
    public boolean passVisible;
    /**
     * True from onResume until onStop.
     */
    public boolean resumed;
    public TextView peerInfo;
    /**
     * Decides which host-only trust controls refreshTrustBar shows: kick, unblock and the
     * auto-kick box.
     */
    public boolean peerIsHost;
    public TextView statusText;
    public LinearLayout msgList;
    public ScrollView msgScroll;
    /**
     * The action requestPermissions holds while the system permission dialog is up. It waits for
     * the result to reach the callback registered for permissionLauncher.
     */
    public Function0 pendingPermissionAction;
    public EditText msgInput;
    /**
     * The crash-report dialog built in onCreate. reportCrash dismisses and nulls it.
     */
    public Dialog crashDialog;
    public ImageView btnVoice;
    public ImageView btnAttach;
    public TextView holdTalk;
    /**
     * A runnable posted on supportBar. cancelSupportTimeout removes it and nulls the field.
     */
    public HudTimerRunnable supportTimeout;
    public TextView recHud;
    public long supportTimerStart;
    public View trustBar;
    public TextView trustText;
    public Dialog holdDialog;
    public TextView trustKeep;
    public long lastActionTime;
    public TextView trustKick;
    /**
     * When set, the next onResume clears it and lets the first app task appear in recents again.
     */
    public boolean excludedFromRecents;
    public TextView trustUnblock;
    /**
     * A re-entry guard checked at the start of createSupportRoom.
     */
    public boolean supportRequesting;
    public View autokickWrap;
    public boolean supportConnected;
    public CheckBox autokickBox;
    /**
     * Whether the hold-to-talk button replaces the text box. It changes only through setVoiceMode.
     */
    public boolean voiceMode;
    public View supportBar;
    /**
     * Non-null while a voice note is recording. stopVoiceRecording nulls it before anything else,
     * so a second stop returns at once.
     */
    public MediaRecorder recorder;
    public View supportQr;
    public File voiceFile;
    public TextView wallTimer;
    /**
     * The elapsedRealtime value at which recording started. stopVoiceRecording subtracts it from
     * the current time to get the note's length.
     */
    public long recordStart;
    public TextView supportAgent;
    /**
     * When this is set at stop time, the recording is deleted instead of sent, and callStatusLine
     * shows the cancel wording. stopVoiceRecording resets it on every stop.
     */
    public boolean recordLocked;
    public TextView supportTimer;
    public MainActivityTask recTimerTask;
    public View videoStage;
    public View audioFace;
    /**
     * The single MediaPlayer used for voice-note playback. Together with playingPath and playIcon,
     * stopPlayback releases and clears it.
     */
    public MediaPlayer player;
    public SurfaceViewRenderer renderBig;
    public String playingPath;
    public SurfaceViewRenderer renderSmall;
    public ImageView playIcon;
    public TextView callTitle;
    public File captureFile;
    public TextView callTimerTop;
    public TextView callPeerBig;
    public TextView callStateText;
    public ImageView btnMic;
    public ImageView btnCam;
    /**
     * The float's top-left in screen coordinates. placeCallFloat stores it after clamping; floatY
     * is its pair.
     */
    public float floatX;
    public ImageView btnFlip;
    public float floatY;
    public ImageView btnSpeaker;
    public float dragStartX;
    public ImageView btnShrinkCall;
    public float dragStartY;
    public View callFloat;
    public boolean dragging;
    public TextView floatBadge;
    public TextView floatTimer;
    public ImageView floatHangup;
    public ImageView floatMic;
    public CallSession session;
    /**
     * Counts next-frame retries in positionCallFloat while the float has no size yet. It resets to
     * 0 once a placement succeeds.
     */
    public int floatPlaceRetries;
    public View screenGate;
    public TextView ringTitle;
    public long callStartTime;
    public String peerName;
    /**
     * Registered for PHONE_STATE broadcasts by onCallStarted and unregistered by
     * stopCallGuardService.
     */
    public final EventReceiver phoneStateReceiver;
    /**
     * refreshTrustBar shows the keep button only when this is "first" or "warn".
     */
    public String trustLevelText;
    public String trustNote;
    public final MainActivityTask hideToastTask;
    /**
     * The wrapper layouts of my own text and voice bubbles in support rooms, in send order.
     * resetRoomState and setSupportMode(true) clear the queue.
     */
    public final ArrayDeque pendingBubbles;
    public final MainActivityTask supportBarHideTask;
    public final HudTimerRunnable recTicker;
    public final ActivityResultLauncher pickerLauncher;
    public final ActivityResultLauncher attachLauncher;
    public final ActivityResultLauncher permissionLauncher;
    public final EventReceiver downloadReceiver;

    /**
     * registerForActivityResult must be called before the activity reaches STARTED, so the three
     * launchers are registered here during construction. Registering them later in onCreate's
     * listeners would throw. callStartTime starts at -1.
     */
    public MainActivity() {
        callStartTime = -1L;
        peerName = "";
        phoneStateReceiver = new EventReceiver(1, this);
        trustLevelText = "";
        trustNote = "";
        hideToastTask = new MainActivityTask(this, 1);
        pendingBubbles = new ArrayDeque();
        supportBarHideTask = new MainActivityTask(this, 2);
        recTicker = new HudTimerRunnable(this, 0);
        ActivityResultContracts.OpenMultipleDocuments pickContract = new ActivityResultContracts.OpenMultipleDocuments();
        pickerLauncher = registerForActivityResult(pickContract, new ResultCallback(this, 0));
        ActivityResultContracts.CreateDocument attachContract = new ActivityResultContracts.CreateDocument();
        attachLauncher = registerForActivityResult(attachContract, new ResultCallback(this, 1));
        ActivityResultContracts.RequestMultiplePermissions permissionContract = new ActivityResultContracts.RequestMultiplePermissions();
        permissionLauncher = registerForActivityResult(permissionContract, new ResultCallback(this, 2));
        downloadReceiver = new EventReceiver(0, this);
    }

    /**
     * Under 60 the result is "N min". Otherwise it is whole hours plus any leftover minutes: 125
     * gives "2 hr 5 min" and 120 gives "2 hr". Negative input stays in the first branch.
     */
    public static String formatMinutes(int minutes) {
        String text;
        if (minutes < 60) {
            text = minutes + " min";
        } else {
            int rest = minutes % 60;
            text = rest == 0 ? minutes / 60 + " hr" : minutes / 60 + " hr " + rest + " min";
        }
        return text;
    }

    /**
     * Picks the icon from on and the round background to match. The white tint and full alpha are
     * set on every call, which overwrites any tint or alpha the view had before.
     */
    public static void setToggleIcon(ImageView view, boolean on, int onIcon, int offIcon) {
        view.setImageResource(!on ? offIcon : onIcon);
        view.setBackgroundResource(on ? R.drawable.btn_round_on : R.drawable.btn_round_off);
        view.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        view.setAlpha(1.0F);
    }

    /**
     * Uses the 2600 ms duration shared by the other in-activity toasts.
     */
    public static void showToastShort(MainActivity activity, String text) {
        activity.showToastFor(2600L, text);
    }

    /**
     * Both renderers must share the session's EGL context, so this waits until the media has an
     * EglBase. With no context yet, it returns without setting renderersReady. A later call then
     * tries again; setVideoMode calls this every time it runs.
     */
    public final void initRenderers() {
        if (renderersReady) {
            return;
        }
        EglBase eglBase = session.media.eglBase;
        EglBase.Context eglBaseContext;
        if (eglBase != null) {
            eglBaseContext = eglBase.getEglBaseContext();
        } else {
            eglBaseContext = null;
        }
        if (eglBaseContext == null) {
            return;
        }
        renderBig.init(eglBaseContext, null);
        // The big view fits the whole remote frame. The small inset fills and crops, and
        // setZOrderMediaOverlay puts its surface above the big renderer's surface.
        renderBig.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        renderBig.setEnableHardwareScaler(true);
        renderSmall.init(eglBaseContext, null);
        renderSmall.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        renderSmall.setEnableHardwareScaler(true);
        renderSmall.setZOrderMediaOverlay(true);
        renderersReady = true;
        CallSession callSession = session;
        CallMedia media = callSession.media;
        media.bigRenderer = renderBig;
        media.smallRenderer = renderSmall;
        // videoMode is copied from the session between two attachRenderers calls, so the second
        // call sees the session's current mode.
        media.attachRenderers();
        media.videoMode = callSession.videoMode;
        media.attachRenderers();
    }

    /**
     * Hides the gate, shows the room and sets support mode. Ordinary rooms also start
     * RoomGuardService and schedule KeepAliveScheduler. From API 26 the start uses
     * startForegroundService, because plain background service starts are restricted there. A
     * failed start is only logged, so the room still opens.
     */
    public final void showRoomScreen(boolean support) {
        screenGate.setVisibility(View.GONE);
        screenRoom.setVisibility(View.VISIBLE);
        setSupportMode(support);
        statusText.setText(getString(support ? R.string.st_support : R.string.waiting_peer));
        if (support) {
            // The welcome is added as a peer bubble (mine false), so it never enters
            // pendingBubbles.
            String string = getString(R.string.support_welcome);
            appendTextMessage(string, false);
        }
        if (!support) {
            try {
                Intent intent = new Intent(this, RoomGuardService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(this, intent);
                } else {
                    startService(intent);
                }
            } catch (Throwable e) {
                Log.w("RoomGuard", "\u542f\u52a8\u4fdd\u6d3b\u670d\u52a1\u5931\u8d25", e);
            }
            KeepAliveScheduler.schedule(this);
        }
    }

    /**
     * This is a no-op unless the call is currently shown as the float. FLAG_KEEP_SCREEN_ON keeps the
     * screen on again, which minimizeCall cleared.
     */
    public final void restoreFullscreenCall() {
        if (callFloat.getVisibility() == View.VISIBLE) {
            callFloat.setVisibility(View.GONE);
            screenCall.setVisibility(View.VISIBLE);
            callTitle.setText(peerDisplayName());
            callPeerBig.setText(peerDisplayName());
            // The state text is read from the session again here, because the call may have
            // connected while it was minimised.
            callStateText.setText(getString(session.inCall() ? R.string.st_connected : R.string.st_wait));
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.i("RoomTalk.UI", "\u901a\u8bdd\u4ece\u5c0f\u7a97\u6062\u590d\u5168\u5c4f");
        }
    }

    /**
     * Closes a guide round. It empties the static guide state and counts the round in
     * "rt.bgGuideRounds2"; maybeShowGuide stops after 3 rounds. It stores the current reconnect
     * count as the checklist baseline, then resumes any join that submitPasscode deferred.
     */
    public final void finishGuide() {
        guideSteps = CollectionsKt.emptyList();
        guideIndex = 0;
        // The round is over, so a later round (up to three) or the checklist may open again.
        guideShowing = false;
        SharedPreferences sharedPreferences = getSharedPreferences("rt.hint", Context.MODE_PRIVATE);
        int rounds = sharedPreferences.getInt("rt.bgGuideRounds2", 0) + 1;
        sharedPreferences.edit().putInt("rt.bgGuideRounds2", rounds).apply();
        Log.i("RoomTalk.UI",
                "\u540e\u53f0\u4fdd\u6d3b\u5f15\u5bfc\u5df2\u5e26\u8fc7\u7b2c " + rounds
                + " \u8f6e\uff08\u6ee1 3 \u8f6e\u540e\u4e0d\u518d\u5f39\uff09");
        // "rt.bgGuide.verifyBase" is the reconnect count at the end of the round, or 0 without a
        // signal client. onResume shows the checklist once at least 2 more reconnects have
        // happened: base 5 with a current count of 7 gives 2 drops.
        SharedPreferences.Editor editor = getSharedPreferences("rt.hint", Context.MODE_PRIVATE).edit();
        SignalClient signalClient = session.signal;
        editor.putLong("rt.bgGuide.verifyBase", signalClient != null ? signalClient.reconnectCount : 0L).apply();
        String passcode = pendingPasscode;
        // The passcode is cleared before joinRoom, so a repeated finishGuide does not join a
        // second time.
        if (passcode != null) {
            pendingPasscode = null;
            Log.i("RoomTalk.UI", "\u4fdd\u6d3b\u5f15\u5bfc\u7ed3\u675f \u2192 \u7ee7\u7eed\u8fdb\u623f");
            joinRoom(passcode);
        }
    }

    /**
     * Hides both call views, blanks the timer and drops keep-screen-on. If a guide was put off
     * during the call, it clears callPaused and posts a task on the room root that runs 600 ms
     * later, after the call UI is gone.
     */
    public final void endCallScreen() {
        screenCall.setVisibility(View.GONE);
        callFloat.setVisibility(View.GONE);
        callTimerTop.setText("");
        callStateText.setText(getString(R.string.st_wait));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (callPaused) {
            callPaused = false;
            View roomView = findViewById(R.id.room_root);
            if (roomView != null) {
                roomView.postDelayed(new MainActivityTask(this, 6), 600L);
            }
        }
    }

    /**
     * Each step has its own key, from "rt.bgGuide.done1" to "done4". pendingGuideSteps skips any
     * step whose key is true.
     */
    public final void markGuideDone(int step) {
        getSharedPreferences("rt.hint", Context.MODE_PRIVATE).edit().putBoolean("rt.bgGuide.done" + step, true).apply();
    }

    /**
     * Returns true only when it opened a round; submitPasscode then defers the join. While a call
     * is active or either call view shows, it sets callPaused and returns false. It also opens
     * nothing when the gate shows and the request did not come from the gate, after 3 finished
     * rounds, or when no steps are left.
     */
    public final boolean maybeShowGuide(boolean fromGate) {
        if (guideShowing) {
            return false;
        }
        if (!session.inCall()
                && screenCall.getVisibility() != View.VISIBLE
                && callFloat.getVisibility() != View.VISIBLE) {
            // onResume passes false, so a reconnect noticed on the gate neither starts a guide nor
            // keeps an earlier postponement.
            if (screenGate.getVisibility() == View.VISIBLE && !fromGate) {
                callPaused = false;
                return false;
            }
            if (getSharedPreferences("rt.hint", Context.MODE_PRIVATE).getInt("rt.bgGuideRounds2", 0) >= 3) {
                return false;
            }
            ArrayList steps = pendingGuideSteps();
            if (steps.isEmpty()) {
                Log.i("RoomTalk.UI",
                        "\u4fdd\u6d3b\u5f15\u5bfc\uff1a\u56db\u6b65\u90fd\u5df2\u505a\u8fc7 \u2192 \u4e0d\u518d\u5f15\u5bfc");
                return false;
            }
            guideShowing = true;
            guideSteps = steps;
            guideIndex = 0;
            Log.i("RoomTalk.UI", "\u4fdd\u6d3b\u5f15\u5bfc\uff1a\u672c\u8f6e\u8981\u5e26 " + steps);
            showGuideStep();
            return true;
        }
        callPaused = true;
        Log.i("RoomTalk.UI",
                "\u540e\u53f0\u4fdd\u6d3b\u5f15\u5bfc\uff1a\u5728\u901a\u8bdd\u4e2d\uff0c\u5148\u6302\u8d77\uff0c\u7b49\u901a\u8bdd\u7ed3\u675f\u518d\u5f39");
        return false;
    }

    /**
     * Moves the float so its top-left lands on the given screen point, clamped inside the visible
     * part of the room root. Screen points become root-local by subtracting getLocationOnScreen,
     * and the global visible rect is shifted the same way to give the bounds. It returns without
     * moving if either view has no size yet or the float's params are not FrameLayout params.
     */
    public final void placeCallFloat(float cursorX, float cursorY) {
        View roomView = findViewById(R.id.room_root);
        if (roomView == null) {
            return;
        }
        int width = roomView.getWidth();
        int height = roomView.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        int floatWidth = callFloat.getWidth();
        int floatHeight = callFloat.getHeight();
        if (floatWidth <= 0 || floatHeight <= 0) {
            return;
        }
        int[] location = new int[2];
        roomView.getLocationOnScreen(location);
        Rect rect = new Rect();
        roomView.getGlobalVisibleRect(rect);
        // Example: a root at screen (0, 80), 1080×1800 and fully visible, with a 300×400 float.
        // Cursor (1000, 100) becomes local (1000, 20). x is capped at 1080−300 = 780 and y stays
        // 20, so the margins are (780, 20).
        int left = rect.left - location[0];
        int minX = left < 0 ? 0 : left;
        int top = rect.top - location[1];
        int minY = top < 0 ? 0 : top;
        int right = rect.right - location[0];
        int visibleRight = right <= width ? right : width;
        int bottom = rect.bottom - location[1];
        float maxX = visibleRight - floatWidth;
        float maxY = (bottom <= height ? bottom : height) - floatHeight;
        // If the float is larger than the visible area, the upper bound falls below the lower one.
        // Both axes then raise it to the minimum, because coerceIn throws on an empty range, and
        // the float pins to the top or left edge.
        float clampedMaxY = maxY < minY ? minY : maxY;
        float newX = RangesKt.coerceIn(cursorX - location[0], minX, maxX < minX ? minX : maxX);
        float newY = RangesKt.coerceIn(cursorY - location[1], minY, clampedMaxY);
        ViewGroup.LayoutParams layoutParams = callFloat.getLayoutParams();
        FrameLayout.LayoutParams params = layoutParams instanceof FrameLayout.LayoutParams
                ? (FrameLayout.LayoutParams) layoutParams : null;
        if (params == null) {
            return;
        }
        params.gravity = 8388659;
        params.leftMargin = (int) newX;
        params.topMargin = (int) newY;
        callFloat.setLayoutParams(params);
        // Stored back in screen coordinates as the clamped position, not the raw cursor; the
        // example above gives (780, 100).
        floatX = newX + location[0];
        floatY = newY + location[1];
    }

    /**
     * Blank input only shows a toast. Otherwise the passcode is parked before maybeShowGuide, so a
     * round that opens can join afterwards through finishGuide. When no round opens, the passcode
     * is taken back and the room is joined at once.
     */
    public final void submitPasscode() {
        String passcode = passInput.getText().toString();
        if (StringsKt.isBlank(passcode)) {
            showToastFor(2600L, "Enter a passcode first");
            return;
        }
        pendingPasscode = passcode;
        if (maybeShowGuide(true)) {
            return;
        }
        pendingPasscode = null;
        joinRoom(passcode);
    }

    /**
     * Can be called from any thread, because runOnMain moves the task to the UI thread when
     * needed.
     */
    public final void postToastAsync(String text) {
        runOnMain(new CallUiTask(this, text, 6));
    }

    /**
     * Falls back to "Peer" when the name is empty or only whitespace.
     */
    public final String peerDisplayName() {
        String name = peerName;
        return StringsKt.isBlank(name) ? "Peer" : name;
    }

    /**
     * Builds the steps for this round. All four apply when BatteryHelper reports any of its four
     * settings; otherwise only step 1 does. Steps already marked done are then dropped. Before
     * that, step 1's flag is synced with the live battery-optimisation exemption: it becomes done
     * once the app is exempt, and pending again if the exemption was removed.
     */
    public final ArrayList pendingGuideSteps() {
        SharedPreferences sharedPreferences = getSharedPreferences("rt.hint", Context.MODE_PRIVATE);
        boolean hasRomSteps = BatteryHelper.hasBatterySettings() || BatteryHelper.hasAutoStart()
                || BatteryHelper.hasBackgroundLock() || BatteryHelper.hasRecentLock();
        Integer first = 1;
        Iterable steps = hasRomSteps
                ? CollectionsKt.listOf(first, 2, 3, 4)
                : CollectionsKt.listOf(first);
        PowerManager powerManager = getSystemService(PowerManager.class);
        // A missing PowerManager counts as not exempt.
        if (powerManager == null ? false : powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            if (!sharedPreferences.getBoolean("rt.bgGuide.done1", false)) {
                sharedPreferences.edit().putBoolean("rt.bgGuide.done1", true).apply();
            }
        } else if (sharedPreferences.getBoolean("rt.bgGuide.done1", false)) {
            sharedPreferences.edit().putBoolean("rt.bgGuide.done1", false).apply();
            Log.i("RoomTalk.UI",
                    "\u4fdd\u6d3b\u5f15\u5bfc\uff1a\u7535\u6c60\u4f18\u5316\u88ab\u6539\u56de\u53bb\u4e86 \u2192 \u91cd\u65b0\u5e26\u7b2c 1 \u6b65");
        }
        ArrayList pending = new ArrayList<>();
        for (Object step : steps) {
            if (!sharedPreferences.getBoolean("rt.bgGuide.done" + ((Number) step).intValue(), false)) {
                pending.add(step);
            }
        }
        return pending;
    }

    /**
     * Puts the float at the top-right of the visible room area with a 12 dp inset, by handing
     * placeCallFloat a screen point. At density 2.75 the inset is 33 px, so with a visible right
     * edge of 1080 and a 300 px float, local x is 747.
     */
    public final void positionCallFloat() {
        View roomView = findViewById(R.id.room_root);
        if (roomView == null) {
            return;
        }
        int width = roomView.getWidth();
        int height = roomView.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        int floatWidth = callFloat.getWidth();
        int floatHeight = callFloat.getHeight();
        if (floatWidth > 0 && floatHeight > 0) {
            floatPlaceRetries = 0;
            int[] location = new int[2];
            roomView.getLocationOnScreen(location);
            Rect rect = new Rect();
            roomView.getGlobalVisibleRect(rect);
            int top = rect.top - location[1];
            int minY = top < 0 ? 0 : top;
            int right = rect.right - location[0];
            int visibleRight = right <= width ? right : width;
            int margin = (int) (12 * getResources().getDisplayMetrics().density);
            placeCallFloat((float) (visibleRight - floatWidth - margin) + location[0],
                    (float) (minY + margin) + location[1]);
            return;
        }
        // The float may not be laid out yet; retry a few times on the next frame.
        int retries = floatPlaceRetries;
        // At most five retries. After that the float stays wherever its layout left it.
        if (retries < 5) {
            floatPlaceRetries = retries + 1;
            callFloat.post(new MainActivityTask(this, 5));
        } else {
            Log.w("RoomTalk.UI",
                    "\u5c0f\u7a97\u5e03\u5c40\u4e00\u76f4\u4e0d\u5c31\u7eea\uff0c\u6682\u65f6\u4e0d\u5b9a\u4f4d\uff08\u4f1a\u505c\u5728\u9ed8\u8ba4\u4f4d\u7f6e\uff09");
        }
    }

    /**
     * The recording HUD text: a dot, the elapsed time from BatteryHelper.formatDuration, and a
     * hint. The hint switches to the cancel wording while recordLocked is set.
     */
    public final String callStatusLine(long elapsedMs) {
        String string = getString(recordLocked ? R.string.rec_hud_cancel : R.string.rec_hud_slide);
        return "\u25cf " + BatteryHelper.formatDuration(elapsedMs) + " \u00b7 " + string;
    }

    /**
     * Every trust-bar control is derived from peerIsHost, trustNote and trustLevelText, so this
     * must run again after any of them changes, as resetRoomState and setSupportMode do. Kick
     * needs host and a note. Unblock needs host and at least one entry from loadBlockedRooms for
     * this roomId. The whole bar shows for a host or whenever a note exists.
     */
    public final void refreshTrustBar() {
        trustText.setText(trustNote);
        trustText.setVisibility(!StringsKt.isBlank(trustNote) ? View.VISIBLE : View.GONE);
        trustKeep.setVisibility(!"first".equals(trustLevelText) && !"warn".equals(trustLevelText)
                ? View.GONE : View.VISIBLE);
        trustKick.setVisibility(peerIsHost && !StringsKt.isBlank(trustNote) ? View.VISIBLE : View.GONE);
        int unblockVisibility;
        if (peerIsHost) {
            CallSession callSession = session;
            if (callSession.trust.loadBlockedRooms(callSession.roomId).size() > 0) {
                unblockVisibility = View.VISIBLE;
            } else {
                unblockVisibility = View.GONE;
            }
        } else {
            unblockVisibility = View.GONE;
        }
        trustUnblock.setVisibility(unblockVisibility);
        autokickWrap.setVisibility(peerIsHost ? View.VISIBLE : View.GONE);
        // The auto-kick box reads "autokick" from the SharedPreferences held in
        // session.trust.target and defaults to true.
        autokickBox.setChecked(((SharedPreferences) session.trust.target).getBoolean("autokick", true));
        trustBar.setVisibility(peerIsHost || !StringsKt.isBlank(trustNote) ? View.VISIBLE : View.GONE);
    }

    /**
     * Writes "crash-reported.flag" first, so a later launch that finds a crash file skips the
     * dialog and runs TaskRunner on a thread instead. If both the note and the crash text are
     * blank, the crash file and the flag are deleted and nothing is sent. Otherwise the trimmed
     * note and the crash text go to a background thread, with a thanks toast only when a note was
     * typed.
     */
    public final void reportCrash(String crashText, String note) {
        Dialog dialog = crashDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        crashDialog = null;
        try {
            FilesKt.writeText(new File(getFilesDir(), "crash-reported.flag"), "ok", Charsets.UTF_8);
        } catch (Throwable ignored) {
        }
        String trimmed = StringsKt.trim(note).toString();
        if (trimmed.length() == 0 && StringsKt.isBlank(crashText)) {
            try {
                new File(getFilesDir(), "crash-last.txt").delete();
            } catch (Throwable ignored) {
            }
            try {
                new File(getFilesDir(), "crash-reported.flag").delete();
            } catch (Throwable ignored) {
            }
            return;
        }
        if (trimmed.length() > 0) {
            String string = getString(R.string.crash_thanks);
            showToastFor(2600L, string);
        }
        // DispatchRunnable runs on a new thread, off the main thread, and gets the trimmed note
        // and the crash text.
        new Thread(new DispatchRunnable(this, trimmed, crashText, 1)).start();
    }

    /**
     * Returns the UI to the gate and stops room-level work: recording (discarded), playback, the
     * support timeout and bar task, the hold dialog, the wall timer, RoomGuardService and its
     * keep-alive alarm. onCreate calls it before any restore, so the views always start from this
     * state.
     */
    public final void resetRoomState() {
        if (recorder != null) {
            stopVoiceRecording(true);
        }
        stopPlayback();
        setVoiceMode(false);
        cancelSupportTimeout();
        supportBar.removeCallbacks(supportBarHideTask);
        Dialog dialog = holdDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        holdDialog = null;
        hideWallTimer();
        try {
            stopService(new Intent(this, RoomGuardService.class));
        } catch (Throwable ignored) {
        }
        AlarmManager alarmManager = getSystemService(AlarmManager.class);
        if (alarmManager != null) {
            try {
                // AlarmManager.cancel only matches a PendingIntent equal to the scheduled one. The
                // request code 78, the receiver class and the action must therefore match those
                // used when the alarm was set.
                PendingIntent broadcast = PendingIntent.getBroadcast(this, 78,
                        new Intent(this, KeepAliveReceiver.class).setAction("com.dravevio.android.action.KEEP_ALIVE"),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                alarmManager.cancel(broadcast);
                Log.i("RoomTalk.KeepAlive", "\u95f9\u949f\u515c\u5e95\u5df2\u53d6\u6d88");
            } catch (Throwable e) {
                Log.w("RoomTalk.KeepAlive", "\u95f9\u949f\u515c\u5e95\u53d6\u6d88\u5931\u8d25", e);
            }
        }
        // Chat, peer and trust state is wiped here too. refreshTrustBar at the end then hides the
        // trust bar, since peerIsHost is false and the note is empty.
        pendingBubbles.clear();
        supportConnected = false;
        setSupportMode(false);
        screenGate.setVisibility(View.VISIBLE);
        screenRoom.setVisibility(View.GONE);
        screenCall.setVisibility(View.GONE);
        ringOverlay.setVisibility(View.GONE);
        callPaused = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        msgList.removeAllViews();
        msgInput.setText("");
        peerName = "";
        peerInfo.setText(getString(R.string.waiting_peer));
        statusText.setText(getString(R.string.waiting_peer));
        btnFlip.setVisibility(View.GONE);
        peerIsHost = false;
        trustLevelText = "";
        trustNote = "";
        refreshTrustBar();
    }

    /**
     * This shows the gate (passcode) screen in place of the room and call screens. The session is
     * left as it is; resetRoomState does the full return to the gate.
     */
    public final void showJoinScreen() {
        screenGate.setVisibility(View.VISIBLE);
        screenRoom.setVisibility(View.GONE);
        screenCall.setVisibility(View.GONE);
    }

    /**
     * Clears CallRinger's static currentCall before stopping the ring, then runs ActionTask on the
     * main thread.
     */
    public final void startPushListener() {
        CallRinger ringer = CallRinger.INSTANCE;
        CallRinger.currentCall = null;
        ringer.stopRinging(this);
        runOnMain(new ActionTask(this, 6));
    }

    /**
     * The task goes on msgScroll's message queue, so it runs after the layout pass that sizes any
     * bubble just added.
     */
    public final void scrollMessagesToEnd() {
        msgScroll.post(new MainActivityTask(this, 3));
    }

    /**
     * Sends the typed text by one of two routes and clears the box only when the send reported
     * success. A support room sends a "support-msg" JSON over the signal client, but only once
     * supportReady is set. An ordinary room needs a peer id and ready media, then sends a
     * {"t":"msg"} payload through media.sendText. Failures are reported through
     * callSession.activity, which is null after onDestroy.
     */
    public final void sendMessage() {
        try {
            String text = msgInput.getText().toString();
            if (StringsKt.isBlank(text)) {
                return;
            }
            CallSession callSession = session;
            boolean sent = false;
            if (!StringsKt.isBlank(text)) {
                if (callSession.supportRoom) {
                    if (!StringsKt.isBlank(text)) {
                        if (!callSession.supportReady) {
                            MainActivity activity = callSession.activity;
                            if (activity != null) {
                                activity.postInfoMessage("Connecting to support, please wait");
                            }
                        } else {
                            SignalClient signalClient = callSession.signal;
                            if (signalClient != null) {
                                String room = callSession.roomId;
                                String payload = new JSONObject().put("type", "support-msg").put("room", room)
                                        .put("kind", "text").put("text", text).toString();
                                // send returns false when the socket rejects the payload; that
                                // leads to the "Not sent" path below.
                                sent = signalClient.send(payload);
                            }
                            if (sent) {
                                MainActivity activity = callSession.activity;
                                if (activity != null) {
                                    activity.runOnMain(new CrashCleanupTask(activity, text, true));
                                }
                            } else {
                                MainActivity activity = callSession.activity;
                                if (activity != null) {
                                    activity.postInfoMessage("Not sent");
                                }
                            }
                        }
                    }
                } else {
                    CallMedia media;
                    if (callSession.peerId != null && (media = callSession.media).isReady()) {
                        String payload = new JSONObject().put("t", "msg").put("text", text).toString();
                        sent = media.sendText(payload);
                        if (sent) {
                            MainActivity activity = callSession.activity;
                            if (activity != null) {
                                activity.runOnMain(new CrashCleanupTask(activity, text, true));
                            }
                        } else {
                            MainActivity activity = callSession.activity;
                            if (activity != null) {
                                activity.postInfoMessage("Not sent");
                            }
                        }
                    } else {
                        MainActivity activity = callSession.activity;
                        if (activity != null) {
                            activity.postInfoMessage("Not connected to the peer yet");
                        }
                    }
                }
            }
            if (sent) {
                msgInput.setText("");
            }
        } catch (Throwable thrown) {
            // JSONObject.put declares the checked JSONException, so every throwable is rethrown
            // unchecked here.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Swaps the text box for hold-to-talk and flips the toggle's icon and description. Entering
     * voice mode hides the keyboard using the focused view's window token, or msgInput's token
     * when nothing has focus.
     */
    public final void setVoiceMode(boolean voice) {
        this.voiceMode = voice;
        msgInput.setVisibility(!voice ? View.VISIBLE : View.GONE);
        holdTalk.setVisibility(voice ? View.VISIBLE : View.GONE);
        btnVoice.setImageResource(voice ? R.drawable.ic_keyboard : R.drawable.ic_mic);
        btnVoice.setContentDescription(getString(voice ? R.string.switch_to_keyboard : R.string.switch_to_voice));
        if (voice) {
            InputMethodManager inputMethodManager = getSystemService(InputMethodManager.class);
            if (inputMethodManager != null) {
                View currentFocus = getCurrentFocus();
                IBinder windowToken;
                if (currentFocus == null || (windowToken = currentFocus.getWindowToken()) == null) {
                    windowToken = msgInput.getWindowToken();
                }
                inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
            }
        }
    }

    /**
     * Shows the dialog for the step at guideIndex. A missing step (index past the end, or an empty
     * list) reads as 0 and ends the round. The title gets the step number itself and a total of 4
     * or 1, from the same check pendingGuideSteps uses. Skipped steps therefore keep the
     * numbering: with steps 1 and 2 done, the first dialog passes 3 and 4.
     */
    public final void showGuideStep() {
        Integer current = (Integer) CollectionsKt.getOrNull((List) guideSteps, guideIndex);
        int step;
        if (current != null) {
            step = current;
        } else {
            step = 0;
        }
        if (step == 0) {
            finishGuide();
            return;
        }
        int total;
        if (BatteryHelper.hasBatterySettings() || BatteryHelper.hasAutoStart()
                || BatteryHelper.hasBackgroundLock() || BatteryHelper.hasRecentLock()) {
            total = 4;
        } else {
            total = 1;
        }
        // The negative button reads Done on the last step and Next otherwise. Steps [2, 4] at
        // index 1 give 1+1 ≥ 2, so Done.
        boolean lastStep = guideIndex + 1 >= ((List) guideSteps).size();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (step == 1) {
            builder.setTitle(getString(R.string.guide_title_fmt, step, total));
            builder.setMessage("After you switch away, the phone system restricts the app (compresses memory, pauses network), so it drops and reconnects a moment after you leave.\n\nDo this first: stop the system from battery-optimizing this app \u2014 tap the button below, and confirm in the system dialog that appears. No need to dig through Settings.\n\n(Different phones word it differently: Huawei says 'Off', others may say 'Allow', but they all mean the same thing.)");
            BatteryOptimizationListener listener = new BatteryOptimizationListener(this, 0);
            builder.setPositiveButton(R.string.guide_btn_allow_battery, listener);
        } else if (step == 2) {
            builder.setTitle(getString(R.string.guide_title_fmt, step, total));
            String message = BatteryHelper.batteryHint()
                    .concat("\n\n(When the screen is off, the system cuts background network by default; this switch is the exception for apps that need to stay alive.)");
            builder.setMessage(message);
            String buttonText = BatteryHelper.hasBatterySettings() ? "Open battery settings" : "Open app info";
            BatteryOptimizationListener listener = new BatteryOptimizationListener(this, 1);
            builder.setPositiveButton(buttonText, listener);
        } else if (step == 3) {
            builder.setTitle(getString(R.string.guide_title_fmt, step, total));
            String message = BatteryHelper.autoStartHint()
                    .concat("\n\n(Some phones won't let the app jump there for you \u2014 you'll need to tap a couple of times yourself.)");
            builder.setMessage(message);
            BatteryOptimizationListener listener = new BatteryOptimizationListener(this, 2);
            builder.setPositiveButton(R.string.guide_btn_autostart, listener);
        } else {
            builder.setTitle(getString(R.string.guide_title_fmt, step, total));
            builder.setMessage(BatteryHelper.recentLockHint()
                    .concat("\n\n(A locked card won't be swiped away by one-tap cleanup \u2014 without it, the vivo unit we tested was killed by the system after just 10 minutes.)"));
            BatteryOptimizationListener listener = new BatteryOptimizationListener(this, 3);
            builder.setPositiveButton(R.string.guide_btn_got_it, listener);
        }
        int negativeText = lastStep ? R.string.guide_btn_done : R.string.guide_btn_next;
        BatteryOptimizationListener nextListener = new BatteryOptimizationListener(this, 4);
        builder.setNegativeButton(negativeText, nextListener);
        builder.setOnCancelListener(new CancelListener(0, this));
        builder.create().show();
    }

    /**
     * The call screen is shown only when the call is not minimised. The flip button can stay
     * visible here only in video mode, where it is turned on.
     */
    public final void setVideoMode(boolean video) {
        videoCall = video;
        if (callFloat.getVisibility() != View.VISIBLE) {
            screenCall.setVisibility(View.VISIBLE);
        }
        videoStage.setVisibility(video ? View.VISIBLE : View.GONE);
        audioFace.setVisibility(!video ? View.VISIBLE : View.GONE);
        callTitle.setText(peerDisplayName());
        callPeerBig.setText(peerDisplayName());
        callStateText.setText(getString(session.inCall() ? R.string.st_connected : R.string.st_wait));
        callTimerTop.setText("");
        btnCam.setVisibility(video ? View.VISIBLE : View.GONE);
        boolean flipVisible;
        if (video) {
            flipVisible = true;
        } else {
            flipVisible = false;
        }
        btnFlip.setVisibility(!flipVisible ? View.GONE : View.VISIBLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initRenderers();
    }

    /**
     * Shows text in the in-layout toast view. The pending hideToastTask is removed before
     * reposting, so it runs durationMs after the latest call: a second toast 2 s after the first
     * still gets its full 2600 ms. Blank text is ignored and leaves the current toast as it is.
     */
    public final void showToastFor(long durationMs, String text) {
        if (StringsKt.isBlank(text)) {
            return;
        }
        toastView.setText(text);
        toastView.setVisibility(View.VISIBLE);
        MainActivityTask hideTask = hideToastTask;
        toastView.removeCallbacks(hideTask);
        toastView.postDelayed(hideTask, durationMs);
    }

    /**
     * Stores info in pendingUpdate and shows the bar with its versionName filled in.
     */
    public final void showUpdateBar(UpdateInfo info) {
        pendingUpdate = info;
        updateBar.setText(getString(R.string.update_available_fmt, info.versionName));
        updateBar.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing unless a call is active or a call view is already showing. It copies the badge
     * and the current timer text into the float and drops keep-screen-on; restoreFullscreenCall
     * sets that flag again. The task is posted on the float, so it runs after the now-visible
     * float has been laid out.
     */
    public final void minimizeCall() {
        if (!session.inCall()
                && callFloat.getVisibility() != View.VISIBLE
                && screenCall.getVisibility() != View.VISIBLE) {
            return;
        }
        screenCall.setVisibility(View.GONE);
        callFloat.setVisibility(View.VISIBLE);
        // The float badge uses 20 and 11 dp, smaller than the gate's 38/24 and the call screen's
        // 40/26.
        floatBadge.setText(badgeText(20.0F, 11.0F));
        floatTimer.setText(callTimerTop.getText());
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        callFloat.post(new MainActivityTask(this, 9));
        Log.i("RoomTalk.UI", "\u901a\u8bdd\u5df2\u6536\u8d77\u4e3a\u5c0f\u7a97");
    }

    /**
     * Output format 2 and encoder 3 are MPEG-4 with AAC, matching the audio/mp4 type used when the
     * note is sent. A recorder that fails to prepare or start is released; checked exceptions are
     * rethrown unchecked.
     */
    public final MediaRecorder startVoiceRecording(int audioSource, File file) {
        MediaRecorder mediaRecorder = null;
        try {
            // From API 31 the recorder is created through PlatformFactory with this context;
            // earlier versions use the no-argument constructor, which API 31 deprecated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mediaRecorder = PlatformFactory.createMediaRecorder(this);
            } else {
                mediaRecorder = new MediaRecorder();
            }
            mediaRecorder.setAudioSource(audioSource);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // At 64 kbps the audio is about 8 KB per second, so the 600-byte minimum in
            // stopVoiceRecording is well under a second of encoded sound.
            mediaRecorder.setAudioEncodingBitRate(64000);
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
            return mediaRecorder;
        } catch (Throwable thrown) {
            if (mediaRecorder != null) mediaRecorder.release();
            throw sneakyThrow(thrown);
        }
    }

    /**
     * After a permission was denied while no call is active, the call-only resources (the call
     * guard service and the phone-state receiver) are let go.
     */
    public final void releaseIdleResources() {
        // The denial case alone does not stop anything else; recording, playback and the session
        // stay as they are.
        stopCallGuardService();
    }

    public final void postNotice(String text) {
        runOnMain(new CallUiTask(this, text, 3));
    }

    /**
     * Unregisters phoneStateReceiver only when onCallStarted registered it. An
     * IllegalArgumentException from a receiver that is already unregistered is ignored, and the
     * flag resets either way so the next call can register again. The service stop is always sent.
     */
    public final void stopCallGuardService() {
        if (phoneReceiverRegistered) {
            try {
                unregisterReceiver(phoneStateReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            phoneReceiverRegistered = false;
        }
        stopService(new Intent(this, CallGuardService.class));
    }

    /**
     * MediaPlayer.stop throws IllegalStateException in some states, such as never started or in
     * error. stop and release are guarded separately so release still runs. All three playback
     * fields are cleared and the last play icon reset, even when there was no player.
     */
    public final void stopPlayback() {
        MediaPlayer mediaPlayer = this.player;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Throwable ignored) {
            }
            try {
                mediaPlayer.release();
            } catch (Throwable ignored) {
            }
        }
        this.player = null;
        this.playingPath = null;
        ImageView imageView = this.playIcon;
        if (imageView != null) {
            imageView.setImageResource(R.drawable.ic_play);
        }
        this.playIcon = null;
    }

    /**
     * Ends the current recording and decides what happens to it. A note is kept only if not
     * discarded or locked, at least 500 ms long and at least 600 bytes. Its reported duration is
     * capped at 60 000 ms, so 75 s is reported as 60 s. A kept note shows at once as my bubble,
     * then goes out by the support or media route; a note too short is deleted with a toast.
     */
    public final void stopVoiceRecording(boolean discard) {
        MediaRecorder mediaRecorder = this.recorder;
        if (mediaRecorder == null) {
            return;
        }
        this.recorder = null;
        MainActivityTask timerTask = this.recTimerTask;
        if (timerTask != null) {
            recHud.removeCallbacks(timerTask);
        }
        this.recTimerTask = null;
        recHud.removeCallbacks(recTicker);
        recHud.setVisibility(View.GONE);
        holdTalk.setBackgroundResource(R.drawable.hold_talk_bg);
        holdTalk.setTextColor(getColor(R.color.text_primary));
        holdTalk.setText(getString(R.string.hold_talk));
        // The elapsed time is taken before stop and release, so the time spent tearing down the
        // recorder does not count.
        long elapsed = SystemClock.elapsedRealtime() - recordStart;
        File file = this.voiceFile;
        this.voiceFile = null;
        boolean dropRecording = discard || this.recordLocked;
        this.recordLocked = false;
        // MediaRecorder.stop throws when no valid data was captured, for example right after
        // start. That is swallowed, and the length and size checks below then drop the note.
        try {
            mediaRecorder.stop();
        } catch (Throwable ignored) {
        }
        try {
            mediaRecorder.release();
        } catch (Throwable ignored) {
        }
        if (file == null) {
            return;
        }
        if (dropRecording) {
            file.delete();
            return;
        }
        if (elapsed >= 500L && file.length() >= 600L) {
            long duration = Math.min(elapsed, 60000L);
            String absolutePath = file.getAbsolutePath();
            appendVoiceMessage(absolutePath, duration, true);
            CallSession callSession = session;
            if (callSession.supportRoom) {
                String voicePath = file.getAbsolutePath();
                // A support note needs supportReady. Without it, the handler is told false at
                // once, just as if the upload had failed.
                BooleanResultHandler resultHandler = new BooleanResultHandler(this, 1);
                if (!callSession.supportReady) {
                    MainActivity activity = callSession.activity;
                    if (activity != null) {
                        activity.postInfoMessage("Connecting to support, please wait");
                    }
                    resultHandler.onResult(Boolean.FALSE);
                } else {
                    // The upload runs on its own thread named rt-support-voice, because it reads
                    // and sends the whole file.
                    new Thread(new VoiceNoteSender(voicePath, callSession, duration, resultHandler), "rt-support-voice").start();
                }
            } else {
                long length = file.length();
                String voicePath = file.getAbsolutePath();
                // Ordinary rooms use sendMedia with kind "voice", an empty name, type audio/mp4,
                // the file length and the capped duration.
                callSession.sendMedia("voice", "", "audio/mp4", length, duration, voicePath, new BooleanResultHandler(this, 2));
            }
            return;
        }
        file.delete();
        String string = getString(R.string.voice_too_short);
        showToastFor(2600L, string);
    }

    /**
     * Can be called repeatedly. With nothing pending, it only leaves the field null.
     */
    public final void cancelSupportTimeout() {
        HudTimerRunnable runnable = supportTimeout;
        if (runnable != null) {
            supportBar.removeCallbacks(runnable);
        }
        supportTimeout = null;
    }

    public final void hideWallTimer() {
        wallTimer.setVisibility(View.GONE);
    }

    /**
     * Gives a dialog the card look used in this activity: a transparent window so the content's
     * own background shows, 86% of screen width, resizing for the keyboard, and a 50% dim behind.
     * The show listener gets both the dialog and this activity.
     */
    public final void styleDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.86F), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.5F);
        }
        dialog.setOnShowListener(new DialogShowListener(dialog, this));
    }

    public final void postInfoMessage(String text) {
        runOnMain(new CallUiTask(this, text, 1));
    }

    /**
     * Runs inline when already on the main looper, so a UI-thread caller sees the effect before it
     * returns. From any other thread, the action is queued through runOnUiThread, wrapped in
     * DeferredTask.
     */
    public final void runOnMain(Function0 action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.invoke();
        } else {
            runOnUiThread(new DeferredTask(1, action));
        }
    }

    public final void setMicState(boolean on) {
        setToggleIcon(btnMic, on, R.drawable.ic_mic, R.drawable.ic_mic_off);
    }

    /**
     * Builds a text bubble with 13×9 dp padding, at most 78% of screen width, with a long-press
     * copy listener, and wraps it so it sits on the side chosen by mine. Only my bubbles in
     * support rooms are queued in pendingBubbles.
     */
    public final void appendTextMessage(String text, boolean mine) {
        float density = getResources().getDisplayMetrics().density;
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(15.0F);
        view.setTextColor(getColor(mine ? R.color.on_accent : R.color.text_primary));
        view.setBackgroundResource(mine ? R.drawable.bubble_mine : R.drawable.bubble_peer);
        int horizontal = (int) (13 * density);
        int vertical = (int) (9 * density);
        view.setPadding(horizontal, vertical, horizontal, vertical);
        view.setMaxWidth((int) (view.getResources().getDisplayMetrics().widthPixels * 0.78F));
        view.setOnLongClickListener(new CopyLongClickListener(this, text));
        LinearLayout layout = wrapBubble(view, mine);
        msgList.addView(layout);
        if (mine && session.supportRoom) {
            pendingBubbles.addLast(layout);
        }
        scrollMessagesToEnd();
    }

    /**
     * Shows the current audio route on the speaker button. The white tint and full alpha match
     * setToggleIcon's look.
     */
    public final void applySpeakerRoute(AudioRoute route) {
        // Route ordinals 0 to 2 map to an icon, background and description. Any other value throws
        // NoWhenBranchMatchedException.
        int ordinal = route.ordinal();
        Triple icon;
        if (ordinal == 0) {
            icon = new Triple(R.drawable.ic_speaker_ear, R.drawable.btn_round_dim, R.string.speaker_earpiece);
        } else if (ordinal == 1) {
            icon = new Triple(R.drawable.ic_speaker, R.drawable.btn_round_on, R.string.speaker_on);
        } else if (ordinal == 2) {
            icon = new Triple(R.drawable.ic_speaker_mute, R.drawable.btn_round_off, R.string.speaker_mute);
        } else {
            throw new NoWhenBranchMatchedException();
        }
        int iconRes = ((Number) icon.getFirst()).intValue();
        int backgroundRes = ((Number) icon.getSecond()).intValue();
        int descriptionRes = ((Number) icon.getThird()).intValue();
        btnSpeaker.setImageResource(iconRes);
        btnSpeaker.setBackgroundResource(backgroundRes);
        btnSpeaker.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        btnSpeaker.setAlpha(1.0F);
        btnSpeaker.setContentDescription(getString(descriptionRes));
    }

    /**
     * Back works in layers: it first shrinks a full-screen call to the float, then leaves the
     * room, and runs the default behaviour only from the gate.
     */
    @Override
    public final void onBackPressed() {
        if (screenCall.getVisibility() == View.VISIBLE) {
            minimizeCall();
        } else if (screenRoom.getVisibility() == View.VISIBLE) {
            session.leave();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The order matters. The crash handler goes in before anything else can throw, the views are
     * bound before resetRoomState touches them, and the session exists before a saved room is
     * restored. After that it looks for a crash left by the last run, registers the download
     * receiver and starts a background thread named rt-update.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        // The static flag in KeepAliveScheduler installs the handler once per process, so a
        // recreated activity does not chain a second CrashHandler over the first. The previous
        // default handler is passed to the new one.
        if (!KeepAliveScheduler.crashHandlerInstalled) {
            KeepAliveScheduler.crashHandlerInstalled = true;
            Context applicationContext = getApplicationContext();
            Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(applicationContext, previousHandler));
        }
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        // From API 27, ScreenWakeHelper is used, because that release replaced these window flags
        // with activity methods. Older versions set the flags directly, so the activity can show
        // over the lock screen and wake the display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ScreenWakeHelper.showOverLockMain(this);
            ScreenWakeHelper.turnScreenOnMain(this);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        screenGate = findViewById(R.id.screen_gate);
        screenRoom = findViewById(R.id.screen_room);
        screenCall = findViewById(R.id.screen_call);
        ringOverlay = findViewById(R.id.ringOverlay);
        toastView = (TextView) findViewById(R.id.toast_view);
        passInput = (EditText) findViewById(R.id.pass_input);
        passToggle = (TextView) findViewById(R.id.pass_toggle);
        gateBadge = (TextView) findViewById(R.id.gate_badge);
        callBadge = (TextView) findViewById(R.id.call_badge);
        TextView gateTitle = (TextView) findViewById(R.id.gate_title);
        gateDigitHint = (TextView) findViewById(R.id.gate_digit_hint);
        gateVersion = (TextView) findViewById(R.id.gate_version);
        peerInfo = (TextView) findViewById(R.id.peer_info);
        statusText = (TextView) findViewById(R.id.status_text);
        msgList = (LinearLayout) findViewById(R.id.msg_list);
        msgScroll = (ScrollView) findViewById(R.id.msg_scroll);
        msgInput = (EditText) findViewById(R.id.msg_input);
        btnVoice = (ImageView) findViewById(R.id.btn_voice);
        btnAttach = (ImageView) findViewById(R.id.btn_attach);
        holdTalk = (TextView) findViewById(R.id.hold_talk);
        recHud = (TextView) findViewById(R.id.rec_hud);
        trustBar = findViewById(R.id.trust_bar);
        trustText = (TextView) findViewById(R.id.trust_text);
        trustKeep = (TextView) findViewById(R.id.trust_keep);
        trustKick = (TextView) findViewById(R.id.trust_kick);
        trustUnblock = (TextView) findViewById(R.id.trust_unblock);
        autokickWrap = findViewById(R.id.autokick_wrap);
        autokickBox = (CheckBox) findViewById(R.id.autokick_box);
        supportBar = findViewById(R.id.support_bar);
        supportQr = findViewById(R.id.support_qr);
        wallTimer = (TextView) findViewById(R.id.wall_timer);
        supportAgent = (TextView) findViewById(R.id.support_agent);
        supportTimer = (TextView) findViewById(R.id.support_timer);
        videoStage = findViewById(R.id.video_stage);
        audioFace = findViewById(R.id.audio_face);
        renderBig = (SurfaceViewRenderer) findViewById(R.id.render_big);
        renderSmall = (SurfaceViewRenderer) findViewById(R.id.render_small);
        callTitle = (TextView) findViewById(R.id.call_title);
        callTimerTop = (TextView) findViewById(R.id.call_timer_top);
        callPeerBig = (TextView) findViewById(R.id.call_peer_big);
        callStateText = (TextView) findViewById(R.id.call_state);
        btnMic = (ImageView) findViewById(R.id.btn_mic);
        btnCam = (ImageView) findViewById(R.id.btn_cam);
        btnFlip = (ImageView) findViewById(R.id.btn_flip);
        btnSpeaker = (ImageView) findViewById(R.id.btn_speaker);
        btnShrinkCall = (ImageView) findViewById(R.id.btn_shrink_call);
        callFloat = findViewById(R.id.call_float);
        floatBadge = (TextView) findViewById(R.id.float_badge);
        floatTimer = (TextView) findViewById(R.id.float_timer);
        floatHangup = (ImageView) findViewById(R.id.float_hangup);
        floatMic = (ImageView) findViewById(R.id.float_mic);
        ringTitle = (TextView) findViewById(R.id.ringNameLabel);
        ringSubtitle = (TextView) findViewById(R.id.ringTypeLabel);
        updateBar = (TextView) findViewById(R.id.update_bar);
        // Each ClickHandler below gets a different int, and together they cover 0 to 26 exactly
        // once.
        findViewById(R.id.enter_room).setOnClickListener(new ClickHandler(this, 0));
        passInput.setOnEditorActionListener(new EditorActionListener(this, 0));
        passToggle.setOnClickListener(new ClickHandler(this, 19));
        // passVisible starts false, so the passcode input starts masked.
        updatePasswordVisibility();
        passToggle.setText(getString(R.string.show));
        findViewById(R.id.link_change_bridge).setOnClickListener(new ClickHandler(this, 20));
        trustKeep.setOnClickListener(new ClickHandler(this, 21));
        trustKick.setOnClickListener(new ClickHandler(this, 22));
        trustUnblock.setOnClickListener(new ClickHandler(this, 23));
        autokickWrap.setOnClickListener(new ClickHandler(this, 24));
        findViewById(R.id.btn_send).setOnClickListener(new ClickHandler(this, 25));
        msgInput.setOnEditorActionListener(new EditorActionListener(this, 1));
        btnVoice.setOnClickListener(new ClickHandler(this, 1));
        btnAttach.setOnClickListener(new ClickHandler(this, 2));
        holdTalk.setOnTouchListener(new VoiceRecordTouchListener(this));
        findViewById(R.id.btn_call).setOnClickListener(new ClickHandler(this, 3));
        findViewById(R.id.btn_video).setOnClickListener(new ClickHandler(this, 4));
        btnMic.setOnClickListener(new ClickHandler(this, 5));
        btnCam.setOnClickListener(new ClickHandler(this, 6));
        btnFlip.setOnClickListener(new ClickHandler(this, 7));
        btnSpeaker.setOnClickListener(new ClickHandler(this, 8));
        findViewById(R.id.btn_hangup).setOnClickListener(new ClickHandler(this, 9));
        btnShrinkCall.setOnClickListener(new ClickHandler(this, 10));
        ActionTask floatTapAction = new ActionTask(this, 5);
        int scaledTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        // DragTouchListener gets the system touch slop and floatTapAction, so moves within the
        // slop are not treated as a drag.
        callFloat.setOnTouchListener(new DragTouchListener(this, scaledTouchSlop, floatTapAction));
        floatBadge.setOnClickListener(new ClickHandler(this, 11));
        floatHangup.setOnClickListener(new ClickHandler(this, 12));
        floatMic.setOnClickListener(new ClickHandler(this, 13));
        renderBig.setOnClickListener(new ClickHandler(this, 14));
        renderSmall.setOnClickListener(new ClickHandler(this, 15));
        findViewById(R.id.ringAcceptButton).setOnClickListener(new ClickHandler(this, 16));
        findViewById(R.id.ringRejectButton).setOnClickListener(new ClickHandler(this, 17));
        updateBar.setOnClickListener(new ClickHandler(this, 18));
        gateVersion.setText(getString(R.string.gate_version_fmt, "1.0.1"));
        gateVersion.setOnClickListener(new ClickHandler(this, 26));
        gateBadge.setText(badgeText(38.0F, 24.0F));
        callBadge.setText(badgeText(40.0F, 26.0F));
        String hint = getString(R.string.gate_digit_hint);
        SpannableString hintSpan = new SpannableString(hint);
        // A ClickableSpan only receives taps when the TextView has LinkMovementMethod, which is
        // set on the next lines.
        hintSpan.setSpan(new ClickableLinkSpan(this), 0, hint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        gateDigitHint.setText(hintSpan);
        gateDigitHint.setMovementMethod(LinkMovementMethod.getInstance());
        CallRinger.createCallChannel(this);
        (session = new CallSession(this)).activity = this;
        // Runs before any restore, so the gate is the default and the room screen appears only
        // when a saved passcode exists.
        resetRoomState();
        // After recreation, a non-blank passcode saved by onSaveInstanceState reopens the same
        // kind of room and restarts the session.
        if (bundle != null) {
            String savedPass = bundle.getString("rt.roomPass");
            if (savedPass != null && !StringsKt.isBlank(savedPass)) {
                Log.i("RoomTalk.UI",
                        "\u91cd\u5efa\u540e\u81ea\u52a8\u56de\u5230\u623f\u95f4\uff08"
                        + (bundle.getBoolean("rt.roomSupport", false) ? "\u5ba2\u670d\u623f" : "\u666e\u901a\u623f")
                        + "\uff09");
                showRoomScreen(bundle.getBoolean("rt.roomSupport", false));
                session.startSession(savedPass);
            }
        }
        // A crash file that is missing, unreadable or blank counts as no crash.
        File crashFile = new File(getFilesDir(), "crash-last.txt");
        String crashText = null;
        if (crashFile.exists()) {
            try {
                InputStreamReader reader = new InputStreamReader(new FileInputStream(crashFile), Charsets.UTF_8);
                String text;
                try {
                    text = TextStreamsKt.readText(reader);
                } catch (Throwable e) {
                    // The reader is closed on both paths. On failure, closeFinally attaches any
                    // close error to the original exception, which is then thrown and ignored
                    // below.
                    CloseableKt.closeFinally(reader, e);
                    throw e;
                }
                CloseableKt.closeFinally(reader, null);
                if (!StringsKt.isBlank(text)) {
                    crashText = text;
                }
            } catch (Throwable ignored) {
            }
        }
        if (crashText != null) {
            boolean alreadyReported = false;
            try {
                alreadyReported = new File(getFilesDir(), "crash-reported.flag").exists();
            } catch (Throwable ignored) {
            }
            // The flag from reportCrash means the user already answered this crash, so no dialog
            // is shown and the crash text goes to TaskRunner on a background thread.
            if (alreadyReported) {
                new Thread(new TaskRunner(this, 3, crashText)).start();
            } else {
                // Builds the crash dialog by hand: a header with the title and a close button, the
                // explanation, a 3 to 6 line note box and a send button. The close button, the
                // send button and the cancel listener each get the crash text.
                float density = getResources().getDisplayMetrics().density;
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setBackgroundResource(R.drawable.dialog_card_bg);
                int sidePadding = (int) (20 * density);
                layout.setPadding(sidePadding, (int) (6 * density), sidePadding, (int) (18 * density));
                ImageView closeButton = new ImageView(this);
                closeButton.setImageResource(R.drawable.ic_close);
                closeButton.setImageTintList(ColorStateList.valueOf(getColor(R.color.muted)));
                closeButton.setContentDescription(getString(R.string.crash_close));
                int closePadding = (int) (7 * density);
                closeButton.setPadding(closePadding, closePadding, closePadding, closePadding);
                int closeSize = (int) (38 * density);
                closeButton.setLayoutParams(new LinearLayout.LayoutParams(closeSize, closeSize));
                closeButton.setOnClickListener(new DialogActionListener(this, crashText));
                TextView title = new TextView(this);
                title.setText(getString(R.string.crash_title));
                title.setTextSize(17.0F);
                title.setTypeface(title.getTypeface(), 1);
                title.setTextColor(getColor(R.color.text_primary));
                title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                LinearLayout header = new LinearLayout(this);
                header.setOrientation(LinearLayout.HORIZONTAL);
                header.setGravity(Gravity.CENTER_VERTICAL);
                header.addView(title);
                header.addView(closeButton);
                layout.addView(header);
                TextView body = new TextView(this);
                body.setText(getString(R.string.crash_body));
                body.setTextSize(14.0F);
                body.setTextColor(getColor(R.color.muted));
                body.setLineSpacing((int) (5 * density), 1.0F);
                LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                bodyParams.topMargin = (int) (2 * density);
                body.setLayoutParams(bodyParams);
                layout.addView(body);
                EditText noteInput = new EditText(this);
                noteInput.setHint(getString(R.string.crash_hint));
                noteInput.setTextSize(14.0F);
                noteInput.setMinLines(3);
                noteInput.setMaxLines(6);
                noteInput.setGravity(Gravity.START | Gravity.TOP);
                noteInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                noteInput.setBackgroundResource(R.drawable.input_bg);
                noteInput.setTextColor(getColor(R.color.text_primary));
                noteInput.setHintTextColor(getColor(R.color.muted));
                int inputHorizontal = (int) (12 * density);
                int inputVertical = (int) (10 * density);
                noteInput.setPadding(inputHorizontal, inputVertical, inputHorizontal, inputVertical);
                LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int gap = (int) (14 * density);
                inputParams.topMargin = gap;
                noteInput.setLayoutParams(inputParams);
                layout.addView(noteInput);
                TextView sendButton = new TextView(this);
                sendButton.setText(getString(R.string.crash_send));
                sendButton.setTextSize(15.0F);
                sendButton.setGravity(Gravity.CENTER);
                sendButton.setTextColor(getColor(R.color.on_accent));
                sendButton.setBackgroundResource(R.drawable.primary_btn_bg);
                sendButton.setClickable(true);
                sendButton.setFocusable(true);
                LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (46 * density));
                sendParams.topMargin = gap;
                sendButton.setLayoutParams(sendParams);
                sendButton.setOnClickListener(new MessageClickHandler(this, crashText, noteInput, 1));
                layout.addView(sendButton);
                Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(1);
                dialog.setContentView(layout);
                // Touching outside does not dismiss it. Back still cancels it and runs
                // MessageCancelListener.
                dialog.setCanceledOnTouchOutside(false);
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    window.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.88F), ViewGroup.LayoutParams.WRAP_CONTENT);
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    window.setDimAmount(0.5F);
                }
                dialog.setOnCancelListener(new MessageCancelListener(this, crashText));
                dialog.show();
                // Kept so reportCrash can dismiss it.
                crashDialog = dialog;
            }
        }
        // Export flags for runtime receivers exist from API 33, so newer versions register through
        // NotificationChannelHelper.registerCallReceiver and older ones through the plain overload.
        IntentFilter filter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        int sdk = Build.VERSION.SDK_INT;
        EventReceiver receiver = this.downloadReceiver;
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            NotificationChannelHelper.registerCallReceiver(this, receiver, filter);
        } else {
            registerReceiver(receiver, filter);
        }
        new Thread(new MainActivityTask(this, 4), "rt-update").start();
    }

    /**
     * Releases what the activity owns, then the session's network and media objects. The session
     * loses its activity reference before stopAll, so its callbacks during teardown find null and
     * skip UI work. Each WebRTC release is guarded and followed by nulling its field, so one
     * failure does not skip the rest.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(downloadReceiver);
        } catch (Throwable ignored) {
        }
        stopCallGuardService();
        if (this.recorder != null) {
            stopVoiceRecording(true);
        }
        stopPlayback();
        cancelSupportTimeout();
        supportBar.removeCallbacks(supportBarHideTask);
        Dialog dialog = holdDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        holdDialog = null;
        CallMedia media = session.media;
        // Renderers go back through media.releaseRenderer before the media fields are nulled.
        // Clearing renderersReady lets a new instance initialise fresh ones.
        SurfaceViewRenderer bigRenderer = media.bigRenderer;
        if (bigRenderer != null) {
            media.releaseRenderer(bigRenderer);
        }
        SurfaceViewRenderer smallRenderer = media.smallRenderer;
        if (smallRenderer != null) {
            media.releaseRenderer(smallRenderer);
        }
        media.bigRenderer = null;
        media.smallRenderer = null;
        renderersReady = false;
        CallSession callSession = session;
        callSession.activity = null;
        callSession.stopAll();
        // Cancel the session's coroutine scope.
        CoroutineScope scope = callSession.scope;
        CoroutineScopeKt.cancel(scope, null);
        // The client's flags are cleared and every pending message on its handler removed before
        // the socket is taken out and closed with code 1000, the WebSocket normal-closure code.
        SignalClient signalClient = callSession.signal;
        if (signalClient != null) {
            signalClient.active = false;
            signalClient.reconnectPending = false;
            signalClient.heartbeatAcked = false;
            signalClient.mainHandler.removeCallbacksAndMessages(null);
            signalClient.primaryProvider = null;
            signalClient.eventSink = null;
            signalClient.resetHook = null;
            WebSocket socket = signalClient.socket;
            signalClient.socket = null;
            if (socket != null) {
                try {
                    socket.close(1000, "client-close");
                } catch (Throwable ignored) {
                }
            }
        }
        callSession.signal = null;
        CallMedia callMedia = callSession.media;
        // Capture stops and the peer closes before the helper, factory, audio module and EGL base
        // are disposed, in that order.
        callMedia.stopCapture();
        callMedia.closePeer();
        try {
            SurfaceTextureHelper surfaceTextureHelper = callMedia.surfaceTextureHelper;
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
            }
        } catch (Throwable ignored) {
        }
        callMedia.surfaceTextureHelper = null;
        try {
            PeerConnectionFactory factory = callMedia.factory;
            if (factory != null) {
                factory.dispose();
            }
        } catch (Throwable ignored) {
        }
        callMedia.factory = null;
        try {
            AudioDeviceModule audioDeviceModule = callMedia.audioDeviceModule;
            if (audioDeviceModule != null) {
                audioDeviceModule.release();
            }
        } catch (Throwable ignored) {
        }
        callMedia.audioDeviceModule = null;
        try {
            EglBase eglBase = callMedia.eglBase;
            if (eglBase != null) {
                eglBase.release();
            }
        } catch (Throwable ignored) {
        }
        callMedia.eglBase = null;
    }

    /**
     * Handles intents carrying ring.answer or ring.reject that arrive at the running activity. The
     * ring stops first, then the matching ActionTask runs on the main thread. setIntent makes
     * getIntent return this newest intent.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getBooleanExtra("ring.answer", false)) {
            CallRinger.INSTANCE.stopRinging(this);
            runOnMain(new ActionTask(this, 3));
        } else if (intent.getBooleanExtra("ring.reject", false)) {
            CallRinger.INSTANCE.stopRinging(this);
            runOnMain(new ActionTask(this, 4));
        }
    }

    /**
     * Marks the session foreground and disconnects a dropped signal link. It then completes a
     * guide step the user just came back from and opens a guide or checklist if reconnects rose.
     * Finally it silences alerts and vibration and lets the task appear in recents again when it
     * had been hidden.
     */
    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        CallSession callSession = session;
        callSession.backgrounded = false;
        NetworkWatcher networkWatcher = callSession.networkWatcher;
        if (networkWatcher != null) {
            networkWatcher.setBackground(false);
        }
        callSession.refreshBackgroundState();
        SignalClient signalClient = session.signal;
        // Only for a joined room (non-empty roomId) whose socket is down and that is either
        // inactive or waiting to reconnect. disconnect is called at once instead of waiting for
        // the heartbeat to notice.
        if (signalClient != null && session.roomId.length() != 0 && !signalClient.isConnected()
                && (!signalClient.active || signalClient.reconnectPending)) {
            Log.i("RoomTalk.Session",
                    "\u56de\u524d\u53f0\u53d1\u73b0\u8fde\u63a5\u5df2\u65ad \u2192 \u7acb\u523b\u91cd\u63e1\uff08\u4e0d\u7b49\u5fc3\u8df3\uff09");
            signalClient.disconnect();
        }
        if (guideReturnPending) {
            guideReturnPending = false;
            Integer current = (Integer) CollectionsKt.getOrNull((List) guideSteps, guideIndex);
            int step;
            if (current != null) {
                step = current;
            } else {
                step = 0;
            }
            // Step 1 counts as done only if the battery exemption is now granted, with a toast
            // either way. Steps 2 to 4 are marked done just by returning. The guide moves on in
            // every case.
            if (step != 0) {
                if (step == 1) {
                    PowerManager powerManager = getSystemService(PowerManager.class);
                    boolean ignoring;
                    if (powerManager == null) {
                        ignoring = false;
                    } else {
                        ignoring = powerManager.isIgnoringBatteryOptimizations(getPackageName());
                    }
                    showToastFor(2600L, ignoring ? "Step 1 done \u2713 battery optimization allowed"
                            : "No authorization needed, later steps work the same");
                    if (ignoring) {
                        markGuideDone(1);
                    }
                } else if (step == 2) {
                    markGuideDone(2);
                } else if (step == 3) {
                    markGuideDone(3);
                } else if (step == 4) {
                    markGuideDone(4);
                }
                nextGuideStep();
            }
        }
        SignalClient currentSignal = session.signal;
        long reconnects;
        if (currentSignal != null) {
            reconnects = currentSignal.reconnectCount;
        } else {
            reconnects = 0L;
        }
        // The base moves up before anything opens, so the same count never triggers twice: a count
        // of 3 against a base of 2 sets the base to 3 and checks once.
        if (reconnects > lastVerifyBase) {
            lastVerifyBase = reconnects;
            if (!maybeShowGuide(false)) {
                SharedPreferences sharedPreferences = getSharedPreferences("rt.hint", Context.MODE_PRIVATE);
                // The checklist needs all of these: not silenced, nothing else showing, no call,
                // not on the gate, every step done, and a stored verifyBase. A stored -1 means no
                // round has finished yet. With verifyBase 4 and a count of 6, drops is 2 and it
                // opens.
                if (!sharedPreferences.getBoolean("rt.bgGuide.silent", false) && !guideShowing
                        && !session.inCall()
                        && screenCall.getVisibility() != View.VISIBLE
                        && callFloat.getVisibility() != View.VISIBLE
                        && screenGate.getVisibility() != View.VISIBLE
                        && pendingGuideSteps().isEmpty()) {
                    long verifyBase = sharedPreferences.getLong("rt.bgGuide.verifyBase", -1L);
                    if (verifyBase >= 0L) {
                        long drops = reconnects - verifyBase;
                        if (drops >= 2L) {
                            guideShowing = true;
                            Log.i("RoomTalk.UI",
                                    "\u5f15\u5bfc\u540e\u4ecd\u6389\u7ebf " + drops
                                    + " \u6b21 \u2192 \u7ed9\u4e00\u6b21\u81ea\u67e5\u6e05\u5355");
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Still disconnected in the background?");
                            String message = "After following the guide you still dropped " + drops
                                    + " times \u2014 one setting didn't take.\n\nCheck these three items one by one (the system won't tell the app which one is off \u2014 only you can see):\n\n1) Battery optimization: "
                                    + BatteryHelper.batteryHint() + "\n2) Auto-start / background run: " + BatteryHelper.autoStartHint()
                                    + "\n3) Recent-app lock: " + BatteryHelper.recentLockHint()
                                    + "\n\nThe most common ones are 1) and 3) \u2014 especially the recent-app lock; without it, a one-tap cleanup will swipe you away.";
                            builder.setMessage(message);
                            SilentGuideClickListener checkListener = new SilentGuideClickListener(sharedPreferences, 0);
                            builder.setPositiveButton("I'll check", checkListener);
                            SilentGuideClickListener silenceListener = new SilentGuideClickListener(sharedPreferences, 1);
                            builder.setNegativeButton(R.string.guide_btn_got_it, silenceListener);
                            builder.setOnCancelListener(new CancelListener(1, sharedPreferences));
                            // Every way out of the checklist closes it, and the guide may open again.
                            builder.setOnDismissListener(dialog -> guideShowing = false);
                            builder.create().show();
                        }
                    }
                }
            }
        }
        // Returning to the app silences any alert sound and vibration. The vibrator comes from
        // VibratorManager on API 31 and later, and from the older "vibrator" service before that.
        AlertSounds.instance.stopAlert();
        Vibrator defaultVibrator;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = getSystemService(VibratorManager.class);
            if (vibratorManager != null) {
                defaultVibrator = vibratorManager.getDefaultVibrator();
            } else {
                defaultVibrator = null;
            }
        } else {
            Object service = getSystemService("vibrator");
            if (service instanceof Vibrator) {
                defaultVibrator = (Vibrator) service;
            } else {
                defaultVibrator = null;
            }
        }
        if (defaultVibrator != null) {
            try {
                defaultVibrator.cancel();
            } catch (Throwable ignored) {
            }
        }
        // The flag is cleared before the call, so a failure is not retried on the next resume.
        // Only the first app task is changed.
        if (excludedFromRecents) {
            excludedFromRecents = false;
            try {
                ActivityManager activityManager = getSystemService(ActivityManager.class);
                if (activityManager != null) {
                    List appTasks = activityManager.getAppTasks();
                    if (appTasks != null) {
                        ActivityManager.AppTask task = (ActivityManager.AppTask) (!appTasks.isEmpty() ? appTasks.get(0)
                                : null);
                        if (task != null) {
                            task.setExcludeFromRecents(false);
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Saves only a non-blank passcode together with the room type, under the two keys onCreate
     * reads back.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String passcode = session.passcode;
        if (!StringsKt.isBlank(passcode)) {
            outState.putString("rt.roomPass", passcode);
            outState.putBoolean("rt.roomSupport", session.supportRoom);
        }
    }

    /**
     * Mirrors onResume: the session and the network watcher are told the app is now in the
     * background.
     */
    @Override
    public final void onStop() {
        super.onStop();
        resumed = false;
        CallSession callSession = session;
        callSession.backgrounded = true;
        NetworkWatcher networkWatcher = callSession.networkWatcher;
        if (networkWatcher != null) {
            networkWatcher.setBackground(true);
        }
        callSession.refreshBackgroundState();
    }

    /**
     * A file bubble. The row is itself the bubble and carries its own side gravity (newBubbleRow
     * with standalone true), so it is added without wrapBubble. The name is cut in the middle over
     * two lines at half the screen width. A tap hands path and name to MessageClickHandler. File
     * bubbles are never queued in pendingBubbles.
     */
    public final void appendFileMessage(String path, String name, long size, boolean mine) {
        float density = getResources().getDisplayMetrics().density;
        int color = getColor(mine ? R.color.on_accent : R.color.text_primary);
        LinearLayout layout = newBubbleRow(mine, true);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_file);
        icon.setImageTintList(ColorStateList.valueOf(color));
        int iconSize = (int) (26 * density);
        icon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
        TextView nameView = new TextView(this);
        nameView.setText(name);
        nameView.setTextSize(15.0F);
        nameView.setTextColor(color);
        nameView.setMaxLines(2);
        nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        nameView.setMaxWidth((int) (nameView.getResources().getDisplayMetrics().widthPixels * 0.5F));
        TextView sizeView = new TextView(this);
        sizeView.setText(BatteryHelper.formatSize(size));
        sizeView.setTextSize(12.0F);
        sizeView.setTextColor(color);
        sizeView.setAlpha(0.75F);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginStart((int) (10 * density));
        column.setLayoutParams(params);
        column.addView(nameView);
        column.addView(sizeView);
        layout.addView(icon);
        layout.addView(column);
        layout.setContentDescription(name);
        layout.setOnClickListener(new MessageClickHandler(this, path, name, 0));
        msgList.addView(layout);
        scrollMessagesToEnd();
    }

    /**
     * An overload taking a callback rather than a request code. If every permission is already
     * granted, the action runs at once. Otherwise it is stored and only the missing permissions
     * are requested. A second request before the first result replaces the stored action.
     */
    public final void requestPermissions(String[] permissions, Function0 action) {
        ArrayList missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != 0) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            action.invoke();
            return;
        }
        pendingPermissionAction = action;
        Object[] request = missing.toArray(new String[0]);
        permissionLauncher.launch(request);
    }

    /**
     * A voice bubble whose width grows with length: 28 dp plus 1.6 dp per second, up to 60 s. At
     * density 2, a 10 s note is 56 + 32 = 88 px, and anything over 60 s stops at 56 + 192 = 248
     * px. The row is wrapped by wrapBubble, and only the wrapper is queued in support rooms.
     */
    public final void appendVoiceMessage(String path, long durationMs, boolean mine) {
        float density = getResources().getDisplayMetrics().density;
        int color = getColor(mine ? R.color.on_accent : R.color.text_primary);
        LinearLayout layout = newBubbleRow(mine, false);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_play);
        icon.setImageTintList(ColorStateList.valueOf(color));
        int iconSize = (int) (18 * density);
        icon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
        int bubbleWidth = (int) (28 * density) + (int) (density * 1.6 * (Math.min(durationMs, 60000L) / 1000.0));
        TextView durationView = new TextView(this);
        durationView.setText(BatteryHelper.formatDuration(durationMs));
        durationView.setTextSize(15.0F);
        durationView.setTextColor(color);
        durationView.setGravity(Gravity.CENTER_VERTICAL);
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(bubbleWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginStart((int) (8 * density));
        durationView.setLayoutParams(params);
        layout.addView(icon);
        layout.addView(durationView);
        layout.setContentDescription(getString(R.string.voice_message));
        layout.setOnClickListener(new MessageClickHandler(this, path, icon, 2));
        LinearLayout wrapper = wrapBubble(layout, mine);
        msgList.addView(wrapper);
        if (mine && session.supportRoom) {
            pendingBubbles.addLast(wrapper);
        }
        scrollMessagesToEnd();
    }

    /**
     * A vertical wrapper with a 7 dp top margin and a side gravity picked by mine. The wrapper,
     * not the bubble inside it, is what goes into msgList and pendingBubbles.
     */
    public final LinearLayout wrapBubble(View view, boolean mine) {
        float density = getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = mine ? 8388613 : 8388611;
        params.topMargin = (int) (7 * density);
        layout.setLayoutParams(params);
        layout.addView(view);
        return layout;
    }

    /**
     * Shows the next step, or ends the round when the current step is the last one.
     */
    public final void nextGuideStep() {
        if (guideIndex + 1 < ((List) guideSteps).size()) {
            guideIndex++;
            showGuideStep();
        } else {
            finishGuide();
        }
    }

    /**
     * After the transformation method changes, the cursor is put at the end of the text; with no
     * text it goes to 0.
     */
    public final void updatePasswordVisibility() {
        passInput.setTransformationMethod(passVisible ? null : PasswordTransformationMethod.getInstance());
        CharSequence text = passInput.getText();
        passInput.setSelection(text != null ? text.length() : 0);
    }

    /**
     * Support rooms show the support bar and QR code and hide attach, call and video. Entering
     * support also wipes queued bubbles and peer and trust state, then refreshes the trust bar.
     * Passing false only flips the controls back and leaves peer state alone. A blank agent name
     * shows as "Support".
     */
    public final void setSupportMode(boolean support) {
        supportBar.setVisibility(support ? View.VISIBLE : View.GONE);
        String agent = session.agentName;
        supportAgent.setText(StringsKt.isBlank(agent) ? "Support" : agent);
        supportTimer.setText(getString(R.string.support_timer_idle));
        supportTimer.setTextColor(getColor(R.color.muted));
        supportQr.setVisibility(support ? View.VISIBLE : View.GONE);
        btnAttach.setVisibility(!support ? View.VISIBLE : View.GONE);
        View callButton = findViewById(R.id.btn_call);
        callButton.setVisibility(!support ? View.VISIBLE : View.GONE);
        View videoButton = findViewById(R.id.btn_video);
        videoButton.setVisibility(!support ? View.VISIBLE : View.GONE);
        if (support) {
            pendingBubbles.clear();
            supportConnected = false;
            peerIsHost = false;
            trustLevelText = "";
            trustNote = "";
            refreshTrustBar();
            peerName = "";
            peerInfo.setText(getString(R.string.st_support_peer));
        }
    }

    /**
     * Can be called from any thread, because runOnMain moves the task to the UI thread.
     */
    public final void postEvent(String text) {
        runOnMain(new CallUiTask(this, text, 4));
    }

    /**
     * Styles the app name as a badge split at its first '.'. The part before the dot is white at
     * mainSize; the dot and the rest are in the brand colour at suffixSize, both sizes in dp. With
     * "ab.cd" the dot is at 2. With no usable dot (none, first or last character), the whole name
     * is white: at mainSize if it has at most 2 characters, otherwise at 20 dp.
     */
    public final SpannableString badgeText(float mainSize, float suffixSize) {
        String string = getString(R.string.app_name);
        SpannableString spannable = new SpannableString(string);
        int dot = StringsKt.indexOf(string, '.', 0, false);
        if (1 <= dot && dot < string.length() - 1) {
            int color = getColor(R.color.brand);
            spannable.setSpan(new AbsoluteSizeSpan((int) mainSize, true), 0, dot, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(Color.WHITE), 0, dot, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new AbsoluteSizeSpan((int) suffixSize, true), dot, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(color), dot, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            int size = string.length() <= 2 ? (int) mainSize : 20;
            spannable.setSpan(new AbsoluteSizeSpan(size, true), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(Color.WHITE), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * A horizontal bubble with 12×9 dp padding. A standalone row gets the same side gravity and 7
     * dp top margin as wrapBubble gives, because it is added to msgList directly.
     */
    public final LinearLayout newBubbleRow(boolean mine, boolean standalone) {
        float density = getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundResource(mine ? R.drawable.bubble_mine : R.drawable.bubble_peer);
        int horizontal = (int) (12 * density);
        int vertical = (int) (9 * density);
        layout.setPadding(horizontal, vertical, horizontal, vertical);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (standalone) {
            params.gravity = mine ? 8388613 : 8388611;
            params.topMargin = (int) (7 * density);
        }
        layout.setLayoutParams(params);
        return layout;
    }

    /**
     * Queues CallUiTask with the text, then sets up call-level resources. On API 33 and later it
     * asks for notification permission when missing, with a no-op follow-up. It starts
     * CallGuardService with the peer name, in the foreground from API 26. It registers the
     * phone-state receiver unless it is already registered.
     */
    public final void onCallStarted(String text) {
        runOnMain(new CallUiTask(this, text, 2));
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != 0) {
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, new NoOpCallback());
        }
        String peer = peerDisplayName();
        Intent intent = new Intent(this, CallGuardService.class).putExtra("peer", peer);
        if (sdk >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, intent);
        } else {
            startService(intent);
        }
        if (!phoneReceiverRegistered) {
            IntentFilter filter = new IntentFilter("android.intent.action.PHONE_STATE");
            EventReceiver receiver = phoneStateReceiver;
            if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                // The receiver flags overload exists from API 26. Before that, registration uses a
                // permission string built from the package name.
                registerReceiver(receiver, filter, 4);
            } else if (sdk >= Build.VERSION_CODES.O) {
                registerReceiver(receiver, filter, 4);
            } else {
                registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
            phoneReceiverRegistered = true;
        }
    }

    /**
     * Each request makes a fresh room id, "s." plus a random UUID, so every support request opens
     * a new room. The bar's hide task is reposted to run 15 s after the start.
     */
    public final void createSupportRoom() {
        if (supportRequesting) {
            return;
        }
        supportRequesting = true;
        String roomId = "s." + UUID.randomUUID();
        supportRequesting = false;
        showRoomScreen(true);
        session.startSession(roomId);
        MainActivityTask hideTask = supportBarHideTask;
        supportBar.removeCallbacks(hideTask);
        supportBar.postDelayed(hideTask, 15000L);
    }

    /**
     * showRoomScreen(false) also starts RoomGuardService and the keep-alive schedule before the
     * session starts.
     */
    public final void joinRoom(String passcode) {
        showRoomScreen(false);
        session.startSession(passcode);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged and
        // the compiler sees no checked exception. The RuntimeException return type lets callers
        // write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
