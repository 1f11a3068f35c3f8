/*
 * Handles the keep-alive alarm broadcast. If CallSession.INSTANCE is missing or not live, it
 * cancels the pending alarm and returns without rescheduling. Otherwise it logs the link state,
 * and for a client that is active but not connected with a non-empty room id it calls disconnect.
 * It then passes the context to KeepAliveScheduler.schedule.
 */
package com.dravevio.android;

import R.CallSession;
import R.SignalClient;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import helper.KeepAliveScheduler;

import kotlin.jvm.internal.Intrinsics;

/**
 * AlarmManager 闹钟兜底：唤醒时若会话仍在房里，连接已断就立刻重握，并重新安排闹钟；
 * 不在房里则取消闹钟。
 */
public final class KeepAliveReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context ctx, Intent intent) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // Any other action is ignored, so only the keep-alive broadcast drives this logic.
        if (!Intrinsics.areEqual(intent.getAction(), "com.dravevio.android.action.KEEP_ALIVE")) return;

        CallSession s = CallSession.INSTANCE;
        if (s == null || !s.live) {
            // 不在房里：不再重排闹钟
            Log.i("RoomTalk.KeepAlive", "闹钟兜底：已经不在房里" + "（live=" + (s == null ? "无会话" : "已退房") + "）" + "→ 取消闹钟");
            // 取消可能残留的闹钟
            AlarmManager am = ctx.getSystemService(AlarmManager.class);
            if (am != null) {
                try {
                    // AlarmManager.cancel removes only an alarm whose PendingIntent matches this
                    // one's request code 78, component and action; extras are not compared.
                    PendingIntent pi = PendingIntent.getBroadcast(ctx, 78,
                            new Intent(ctx, KeepAliveReceiver.class).setAction("com.dravevio.android.action.KEEP_ALIVE"),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    Intrinsics.checkNotNullExpressionValue(pi, "getBroadcast(...)");
                    am.cancel(pi);
                    Log.i("RoomTalk.KeepAlive", "闹钟兜底已取消");
                } catch (Throwable tr) {
                    Log.w("RoomTalk.KeepAlive", "闹钟兜底取消失败", tr);
                }
            }
            return;
        }
        SignalClient signal = s.signal;
        Log.i("RoomTalk.KeepAlive", "闹钟兜底：唤醒检查，连接" + (signal != null && signal.isConnected() ? "正常，仅续期" : "已断 → 立刻重握"));
        // This runs only with a non-empty roomId while the client is active but not connected
        // (disconnect() does nothing on an inactive client), so a dropped link reconnects at once.
        if (signal != null && s.roomId.length() != 0 && !signal.isConnected() && signal.active) {
            Log.i("RoomTalk.Session", "闹钟兜底：连接已断 → 立刻重握（不等心跳）");
            signal.disconnect();
        }
        // Reached whenever the session is live, whether or not disconnect was called above.
        KeepAliveScheduler.schedule(ctx);
    }
}
