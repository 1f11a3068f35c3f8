package R;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.ProtocolException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * 信令 WebSocket 客户端：连接、心跳、断线后按阶梯退避重连（300ms→5s）、网络未就绪时延后重试。
 * 所有调度都投递到主线程 Handler。
 */
public final class SignalClient {

    public final e0.a_2 primaryProvider;

    public final e0.l_2 eventSink;

    /** 断开或重连前调用。 */
    public final e0.a_2 resetHook;

    /** 返回网络是否就绪（有默认路由）。 */
    public final e0.a_2 networkReady;

    public final o0.q_2 httpClient;
    public final Handler mainHandler;
    public B0.h_2 socket;
    /** 信令连接状态，连上后为 2。 */
    public int state;
    /** 连接代数：每次新建或重置连接加一，旧 socket 的回调据此忽略。 */
    public volatile int generation;
    /**
     * Posted 15 s after each connect; cancelled by onOpen, disconnect and the next connect.
     */
    public ConnectTimeout connectTimeout;
    public SignalTimer heartbeatTask;
    public long heartbeatMillis;
    public boolean active;
    public SignalTimer networkRetryTask;
    /**
     * Indexed by min(failCount, 6): 300 ms, 1 s, 2 s, 3 s, 3 s, then 5 s for every later failure.
     */
    public static final long[] RECONNECT_DELAYS_MS = new long[]{300, 1000, 2000, 3000, 3000, 5000, 5000};
    public volatile boolean connected;
    public boolean heartbeatAcked;
    public boolean reconnectPending;
    public int failCount;
    public long reconnectCount;
    public boolean weakSignal;
    public boolean laggy;
    public int missedBeats;

    public SignalClient(e0.a_2 callback, e0.l_2 doneCallback, e0.a_2 callback2, e0.a_2 callback3) {
        this.primaryProvider = callback;
        this.eventSink = doneCallback;
        this.resetHook = callback2;
        this.networkReady = callback3;
        o0.p_2 builder = new o0.p_2();
        TimeUnit connTimeout = TimeUnit.MILLISECONDS;
        f0.d_2.e(connTimeout, "unit");
        long connMs = p0.b.b(0, connTimeout);
        builder.w = connMs;
        TimeUnit callTimeout = TimeUnit.SECONDS;
        f0.d_2.e(callTimeout, "unit");
        long callMs = p0.b.b(6, callTimeout);
        builder.v = callMs;
        builder.f = true;
        DnsResolver dnsResolver = DnsResolver.instance;
        if (!dnsResolver.equals(builder.k)) {
            builder.z = null;
        }
        builder.k = dnsResolver;
        this.httpClient = new o0.q_2(builder);
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Starts at the calm-network interval used by adjustHeartbeat.
        this.heartbeatMillis = 12000L;
    }

    public boolean isConnected() {
        return connected && socket != null;
    }

