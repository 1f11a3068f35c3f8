/*
 * Holds lookup tables that turn enum values into small case numbers, for switches on media state
 * and peer connection state. A zero entry means the value has no case.
 */
package R;

import org.webrtc.PeerConnection;

import rtc.MediaState;

public abstract class StateMap {
    public static final int[] $SwitchMap$rtc$MediaState;
    public static final int[] $SwitchMap$org$webrtc$PeerConnection$PeerConnectionState;

    static {
        // The table is sized from the runtime enum, so extra constants simply map to 0.
        int[] mediaStates = new int[MediaState.values().length];
        try {
            // Unlike the connection table, media states are placed at fixed indices 0 to 2 instead
            // of using ordinal().
            mediaStates[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mediaStates[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            mediaStates[2] = 3;
        } catch (NoSuchFieldError e) {}
        int[] connectionStates = new int[PeerConnection.PeerConnectionState.values().length];
        // Each entry is guarded by its own catch. A constant missing from the runtime library
        // therefore leaves only that entry at 0 instead of failing class setup.
        try {
            connectionStates[PeerConnection.PeerConnectionState.CONNECTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            connectionStates[PeerConnection.PeerConnectionState.FAILED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            connectionStates[PeerConnection.PeerConnectionState.DISCONNECTED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            connectionStates[PeerConnection.PeerConnectionState.CLOSED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // Media states NONE→1, AUDIO→2, VIDEO→3; connection states CONNECTED→1, FAILED→2,
        // DISCONNECTED→3, CLOSED→4.
        $SwitchMap$rtc$MediaState = mediaStates;
        $SwitchMap$org$webrtc$PeerConnection$PeerConnectionState = connectionStates;
    }
}
