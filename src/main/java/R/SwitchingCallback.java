package R;

import android.util.Log;

import T.ConfigHolder;
import e0.DoneCallback;

import java.net.InetAddress;

/**
 * Behaviour is picked by kind, and both branches always return a non-null value.
 */
public final class SwitchingCallback implements DoneCallback {

    // 0 formats an address for logging; any other kind logs an ICE message
    public final int kind;

    public SwitchingCallback(int i) {
        this.kind = i;
    }

    @Override // e0.DoneCallback
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                InetAddress address = (InetAddress) obj;
                String hostAddress = address.getHostAddress();
                if (hostAddress == null) {
                    hostAddress = "?";
                }
                return hostAddress + "(" + address.getClass().getSimpleName() + ")";
            default:
                String msg = (String) obj;
                Log.w("RoomTalk.Session", "ICE 回调：".concat(msg));
                return ConfigHolder.UNIT;
        }
    }
}
