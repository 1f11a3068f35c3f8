/*
 * Drives MainActivity under Robolectric against the shared StandInServer to check the support
 * room, the signal link's heartbeat and reconnect timing, the background guard service, network
 * binding, the keep-alive alarm and host-name resolution. Timers are moved with advance(), which
 * runs the main looper up to an exact millisecond mark, while waitUntil polls for work done on
 * other threads, such as server sockets and WebSocket callbacks. restartServer() replaces the
 * server field and points the dravevio.signal.url system property at the new one, so the app's
 * next reconnect reaches it.
 */
package com.dravevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import helper.KeepAliveScheduler;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowPowerManager;

import R.DnsResolver;
import R.SignalClient;
import standin.StandInServer;

/** The support room, keeping the connection and DNS for the client, through the app. */
public class NetTest extends AppTestBase {

    @Test
    public void supportRoomFromTheGateLink() throws Exception {
        // Granted before launch so that the hold-to-talk step later finds the microphone
        // permission already in place.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity a = launch().get();
        // The hint's first ClickableSpan opens the support room straight from the gate, with no
        // passcode.
        TextView link = a.findViewById(R.id.gate_digit_hint);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        // Typed before the agent is ready: not sent, the text stays and a notice says why.
        ((TextView) a.findViewById(R.id.msg_input)).setText("early");
        // This send happens while the support link is still connecting.
        a.findViewById(R.id.btn_send).performClick();
        idle();
        assertEquals("Connecting to support, please wait", text(a, R.id.toast_view));
        // The early text is kept in the input and not cleared, so it can be sent once the agent is
        // ready.
        assertEquals("early", text(a, R.id.msg_input));
        assertEquals(View.VISIBLE, a.findViewById(R.id.support_bar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_call).getVisibility());
        // The agent's name appearing in the support bar is the sign that the agent is ready to
        // take messages.
        waitUntil("agent ready", () -> StandInServer.AGENT_NAME.equals(text(a, R.id.support_agent)));
        String room = a.session.roomId;
        // The expected id is "s." followed by 8 hex digits, a hyphen and 27 hex-or-hyphen
        // characters; the room string is the failure message, so a mismatch prints the actual id.
        assertTrue(room, room.matches("s\\.[0-9a-f]{8}-[0-9a-f-]{27}"));
        // The server lists only this device as a member, even though an agent is answering.
        assertEquals(1, server.members(room).size());

        ((TextView) a.findViewById(R.id.msg_input)).setText("hello");
        a.findViewById(R.id.btn_send).performClick();
        // shows() searches the whole message list, nested rows included, for a view whose text is
        // exactly the agent's "Got: " echo.
        waitUntil("agent's answer", () -> shows(a.findViewById(R.id.msg_list), "Got: hello"));
        // After a send that goes through, the input is cleared, unlike the early attempt above.
        assertEquals("", text(a, R.id.msg_input));

        // Voice: hold to talk; the stand-in recorder writes nothing, so the "microphone" fills the file.
        a.findViewById(R.id.btn_voice).performClick();
        View hold = a.findViewById(R.id.hold_talk);
        ViewGroup list = a.findViewById(R.id.msg_list);
        // The row count is taken before recording so that the check below counts only the rows
        // this clip adds.
        int rows = list.getChildCount();
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // 2000 zero bytes go into the voice file while the button is held, so the clip sent on
        // release is not empty.
        Files.write(a.voiceFile.toPath(), new byte[2000]);
        // Two seconds of held time pass on the main looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The release carries event time 2000 ms, which matches the two seconds held.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 0, 0, 0));
        // Two new rows are expected: one for this device's clip and one for the agent's reply
        // clip.
        waitUntil("agent's voice clip", () -> list.getChildCount() == rows + 2);
        assertTrue(server.received().stream().anyMatch(m -> m.contains("\"kind\":\"audio\"")));
    }

