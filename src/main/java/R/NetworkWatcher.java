/*
 * Watches connectivity for a call session and manages which network the process is bound to as the
 * app moves between foreground and background. Going to the background requests a persistent
 * network through persistentCallback; returning to the foreground or calling release drops the
 * process binding so traffic falls back to the system default. The two NetworkCallbackAdapter
 * instances write back into the public fields here, and delayed work runs on a main-looper handler
 * with pending instances kept in retryTask and unbindTask for cancellation.
 */
package R;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import tasks.TaskRunner;
import app.call2.DeferredTask;
import com.dravevio.android.MainActivity;

public final class NetworkWatcher {
    public final NetworkCallbackAdapter defaultCallback;
    public Network boundNetwork;
    /**
     * True from a successful requestNetwork call until release, so persistentCallback is
     * registered at most once at a time.
     */
    public boolean holdingNetwork;
    public boolean background;
    public TaskRunner unbindTask;
    public final NetworkCallbackAdapter persistentCallback;
    public boolean ready;
    public final ConnectivityManager connectivity;
    public final Handler handler;
    public DeferredTask retryTask;
    public final SessionEventHandler listener;

    public NetworkWatcher(MainActivity activity, SessionEventHandler listener) {
        this.listener = listener;
        this.connectivity = activity.getSystemService(ConnectivityManager.class);
        this.handler = new Handler(Looper.getMainLooper());
        this.defaultCallback = new NetworkCallbackAdapter(this, 0);
        this.persistentCallback = new NetworkCallbackAdapter(this, 1);
    }

    public final void requestPersistentNetwork() {
        // One request per callback: while it is held, a later background transition reuses it.
        if (this.holdingNetwork) {
            return;
        }
        try {
            NetworkRequest req = new NetworkRequest.Builder().addCapability(12).addCapability(13).build();
            ConnectivityManager cm = this.connectivity;
            if (cm != null) {
                cm.requestNetwork(req, this.persistentCallback);
                // Set only after requestNetwork returns, so a request that throws leaves it false
                // and the next background transition tries again.
                this.holdingNetwork = true;
            }
            Log.i("RoomTalk.NetWatch", "已请求持活网络（要求非限制网络）");
        } catch (Throwable e) {
            Log.w("RoomTalk.NetWatch", "持活网络请求失败（退化用默认网络）", e);
        }
    }

    public final void setBackground(boolean background) {
        // Repeated calls with the same value are no-ops, so lifecycle events may call this freely.
        if (this.background == background) {
            return;
        }
        this.background = background;
        if (background) {
            Log.i("RoomTalk.NetWatch", "转后台 → 请求持活网络（后台才需要）");
            requestPersistentNetwork();
        } else {
            Log.i("RoomTalk.NetWatch", "转前台 → 解绑进程网络（前台用系统默认网络，避免切网时被焊死）");
            // The pending delayed task is cancelled first so it cannot run after the foreground
            // unbind.
            TaskRunner taskRunner = this.unbindTask;
            if (taskRunner != null) {
                this.handler.removeCallbacks(taskRunner);
            }
            this.unbindTask = null;
            unbindProcessNetwork();
        }
    }

    public final void release() {
        DeferredTask retryTask = this.retryTask;
        if (retryTask != null) {
            this.handler.removeCallbacks(retryTask);
        }
        this.retryTask = null;
        ConnectivityManager cm = this.connectivity;
        if (cm != null) {
            try {
                // Failures, for example when this callback was never registered, are ignored so
                // release still finishes the remaining cleanup.
                cm.unregisterNetworkCallback(this.defaultCallback);
            } catch (Throwable ignored) {
            }
        }
        if (this.holdingNetwork) {
            // Cleared first so that a later requestPersistentNetwork can register again.
            this.holdingNetwork = false;
            TaskRunner unbindTask = this.unbindTask;
            if (unbindTask != null) {
                this.handler.removeCallbacks(unbindTask);
            }
            this.unbindTask = null;
            if (cm != null) {
                try {
                    cm.unregisterNetworkCallback(this.persistentCallback);
                } catch (Throwable ignored) {
                }
            }
            unbindProcessNetwork();
        }
    }

    public final void unbindProcessNetwork() {
        try {
            ConnectivityManager cm = this.connectivity;
            if (cm != null) {
                // Passing null clears the process binding so new sockets follow the system default
                // network.
                cm.bindProcessToNetwork(null);
            }
        } catch (Throwable ignored) {
        }
        // Logs only when a network was actually bound, but boundNetwork is cleared in every case.
        if (this.boundNetwork != null) {
            Log.i("RoomTalk.NetWatch", "已解绑进程网络，回退默认网络（等重连握新的）");
        }
        this.boundNetwork = null;
    }
}
