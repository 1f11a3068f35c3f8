/*
 * Robolectric tests that drive MainActivity against the server inherited from AppTestBase,
 * checking what the user sees in dialogs and toasts and what reaches the server. Several tests
 * share process-wide state: ShadowDialog.getLatestDialog is compared with assertSame to prove that
 * no new dialog appeared, the "rt.hint" preferences hold the guide's round count, crash-last.txt
 * and crash-reported.flag in the files directory carry a crash across launches, and the
 * "dravevio.base.url" system property chooses the server. Returning from a settings page is
 * simulated with pause() then resume(), followed by idle() so the main looper runs the checks.
 */
package com.dravevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import R.SignalClient;
import app.core.CrashHandler;

/** The background guide and checklist, the update, the crash report and the change-bridge dialog. */
public class AppJobsTest extends AppTestBase {

    /** The guide's and the session's process-wide statics start as in a fresh process. */
    @Test
    public void guideWalksFourStepsJoinsAndShowsTheChecklistAfterDrops() {
        // With this manufacturer the guide has four steps; the test without it expects a guide of
        // one step.
        ShadowBuild.setManufacturer("vivo");
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        enter(a, "guide-4711");
        AlertDialog d = latest();
        assertEquals("Stay connected: step 1 of 4", title(d));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The first step's positive button must open the system request to ignore battery
        // optimizations.
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                shadowOf(a).getNextStartedActivity().getAction());
        // Granting the exemption before resuming lets the check on return mark step 1 done and
        // show its toast.
        allowBattery(a, true);
        c.pause().resume();
        idle();
        assertEquals("Step 1 done \u2713 battery optimization allowed", a.toastView.getText().toString());
        // Each step's button opens its settings page; coming back marks the step done.
        for (int step = 2; step <= 4; step++) {
            d = latest();
            assertEquals("Stay connected: step " + step + " of 4", title(d));
            // The negative button reads "Next" on steps 2 and 3 and "Done" on step 4.
            assertEquals(step < 4 ? "Next" : "Done", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            c.pause().resume();
            idle();
        }
        // Joining happens only after the last step, so the member list stays empty until then.
        waitUntil("the room joined after the guide", () -> !server.members(a.session.roomId).isEmpty());

        // Two drops then a return to the app bring the checklist, whose message counts exactly
        // these 2 drops.
        drop(a);
        drop(a);
        c.pause().resume();
        idle();
        d = latest();
        assertEquals("Still disconnected in the background?", title(d));
        assertTrue(message(d).startsWith("After following the guide you still dropped 2 times"));
        // The positive button silences the checklist; the next drop and resume must leave the same
        // dialog as the latest one.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        drop(a);
        c.pause().resume();
        idle();
        assertSame("silenced: no second checklist", d, latest());
    }

