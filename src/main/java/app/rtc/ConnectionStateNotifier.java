/*
 * Runnable that reports a data channel opening or closing to its session. DataChannelObserver
 * captures the open flag on its callback thread and posts this runnable to the session's
 * mainHandler. There, run picks onChannelOpen or onChannelClosed and invokes it, doing nothing if
 * that callback is unset.
 */
package app.rtc;

import R.SessionTask;

public final class ConnectionStateNotifier implements Runnable {
    public final boolean open;
    public final CallMedia session;

    public ConnectionStateNotifier(CallMedia callMedia, boolean open) {
        this.open = open;
        this.session = callMedia;
    }

    @Override
    public final void run() {
        SessionTask callback;
        boolean open = this.open;
        CallMedia callMedia = this.session;
        if (open) {
            callback = callMedia.onChannelOpen;
            if (callback == null) {
                return;
            }
        } else {
            callback = callMedia.onChannelClosed;
            if (callback == null) {
                return;
            }
        }
        callback.invoke();
    }
}
