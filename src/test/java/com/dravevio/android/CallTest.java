/*
 * Drives two MainActivity instances on one StandInServer through voice and video calls: ring,
 * accept, decline, timeout, hang-up, answering from the incoming-call screen, camera flip and the
 * minimised floating call view. Each test joins a first device with passcode "4711". joinPeer then
 * launches a second device with the same passcode and waits until both show Connected; it keeps
 * that device's controller in callee so tests can pause and stop it, which sends the ring through
 * notification 46. Short real sleeps let socket threads work while idleFor advances the looper
 * clock. WebRTC track state is read by reflection on the private fields sinks and enabled.
 */
package com.dravevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoTrack;

import helper.BatteryHelper;

/** Voice and video calls between two devices in one room, through the stand-in server. */
public class CallTest extends AppTestBase {
    private Application app;
    /**
     * Set by joinPeer and used only for the second device's lifecycle; with no joinPeer call it
     * stays null.
     */
    private ActivityController<MainActivity> callee;

    @Before
    public void allow() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity starts, so the calls and the call notification run without
        // permission requests getting in the way.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void voiceCallRingsAnswersAndHangsUp() throws Exception {
        MainActivity a = join();
        a.findViewById(R.id.btn_call).performClick();
        // Before a peer is present the call button only shows this notice, and the mic button
        // below shows its own notice while no call exists.
        assertEquals("Not connected to the peer yet", text(a, R.id.toast_view));
        a.findViewById(R.id.btn_mic).performClick();
        assertEquals("Start or answer a call first", text(a, R.id.toast_view));
        MainActivity b = joinPeer(a);
        a.findViewById(R.id.btn_call).performClick();
        waitUntil("ring on b", () -> b.findViewById(R.id.ringOverlay).getVisibility() == View.VISIBLE);
        assertEquals("Voice call", text(b, R.id.ringTypeLabel));
        assertTrue(text(b, R.id.ringNameLabel).startsWith("robolectric"));
        // The caller shows Connecting… while b rings and before b answers.
        assertEquals("Connecting…", text(a, R.id.call_state));
        b.findViewById(R.id.ringAcceptButton).performClick();
        waitUntil("both in the call", () -> a.session.inCall() && b.session.inCall());
        assertEquals(View.GONE, b.findViewById(R.id.ringOverlay).getVisibility());
        String frames = server.received().toString();
        // The frames are checked as one string of the server's received list, so both substrings
        // may come from any frames.
        assertTrue(frames.contains("\"type\":\"ring\"") && frames.contains("\"accept\":true"));
        for (MainActivity m : new MainActivity[]{a, b}) {
            assertEquals(View.VISIBLE, m.findViewById(R.id.screen_call).getVisibility());
            assertEquals(View.GONE, m.findViewById(R.id.video_stage).getVisibility());
            assertEquals("Connected", text(m, R.id.call_state));
        }
        // A real sleep of over a second followed by one second of looper time comes before the
        // timer is read, so it shows 00:01.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:01", text(a, R.id.call_timer_top));

        // The guard service keeps the call in the foreground with its notification.
        Intent started = callGuard(true);
        // callGuard(true) pulls the start intent for CallGuardService; the service is built from
        // it and given one startCommand (flags 0, start id 1), after which its foreground
        // notification can be read.
        CallGuardService guard = Robolectric.buildService(CallGuardService.class, started).create().startCommand(0, 1).get();
        Notification n = shadowOf(guard).getLastForegroundNotification();
        assertEquals("In call · robolectric", n.extras.getString(Notification.EXTRA_TITLE));

        a.findViewById(R.id.btn_mic).performClick();
        assertEquals(R.drawable.ic_mic_off, icon(a, R.id.btn_mic));
        a.findViewById(R.id.btn_speaker).performClick();
        // The speaker button switches the AudioManager to the loudspeaker and changes the button's
        // content description to match.
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        assertEquals("Audio: loudspeaker", a.findViewById(R.id.btn_speaker).getContentDescription());

