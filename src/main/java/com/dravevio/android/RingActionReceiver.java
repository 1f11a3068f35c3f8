/*
 * Handles the reject action from the incoming-call notification without bringing the app forward.
 * It stops the ring through CallRinger, then runs the callback held in CallRinger.currentCall if
 * there is one.
 */
package com.dravevio.android;

import app.call2.ActionTask;
import app.call2.CallRinger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

/**
 * 来电通知「拒绝」按钮落点：停响铃，再执行拒接回调，不拉 App 到前台。
 */
public final class RingActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (!Intrinsics.areEqual(intent.getAction(), "com.dravevio.android.action.RING_REJECT")) return;
        Log.i("RoomTalk.IncomingCall", "用户从通知上点了「拒绝」（不拉前台）");
        CallRinger.INSTANCE.stopRinging(context);
        // Ringing is already stopped at this point, so a null or failing callback cannot leave the
        // ring going; a throw is only logged.
        try { ActionTask callback = CallRinger.currentCall; if (callback != null) callback.execute(); }
        catch (Throwable t) { Log.w("RoomTalk.IncomingCall", "拒接回调执行失败", t); }
    }
}