    @Test
    public void theRoomLinkIsKeptAlive() throws Exception {
        MainActivity a = launch().get();
        String room = joinOnServer(a, "keep alive");
        // The member id is recorded so that a silent reconnect during the pings would show up as a
        // changed id.
        String first = server.members(room).get(0);
        // A ping every 12 s, each answered by a pong: the link stays.
        for (int i = 0; i < 5; i++) {
            // Five rounds of 12000 ms cover 60 s, so exactly five pings are expected below; a
            // missed or extra ping changes the count.
            advance(12000);
            waitUntil("pong", () -> !a.session.signal.heartbeatAcked);
        }
        assertEquals(5, server.received().stream().filter(m -> m.contains("\"ping\"")).count());
        // The same member id means the link was never replaced while the pings were answered.
        assertEquals(first, server.members(room).get(0));
        // The server restarts: the app says so and is back in the room 300 ms later.
        restartServer();
        waitUntil("notice", () -> "Connection lost, retrying…".equals(text(a, R.id.status_text)));
        // 300 ms is the first reconnect delay, the same one checked in reconnectBackoff.
        advance(300);
        waitUntil("back in the room", () -> server.members(room).size() == 1);
        // With no peer in the room, the status goes back to the waiting_peer text once the rejoin
        // has completed.
        waitUntil("status after the rejoin", () -> a.getString(R.string.waiting_peer).equals(text(a, R.id.status_text)));
    }

    @Test
    public void inTheBackground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Both shadows are taken before launch, so they cover everything the activity registers or
        // schedules.
        ShadowConnectivityManager net = shadowOf(cm);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        String room = joinOnServer(a, "back ground");

