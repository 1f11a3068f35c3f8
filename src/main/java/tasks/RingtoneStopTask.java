/*
 * Keeps a ringtone sounding by re-posting itself to CallRinger.handler every 4000 ms. Each run
 * checks by identity that its ringtone is still CallRinger.ringtone; once that reference changes
 * the run returns without re-posting and the chain stops.
 */
package tasks;

import android.media.Ringtone;

import app.call2.CallRinger;

/**
 * Below API 28 a Ringtone cannot loop by itself. Kind 1 (the only one CallRinger posts) replays the
 * ringtone every 4 s while it is still the one ringing; once stopRinging clears or replaces
 * CallRinger.ringtone the loop ends.
 */
public final class RingtoneStopTask implements Runnable {
    public final int kind;
    public final Ringtone ringtone;

    public RingtoneStopTask(int kind, Ringtone ringtone) {
        this.kind = kind;
        this.ringtone = ringtone;
    }

    @Override
    public final void run() {
        Ringtone r = this.ringtone;
        if (r != CallRinger.ringtone) return;
        try {
            // Restarts the sound only after it has stopped; a failure from isPlaying or play is
            // swallowed and the next attempt is still scheduled.
            if (!r.isPlaying()) r.play();
        } catch (Throwable ignored) {
        }
        CallRinger.handler.postDelayed(this, 4000L);
    }
}
