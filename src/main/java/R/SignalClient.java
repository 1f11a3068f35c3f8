/*
 * Keeps one signaling WebSocket alive through OkHttp. connect opens a socket tagged with a fresh
 * generation and arms a 15 s connect timeout. SocketListener sends open, message, close and
 * failure events back through mainHandler, and scheduleReconnect tears the socket down and retries
 * after a delay that grows with failCount. generation is the shared state that lets callbacks from
 * replaced sockets be ignored. Every scheduling method first checks active and removes any pending
 * task of the same kind before posting a new one, so tasks are replaced rather than stacked.
 */
package R;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

/**
 * 信令 WebSocket 客户端：连接、心跳、断线后按阶梯退避重连（300ms→5s）、网络未就绪时延后重试。
 * 所有调度都投递到主线程 Handler。
 */
public final class SignalClient {

    public Function0 primaryProvider;

    public Function1 eventSink;

    /** 断开或重连前调用。 */
    public Function0 resetHook;

    /** 返回网络是否就绪（有默认路由）。 */
    public final Function0 networkReady;

    public final OkHttpClient httpClient;
    public final Handler mainHandler;
    public WebSocket socket;
    /** 信令连接状态，连上后为 2。 */
    public int state;
    /** 连接代数：每次新建或重置连接加一，旧 socket 的回调据此忽略。 */
    public volatile int generation;
    /**
     * Pending 15 s connect watchdog for the current generation; onOpen and disconnect remove it
     * and set this to null.
     */
    public ConnectTimeout connectTimeout;
    public SignalTimer heartbeatTask;
    /**
     * Current heartbeat period in ms, set by adjustHeartbeat to 5000, 8000 or 12000.
     */
    public long heartbeatMillis;
    /**
     * While false, connect, disconnect, scheduleReconnect and scheduleHeartbeat all return without
     * doing anything.
     */
    public boolean active;
    public SignalTimer networkRetryTask;
    /**
     * Backoff table indexed by failCount; indexes past the end reuse the last entry, so the delay
     * never exceeds 5000 ms.
     */
    public static final long[] RECONNECT_DELAYS_MS = new long[]{300, 1000, 2000, 3000, 3000, 5000, 5000};
    /**
     * Set true by SocketListener.onOpen on an OkHttp thread and cleared by disconnect and
     * scheduleReconnect; volatile makes the write visible across threads.
     */
    public volatile boolean connected;
    public boolean heartbeatAcked;
    /**
     * Lets scheduleReconnect post only one retry when failures overlap; disconnect clears it.
     */
    public boolean reconnectPending;
    /**
     * Consecutive failures since the last successful open; it picks the backoff entry, and onOpen
     * and disconnect reset it to 0.
     */
    public int failCount;
    /**
     * Total reconnect attempts; no method in this class resets it.
     */
    public long reconnectCount;
    public boolean weakSignal;
    public boolean laggy;
    public int missedBeats;

    public SignalClient(Function0 primaryProvider, Function1 eventSink, Function0 resetHook, Function0 networkReady) {
        this.primaryProvider = primaryProvider;
        this.eventSink = eventSink;
        this.resetHook = resetHook;
        this.networkReady = networkReady;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit connTimeout = TimeUnit.MILLISECONDS;
        // OkHttp treats a connect timeout of 0 as no limit.
        builder.connectTimeout(0, connTimeout);
        TimeUnit callTimeout = TimeUnit.SECONDS;
        builder.callTimeout(6, callTimeout);
        builder.retryOnConnectionFailure(true);
        DnsResolver dnsResolver = DnsResolver.INSTANCE;
        builder.dns(dnsResolver);
        this.httpClient = builder.build();
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Starts at the same 12 s period that adjustHeartbeat picks when neither weakSignal nor
        // laggy is set.
        this.heartbeatMillis = 12000L;
    }

    public boolean isConnected() {
        return connected && socket != null;
    }

    /** 弱信号时心跳 5s，卡顿时 8s，否则 12s。 */
    public void adjustHeartbeat() {
        // The missed-beat count is reset on every call, even when the period does not change.
        this.missedBeats = 0;
        long interval;
        // weakSignal wins over laggy, so the first two branches give the same 5000; laggy alone
        // gives 8000.
        if (this.weakSignal && laggy) {
            interval = 5000;
        } else if (this.weakSignal) {
            interval = 5000;
        } else if (laggy) {
            interval = 8000;
        } else {
            interval = 12000;
        }
        // Logs only when the period changes, so repeated calls at the same period stay quiet.
        if (this.heartbeatMillis != interval) {
            this.heartbeatMillis = interval;
            StringBuilder msg = new StringBuilder();
            msg.append("连接不稳 → 心跳打回地板 ");
            msg.append(interval);
            msg.append("ms");
            Log.i("RoomTalk.Signal", msg.toString());
        }
    }

