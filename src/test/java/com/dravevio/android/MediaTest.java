/*
 * Covers chat, file transfer and voice notes between MainActivity devices that join rooms by
 * passcode through the StandInServer. Each device is launched by the local enter(), which marks
 * battery optimisation as ignored so that no guide dialog appears, and then types the passcode.
 * Files are written into the app's cache folders and handed over as FileProvider content URIs in a
 * simulated picker result. Received files are read back through the row menu's copy-path item and
 * the clipboard. Rows are found by walking the msg_list view tree by text or by content
 * description.
 */
package com.dravevio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Text chat, files and voice notes between two devices joined with the same passcode. */
public class MediaTest extends AppTestBase {

    /** FileProvider keeps its roots per process; each test here has its own app data folder. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // The static FileProvider cache is cleared, so roots cached for an earlier test's data
        // folder do not carry over.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void textChat() {
        MainActivity a = enter("4711");
        MainActivity b = enter("4711");
        waitUntil("both connected", () -> connected(a) && connected(b));
        ((EditText) a.findViewById(R.id.msg_input)).setText("   ");
        a.findViewById(R.id.btn_send).performClick();
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.msg_list)).getChildCount());
        ((EditText) a.findViewById(R.id.msg_input)).setText("hello there");
        a.findViewById(R.id.btn_send).performClick();
        // A sent message clears the input and shows on the sender's side straight away, before the
        // peer receives it.
        assertEquals("", ((EditText) a.findViewById(R.id.msg_input)).getText().toString());
        assertTrue(texts(a).contains("hello there"));
        waitUntil("the peer's bubble", () -> texts(b).contains("hello there"));
        TextView bubble = bubble(b, "hello there");
        // A long press on a bubble copies its text to the clipboard.
        assertTrue(bubble.performLongClick());
        assertEquals("hello there", clip(b));
    }

    @Test
    public void notConnectedNotices() throws Exception {
        MainActivity a = enter("alone");
        waitUntil("joined", () -> a.session.joined);
        EditText input = a.findViewById(R.id.msg_input);
        input.setText("anyone?");
        a.findViewById(R.id.btn_send).performClick();
        idle();
        assertEquals("Not connected to the peer yet", toast(a));
        // While not connected the message is not sent and stays in the input.
        assertEquals("anyone?", input.getText().toString());
        // The picker answers after the room was left: the file is not sent.
        a.findViewById(R.id.btn_attach).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // The room is left before the picker answers; the result code -1 is RESULT_OK and carries
        // a 10-byte file.
        a.onBackPressed();
        idle();
        shadowOf(a).receiveResult(picker.intent, -1, new Intent().setData(shared(a, "inbox", "a.txt", new byte[10])));
        idle();
        assertEquals("Room disconnected, file not sent, please re-enter the room", toast(a));
    }

    @Test
    public void filesQueuedOrPickedTogetherAreSentAndReceived() throws Exception {
        MainActivity a = enter("file-room");
        waitUntil("joined", () -> a.session.joined);
        // The random bytes are seeded by the size, so the same content comes back on every run.
        byte[] report = random(70000);
        // The file is picked while a is alone in the room, and b joins only afterwards, yet b
        // still receives it.
        pick(a, shared(a, "voice", "report.bin", report));
        waitUntil("own file row", () -> row(a, "report.bin") != null);
        MainActivity b = enter("file-room");
        waitUntil("the peer's file row", () -> row(b, "report.bin") != null);
        // 70000 bytes is 70000 / 1024 = 68.36 KiB, shown as 68.4 KB.
        assertTrue(texts(b).contains("68.4 KB"));
        assertArrayEquals(report, received(b, "report.bin"));
        // Two files picked at once while connected: both arrive whole, and the status moves on from the progress.
        List<String> statuses = new ArrayList<>();
        ((TextView) a.findViewById(R.id.status_text)).addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Records every text the status view shows, so a short-lived progress text can still
            // be checked after the sends.
            public void afterTextChanged(android.text.Editable s) {
                statuses.add(s.toString());
            }
        });
        byte[] list = "eggs, milk".getBytes();
        byte[] photo = random(340000);
        pick(a, shared(a, "inbox", "shopping list.txt", list), shared(a, "voice", "photo.jpg", photo));
        waitUntil("both rows on the peer", () -> row(b, "shopping list.txt") != null && row(b, "photo.jpg") != null);
        // Waits for more than one status change and for the status to be back at Connected, so the
        // progress texts came and went.
        waitUntil("status after the sends", () -> connected(a) && statuses.size() > 1);
        assertTrue(statuses.toString(), statuses.stream().anyMatch(t -> t.matches("Sending photo\\.jpg \\d+%")));
        assertArrayEquals(list, received(b, "shopping list.txt"));
        assertArrayEquals(photo, received(b, "photo.jpg"));
    }

    @Test
    public void fileRowOpenAndSaveAs() throws Exception {
        MainActivity a = enter("rows");
        waitUntil("joined", () -> a.session.joined);
        byte[] bytes = "some notes".getBytes();
        // A cancelled picker sends nothing.
        a.findViewById(R.id.btn_attach).performClick();
        // Result code 0 is RESULT_CANCELED and there is no data, so nothing is sent.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, 0, null);
        idle();
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.msg_list)).getChildCount());
        pick(a, shared(a, "inbox", "notes.txt", bytes));
        waitUntil("file row", () -> row(a, "notes.txt") != null);
        row(a, "notes.txt").performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The file row menu has three items: 0 opens the file, 1 saves a copy and 2 copies the
        // path, as received() uses.
        assertEquals(3, menu.getListView().getCount());
        shadowOf(menu).clickOnItem(0);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The opened file's URI comes from the app's FileProvider authority.
        assertEquals("com.dravevio.android.fileprovider", view.getData().getAuthority());
        row(a, "notes.txt").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult create = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("notes.txt", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://documents/notes-copy");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Anything the app writes to the target URI goes into the byte stream, so the saved bytes
        // can be compared.
        shadowOf(a.getContentResolver()).registerOutputStream(target, saved);
        shadowOf(a).receiveResult(create.intent, -1, new Intent().setData(target));
        waitUntil("saved", () -> "Saved".equals(toast(a)));
        assertArrayEquals(bytes, saved.toByteArray());
    }

    @Test
    public void sizeLimitAndUniqueOutboxNames() throws Exception {
        MainActivity a = enter("limits");
        waitUntil("joined", () -> a.session.joined);
        File big = new File(new File(a.getCacheDir(), "inbox"), "big.bin");
        big.getParentFile().mkdirs();
        try (RandomAccessFile sparse = new RandomAccessFile(big, "rw")) {
            // A sparse file of 100 MiB plus one byte is large on paper without writing it; it is
            // shown as 100.0 MB and is refused as over the limit.
            sparse.setLength(100L * 1024 * 1024 + 1);
        }
        Uri bigUri = FileProvider.getUriForFile(a, "com.dravevio.android.fileprovider", big);
        // Two files named a.txt from different folders are stored in the outbox as "a.txt" and "a
        // (1).txt", while the oversized file is left out.
        pick(a, shared(a, "inbox", "a.txt", new byte[3]), shared(a, "voice", "a.txt", new byte[5]), bigUri);
        waitUntil("two rows", () -> rows(a, "a.txt") == 2);
        waitUntil("limit toast", () -> "big.bin (100.0 MB) is over 100 MB, not sent".equals(toast(a)));
        File outbox = new File(a.getCacheDir(), "outbox");
        List<String> names = Arrays.asList(outbox.list());
        assertTrue(names.toString(), names.contains("a.txt") && names.contains("a (1).txt"));
        assertFalse(names.contains("big.bin"));
    }

    @Test
    public void voiceNoteRecordedSentReceivedAndPlayed() throws Exception {
        MainActivity a = enter("voice");
        MainActivity b = enter("voice");
        waitUntil("both connected", () -> connected(a) && connected(b));
        a.findViewById(R.id.btn_voice).performClick();
        View hold = a.findViewById(R.id.hold_talk);
        assertEquals(View.VISIBLE, hold.getVisibility());
        // Without the microphone permission the press asks for it; the user grants it.
        touch(hold, MotionEvent.ACTION_DOWN, 0);
        // Without the permission the press starts no recorder and requests the permission instead.
        assertTrue(a.recorder == null);
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        shadowOf(a.getApplication()).grantPermissions(asked);
        // The grant result 0 is PERMISSION_GRANTED for the permissions that were requested.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked, new int[]{0});
        assertEquals("Microphone allowed, hold the button to talk", toast(a));
        // Releases the first press, which recorded nothing, before a real recording starts.
        touch(hold, MotionEvent.ACTION_UP, 0);
        record(a, hold, 3);
        touch(hold, MotionEvent.ACTION_UP, 0);
        assertEquals(1, rows(a, a.getString(R.string.voice_message)));
        waitUntil("the peer's voice bubble", () -> rows(b, b.getString(R.string.voice_message)) == 1);
        // Three seconds of looper time during the press show up as 0:03 on the peer's bubble.
        assertTrue(texts(b).contains("0:03"));
        View note = find(b.findViewById(R.id.msg_list), b.getString(R.string.voice_message));
        ImageView icon = (ImageView) ((ViewGroup) note).getChildAt(0);
        // The player reports a length of 3000 ms and prepares with no delay, so a click plays at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        note.performClick();
        assertTrue(b.player.isPlaying());
        assertEquals(R.drawable.ic_pause, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // A second click stops playback, drops the player and puts the play icon back.
        note.performClick();
        assertTrue(b.player == null);
        assertEquals(R.drawable.ic_play, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void voiceNoteRules() throws Exception {
        MainActivity a = enter("rules");
        waitUntil("joined", () -> a.session.joined);
        shadowOf(a.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        a.findViewById(R.id.btn_voice).performClick();
        View hold = a.findViewById(R.id.hold_talk);
        String voice = a.getString(R.string.voice_message);
        // Too short: refused with a toast.
        touch(hold, MotionEvent.ACTION_DOWN, 0);
        // A press of 300 ms is too short and gives the refusal notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        touch(hold, MotionEvent.ACTION_UP, 0);
        assertEquals(a.getString(R.string.voice_too_short), toast(a));
        // Slid up past the cancel line: dropped.
        record(a, hold, 2);
        // Sliding 100 dp above the button passes the cancel line, so releasing there drops the
        // recording.
        touch(hold, MotionEvent.ACTION_MOVE, -100 * a.getResources().getDisplayMetrics().density);
        touch(hold, MotionEvent.ACTION_UP, -100 * a.getResources().getDisplayMetrics().density);
        assertEquals(0, rows(a, voice));
        // Held past 60 s: stopped and sent at 60 s.
        record(a, hold, 75);
        // After 75 s the recorder is already gone before release, so recording stopped at 60 s and
        // the note is labelled 1:00.
        assertTrue(a.recorder == null);
        touch(hold, MotionEvent.ACTION_UP, 0);
        assertEquals(1, rows(a, voice));
        assertTrue(texts(a).contains("1:00"));
    }

    // ---------------------------------------------------------------- helpers

    /** A device that typed the passcode and pressed Enter (battery exemption granted, so no guide). */
    private MainActivity enter(String passcode) {
        MainActivity activity = launch().get();
        shadowOf(activity.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        enter(activity, passcode);
        return activity;
    }

    private static boolean connected(MainActivity activity) {
        return "Connected".equals(status(activity));
    }

    private static String status(MainActivity activity) {
        return text(activity, R.id.status_text);
    }

    private static String toast(MainActivity activity) {
        TextView toast = activity.findViewById(R.id.toast_view);
        // Gives an empty string when the toast view is hidden, so stale text is never taken for a
        // new notice.
        return toast.getVisibility() == View.VISIBLE ? toast.getText().toString() : "";
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** The bytes of a received file, found through its row's "copy path". */
    private static byte[] received(MainActivity activity, String name) throws Exception {
        row(activity, name).performClick();
        // Item 2 copies the file's path, so the clipboard holds a path that can be read from disk.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("File path copied", toast(activity));
        return Files.readAllBytes(new File(clip(activity)).toPath());
    }

    private static String clip(MainActivity activity) {
        ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        // Takes the text of the clip's first item, which throws if the clipboard is empty.
        return clip.getItemAt(0).getText().toString();
    }

    /** A file in one of the app's shared cache folders, as a picker would return it (content URI). */
    private static Uri shared(MainActivity activity, String folder, String name, byte[] bytes) throws Exception {
        File dir = new File(activity.getCacheDir(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        // Uses the same authority the app uses, so the app can open the URI as a picked file.
        return FileProvider.getUriForFile(activity, "com.dravevio.android.fileprovider", file);
    }

    /** Clicks the attach button and answers the document picker with these files. */
    private static void pick(MainActivity activity, Uri... uris) {
        activity.findViewById(R.id.btn_attach).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The first URI creates the clip and the rest are added to it, so at least one URI is
        // needed; the result code is RESULT_OK.
        ClipData clip = ClipData.newRawUri(null, uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker.intent, -1, result);
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // x is fixed at 10 and only y varies, since the tests move the finger only up and down.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
        // Runs the looper after each event, so the app's reply to the touch is done before the
        // next step.
        idle();
    }

    /** Presses the hold-to-talk button for the given seconds while the microphone fills the file. */
    private static void record(MainActivity activity, View hold, int seconds) throws Exception {
        touch(hold, MotionEvent.ACTION_DOWN, 0);
        // 4000 zero bytes are written into the activity's voiceFile after the press, and then the
        // looper clock runs for the given seconds.
        Files.write(activity.voiceFile.toPath(), new byte[4000]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static List<String> texts(MainActivity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.findViewById(R.id.msg_list), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Depth-first in child order, collecting the text of every TextView under the message
        // list.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static TextView bubble(MainActivity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.msg_list).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view that contains the text and throws if none is found.
        return (TextView) found.get(0);
    }

    /** A message row (file or voice) by its content description. */
    private static View row(MainActivity activity, String description) {
        return find(activity.findViewById(R.id.msg_list), description);
    }

    private static View find(View view, String description) {
        // A null content description turns into the string "null" and so does not match.
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = find(((ViewGroup) view).getChildAt(i), description);
                if (hit != null) {
                    return hit;
                }
            }
        }
        // Returns null when no row matches, which the waitUntil conditions poll for.
        return null;
    }

    private static int rows(MainActivity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.msg_list)
                .findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.size();
    }
}
