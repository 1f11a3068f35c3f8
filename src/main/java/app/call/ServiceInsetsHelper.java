/*
 * Static one-call wrappers over platform APIs. They build WindowInsets with system and stable
 * insets, set a named trace counter, move the call and room services to the foreground, and turn
 * on TLS session tickets for a socket. Each method passes its arguments straight through and adds
 * only fixed values: the counter name, the notification ids and the foreground service types.
 */
package app.call;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.graphics.Insets;
import android.net.ssl.SSLSockets;
import android.os.Trace;
import android.view.WindowInsets;

import com.dravevio.android.CallGuardService;
import com.dravevio.android.RoomGuardService;

import javax.net.ssl.SSLSocket;

public abstract class ServiceInsetsHelper {
    public static WindowInsets.Builder newInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder newInsetsBuilderFrom(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    public static void setRenderCounter(long value) {
        Trace.setCounter("RenderWindow", value);
    }

    public static void setSystemInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    /**
     * On Android 10 and later the foreground service type must be declared for the service in its
     * manifest, or startForeground throws; ids 42 and 44 keep the call and room notifications
     * separate.
     */
    public static void startCallForeground(CallGuardService s, Notification n) {
        s.startForeground(42, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }

    public static void startRoomForeground(RoomGuardService s, Notification n) {
        s.startForeground(44, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    public static void enableSessionTickets(SSLSocket socket) {
        SSLSockets.setUseSessionTickets(socket, true);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }
}
