/*
 * Shared Function1 whose return type depends on kind: a String label for kind 0, and Unit after
 * logging for every other kind.
 */
package R;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.net.InetAddress;

public final class SwitchingCallback implements Function1 {

    // 0 formats an address for logging; any other kind logs an ICE message
    public final int kind;

    public SwitchingCallback(int kind) {
        this.kind = kind;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                InetAddress address = (InetAddress) obj;
                String hostAddress = address.getHostAddress();
                // A null host address is shown as ?, giving for example ?(Inet6Address); the class
                // name tells IPv4 and IPv6 apart in logs.
                if (hostAddress == null) {
                    hostAddress = "?";
                }
                return hostAddress + "(" + address.getClass().getSimpleName() + ")";
            default:
                String msg = (String) obj;
                Log.w("RoomTalk.Session", "ICE 回调：".concat(msg));
                return Unit.INSTANCE;
        }
    }
}