    /** 弱信号时心跳 5s，卡顿时 8s，否则 12s。 */
    public void adjustHeartbeat() {
        this.missedBeats = 0;
        long interval;
        // A weak signal outweighs lag: both give 5 s, lag alone 8 s.
        if (this.weakSignal && laggy) {
            interval = 5000;
        } else if (this.weakSignal) {
            interval = 5000;
        } else if (laggy) {
            interval = 8000;
        } else {
            interval = 12000;
        }
        // Logs only on a change of interval.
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
        // Nothing happens while inactive, including the network retry.
        if (!active) return;
        if (!(boolean) networkReady.a()) {
            Log.i("RoomTalk.Signal", "网络还没就绪（无默认路由），先不连，等就绪后自动重试");
            // Removing the previous retry keeps at most one pending; the next try comes in 2 s.
            SignalTimer retryTask = this.networkRetryTask;
            if (retryTask != null) {
                this.mainHandler.removeCallbacks(retryTask);
            }
            SignalTimer newRetry = new SignalTimer(0, this);
            this.networkRetryTask = newRetry;
            this.mainHandler.postDelayed(newRetry, 2000);
            return;
        }
        // The old heartbeat is cancelled so it never runs against the new socket.
        SignalTimer prevHeartbeat = this.heartbeatTask;
        if (prevHeartbeat != null) {
            this.mainHandler.removeCallbacks(prevHeartbeat);
        }
        this.heartbeatTask = null;
        androidx.emoji2.text.s_2 builder = new androidx.emoji2.text.s_2(4);
        builder.m("wss://signal.example/ws");
        o0.s_2 request = builder.a();
        int curGen = this.generation;
        // Bumped before the listener is built, so the new listener carries the new token and every
        // older one is stale, e.g. 4 becomes 5.
        this.generation = curGen + 1;
        int token = this.generation;
        ConnectTimeout prevTimeout = this.connectTimeout;
        if (prevTimeout != null) {
            this.mainHandler.removeCallbacks(prevTimeout);
        }
        // The timeout carries the same token as the listener.
        ConnectTimeout newTimeout = new ConnectTimeout(this.generation, this);
        this.connectTimeout = newTimeout;
        this.mainHandler.postDelayed(newTimeout, 15000);
        SocketListener listener = new SocketListener(token, this);
        o0.q_2 client = this.httpClient;
        client.getClass();
        B0.h_2 webSocket = new B0.h_2(r0.d_2.h, request, listener, new Random(), 0, client.y);
        if (request.c.a("Sec-WebSocket-Extensions") != null) {
            webSocket.c(new ProtocolException("Request header not permitted: 'Sec-WebSocket-Extensions'"));
        } else {
            // Copies every setting into a new builder, so the upgrade call gets its own
            // event-listener factory and protocol list while httpClient is unchanged.
            o0.p_2 builder2 = new o0.p_2();
            builder2.a = client.a;
            builder2.b_2 = client.b_2;
            U.o_2.T(builder2.c, client.c);
            U.o_2.T(builder2.d, client.d);
            builder2.f = client.f;
            builder2.g = client.g;
            builder2.h = client.h;
            builder2.i = client.i;
            builder2.j = client.j;
            builder2.k = client.k;
            builder2.l = client.l;
            builder2.m = client.m;
            builder2.n = client.n;
            builder2.o = client.o;
            builder2.p = client.p;
            builder2.q = client.q;
            builder2.r = client.r;
            builder2.s = client.s;
            builder2.t = client.t;
            builder2.u = client.u;
            builder2.v = client.v;
            builder2.w = client.w;
            builder2.x = client.x;
            builder2.y = client.y;
            builder2.z = client.z;
            org.webrtc.h_2 newEventsListenerFactory = new org.webrtc.h_2();
            builder2.e = newEventsListenerFactory;
            List protocols = B0.h_2.w;
            f0.d_2.e(protocols, "protocols");
            ArrayList list2 = U.i_2.Z(protocols);
            o0.r_2 h2Prior = o0.r_2.H2_PRIOR_KNOWLEDGE;
            // Protocol rules: h2 prior knowledge or HTTP/1.1 required, h2 prior knowledge alone,
            // no HTTP/1.0, no null. A breach throws out of connect before socket is set.
            if (!list2.contains(h2Prior) && !list2.contains(o0.r_2.HTTP_1_1)) {
                String msg = "protocols must contain h2_prior_knowledge or http/1.1: " + list2;
                throw new IllegalArgumentException(msg.toString());
            } else if (list2.contains(h2Prior) && list2.size() > 1) {
                String msg = "protocols containing h2_prior_knowledge cannot use other protocols: " + list2;
                throw new IllegalArgumentException(msg.toString());
            } else if (list2.contains(o0.r_2.HTTP_1_0)) {
                String msg = "protocols must not contain http/1.0: " + list2;
                throw new IllegalArgumentException(msg.toString());
            } else if (list2.contains(null)) {
                throw new IllegalArgumentException("protocols must not contain null");
            } else {
                // SPDY_3 is silently removed rather than rejected.
                list2.remove(o0.r_2.SPDY_3);
                List oldProtocols = builder2.r;
                if (!list2.equals(oldProtocols)) {
                    builder2.z = null;
                }
                List protocolsCopy = Collections.unmodifiableList(list2);
                f0.d_2.d(protocolsCopy, "unmodifiableList(protocolsCopy)");
                builder2.r = protocolsCopy;
                o0.q_2 client2 = new o0.q_2(builder2);
                androidx.emoji2.text.s_2 requestBuilder = request.a();
                requestBuilder.h("Upgrade", "websocket");
                requestBuilder.h("Connection", "Upgrade");
                requestBuilder.h("Sec-WebSocket-Key", webSocket.f);
                requestBuilder.h("Sec-WebSocket-Version", "13");
                // Added after the header check above, which applies only to the caller's request.
                requestBuilder.h("Sec-WebSocket-Extensions", "permessage-deflate");
                o0.s_2 upgradeRequest = requestBuilder.a();
                s0.j_2 realCall = new s0.j_2(client2, upgradeRequest, true);
                webSocket.g = realCall;
                B0.f connectCallback = new B0.f(webSocket, upgradeRequest);
                // A call may run only once; a second enqueue throws.
                if (!realCall.f.compareAndSet(false, true)) {
                    throw new IllegalStateException("Already Executed");
                } else {
                    realCall.g = w0.n_2.a.g();
                    androidx.emoji2.text.s_2 dispatcher = client2.a;
                    s0.g_2 asyncCall = new s0.g_2(realCall, connectCallback);
                    dispatcher.getClass();
                    // Queued under the dispatcher's lock; the follow-up call is made after it is
                    // released.
                    synchronized (dispatcher) {
                        ArrayDeque readyCalls = (ArrayDeque) dispatcher.b_2;
                        readyCalls.add(asyncCall);
                    }
                    dispatcher.l();
                }
            }
        }
        // Stored even when the request was rejected above.
        this.socket = webSocket;
    }

