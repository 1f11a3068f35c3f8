/*
 * Gives every app test a fresh StandInServer and a MainActivity driven under Robolectric. Before
 * each test it resets the static state of MainActivity and CallSession, starts the server and
 * publishes its two URLs as system properties. These properties must be set before launch() builds
 * the activity; after each test the server is closed. The static helpers type into the gate,
 * click, step the main looper with idle() and poll with waitUntil(), so that socket threads and
 * the looper make progress together. join() chains enter, passGuide and waitUntil into the usual
 * way into a room.
 */
package com.dravevio.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import helper.KeepAliveScheduler;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import R.CallSession;
import standin.StandInServer;

/** Starts the stand-in server, points the app at it and launches MainActivity under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Created anew in startServer and closed in stopServer, so each test has its own server and
     * its own record of received frames.
     */
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Robolectric keeps static fields from test to test; a real process starts with them fresh.
        MainActivity.lastVerifyBase = 0;
        MainActivity.guideShowing = false;
        MainActivity.guideReturnPending = false;
        MainActivity.callPaused = false;
        MainActivity.pendingPasscode = null;
        CallSession.INSTANCE = null;
        server = new StandInServer().start();
        // System properties are process-wide, so each test overwrites both keys with its own
        // server's addresses before any activity reads them.
        System.setProperty("dravevio.signal.url", server.signalUrl());
        System.setProperty("dravevio.base.url", server.baseUrl());
    }

    @After
    public void stopServer() throws Exception {
        // Runs even when the test failed, so the next test's server starts with nothing left open
        // from this one.
        server.close();
    }

    protected ActivityController<MainActivity> launch() {
        // setup() takes the activity through create, start and resume; the idle after it runs
        // whatever those callbacks posted to the main looper.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Runs what the main looper has queued, the way the app's handler would. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background threads (sockets, the WebRTC stand-in) work while the main looper runs, until done. */
    protected static void waitUntil(String what, BooleanSupplier done) {
        // The budget is 15 seconds of wall-clock time, not looper time; with a 20 ms sleep per
        // round that is at most about 750 rounds.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            // The condition is checked right after idle, so a result that a background thread
            // posted to the main looper is seen in the same round.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, so the loop never runs past the deadline.
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Types the passcode into the gate, presses Enter and runs the main looper. */
    protected static void enter(MainActivity a, String passcode) {
        ((TextView) a.findViewById(R.id.pass_input)).setText(passcode);
        a.findViewById(R.id.enter_room).performClick();
        idle();
    }

    /** Taps through the background guide ("Done") if it is showing. */
    protected static void passGuide() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog counts as the guide; when none was shown, or it is already
        // dismissed, nothing is clicked and the looper is not run.
        if (d instanceof AlertDialog && d.isShowing()) {
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        }
    }

    /** Enters past the guide and waits until the session has joined; returns the room key. */
    protected static String join(MainActivity a, String passcode) {
        enter(a, passcode);
        passGuide();
        // The key depends on the passcode alone, so two devices entering the same passcode get the
        // same room key.
        String room = KeepAliveScheduler.deriveKey(passcode);
        // The lambda reads a.session.joined again each round, so it sees the flag once the session
        // sets it.
        waitUntil("joined " + passcode, () -> a.session.joined);
        return room;
    }

    /** The text a TextView shows. */
    protected static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
