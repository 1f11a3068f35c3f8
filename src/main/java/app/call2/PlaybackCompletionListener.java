/*
 * MediaPlayer completion listener that hands the end of playback to MainActivity.stopPlayback; the
 * player argument is not used.
 */
package app.call2;

import android.media.MediaPlayer;

import com.dravevio.android.MainActivity;

/** 播放的 OnCompletionListener，收尾：转 stopPlayback。 */
public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MainActivity activity;

    public PlaybackCompletionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        activity.stopPlayback();
    }
}
