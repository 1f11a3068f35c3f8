/*
 * Exercises the host's trust bar with two activities in one passcode room, and the TypedHolder
 * trust store behind it. Device a joins first and acts as host; b's arrivals move a's bar through
 * first-seen, kept, kicked and blocked, and kicks() counts kick frames at the server to show which
 * removals the host sent. The second test writes the rt_trust preferences directly to check how
 * block lists and the device id are read back.
 */
package com.dravevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import app.call.TypedHolder;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The trust bar (the peer's device id; keep, kick, unblock, auto-kick) and the trust store. */
public class TrustTest extends AppTestBase {

    @Test
    public void keepKickUnblockAndAutoKick() {
        MainActivity a = launch().get();
        enter(a);
        // a is joined before b is launched, which makes a the host.
        waitUntil("a joined", () -> a.session.joined);
        MainActivity b = launch().get();
        enter(b);
        waitUntil("connected", () -> connected(a) && connected(b));
        // a is the host: it sees the new device and may keep or kick it.
        waitUntil("peer's device id", () -> text(a, R.id.trust_text).equals("First time this device joins the room"));
        assertVisible(a, true, R.id.trust_bar, R.id.trust_keep, R.id.trust_kick, R.id.autokick_wrap);
        assertVisible(a, false, R.id.trust_unblock);
        // Auto-kick starts switched on.
        assertTrue(((CheckBox) a.findViewById(R.id.autokick_box)).isChecked());
        // The joining device gets neither the kick button nor the auto-kick switch.
        assertVisible(b, false, R.id.trust_kick, R.id.autokick_wrap);

        a.findViewById(R.id.trust_keep).performClick();
        assertEquals("Confirmed as a familiar device", text(a, R.id.trust_text));
        assertVisible(a, false, R.id.trust_keep);

        a.findViewById(R.id.trust_kick).performClick();
        waitUntil("b removed", () -> gate(b));
        assertEquals("You were removed from the room", text(b, R.id.toast_view));
        assertVisible(a, true, R.id.trust_unblock);

        // The blocked device comes back: the host removes it at once.
        enter(b);
        // The second kick frame was sent without a click, because b is blocked and auto-kick is
        // on.
        waitUntil("b auto-kicked", () -> kicks() == 2 && gate(b));

        a.findViewById(R.id.trust_unblock).performClick();
        assertEquals("Unblocked, the peer can join again", text(a, R.id.toast_view));
        assertVisible(a, false, R.id.trust_unblock);
        enter(b);
        waitUntil("b back in", () -> connected(a) && connected(b));

        // With auto-kick off, a blocked device may stay.
        a.findViewById(R.id.trust_kick).performClick();
        waitUntil("b removed again", () -> gate(b));
        // A click on the wrapper turns the checkbox off.
        a.findViewById(R.id.autokick_wrap).performClick();
        assertFalse(((CheckBox) a.findViewById(R.id.autokick_box)).isChecked());
        enter(b);
        waitUntil("b stays", () -> connected(a) && connected(b));
        // Three kicks in all: the two clicks and the one auto-kick, with none for b's last return.
        assertEquals(3, kicks());
    }

    @Test
    public void trustStoreBlockListsAndDeviceId() {
        MainActivity a = launch().get();
        TypedHolder trust = a.session.trust;
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rt_trust", Context.MODE_PRIVATE);
        // A room with no stored entry gives an empty list.
        assertEquals(Collections.emptyList(), trust.loadBlockedRooms("r1"));
        prefs.edit().putString("block.r1", "d1, ,d2,").commit();
        // The stored "d1, ,d2," comes back as only d1 and d2, so blank and empty items are
        // dropped.
        assertEquals(Arrays.asList("d1", "d2"), trust.loadBlockedRooms("r1"));
        // Block lists are stored per room under "block." plus the room id, so r1's list does not
        // show up for r2.
        assertEquals(Collections.emptyList(), trust.loadBlockedRooms("r2"));

        // A blank stored id is replaced with a new one instead of being returned.
        prefs.edit().putString("did", " ").commit();
        String id = trust.getOrCreateDeviceId();
        assertNotEquals(" ", id);
        // The second call returns the id created by the first.
        assertEquals(id, trust.getOrCreateDeviceId());
    }

    private static void enter(MainActivity activity) {
        enter(activity, "trust me");
        // The guide is passed each time, so every entry reaches the room.
        passGuide();
    }

    /**
     * Counts every kick frame the server has received since it started, so each call returns the
     * running total.
     */
    private int kicks() {
        int n = 0;
        for (String frame : server.received()) {
            n += frame.contains("\"type\":\"kick\"") ? 1 : 0;
        }
        return n;
    }

    private static boolean connected(MainActivity activity) {
        return text(activity, R.id.status_text).equals("Connected");
    }

    private static boolean gate(MainActivity activity) {
        return activity.findViewById(R.id.screen_gate).getVisibility() == View.VISIBLE;
    }

    private static void assertVisible(MainActivity activity, boolean visible, int... ids) {
        for (int id : ids) {
            // The resource entry name is the failure message, so a failed check names the view.
            assertEquals(activity.getResources().getResourceEntryName(id), visible ? View.VISIBLE : View.GONE,
                    activity.findViewById(id).getVisibility());
        }
    }
}