    public void connect() {
        if (!active) return;
        // The Object result is unboxed to boolean, so a null result throws NullPointerException
        // and a non-Boolean throws ClassCastException.
        if (!(boolean) networkReady.invoke()) {
            Log.i("RoomTalk.Signal", "网络还没就绪（无默认路由），先不连，等就绪后自动重试");
            SignalTimer retryTask = this.networkRetryTask;
            if (retryTask != null) {
                this.mainHandler.removeCallbacks(retryTask);
            }
            // Replaces any pending retry, so repeated calls keep a single 2 s retry queued.
            SignalTimer newRetry = new SignalTimer(0, this);
            this.networkRetryTask = newRetry;
            this.mainHandler.postDelayed(newRetry, 2000);
            return;
        }
        // A new attempt drops the old heartbeat; a new one is set up only through
        // scheduleHeartbeat.
        SignalTimer prevHeartbeat = this.heartbeatTask;
        if (prevHeartbeat != null) {
            this.mainHandler.removeCallbacks(prevHeartbeat);
        }
        this.heartbeatTask = null;
        Request.Builder builder = new Request.Builder();
        // The URL comes from a system property and falls back to a built-in default when the
        // property is unset.
        builder.url(System.getProperty("dravevio.signal.url", "wss://signal.example/ws"));
        Request request = builder.build();
        int curGen = this.generation;
        // Bumping generation before the listener exists makes every callback of the previous
        // socket stale; e.g. generation 4 becomes 5, and only the listener built with token 5 is
        // acted on.
        this.generation = curGen + 1;
        int token = this.generation;
        ConnectTimeout prevTimeout = this.connectTimeout;
        if (prevTimeout != null) {
            this.mainHandler.removeCallbacks(prevTimeout);
        }
        // The timeout is built with the new generation, the same value as token.
        ConnectTimeout newTimeout = new ConnectTimeout(this.generation, this);
        this.connectTimeout = newTimeout;
        this.mainHandler.postDelayed(newTimeout, 15000);
        SocketListener listener = new SocketListener(token, this);
        // okhttp adds the upgrade headers (permessage-deflate offered) and calls the listener on its
        // own threads; the ping interval stays 0, liveness is the JSON heartbeat.
        WebSocket webSocket = this.httpClient.newWebSocket(request, listener);
        // The previous socket is not cancelled here; its late callbacks are dropped by the
        // generation check.
        this.socket = webSocket;
    }

    /** 丢弃当前连接、清零重连状态后立即重新连接。 */
    public void disconnect() {
        if (!active) return;
        SignalTimer hb = this.heartbeatTask;
        if (hb != null) {
            this.mainHandler.removeCallbacks(hb);
        }
        this.heartbeatTask = null;
        ConnectTimeout ct = this.connectTimeout;
        if (ct != null) {
            this.mainHandler.removeCallbacks(ct);
        }
        this.connectTimeout = null;
        SignalTimer nrt = this.networkRetryTask;
        if (nrt != null) {
            this.mainHandler.removeCallbacks(nrt);
        }
        this.networkRetryTask = null;
        // With failCount at zero, a later scheduleReconnect starts again at 300 ms.
        this.failCount = 0;
        this.connected = false;
        this.heartbeatAcked = false;
        this.reconnectPending = false;
        // Raised before the cancel, so any callback the cancelled socket still delivers is stale;
        // connect then raises it once more.
        this.generation += 1;
        try {
            WebSocket s = socket;
            if (s != null) {
                // An exception from cancel is swallowed so the reset can finish.
                s.cancel();
            }
        } catch (Throwable t) {
        }
        this.socket = null;
        // resetHook runs after all state is cleared and before the new connect.
        resetHook.invoke();
        connect();
    }

    public void scheduleReconnect(String reason) {
        // reconnectPending makes a second call a no-op until disconnect clears the flag.
        if (!active || reconnectPending) return;
        reconnectPending = true;
        // The heartbeat period is recomputed from weakSignal and laggy before the retry.
        adjustHeartbeat();
        this.connected = false;
        try {
            WebSocket s = socket;
            if (s != null) {
                s.cancel();
            }
        } catch (Throwable t) {
        }
        this.socket = null;
        SignalTimer hb = this.heartbeatTask;
        if (hb != null) {
            this.mainHandler.removeCallbacks(hb);
        }
        this.heartbeatTask = null;
        resetHook.invoke();
        long[] delays = RECONNECT_DELAYS_MS;
        // The index is clamped to the table: failCount 0 gives 300, 3 gives 3000, and 9 gives
        // min(9, 6) = 6, which is 5000.
        long delay = delays[Math.min(this.failCount, delays.length - 1)];
        // Incremented after the lookup, so the log shows the 1-based attempt number.
        this.failCount += 1;
        this.reconnectCount += 1L;
        StringBuilder msg = new StringBuilder();
        msg.append("信令断开（");
        msg.append(reason);
        msg.append("），");
        msg.append(delay);
        msg.append("ms 后重连（第 ");
        msg.append(this.failCount);
        msg.append(" 次）");
        Log.i("RoomTalk.Signal", msg.toString());
        // Not kept in a field; the reconnectPending flag is what stops a second one from being
        // posted.
        SignalTimer reconnectTask = new SignalTimer(2, this);
        this.mainHandler.postDelayed(reconnectTask, delay);
    }

    public void scheduleHeartbeat() {
        if (!active) return;
        SignalTimer hb = this.heartbeatTask;
        if (hb != null) {
            this.mainHandler.removeCallbacks(hb);
        }
        SignalTimer newHb = new SignalTimer(1, this);
        this.heartbeatTask = newHb;
        // Each call restarts the countdown with the current heartbeatMillis.
        this.mainHandler.postDelayed(newHb, this.heartbeatMillis);
    }

    public boolean send(String text) {
        // Returns false without touching the socket when isConnected is false.
        if (!isConnected()) return false;
        boolean result = false;
        try {
            WebSocket ws = socket;
            // OkHttp's send returns false when the socket is closing or its outgoing buffer is
            // full; any exception also leaves the result false.
            if (ws != null) result = ws.send(text);
        } catch (Throwable ignored) {
        }
        return result;
    }
}
