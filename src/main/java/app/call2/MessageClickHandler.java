/*
 * One listener type serves three kinds of view. The type of extra depends on kind (String name,
 * EditText, ImageView) and is cast without a check, so a handler built with the wrong extra throws
 * ClassCastException on click. Voice playback state lives on the activity in player, playingPath
 * and playIcon, and every voice bubble shares it.
 */
package app.call2;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.dravevio.android.MainActivity;
import com.dravevio.android.R;

import java.io.File;

/**
 * Clicks on message rows and the crash dialog: 0 a file row (path, display name) opens the file
 * menu, 1 the crash dialog's send button (crash text, note input), 2 a voice bubble (path, play
 * icon) plays or stops the note.
 */
public final class MessageClickHandler implements View.OnClickListener {
    public final MainActivity activity;
    public final String text;
    public final Object extra;
    public final int kind;

    public MessageClickHandler(MainActivity activity, String text, Object extra, int kind) {
        this.activity = activity;
        this.text = text;
        this.extra = extra;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
                String name = (String) extra;
                // Item order matches FileActionListener: 0 open, 1 save a copy, 2 copy the path.
                new AlertDialog.Builder(activity)
                        .setTitle(name)
                        .setItems(new String[]{"Open", "Save as…", "Copy path"},
                                new FileActionListener(activity, new File(text), name, text))
                        .show();
                return;
            }
            case 1:
                // The note is read at click time, so whatever has been typed by then goes with the
                // crash text.
                activity.reportCrash(text, ((EditText) extra).getText().toString());
                return;
            default: {
                // A tap on the note that is playing stops it; any other note replaces it.
                boolean same = text.equals(activity.playingPath);
                activity.stopPlayback();
                if (same) {
                    return;
                }
                MediaPlayer player = new MediaPlayer();
                try {
                    player.setDataSource(text);
                    player.setOnCompletionListener(new PlaybackCompletionListener(activity));
                    player.setOnErrorListener(new PlaybackErrorListener(activity));
                    // prepare is synchronous, so start can follow at once. A missing or unreadable
                    // file throws here, and the player is then released instead of being kept.
                    player.prepare();
                    player.start();
                } catch (Throwable e) {
                    Log.w("RoomTalk.UI", "voice note playback failed", e);
                    player.release();
                    activity.showToastFor(2600L, "Can't play this voice message");
                    return;
                }
                // The activity fields are set only after start succeeded, so a failed note leaves
                // no playing state behind.
                ImageView icon = (ImageView) extra;
                activity.player = player;
                activity.playingPath = text;
                activity.playIcon = icon;
                icon.setImageResource(R.drawable.ic_pause);
                return;
            }
        }
    }
}
