// Stand-in for the app's signalling server and its update/feedback web server (tests and the start command).
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's signalling server (wss://signal.example/ws) and its update/feedback web
 * server (https://app.example), used by the tests and the start command. It listens on the loopback
 * address on a free port and speaks the protocol in the README ("Signalling protocol"):
 * rooms with per-connection peer ids, peer presence, relayed signal/ring/ring-answer
 * with the sender id, pong for ping, a support agent in "s." rooms that acknowledges what it is
 * sent, and kick/close.
 * Over HTTP it serves /version.json, the APK it names, and keeps every POST /feedback body.
 */
public final class StandInServer implements Closeable {
    /**
     * Sent as the agent's "name" in support-ready when a peer joins an "s." room.
     */
    public static final String AGENT_NAME = "Ada";

    private final MockWebServer server = new MockWebServer();
    /**
     * Source of peer ids; incrementAndGet makes the first connection "p1", then "p2", and ids are
     * never reused.
     */
    private final AtomicInteger nextId = new AtomicInteger();
    /** room -> members in join order; guarded by this. */
    private final Map<String, List<Peer>> rooms = new HashMap<>();
    /**
     * Peers whose socket has opened and not yet ended, guarded by this; close() works from a copy
     * of it.
     */
    private final List<Peer> open = new ArrayList<>();
    /**
     * Filled from the server's threads and never drained here, so tests can poll or take bodies in
     * arrival order.
     */
    private final BlockingQueue<String> feedback = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Null until offerUpdate; while null, /version.json and any APK path get 404.
     */
    private volatile JSONObject version;
    /**
     * Ten minutes by default (600000 ms), added to the current time for support-ready's "expires".
     */
    private volatile long supportMillis = 10 * 60 * 1000L;
    /**
     * Set only by start(), so baseUrl() gives null and signalUrl() throws until start() has run.
     */
    private String baseUrl;

    public StandInServer start() throws IOException {
        // Every HTTP request and WebSocket upgrade is routed to answer; the dispatcher is set
        // before start so no request misses it.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, read back through getPort().
        server.start(loopback, 0);
        String url = new HttpUrl.Builder().scheme("http").host(loopback.getHostAddress())
                .port(server.getPort()).build().toString();
        baseUrl = url.substring(0, url.length() - 1);
        return this;
    }

    /** e.g. ws://127.0.0.1:4567/ws, for the property dravevio.signal.url. */
    public String signalUrl() {
        return "ws" + baseUrl.substring(4) + "/ws";
    }

    /** e.g. http://127.0.0.1:4567, for the property dravevio.base.url. */
    public String baseUrl() {
        return baseUrl;
    }

    /** /version.json offers this version from now on; the APK is served at "/" + apk. */
    public void offerUpdate(int versionCode, String versionName, String apk) {
        try {
            // The whole object is built first and then stored in the volatile field, so answer
            // never sees a half-filled offer.
            version = new JSONObject().put("versionCode", versionCode).put("versionName", versionName).put("apk", apk);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The bytes served as the offered APK. */
    public byte[] apkBytes() {
        return ("stand-in apk " + version).getBytes(StandardCharsets.UTF_8);
    }

    /** Every POST /feedback body, in arrival order. */
    public BlockingQueue<String> feedback() {
        return feedback;
    }

    /** Every text frame the clients sent, in arrival order. */
    public BlockingQueue<String> received() {
        return received;
    }

    /** How long a support session lasts (support-ready's "expires" is now + this). */
    public void setSupportMillis(long millis) {
        supportMillis = millis;
    }

    /** Peer ids in the room, in join order. */
    public synchronized List<String> members(String room) {
        List<String> ids = new ArrayList<>();
        // An unknown room gives an empty list; a copy is returned so callers hold no reference
        // into the guarded map.
        for (Peer p : rooms.getOrDefault(room, new ArrayList<>())) ids.add(p.id);
        return ids;
    }

    /** Closes the room: every member gets "closed" with the reason and is out of the room. */
    public synchronized void closeRoom(String room, String reason) {
        // Removing the room and clearing each member's room first makes a later leave() for these
        // peers do nothing, so no peer-left is sent for a closed room.
        List<Peer> members = rooms.remove(room);
        if (members == null) return;
        for (Peer p : members) {
            p.room = null;
            p.send(msg("closed").put("room", room).put("reason", reason));
        }
    }

    /** Closes every socket (close frame, up to a second for the answer), then shuts the server down. */
    @Override
    public void close() throws IOException {
        List<Peer> peers;
        synchronized (this) {
            // Copied under the lock because ended() removes peers from open while the close frames
            // are being answered.
            peers = new ArrayList<>(open);
        }
        // Code 1000 is a normal closure; each peer's onClosing or onClosed then counts down its
        // latch.
        for (Peer p : peers) p.socket.close(1000, "server-close");
        try {
            // One deadline is shared by all peers, so the total wait is at most a second: if the
            // first peer takes 0.8 s the rest get 0.2 s together, and a used-up deadline makes
            // await return at once.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(1);
            for (Peer p : peers) p.gone.await(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and still shuts the server down.
            Thread.currentThread().interrupt();
        }
        // Drops the sockets of clients that did not answer the close frame.
        server.shutdown();
    }

    private MockResponse answer(RecordedRequest request) {
        // encodedPath leaves out the query, so "/version.json?x=1" still matches.
        String path = request.getRequestUrl().encodedPath();
        // The volatile is read once so the checks and the served body use the same offer even if
        // offerUpdate runs meanwhile.
        JSONObject v = version;
        if (path.equals("/ws")) {
            // Each upgrade gets a fresh Peer, and so a fresh id, before the socket opens.
            return new MockResponse().withWebSocketUpgrade(new Peer("p" + nextId.incrementAndGet()));
        } else if (path.equals("/feedback") && request.getMethod().equals("POST")) {
            feedback.add(request.getBody().readUtf8());
            return new MockResponse().setBody("{\"ok\":true}").setHeader("Content-Type", "application/json");
        } else if (path.equals("/version.json") && v != null) {
            return new MockResponse().setBody(v.toString()).setHeader("Content-Type", "application/json");
        } else if (v != null && path.equals("/" + v.optString("apk"))) {
            return new MockResponse().setBody(new Buffer().write(apkBytes()))
                    .setHeader("Content-Type", "application/vnd.android.package-archive");
        }
        // Everything else, including GET /feedback and /version.json before any offer, gets 404.
        return new MockResponse().setResponseCode(404);
    }

    /**
     * Synchronized on the server like leave, others and closeRoom, so messages from all peers are
     * handled one at a time; a type not listed falls through the switch and is ignored.
     */
    private synchronized void handle(Peer from, JSONObject m) throws JSONException {
        String type = m.optString("type");
        switch (type) {
            case "ping":
                from.send(msg("pong"));
                break;
            case "join": {
                // Leaving first means a peer is never in two rooms and the old room hears
                // peer-left; re-joining the same room alone removes and recreates it, so the peer
                // is host again.
                leave(from);
                // A join without "room" throws here, after leave has run, so the peer ends up in
                // no room.
                String room = m.getString("room");
                List<Peer> members = rooms.computeIfAbsent(room, r -> new ArrayList<>());
                from.room = room;
                from.name = m.optString("name");
                from.did = m.optString("did");
                // host is true only for the first member, because members is checked before the
                // joiner is added.
                from.send(msg("joined").put("room", room).put("id", from.id).put("host", members.isEmpty()));
                // The joiner gets each existing member's presence in join order, and each member
                // gets the joiner's.
                for (Peer p : members) {
                    from.send(presence(p));
                    p.send(presence(from));
                }
                // Added after the loop so the joiner never receives its own presence.
                members.add(from);
                if (room.startsWith("s.")) {
                    from.send(msg("support-ready").put("room", room).put("name", AGENT_NAME)
                            .put("expires", System.currentTimeMillis() + supportMillis));
                }
                break;
            }
            case "signal":
            case "ring":
            case "ring-answer": {
                // Overwrites any "from" the client sent; the received queue already holds the
                // client's original text.
                m.put("from", from.id);
                // Without "to" the message goes to every other member of the sender's room; with
                // it only that id gets it. A sender outside any room reaches nobody, since no room
                // is stored under a null key.
                String to = m.optString("to", null);
                for (Peer p : others(from)) {
                    if (to == null || to.equals(p.id)) p.send(m);
                }
                break;
            }
            case "support-msg": {
                // The reply goes only to the sender, never to other members: audio is echoed back
                // field by field, and text "hi" comes back as "Got: hi".
                JSONObject reply = msg("support-msg").put("room", m.optString("room")).put("from", "agent");
                if (m.optString("kind").equals("audio")) {
                    reply.put("kind", "audio").put("dataB64", m.optString("dataB64"))
                            .put("mime", m.optString("mime")).put("dur", m.optLong("dur"));
                } else {
                    reply.put("kind", "text").put("text", "Got: " + m.optString("text"));
                }
                from.send(reply);
                break;
            }
            case "kick":
                // Only peers in the sender's room can be kicked; the room is read before leave
                // clears it, the others get peer-left, then the kicked peer gets "closed" with
                // reason "kicked".
                for (Peer p : others(from)) {
                    if (p.id.equals(m.optString("to"))) {
                        String room = p.room;
                        leave(p);
                        p.send(msg("closed").put("room", room).put("reason", "kicked"));
                    }
                }
                break;
        }
    }

    /** Takes the peer out of its room and tells the others. */
    private synchronized void leave(Peer peer) {
        // No-op outside a room, so ended() after closeRoom or kick is harmless.
        if (peer.room == null) return;
        List<Peer> members = rooms.get(peer.room);
        // A non-null peer.room always names a stored room holding that peer, because rooms are
        // removed only together with clearing their members' room.
        members.remove(peer);
        for (Peer p : members) p.send(msg("peer-left").put("room", peer.room).put("id", peer.id));
        // Empty rooms are dropped so the next joiner is reported as host.
        if (members.isEmpty()) rooms.remove(peer.room);
        peer.room = null;
    }

    private synchronized List<Peer> others(Peer peer) {
        // A copy, because kick calls leave, which changes the room's list while the caller still
        // iterates.
        List<Peer> list = new ArrayList<>(rooms.getOrDefault(peer.room, new ArrayList<>()));
        list.remove(peer);
        return list;
    }

    private static JSONObject presence(Peer p) {
        return msg("peer").put("room", p.room).put("id", p.id).put("name", p.name).put("did", p.did);
    }

    /** A new message of the given type; org.json's put only throws for NaN numbers, never here. */
    private static Json msg(String type) {
        return new Json().put("type", type);
    }

    /**
     * put returns Json and wraps JSONException in an unchecked exception, so chains can be built
     * in methods that do not declare JSONException.
     */
    private static final class Json extends JSONObject {
        @Override
        public Json put(String name, Object value) {
            try {
                super.put(name, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        @Override
        public Json put(String name, boolean value) {
            // Without these overloads, put(String, boolean) and put(String, long) would resolve to
            // JSONObject's versions, which return JSONObject and declare JSONException.
            return put(name, (Object) value);
        }

        @Override
        public Json put(String name, long value) {
            return put(name, (Object) value);
        }
    }

    /** One client connection. */
    private final class Peer extends WebSocketListener {
        final String id;
        /**
         * Counted down once the peer has ended; close() waits on it.
         */
        final CountDownLatch gone = new CountDownLatch(1);
        /**
         * Set in onOpen; messages arrive only after that, so send never runs before it is set.
         */
        WebSocket socket;
        String room;
        /**
         * Empty until a join sets them from the optional "name" and "did" fields.
         */
        String name = "";
        String did = "";

        Peer(String id) {
            this.id = id;
        }

        void send(JSONObject m) {
            // OkHttp queues the text and returns false once the socket is closing; the result is
            // ignored.
            socket.send(m.toString());
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // Locks the server itself, the same lock the synchronized methods use.
            synchronized (StandInServer.this) {
                socket = webSocket;
                open.add(this);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Recorded before parsing, so text that is not JSON still shows up in received().
            received.add(text);
            try {
                handle(this, new JSONObject(text));
            } catch (JSONException e) {
                // Not JSON, or a join without a room: ignored, like an unknown type.
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the client's close frame with a normal closure so its close handshake
            // completes.
            webSocket.close(1000, null);
            // ended can run more than once (onClosing and then onClosed); leave, remove and
            // countDown all tolerate the repeat.
            ended();
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            ended();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            ended();
        }

        private void ended() {
            synchronized (StandInServer.this) {
                leave(this);
                open.remove(this);
            }
            // Counted down only after the peer is out of its room and the open list, so close()
            // sees it fully gone.
            gone.countDown();
        }
    }
}
