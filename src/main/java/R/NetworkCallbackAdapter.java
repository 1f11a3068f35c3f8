/*
 * Adapts ConnectivityManager callbacks to a NetworkWatcher, with kind choosing the behaviour: kind
 * 0 debounces default-network changes into a delayed DeferredTask, while any other kind follows
 * the requested network, scheduling a delayed TaskRunner when one appears and unbinding the
 * process when the bound network is lost. All delayed work is posted on the watcher's handler, and
 * the pending instance is stored back on the watcher so a newer event can cancel it.
 */
package R;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.util.Log;

import tasks.TaskRunner;
import app.call2.DeferredTask;
import kotlin.jvm.internal.Intrinsics;

public final class NetworkCallbackAdapter extends ConnectivityManager.NetworkCallback {

    // 0 watches the default network, 1 the requested not-restricted network
    public final int kind;

    public final NetworkWatcher owner;

    public NetworkCallbackAdapter(NetworkWatcher networkWatcher, int kind) {
        this.kind = kind;
        this.owner = networkWatcher;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        switch (this.kind) {
            case 0:
                NetworkWatcher networkWatcher = this.owner;
                // The first onAvailable after registration only marks the watcher ready; every
                // later one is treated as a real network switch.
                if (!networkWatcher.ready) {
                    networkWatcher.ready = true;
                    Log.i("RoomTalk.NetWatch", "网络监听已就绪（首次回调是现状汇报，忽略）");
                } else {
                    DeferredTask deferredTask = networkWatcher.retryTask;
                    Handler handler = networkWatcher.handler;
                    // Cancelling the previous task before posting the new one debounces bursts:
                    // two networks appearing 500 ms apart yield a single task, run 1500 ms after
                    // the second.
                    if (deferredTask != null) {
                        handler.removeCallbacks(deferredTask);
                    }
                    networkWatcher.retryTask = new DeferredTask(2, networkWatcher);
                    handler.postDelayed(networkWatcher.retryTask, 1500L);
                }
                break;
            default:
                NetworkWatcher watcher = this.owner;
                TaskRunner taskRunner = watcher.unbindTask;
                Handler handler = watcher.handler;
                if (taskRunner != null) {
                    handler.removeCallbacks(taskRunner);
                }
                watcher.unbindTask = new TaskRunner(watcher, 4, network);
                handler.postDelayed(watcher.unbindTask, 1500L);
                break;
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        switch (this.kind) {
            case 0:
                Log.d("RoomTalk.NetWatch", "一条网络下线（等待是否有新网接替）");
                break;
            default:
                NetworkWatcher networkWatcher = this.owner;
                // Null-safe equality; losing any network other than the one the process is bound
                // to is ignored.
                if (Intrinsics.areEqual(networkWatcher.boundNetwork, network)) {
                    networkWatcher.unbindProcessNetwork();
                }
                break;
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public void onUnavailable() {
        switch (this.kind) {
            case 1:
                Log.w("RoomTalk.NetWatch", "没拿到非限制网络（进程继续用默认网络）");
                break;
            default:
                super.onUnavailable();
                break;
        }
    }
}