    /** 丢弃当前连接、清零重连状态后立即重新连接。 */
    public void disconnect() {
        // Despite the name, ends by connecting again straight away.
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
        // Cleared so the next backoff starts at 300 ms.
        this.failCount = 0;
        this.connected = false;
        this.heartbeatAcked = false;
        this.reconnectPending = false;
        // Bumped before the socket is cancelled, so callbacks from the cancellation are treated as
        // stale.
        this.generation += 1;
        // A failed cancel is ignored; the socket is dropped either way.
        try {
            B0.h_2 s = socket;
            if (s != null) {
                s0.j_2 call = s.g;
                f0.d_2.b(call);
                call.d();
            }
        } catch (Throwable t) {
        }
        this.socket = null;
        // Runs before connect, so reset work precedes the new socket.
        resetHook.a();
        connect();
    }

    public void scheduleReconnect(String reason) {
        // reconnectPending folds repeated failures into one scheduled retry; disconnect clears it.
        if (!active || reconnectPending) return;
        reconnectPending = true;
        // Also resets missedBeats and may shorten the heartbeat interval.
        adjustHeartbeat();
        this.connected = false;
        // generation is not bumped here, so callbacks from the cancelled socket still pass the
        // token check.
        try {
            B0.h_2 s = socket;
            if (s != null) {
                s0.j_2 call = s.g;
                f0.d_2.b(call);
                call.d();
            }
        } catch (Throwable t) {
        }
        this.socket = null;
        SignalTimer hb = this.heartbeatTask;
        if (hb != null) {
            this.mainHandler.removeCallbacks(hb);
        }
        this.heartbeatTask = null;
        resetHook.a();
        long[] delays = RECONNECT_DELAYS_MS;
        // Uses failCount before the increment: the first failure waits 300 ms, the seventh and
        // later 5000 ms. The log shows the count after the increment.
        long delay = delays[Math.min(this.failCount, delays.length - 1)];
        this.failCount += 1;
        // Unlike failCount, never reset here.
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
        SignalTimer reconnectTask = new SignalTimer(2, this);
        this.mainHandler.postDelayed(reconnectTask, delay);
    }

    public void scheduleHeartbeat() {
        if (!active) return;
        SignalTimer hb = this.heartbeatTask;
        if (hb != null) {
            this.mainHandler.removeCallbacks(hb);
        }
        // Replaces any pending heartbeat; a changed heartbeatMillis takes effect from this
        // schedule on.
        SignalTimer newHb = new SignalTimer(1, this);
        this.heartbeatTask = newHb;
        this.mainHandler.postDelayed(newHb, this.heartbeatMillis);
    }

    public boolean send(String text) {
        // Returns false when not connected, with no socket, or when sending throws.
        if (!isConnected()) return false;
        boolean result = false;
        try {
            B0.h_2 ws = socket;
            if (ws != null) result = ws.g(text);
        } catch (Throwable ignored) {
        }
        return result;
    }
}