        a.findViewById(R.id.btn_hangup).performClick();
        waitUntil("b hung up", () -> !b.session.inCall());
        assertEquals(View.GONE, a.findViewById(R.id.screen_call).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.screen_call).getVisibility());
        assertEquals("Call ended", text(b, R.id.toast_view));
        // callGuard(false) searches the stopped-service intents, so a non-null result means a stop
        // for CallGuardService was requested.
        assertNotNull("guard service stopped", callGuard(false));
    }

    @Test
    public void videoCallAnsweredFromTheLockScreen() throws Exception {
        CameraManager cameras = app.getSystemService(CameraManager.class);
        int[] facings = {CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK};
        // Two cameras are registered, id "0" facing front and id "1" facing back, so the flip
        // below has a back camera to switch to.
        for (int i = 0; i < 2; i++) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, facings[i]);
            shadowOf(cameras).addCamera(String.valueOf(i), c);
        }
        MainActivity a = join();
        MainActivity b = joinPeer(a);
        // Pausing and stopping the callee sends b to the background; the test then waits for
        // notification 46 instead of the ring overlay.
        callee.pause().stop();
        a.findViewById(R.id.btn_video).performClick();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitUntil("incoming call notification", () -> shadowOf(nm).getNotification(46) != null);
        // The saved intent of the full-screen PendingIntent is the one the system would launch, so
        // IncomingCallActivity is built from it as if shown over the lock screen.
        Intent full = shadowOf(shadowOf(nm).getNotification(46).fullScreenIntent).getSavedIntent();
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, full).setup().get();
        assertEquals("Video call", ((TextView) screen.findViewById(R.id.ringTypeLabel)).getText().toString());
        screen.findViewById(R.id.ringAcceptButton).performClick();
        // Pressing accept removes notification 46 at once, without waiting.
        assertNull(shadowOf(nm).getNotification(46));
        // The activity that the incoming-call screen starts is given to the callee as a new
        // intent, and then the callee is started and resumed.
        callee.newIntent(shadowOf(screen).getNextStartedActivity()).start().resume();
        waitUntil("both in the call", () -> a.session.inCall() && b.session.inCall());
        assertEquals(View.VISIBLE, a.findViewById(R.id.video_stage).getVisibility());
        assertEquals(View.VISIBLE, b.findViewById(R.id.screen_call).getVisibility());

        // The peer shows big and the own camera small; a tap on the big view swaps them.
        View big = a.findViewById(R.id.render_big);
        // shows() only checks that a view is registered as a sink of the track, so this waits
        // until the remote track is attached to the big view and b's video is on.
        waitUntil("videos both ways", () -> shows(a.session.media.remoteVideoTrack, big) && b.session.media.videoEnabled);
        VideoTrack local = a.session.media.videoTrack;
        assertTrue(shows(local, a.findViewById(R.id.render_small)));
        // A tap on either view swaps the two tracks; the tap on the small view swaps them back.
        big.performClick();
        assertTrue(shows(local, big));
        assertTrue(shows(a.session.media.remoteVideoTrack, a.findViewById(R.id.render_small)));
        a.findViewById(R.id.render_small).performClick();
        assertTrue(shows(local, a.findViewById(R.id.render_small)));

        a.findViewById(R.id.btn_flip).performClick();
        assertFalse(a.session.media.frontCam);
        // Flipping replaces the local track object rather than changing the old one, so the new
        // track must be attached to the small view again.
        assertNotSame(local, a.session.media.videoTrack);
        assertTrue(shows(a.session.media.videoTrack, a.findViewById(R.id.render_small)));
        a.findViewById(R.id.btn_cam).performClick();
        assertEquals(R.drawable.ic_cam_off, icon(a, R.id.btn_cam));
        // Turning a's camera off reaches b over the connection, so it is polled rather than
        // asserted at once.
        waitUntil("peer's view of a goes dark", () -> !b.session.media.videoEnabled);

        // Minimise to the float, drag it past the room's edges (it stays inside), tap to restore.
        a.findViewById(R.id.btn_shrink_call).performClick();
        idle();
        View floatView = a.findViewById(R.id.call_float);
        View room = a.findViewById(R.id.room_root);
        assertEquals(View.VISIBLE, floatView.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.screen_call).getVisibility());
        // Layout must have run and given real sizes, because the clamping checks below are
        // computed from these widths.
        assertTrue(floatView.getWidth() > 0 && room.getWidth() > floatView.getWidth());
        touch(floatView, MotionEvent.ACTION_DOWN, 100, 100);
        touch(floatView, MotionEvent.ACTION_MOVE, 5000, 5000);
        touch(floatView, MotionEvent.ACTION_UP, 5000, 5000);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) floatView.getLayoutParams();
        // A drag far past the bottom-right is clamped so that the float's margins equal the room's
        // size minus the float's size.
        assertEquals(room.getWidth() - floatView.getWidth(), p.leftMargin);
        assertEquals(room.getHeight() - floatView.getHeight(), p.topMargin);
        assertEquals(View.VISIBLE, floatView.getVisibility());
        touch(floatView, MotionEvent.ACTION_DOWN, 500, 500);
        touch(floatView, MotionEvent.ACTION_MOVE, -5000, -5000);
        touch(floatView, MotionEvent.ACTION_UP, -5000, -5000);
        p = (FrameLayout.LayoutParams) floatView.getLayoutParams();
        // A drag far past the top-left is clamped to margins of zero.
        assertEquals(0, p.leftMargin);
        assertEquals(0, p.topMargin);
        // A down and up at one point with no move counts as a tap, which hides the float and
        // brings back the full call screen.
        touch(floatView, MotionEvent.ACTION_DOWN, 10, 10);
        touch(floatView, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(View.GONE, floatView.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.screen_call).getVisibility());
    }

    @Test
    public void declineFromTheNotificationAndTheIncomingCallScreen() throws Exception {
        MainActivity a = join();
        MainActivity b = joinPeer(a);
        callee.pause().stop();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Round 0 declines through the notification's Decline action and round 1 through the
        // reject button of the incoming-call screen; each round starts a new call.
        for (int round = 0; round < 2; round++) {
            a.findViewById(R.id.btn_call).performClick();
            waitUntil("incoming call notification", () -> shadowOf(nm).getNotification(46) != null);
            Notification n = shadowOf(nm).getNotification(46);
            if (round == 0) {
                assertEquals("Decline", n.actions[0].title.toString());
                // send() fires the action's PendingIntent directly, as a tap on the notification
                // button would.
                n.actions[0].actionIntent.send();
            } else {
                Intent full = shadowOf(n.fullScreenIntent).getSavedIntent();
                IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, full).setup().get();
                assertEquals("Voice call", ((TextView) screen.findViewById(R.id.ringTypeLabel)).getText().toString());
                screen.findViewById(R.id.ringRejectButton).performClick();
                assertTrue(screen.isFinishing());
            }
            // Both send the reject broadcast to RingActionReceiver, which declines the ring.
            waitUntil("a hears the decline", () -> a.session.mediaType == null);
            assertEquals("The peer declined", text(a, R.id.toast_view));
            assertEquals(View.GONE, a.findViewById(R.id.screen_call).getVisibility());
            assertEquals(View.GONE, b.findViewById(R.id.ringOverlay).getVisibility());
            assertNull(shadowOf(nm).getNotification(46));
        }
    }

    @Test
    public void unansweredCallTimesOut() {
        MainActivity a = join();
        MainActivity b = joinPeer(a);
        a.findViewById(R.id.btn_call).performClick();
        waitUntil("ring on b", () -> b.findViewById(R.id.ringOverlay).getVisibility() == View.VISIBLE);
        // The call is still open after 44 one-second steps and closed after the 45th, so the
        // no-answer timeout falls between 44 and 45 seconds of looper time.
        advance(44);
        assertEquals(View.VISIBLE, a.findViewById(R.id.screen_call).getVisibility());
        advance(1);
        assertEquals("The peer didn't answer", text(a, R.id.toast_view));
        assertEquals(View.GONE, a.findViewById(R.id.screen_call).getVisibility());
        waitUntil("b stops ringing", () -> b.findViewById(R.id.ringOverlay).getVisibility() == View.GONE);
        // After the timeout b has no ring id left, not only a hidden overlay.
        assertNull(b.session.ringCallId);
    }

    @Test
    public void aPhoneCallMutesTheMicrophone() throws Exception {
        MainActivity a = join();
        MainActivity b = joinPeer(a);
        a.findViewById(R.id.btn_call).performClick();
        waitUntil("ring on b", () -> b.findViewById(R.id.ringOverlay).getVisibility() == View.VISIBLE);
        b.findViewById(R.id.ringAcceptButton).performClick();
        waitUntil("both in the call", () -> a.session.inCall() && b.session.inCall());
        // This is b's microphone track; enabled() reads its private flag by reflection.
        MediaStreamTrack mic = b.session.media.audioTrack;
        assertTrue(enabled(mic));
        // The broadcast goes to the one Application that both activities share; the notice appears
        // on a while b's microphone is switched off.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals("Call incoming, your audio is muted", text(a, R.id.toast_view));
        assertFalse(enabled(mic));
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals("Call continues", text(a, R.id.toast_view));
        assertTrue(enabled(mic));
        // The user's own mute outlasts a phone call.
        b.findViewById(R.id.btn_mic).performClick();
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(enabled(mic));
        assertTrue(a.session.inCall());
    }

    @Test
    public void durationAndMinuteTexts() {
        // formatDuration takes milliseconds: -5 becomes 0:00, 59999 is cut down to 0:59, and
        // 3661000 gives 61:01 because minutes never roll into hours.
        assertEquals("0:00", BatteryHelper.formatDuration(-5));
        assertEquals("0:59", BatteryHelper.formatDuration(59999));
        assertEquals("1:05", BatteryHelper.formatDuration(65000));
        assertEquals("61:01", BatteryHelper.formatDuration(3661000));
        assertEquals("45 min", MainActivity.formatMinutes(45));
        // 120 minutes gives "2 hr" with no "0 min" part; 135 minutes gives "2 hr 15 min".
        assertEquals("2 hr", MainActivity.formatMinutes(120));
        assertEquals("2 hr 15 min", MainActivity.formatMinutes(135));
    }

    private MainActivity join() {
        MainActivity activity = launch().get();
        // Calls the base class's join with the fixed passcode; this no-argument overload exists
        // only to give the first device.
        join(activity, "4711");
        return activity;
    }

    /** The second device joins the same room and meets the first. */
    private MainActivity joinPeer(MainActivity first) {
        callee = launch();
        MainActivity activity = callee.get();
        join(activity, "4711");
        // Both devices must show Connected, not just joined, before a call can ring through.
        waitUntil("both connected", () -> text(first, R.id.status_text).equals("Connected")
                && text(activity, R.id.status_text).equals("Connected"));
        return activity;
    }

    /** The next CallGuardService intent among the services started (or stopped) so far. */
    private Intent callGuard(boolean started) {
        Intent i;
        // Each call takes the next queued intent, and intents for other services are dropped along
        // the way, so intents once read cannot be read again.
        do {
            i = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
        } while (i != null && !i.getComponent().getClassName().equals(CallGuardService.class.getName()));
        return i;
    }

    private void phone(String state) {
        // Runs the looper after the broadcast so that work it posts is done before the test checks
        // the notices.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
    }

    /** Lets the clock run second by second, with real time for socket traffic (pings) in between. */
    private static void advance(int seconds) {
        // Advances one second of looper time per step with 20 ms of real time between steps, so
        // ping traffic on the sockets keeps up with the faster clock.
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, and x and y are relative to the view; the recycle
        // below returns the event once it has been dispatched.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private static int icon(MainActivity activity, int id) {
        // Gives the drawable resource id the ImageView was set from, which the tests compare with
        // R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Whether a video view is one of the track's sinks (the stand-in keeps them; no frames flow). */
    private static boolean shows(VideoTrack track, View view) {
        try {
            Field sinks = VideoTrack.class.getDeclaredField("sinks");
            sinks.setAccessible(true);
            // A null track gives false instead of an error, so polls can run before the track
            // exists.
            return track != null && ((Set<?>) sinks.get(track)).contains(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean enabled(MediaStreamTrack track) throws Exception {
        // Reads the track's private enabled field directly, without calling any method on the
        // track.
        Field enabled = MediaStreamTrack.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        return enabled.getBoolean(track);
    }
}
