/*
 * Checks the gate screen of MainActivity against the shared StandInServer: its first texts,
 * joining by passcode through the guide dialog, the passcode toggle, leaving by back or by a
 * server-side close, a leave that races the key derivation, and rejoining after a recreate. A join
 * starts RoomGuardService and arms a keep-alive alarm, and a leave stops the service and cancels
 * the alarm; the tests read both through Robolectric shadows. The room on the server is named by
 * the key derived from the passcode, so two devices that enter the same passcode meet there.
 */
package com.dravevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import helper.KeepAliveScheduler;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The gate, joining a room by passcode, leaving it, rejoining after recreate. */
public class RoomTest extends AppTestBase {

    /** Each test is a fresh process: no guide left open by an earlier test class (the guide state is static). */
    @Test
    public void startShowsTheGate() {
        // A fresh launch shows the gate with an empty passcode field and the room screen hidden.
        MainActivity a = launch().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.screen_gate).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.screen_room).getVisibility());
        assertEquals("Version 1.0.1", text(a, R.id.gate_version));
        assertEquals("No passcode? Talk to support", text(a, R.id.gate_digit_hint));
        assertEquals("Dravevio", text(a, R.id.gate_badge));
        assertEquals("", text(a, R.id.pass_input));
        assertEquals("Show", text(a, R.id.pass_toggle));
    }

    @Test
    public void twoDevicesWithTheSamePasscodeMeet() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity a = launch().get();
        // Services started earlier are cleared so that the next started service popped below is
        // the one this join starts.
        shadowOf(app).clearStartedServices();
        enter(a, "river 42");
        // The room screen stays hidden until the guide has been passed.
        assertEquals(View.GONE, a.findViewById(R.id.screen_room).getVisibility());
        assertTrue("the guide opens first", ShadowDialog.getLatestDialog().isShowing());
        idle();
        passGuide();
        assertEquals(View.VISIBLE, a.findViewById(R.id.screen_room).getVisibility());
        Intent guard = shadowOf(app).getNextStartedService();
        assertEquals(RoomGuardService.class.getName(), guard.getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertNotNull("keep-alive alarm", alarm);
        // The room is the key derived from the passcode, not the passcode itself.
        String room = KeepAliveScheduler.deriveKey("river 42");
        waitUntil("first device in the room", () -> server.members(room).size() == 1);

        MainActivity b = launch().get();
        TextView pass = b.findViewById(R.id.pass_input);
        pass.setText("river 42");
        // The GO action on the passcode field joins just as the enter button does.
        pass.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
        passGuide();
        waitUntil("both connected", () -> "Connected".equals(text(a, R.id.status_text))
                && "Connected".equals(text(b, R.id.status_text)));
        // Both devices sit in the one room derived from "river 42".
        assertEquals(2, server.members(room).size());
    }

    @Test
    public void blankPasscodeGivesAToast() {
        MainActivity a = launch().get();
        // A passcode made only of spaces counts as blank.
        enter(a, "   ");
        assertEquals("Enter a passcode first", text(a, R.id.toast_view));
        assertEquals(View.VISIBLE, a.findViewById(R.id.toast_view).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.screen_gate).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.screen_room).getVisibility());
        // A blank passcode is turned away before any guide dialog is created.
        assertNull("no guide for a blank passcode", ShadowDialog.getLatestDialog());
    }

    @Test
    public void toggleShowsAndHidesThePasscode() {
        MainActivity a = launch().get();
        TextView pass = a.findViewById(R.id.pass_input);
        View toggle = a.findViewById(R.id.pass_toggle);
        // The passcode starts masked; each click of the toggle flips the mask and the Show/Hide
        // label together.
        assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
        toggle.performClick();
        assertNull(pass.getTransformationMethod());
        assertEquals("Hide", text(a, R.id.pass_toggle));
        toggle.performClick();
        assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals("Show", text(a, R.id.pass_toggle));
    }

    @Test
    public void backAndRoomEndedReturnToTheGate() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        MainActivity a = launch().get();
        String room = join(a, "blue door");
        // Drains stop records left from earlier, so the next one popped is the stop caused by the
        // back press.
        while (shadowOf(app).getNextStoppedService() != null) {
            // only the stops from now on count
        }
        a.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.screen_gate).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.screen_room).getVisibility());
        assertNull("keep-alive alarm cancelled", alarms.peekNextScheduledAlarm());
        assertEquals(RoomGuardService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Leaving also removes the device from the room on the server.
        waitUntil("left the room", () -> server.members(room).isEmpty());

        join(a, "blue door");
        // A close with the reason "closed by the host" returns the device to the gate with the
        // room-closed notice, while "kicked" below gives the removal notice.
        server.closeRoom(room, "closed by the host");
        waitUntil("back at the gate", () -> a.findViewById(R.id.screen_gate).getVisibility() == View.VISIBLE);
        assertEquals("The room was closed", text(a, R.id.toast_view));

        join(a, "blue door");
        server.closeRoom(room, "kicked");
        waitUntil("kicked to the gate", () -> a.findViewById(R.id.screen_gate).getVisibility() == View.VISIBLE);
        assertEquals("You were removed from the room", text(a, R.id.toast_view));
    }

    @Test
    public void leavingWhileTheKeyIsDerivedJoinsNothing() throws Exception {
        MainActivity a = launch().get();
        // With the battery exemption granted no guide opens: the click joins at once.
        shadowOf(a.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(a.getPackageName(), true);
        ((TextView) a.findViewById(R.id.pass_input)).setText("late key");
        a.findViewById(R.id.enter_room).performClick();
        // The room screen shows straight away, before the derived key is ready.
        assertEquals(View.VISIBLE, a.findViewById(R.id.screen_room).getVisibility());
        // Back comes before the main looper runs again, so the key the derivation thread posts
        // arrives after the leave: it is stale.
        a.onBackPressed();
        // A real-time loop of about 3 s, idling every 50 ms, gives the derivation thread time to
        // finish and lets its posted key run on the main looper.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.screen_gate).getVisibility());
        // The server gets no frame within a second, so the late key joined nothing.
        assertNull(server.received().poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void recreatedActivityRejoinsTheSameRoom() {
        // The controller is kept so that the same activity can be recreated.
        ActivityController<MainActivity> c = launch();
        String room = join(c.get(), "green hill");
        // The member id from before the recreate is kept, so the rejoin can be told apart by a new
        // id.
        String before = server.members(room).get(0);
        c.recreate();
        idle();
        MainActivity a = c.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.screen_room).getVisibility());
        // A passcode room shows no support bar.
        assertEquals(View.GONE, a.findViewById(R.id.support_bar).getVisibility());
        // One member with a new id means the recreated activity opened a fresh link to the same
        // room.
        waitUntil("rejoined", () -> server.members(room).size() == 1 && !server.members(room).contains(before));

        // Out of a room nothing is saved: the gate comes back. A support room comes back as one.
        a.onBackPressed();
        // Recreated after leaving, the activity has nothing saved and opens at the gate.
        c.recreate();
        idle();
        a = c.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.screen_gate).getVisibility());
        TextView link = a.findViewById(R.id.gate_digit_hint);
        ((Spanned) link.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(link);
        idle();
        String support = a.session.roomId;
        c.recreate();
        idle();
        MainActivity b = c.get();
        assertEquals(View.VISIBLE, b.findViewById(R.id.support_bar).getVisibility());
        // The recreated activity has the same support room id and is back in it on the server.
        waitUntil("support rejoined", () -> support.equals(b.session.roomId) && server.members(support).size() == 1);
    }
}
