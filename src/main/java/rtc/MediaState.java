/*
 * Names the three kinds of media a session can carry, from the data channel alone up to video.
 */
package rtc;

/**
 * What a session carries: nothing but the data channel, an audio call or a video call
 * (CallSession.mediaType null, "audio", "video").
 */
public enum MediaState {
    NONE, AUDIO, VIDEO
}