    @Test
    public void guideStopsAfterThreeRounds() {
        MainActivity a = launch().get();
        // A stored count of 2 makes this entry the third round, which per the assertions below is
        // the last.
        a.getSharedPreferences("rt.hint", 0).edit().putInt("rt.bgGuideRounds2", 2).apply();
        enter(a, "rounds-1");
        AlertDialog d = latest();
        // Without vendor settings the guide has step 1 only, so its one button ends the round.
        assertEquals("Stay connected: step 1 of 1", title(d));
        assertEquals("Done", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        waitUntil("joined after the third round", () -> !server.members(a.session.roomId).isEmpty());
        String room = a.session.roomId;
        // Back leaves the room and returns to the gate; entering again must join with no new guide
        // dialog.
        a.onBackPressed();
        idle();
        waitUntil("left", () -> server.members(room).isEmpty());
        assertEquals(View.VISIBLE, a.screenGate.getVisibility());
        enter(a, "rounds-1");
        assertSame("no fourth round", d, latest());
        waitUntil("joined at once", () -> server.members(room).size() == 1);
    }

    @Test
    public void guideWaitsForTheCallToEnd() {
        Application app = RuntimeEnvironment.getApplication();
        // The microphone permission lets the call start, and the exemption keeps the guide away on
        // entry, as the assertNull checks.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        allowBattery(app, true);
        ActivityController<MainActivity> ca = launch();
        MainActivity a = ca.get();
        MainActivity b = launch().get();
        enter(a, "call-guide");
        enter(b, "call-guide");
        assertNull("no guide while nothing is pending", ShadowDialog.getLatestDialog());
        waitUntil("both connected", () -> a.session.media.isReady() && b.session.media.isReady());
        a.findViewById(R.id.btn_call).performClick();
        idle();
        assertEquals(View.VISIBLE, a.screenCall.getVisibility());
        // The exemption is revoked, so step 1 is due again; a drop brings the guide check on return.
        allowBattery(app, false);
        drop(a);
        ca.pause().resume();
        idle();
        // A guide that comes due during the call is put off, so no dialog exists yet.
        assertNull("put off during the call", ShadowDialog.getLatestDialog());
        a.findViewById(R.id.btn_hangup).performClick();
        idle();
        // The guide is expected only after the main looper has run 700 ms past the hang-up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals("Stay connected: step 1 of 1", title(latest()));
    }

    @Test
    public void updateFromStartDownloadsAndOpensTheInstaller() {
        server.offerUpdate(3, "1.0.2", "dravevio-1.0.2.apk");
        MainActivity a = launch().get();
        waitUntil("the update bar", () -> a.updateBar.getVisibility() == View.VISIBLE);
        assertEquals("Version 1.0.2 is available. Tap to update", a.updateBar.getText().toString());
        a.updateBar.performClick();
        // The first tap has no permission to install packages: it must toast update_perm and open
        // the unknown-sources settings page.
        idle();
        assertEquals(a.getString(R.string.update_perm), a.toastView.getText().toString());
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // Robolectric numbers downloads from 0, a device from 1 (0 is the app's "not started").
        a.getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(Uri.parse(server.baseUrl())));
        // The second tap, now permitted, starts the download and hides the bar.
        a.updateBar.performClick();
        idle();
        assertEquals(View.GONE, a.updateBar.getVisibility());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) a.getSystemService(DownloadManager.class));
        DownloadManager.Request request = downloads.getRequest(a.downloadId);
        assertEquals(server.baseUrl() + "/dravevio-1.0.2.apk", shadowOf(request).getUri().toString());
        // Marking the request successful and broadcasting completion with the app's download id
        // must open the installer for the APK MIME type.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, a.downloadId));
        idle();
        Intent installer = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(a.getString(R.string.update_download_done), a.toastView.getText().toString());
    }

    /** The version label checks by hand; only a code above the app's 2 is an update. */
    @Test
    public void versionLabelCheckComparesVersionCodes() {
        MainActivity a = launch().get();
        // With no update offered the check fails; a code of 2 is not above the app's code; code 3
        // is.
        checkByHand(a, "Update check failed, try again later");
        server.offerUpdate(2, "1.0.1", "dravevio.apk");
        checkByHand(a, "Already the latest version");
        assertEquals(View.GONE, a.updateBar.getVisibility());
        server.offerUpdate(3, "", "");
        // With an empty version name the toast shows "v" plus the code, and the APK URL asserted
        // is baseUrl/dravevio.apk.
        checkByHand(a, "New version v3 available");
        assertEquals(View.VISIBLE, a.updateBar.getVisibility());
        assertEquals(server.baseUrl() + "/dravevio.apk", a.pendingUpdate.apkUrl);
    }

    @Test
    public void crashReportIsOfferedAtNextStartAndSentWithTheNote() throws Exception {
        MainActivity first = launch().get();
        // The crash writes crash-last.txt, so the next launch offers the report in a dialog.
        crash(first, "boom in test");
        MainActivity next = launch().get();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        EditText note = find(d.findViewById(android.R.id.content), EditText.class);
        note.setText("it froze");
        // findText skips EditText, so the note field cannot be matched in place of the send
        // button.
        TextView send = findText(d.findViewById(android.R.id.content), first.getString(R.string.crash_send));
        send.performClick();
        idle();
        assertFalse(d.isShowing());
        assertEquals(next.getString(R.string.crash_thanks), next.toastView.getText().toString());
        // The sent body carries the typed note as msg and the report text, which holds the
        // exception message, as detail.
        JSONObject body = new JSONObject(server.feedback().poll(10, TimeUnit.SECONDS));
        assertEquals("it froze", body.getString("msg"));
        assertTrue(body.getString("detail").contains("boom in test"));
        File report = new File(first.getFilesDir(), "crash-last.txt");
        waitUntil("the report removed after sending", () -> !report.exists());
    }

    @Test
    public void crashDialogCloseAndCancelAndSilentResend() throws Exception {
        MainActivity first = launch().get();
        crash(first, "first crash");
        launch();
        Dialog d = ShadowDialog.getLatestDialog();
        // Cancelling the dialog still sends the report, with an empty note.
        d.cancel();
        idle();
        JSONObject body = new JSONObject(server.feedback().poll(10, TimeUnit.SECONDS));
        assertEquals("", body.getString("msg"));
        assertTrue(body.getString("detail").contains("first crash"));
        File report = new File(first.getFilesDir(), "crash-last.txt");
        waitUntil("the sent report cleared", () -> !report.exists());

        // Closed while the server is out of reach: acknowledged, but the report stays.
        crash(first, "second crash");
        launch();
        Dialog closed = ShadowDialog.getLatestDialog();
        assertNotSame(d, closed);
        // Port 9 on loopback refuses the connection, so the send on close fails at once.
        System.setProperty("dravevio.base.url", "http://127.0.0.1:9");
        View close = find(closed.findViewById(android.R.id.content), android.widget.ImageView.class);
        // Closing writes crash-reported.flag, yet the failed send leaves crash-last.txt in place.
        close.performClick();
        File flag = new File(first.getFilesDir(), "crash-reported.flag");
        assertTrue(flag.exists());
        Thread.sleep(1500); // the refused connection fails at once; the report stays for the next start
        idle();
        assertTrue(report.exists());
        System.setProperty("dravevio.base.url", server.baseUrl());
        // With the server reachable again, the acknowledged report gets no dialog but is sent
        // silently.
        launch();
        assertSame("no dialog for an acknowledged report", closed, ShadowDialog.getLatestDialog());
        body = new JSONObject(server.feedback().poll(10, TimeUnit.SECONDS));
        assertTrue(body.getString("detail").contains("second crash"));
    }

    @Test
    public void changeBridgeSaveOnlyHidesTheAppAndReOnboardLeaves() {
        allowBattery(RuntimeEnvironment.getApplication(), true);
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        ActivityManager am = a.getSystemService(ActivityManager.class);
        // A single app task lets the test check recents exclusion on the task itself.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(am).setAppTasks(Collections.singletonList(task));
        enter(a, "bridge-1");
        waitUntil("joined", () -> !server.members(a.session.roomId).isEmpty());
        String room = a.session.roomId;
        a.findViewById(R.id.link_change_bridge).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Save-only must move the task to the back and hide it from recents while the member stays
        // in the room.
        d.findViewById(R.id.bridge_saveonly).performClick();
        idle();
        assertFalse(d.isShowing());
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertTrue(shadowOf(task).isExcludedFromRecents());
        assertEquals("still in the room", 1, server.members(room).size());
        c.pause().resume();
        // Resuming the activity must put the task back in recents.
        assertFalse("back in recents", shadowOf(task).isExcludedFromRecents());
        a.findViewById(R.id.link_change_bridge).performClick();
        d = ShadowDialog.getLatestDialog();
        // Re-onboarding must leave the room and show the gate screen.
        d.findViewById(R.id.bridge_reonboard).performClick();
        idle();
        waitUntil("left the room", () -> server.members(room).isEmpty());
        assertEquals(View.VISIBLE, a.screenGate.getVisibility());
    }

    private static void allowBattery(android.content.Context context, boolean allowed) {
        shadowOf(context.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(context.getPackageName(), allowed);
    }

    /** The signalling socket breaks, the client reconnects after its backoff. */
    private static void drop(MainActivity a) {
        SignalClient signal = a.session.signal;
        long before = signal.reconnectCount;
        // Cancelling the socket forces a reconnect; the count rising shows the client noticed the
        // drop.
        signal.socket.cancel();
        waitUntil("the drop noticed", () -> signal.reconnectCount > before);
        // Three seconds of main-looper time let the reconnect backoff run out before waiting for
        // the connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitUntil("reconnected", signal::isConnected);
    }

    private static void checkByHand(MainActivity a, String toast) {
        a.gateVersion.performClick();
        // The bridge_checking toast must show at once, before the result toast replaces it.
        assertEquals(a.getString(R.string.bridge_checking), a.toastView.getText().toString());
        waitUntil(toast, () -> a.toastView.getText().toString().equals(toast));
    }

    /** What an uncaught exception does in the app: its CrashHandler writes the report. */
    private static void crash(MainActivity a, String message) {
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        // The app must have installed its CrashHandler as the default handler before the test
        // fakes a crash.
        assertTrue(installed instanceof CrashHandler);
        // A second CrashHandler with an empty lambda is called directly, so the report is written
        // without any exception being thrown on the test thread.
        new CrashHandler(a.getApplicationContext(), (t, e) -> { })
                .uncaughtException(Thread.currentThread(), new IllegalStateException(message));
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(Dialog d) {
        return ((TextView) d.findViewById(R.id.alertTitle)).getText().toString();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search in view order; returns the first view of the type, or null when the
        // tree has none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView findText(View v, String text) {
        // EditText is a TextView, so it is excluded here to keep typed text from matching a label.
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().equals(text)) {
            return (TextView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = findText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
