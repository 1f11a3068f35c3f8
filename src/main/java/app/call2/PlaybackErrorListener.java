/*
 * MediaPlayer error listener that ends playback through MainActivity.stopPlayback.
 */
package app.call2;

import android.media.MediaPlayer;

import com.dravevio.android.MainActivity;

/** 播放的 OnErrorListener，收尾：转 stopPlayback。 */
public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final MainActivity activity;

    public PlaybackErrorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        activity.stopPlayback();
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }
}