        // RoomGuardService: an ongoing notification and a wake lock until it stops.
        Intent started = shadowOf(app).getNextStartedService();
        org.robolectric.android.controller.ServiceController<RoomGuardService> guard =
                Robolectric.buildService(RoomGuardService.class, started).create().startCommand(0, 1);
        Notification n = shadowOf(guard.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.room_guard_title), n.extras.getString(Notification.EXTRA_TITLE));
        // The latest wake lock in the process is the one the guard service took.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        guard.destroy();
        // Destroying the service releases the wake lock.
        assertTrue(!lock.isHeld());

        // In the background a network that is not restricted is requested and the process bound to it.
        Set<ConnectivityManager.NetworkCallback> before = new HashSet<>(net.getNetworkCallbacks());
        c.pause().stop();
        Set<ConnectivityManager.NetworkCallback> requested = new HashSet<>(net.getNetworkCallbacks());
        requested.removeAll(before);
        // Exactly one new network request follows the move to the background.
        assertEquals(1, requested.size());
        Network network = cm.getActiveNetwork();
        requested.iterator().next().onAvailable(network);
        // The clock moves 1500 ms before the binding is checked, the same delay that network
        // changes use later in this test.
        advance(1500);
        assertEquals(network, cm.getBoundNetworkForProcess());

        // The link drops in the background: the keep-alive alarm reconnects at once and is armed again.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The keep-alive alarm has been armed since the join.
        assertNotNull(alarm);
        restartServer();
        // reconnectPending turns true once the client has seen the drop and is waiting to
        // reconnect.
        waitUntil("drop seen", () -> a.session.signal.reconnectPending);
        // Firing the alarm's PendingIntent directly acts as the alarm going off.
        alarm.operation.send();
        waitUntil("back in the room", () -> server.members(room).size() == 1);
        // Handling the alarm schedules a new alarm in place of the one that fired.
        assertNotSame("armed again", alarm, alarms.peekNextScheduledAlarm());
        int gen = a.session.signal.generation;
        advance(1000);
        // The generation stays the same through the next 1000 ms, which covers the 300 ms backoff
        // step, so the pending backoff reconnect did not open a second link after the alarm had
        // already reconnected.
        assertEquals("no second link", gen, a.session.signal.generation);

        // Back in the foreground with the link down: unbound, and reconnected at once.
        restartServer();
        waitUntil("drop seen", () -> a.session.signal.reconnectPending);
        // Returning to the foreground while the link is down.
        c.start().resume();
        // The process binding to the background network is removed at once.
        assertNull(cm.getBoundNetworkForProcess());
        // Also waits until the app has taken the "joined" answer: the screen update runs a frame,
        // which moves Robolectric's clock and, inside the next 1499 ms, would let the reconnect in
        // early.
        waitUntil("back in the room", () -> server.members(room).size() == 1
                && a.getString(R.string.waiting_peer).equals(text(a, R.id.status_text)));

        // The default network changes: reconnect 1.5 s after the last change.
        String id = server.members(room).get(0);
        // Each callback that was registered in the foreground gets two onAvailable calls, so
        // several changes arrive together and the 1.5 s delay counts from the last one.
        for (ConnectivityManager.NetworkCallback cb : before) {
            cb.onAvailable(network);
            cb.onAvailable(network);
        }
        // At 1499 ms after the last change the old link is still in place; one more millisecond
        // triggers the reconnect.
        advance(1499);
        assertEquals(id, server.members(room).get(0));
        advance(1);
        // The room has one member again, under a new id, so the old link was replaced rather than
        // a second one added.
        waitUntil("new link", () -> server.members(room).size() == 1 && !server.members(room).contains(id));

        // After leaving, an alarm that still fires cancels itself and connects nothing.
        a.onBackPressed();
        idle();
        // An alarm is scheduled after the leave, as one left over from the room would be.
        KeepAliveScheduler.schedule(app);
        alarms.peekNextScheduledAlarm().operation.send();
        idle();
        // On firing, the alarm cancels itself, so no alarm remains scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
        // No signal client exists after the alarm fires, so nothing was connected.
        assertNull(a.session.signal);
    }

    /** Rule: after each failed connect, 300 ms, 1 s, 2 s, 3 s, 3 s, then 5 s; a success starts over. */
    @Test
    public void reconnectBackoff() throws Exception {
        MainActivity a = launch().get();
        String room = joinOnServer(a, "back off");
        int dead;
        // Binding to port 0 picks a free loopback port; the socket closes when the try block ends,
        // so that port then refuses connections.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            dead = s.getLocalPort();
        }
        // The URL is pointed at the refusing port before the server closes, so every reconnect
        // from here on fails.
        System.setProperty("dravevio.signal.url", "ws://127.0.0.1:" + dead + "/ws");
        server.close();
        // The client is held in a local so that the loop and the lambdas all read the same object.
        SignalClient signal = a.session.signal;
        waitUntil("drop seen", () -> signal.reconnectPending);
        // Seven delays are tested; the two 5000 ms entries at the end show that the delay stays at
        // 5 s after the sixth failure.
        for (long delay : new long[]{300, 1000, 2000, 3000, 3000, 5000, 5000}) {
            int gen = signal.generation;
            // One millisecond before each delay the generation must not have moved, and at the
            // delay itself it moves by exactly one.
            advance(delay - 1);
            assertEquals("no connect before " + delay + " ms", gen, signal.generation);
            advance(1);
            assertEquals("connect after " + delay + " ms", gen + 1, signal.generation);
            // The loop waits for the refusal to set reconnectPending again, so the next step's
            // clock starts only after this failure has been counted.
            waitUntil("refused", () -> signal.reconnectPending);
        }
        server = new StandInServer().start();
        System.setProperty("dravevio.signal.url", server.signalUrl());
        // The next delay is still 5000 ms because the failures before the server came back have
        // not been cleared.
        advance(5000);
        waitUntil("back in the room", () -> server.members(room).size() == 1);
        restartServer();
        waitUntil("drop seen", () -> signal.reconnectPending);
        // After a success the schedule starts over, so the first delay after this drop is 300 ms
        // again.
        advance(300);
        waitUntil("back in the room at 300 ms", () -> server.members(room).size() == 1);
    }

    /** Rule: a silent server is given up at the third unanswered heartbeat check; a stuck handshake ends at 15 s. */
    @Test
    public void silentServer() throws Exception {
        MockWebServer silent = new MockWebServer();
        // The first request is upgraded to a WebSocket whose listener never answers; the two
        // queued after it never respond at all, so those handshakes hang.
        silent.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {}));
        silent.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        silent.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        silent.start(InetAddress.getLoopbackAddress(), 0);
        try {
            // The URL is set before launch so the first connect already goes to the silent server.
            System.setProperty("dravevio.signal.url", "ws://127.0.0.1:" + silent.getPort() + "/ws");
            MainActivity a = launch().get();
            enter(a, "silence");
            passGuide();
            waitUntil("connected", () -> a.session.connected);
            // A ping at 12 s; a check that finds the last ping unanswered uses up one of two grace
            // probes (24, 36 s) and pings again; the third such check (48 s) gives the link up.
            advance(47999);
            assertTrue(a.session.signal.isConnected());
            advance(1);
            assertEquals("Connection lost, retrying…", text(a, R.id.status_text));
            // The given-up socket reports its failure from its own thread; that report must come in
            // before the clock jumps past the reconnect, as it would on a device.
            waitUntil("given-up socket reported",
                    () -> a.session.signal.httpClient.dispatcher().runningCallsCount() == 0);
            // Runs main-thread work that the failure report posted before the clock is moved on.
            idle();
            // 300 ms is the first reconnect delay, which leads to the second request.
            advance(300);
            waitUntil("second connect", () -> silent.getRequestCount() == 2);
            // 14999 ms into the hanging handshake no further request has been made; at 15000 ms
            // the timeout ends the attempt.
            advance(14999);
            assertEquals(2, silent.getRequestCount());
            advance(1);
            waitUntil("timeout seen", () -> a.session.signal.reconnectPending);
            // This failure is the second in a row, so the next delay is 1000 ms.
            advance(1000);
            waitUntil("third connect", () -> silent.getRequestCount() == 3);
        } finally {
            // The server is shut down in finally, so a failed assertion does not leave it running.
            silent.shutdown();
        }
    }

    /** A host name goes through the app's resolver, IPv4 first, and stays cached. */
    @Test
    public void connectsByHostName() throws Exception {
        // Swapping the address for "localhost" makes the app resolve a host name instead of
        // connecting to a literal address.
        System.setProperty("dravevio.signal.url", server.signalUrl().replace("127.0.0.1", "localhost"));
        MainActivity a = launch().get();
        String room = joinOnServer(a, "by name");
        assertEquals(1, server.members(room).size());
        // Looking the name up again after the connect returns what the resolver kept from the
        // app's own lookup.
        java.util.List<InetAddress> cached = DnsResolver.INSTANCE.lookup("localhost");
        assertTrue(cached.get(0) instanceof java.net.Inet4Address);
        // The same list instance is returned both times, which shows that the result is cached
        // rather than resolved again.
        assertTrue(cached == DnsResolver.INSTANCE.lookup("localhost"));
    }

    private void restartServer() throws Exception {
        server.close();
        server = new StandInServer().start();
        System.setProperty("dravevio.signal.url", server.signalUrl());
    }

    /**
     * Runs every main-looper task that falls due within the given span and moves the looper clock
     * forward by that span.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Joins, and waits until the server, too, has us in the room. */
    private String joinOnServer(MainActivity a, String passcode) {
        // join() returns the room id; the wait below also needs the server to list one member, so
        // the tests start only after both sides agree.
        String room = join(a, passcode);
        waitUntil("joined " + passcode, () -> a.session.joined && server.members(room).size() == 1);
        return room;
    }

    /**
     * A depth-first search: a TextView matches only on exactly equal text, a ViewGroup matches if
     * any of its descendants does, and any other view gives false.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView) {
            return text.equals(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
