package com.dravevio.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import R.CallSession;
import standin.StandInServer;

/** Starts the stand-in server, points the app at it and launches MainActivity under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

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
        System.setProperty("dravevio.signal.url", server.signalUrl());
        System.setProperty("dravevio.base.url", server.baseUrl());
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    protected ActivityController<MainActivity> launch() {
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
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
