/*
 * Lists the three audio output routes: earpiece, speaker and mute.
 */
package app.rtc;

public enum AudioRoute {
    EARPIECE, SPEAKER, MUTE
}
