package stub.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import org.json.JSONObject;

/**
 * Stand-in for the chat server (stubs/server; test code, never shipped). In memory, HTTP and the
 * WebSocket {@code /ws/{uid}} on one port on 127.0.0.1, started in-process:
 * <pre>
 *   ChatServer s = ChatServer.start(0);
 *   ApiClient.apiBase = s.base();  WsHub.baseOverride = s.wsBase();
 *   ...
 *   s.stop();
 * </pre>
 * Starting data (users with passwords, a group, invites) comes from {@code stubs/server/data/seed.json}.
 * For tests: {@link #tokenFor}, {@link #userId}, {@link #smsCode} (the codes it "sent"),
 * {@link #pushed} (socket events per user), {@link #online}, {@link #fcmTokens}, {@link #store}.
 *
 * <p>Adding routes: write {@code stubs/server/stub/server/XxxRoutes.java} with
 * {@code static void register(ChatServer s)} and add one line {@code XxxRoutes.register(this);} to
 * {@link #registerAll()}. Inside:
 * <pre>
 *   s.route("GET", "/chats/{kind}/{id}/bg", r -> {          // Bearer token required (else 401)
 *       int id = r.paramInt("id");  String kind = r.param("kind");
 *       JSONObject body = r.json();  // also r.query("q"), r.form("emoji"), r.part("file"), r.header("range")
 *       if (...) throw new Fail(404, "Не найдено");           // -> 404 {"detail": "..."}
 *       s.push(otherUid, new JSONObject().put("type", "bg_updated"));   // WebSocket event to a user
 *       return new JSONObject();                              // JSONObject / JSONArray / Resp / null ({})
 *   });
 *   s.routeOpen("POST", "/login", r -> ...);                  // no token needed (r.uid may be 0)
 *   s.onWs("typing", (uid, msg) -> ...);                      // a client frame of that type
 * </pre>
 * Path patterns: {@code {name}} matches one segment, a last {@code {name*}} the rest; literal segments
 * beat parameters ({@code /users/search} before {@code /users/{id}}); registering the same method and
 * pattern again replaces the handler. HEAD falls back to GET. {@code r.uid} is the authenticated user,
 * {@code r.user()} its record. Every handler runs while holding the lock of {@link #store}: data
 * (users, groups, messages, files, per-area maps via {@code store.area(...)}) is in {@link Store};
 * tests that read it from their own thread synchronize on {@code s.store} too. An area's own
 * starting data goes in its own file under stubs/server/data, read with {@link Store#readData}.
 * Files: {@code store.putFile(...)} gives an {@code /uploads/...} path served below with HEAD and
 * Range ({@link Resp#file}).
 */
public final class ChatServer {

    /** A route's work: returns JSONObject, JSONArray, Resp, or null (an empty object). */
    interface Handler { Object handle(Req r) throws Exception; }

    /** A client frame with that "type", from an authenticated socket. */
    interface WsHandler { void onMessage(int uid, JSONObject msg) throws Exception; }

    private static final class Route {
        final String method;
        final String[] parts;
        final boolean open;
        final Handler handler;

        Route(String method, String pattern, boolean open, Handler handler) {
            this.method = method;
            this.parts = split(pattern);
            this.open = open;
            this.handler = handler;
        }
    }

    public final Store store;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, WsHandler> wsHandlers = new ConcurrentHashMap<>();
    private final Map<Integer, Set<Sock>> sockets = new ConcurrentHashMap<>();
    private final Map<Integer, List<JSONObject>> pushed = new ConcurrentHashMap<>();

    private final Http http;

    private ChatServer(int port) throws Exception {
        http = new Http(port);
        store = new Store(Store.readData("seed.json"));
        registerAll();
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one), with the seed data loaded. */
    public static ChatServer start(int port) throws Exception {
        ChatServer s = new ChatServer(port);
        // No socket read timeout: a WebSocket stays silent for up to 10 s between pings.
        s.http.start(0, true);
        return s;
    }

    /** "http://127.0.0.1:P", for ApiClient.apiBase. */
    public String base() { return "http://127.0.0.1:" + http.getListeningPort(); }

    /** "ws://127.0.0.1:P", for WsHub.baseOverride. */
    public String wsBase() { return "ws://127.0.0.1:" + http.getListeningPort(); }

    // Маршруты по областям: по строке на область.
    private void registerAll() {
        route("GET", "/uploads/{path*}", r -> {
            Store.StoredFile f = store.files.get(r.uri);
            if (f == null) throw new Fail(404, "Файл не найден");
            return Resp.file(r, f);
        });
        AuthRoutes.register(this);
        ChatRoutes.register(this);
        MediaRoutes.register(this);
        NotifyRoutes.register(this);
        ListRoutes.register(this);
        SettingsRoutes.register(this);
        SideRoutes.register(this);
    }

    /** A route that needs a valid Bearer token. */
    void route(String method, String pattern, Handler h) { add(method, pattern, false, h); }

    /** A route open without a token (login, registration, password reset). */
    void routeOpen(String method, String pattern, Handler h) { add(method, pattern, true, h); }

    void onWs(String type, WsHandler h) { wsHandlers.put(type, h); }

    private synchronized void add(String method, String pattern, boolean open, Handler h) {
        Route n = new Route(method, pattern, open, h);
        // The same method and pattern again replaces the earlier handler.
        for (int i = 0; i < routes.size(); i++) {
            Route o = routes.get(i);
            if (o.method.equals(method) && String.join("/", o.parts).equals(String.join("/", n.parts))) {
                routes.set(i, n);
                return;
            }
        }
        routes.add(n);
    }

    /** Sends an event to every authenticated socket of the user, and keeps it in {@link #pushed}. */
    public void push(int uid, JSONObject event) {
        pushed.computeIfAbsent(uid, k -> Collections.synchronizedList(new ArrayList<>())).add(event);
        for (Sock s : sockets.getOrDefault(uid, Collections.emptySet())) {
            try { s.send(event.toString()); } catch (IOException ignored) {}
        }
    }

    /** Every event pushed to the user so far (whether or not a socket was open). */
    public List<JSONObject> pushed(int uid) {
        return new ArrayList<>(pushed.getOrDefault(uid, Collections.emptyList()));
    }

    /** Users with an authenticated socket open now. */
    public Set<Integer> online() {
        Set<Integer> out = new java.util.TreeSet<>();
        for (Map.Entry<Integer, Set<Sock>> e : sockets.entrySet()) if (!e.getValue().isEmpty()) out.add(e.getKey());
        return out;
    }

    /** Closes the user's sockets (after a password change the other devices sign in again). */
    public void dropSockets(int uid) {
        Set<Sock> set = sockets.remove(uid);
        if (set == null) return;
        for (Sock s : set) {
            try { s.close(NanoWSD.WebSocketFrame.CloseCode.PolicyViolation, "logged out", false); }
            catch (IOException ignored) {}
        }
    }

    /** A new session token for the user, as /login gives (for tests: saveSession(s.tokenFor(id), ...)). */
    public String tokenFor(int uid) {
        synchronized (store) { return store.newToken(uid); }
    }

    /** The id of a user by name, 0 if none. */
    public int userId(String username) {
        synchronized (store) { return store.userByName(username); }
    }

    /** The last SMS code "sent" to this phone (any normalisable form), or null. */
    public String smsCode(String phone) {
        synchronized (store) { return store.lastCode(phone); }
    }

    /** The FCM tokens the user's devices subscribed (POST /push/fcm-subscribe). */
    public Set<String> fcmTokens(int uid) {
        synchronized (store) {
            Map<Integer, Set<String>> fcm = store.area("fcm", java.util.HashMap::new);
            return new java.util.LinkedHashSet<>(fcm.getOrDefault(uid, Collections.emptySet()));
        }
    }

    public void stop() { http.stop(); }

    // --- HTTP ---

    /** NanoWSD serves HTTP and the WebSocket on one port. */
    private final class Http extends NanoWSD {
        Http(int port) { super("127.0.0.1", port); }

        @Override
        public NanoHTTPD.Response serve(IHTTPSession session) {
            if (isWebsocketRequested(session) && !session.getUri().matches("/ws/\\d+")) {
                return toNano(Resp.error(404, "Not Found"), session.getMethod());
            }
            return super.serve(session);
        }

        @Override
        protected boolean useGzipWhenAccepted(NanoHTTPD.Response r) { return false; }

        @Override
        protected NanoHTTPD.Response serveHttp(IHTTPSession session) {
            Resp resp;
            try {
                resp = dispatch(new Req(ChatServer.this, session));
            } catch (Fail f) {
                resp = Resp.error(f.code, f.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                resp = Resp.error(500, "Internal Server Error: " + e);
            }
            return toNano(resp, session.getMethod());
        }

        @Override
        protected WebSocket openWebSocket(IHTTPSession handshake) {
            return new Sock(handshake, Integer.parseInt(handshake.getUri().substring("/ws/".length())));
        }
    }

    private Resp dispatch(Req req) throws Exception {
        String method = req.method;
        Route found = match(method, req);
        if (found == null && "HEAD".equals(method)) found = match("GET", req);
        if (found == null) {
            // The path exists under another method: 405, like a real framework.
            for (Route r : snapshot()) {
                if (bind(r, req.uri) != null) throw new Fail(405, "Method Not Allowed");
            }
            throw new Fail(404, "Not Found");
        }
        req.params.putAll(bind(found, req.uri));
        synchronized (store) {
            if (!found.open) req.uid = authenticate(req);
            else if (req.bearer() != null) req.uid = store.tokens.getOrDefault(req.bearer(), 0);
            return Resp.of(found.handler.handle(req));
        }
    }

    private int authenticate(Req req) throws Fail {
        String t = req.bearer();
        if (t == null) throw new Fail(401, "Not authenticated");
        Integer uid = store.tokens.get(t);
        if (uid == null || !store.users.containsKey(uid)) throw new Fail(401, "Could not validate credentials");
        return uid;
    }

    private synchronized List<Route> snapshot() { return new ArrayList<>(routes); }

    /** The most specific route: at the first segment where two differ, a literal beats a parameter. */
    private Route match(String method, Req req) {
        Route best = null;
        for (Route r : snapshot()) {
            if (!r.method.equals(method) || bind(r, req.uri) == null) continue;
            if (best == null || rank(r) > rank(best)) best = r;
        }
        return best;
    }

    private static long rank(Route r) {
        long score = 0;
        for (int i = 0; i < 16; i++) {
            int v = i >= r.parts.length ? 1 : r.parts[i].endsWith("*}") ? 0 : r.parts[i].startsWith("{") ? 1 : 2;
            score = score * 3 + v;
        }
        return score;
    }

    private static Map<String, String> bind(Route r, String path) {
        String[] got = split(path);
        Map<String, String> out = new java.util.HashMap<>();
        for (int i = 0; i < r.parts.length; i++) {
            String p = r.parts[i];
            if (p.endsWith("*}") && i == r.parts.length - 1) {
                if (got.length <= i) return null;
                out.put(p.substring(1, p.length() - 2), String.join("/", java.util.Arrays.copyOfRange(got, i, got.length)));
                return out;
            }
            if (i >= got.length) return null;
            if (p.startsWith("{")) out.put(p.substring(1, p.length() - 1), got[i]);
            else if (!p.equals(got[i])) return null;
        }
        return got.length == r.parts.length ? out : null;
    }

    private static String[] split(String path) {
        String p = path.replaceAll("^/+|/+$", "");
        return p.isEmpty() ? new String[0] : p.split("/");
    }

    private static NanoHTTPD.Response toNano(Resp r, NanoHTTPD.Method method) {
        byte[] body = r.body == null ? new byte[0] : r.body;
        NanoHTTPD.Response out;
        if (method == NanoHTTPD.Method.HEAD) {
            // HEAD: the GET answer's length, no body.
            out = new NanoHTTPD.Response(status(r.status), r.mime, new ByteArrayInputStream(new byte[0]), 0) {
                @Override
                protected long sendContentLengthHeaderIfNotAlreadyPresent(java.io.PrintWriter pw, long size) {
                    pw.print("Content-Length: " + body.length + "\r\n");
                    return 0;
                }
            };
        } else {
            out = NanoHTTPD.newFixedLengthResponse(status(r.status), r.mime, new ByteArrayInputStream(body), body.length);
        }
        for (Map.Entry<String, String> h : r.headers.entrySet()) out.addHeader(h.getKey(), h.getValue());
        return out;
    }

    private static NanoHTTPD.Response.IStatus status(int code) {
        for (NanoHTTPD.Response.Status s : NanoHTTPD.Response.Status.values()) {
            if (s.getRequestStatus() == code) return s;
        }
        return new NanoHTTPD.Response.IStatus() {
            @Override public String getDescription() { return code + " Status " + code; }
            @Override public int getRequestStatus() { return code; }
        };
    }

    // --- WebSocket ---

    /** One client socket: it must first send {"type":"auth","token":...} for the uid of its path. */
    private final class Sock extends NanoWSD.WebSocket {
        final int uid;
        volatile boolean authed;

        Sock(NanoHTTPD.IHTTPSession handshake, int uid) {
            super(handshake);
            this.uid = uid;
        }

        @Override protected void onOpen() {}

        @Override protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean remote) {
            Set<Sock> set = sockets.get(uid);
            if (set != null) set.remove(this);
        }

        @Override protected void onMessage(NanoWSD.WebSocketFrame frame) {
            try {
                JSONObject msg = new JSONObject(frame.getTextPayload());
                String type = msg.optString("type");
                if (!authed) {
                    boolean ok;
                    synchronized (store) {
                        Integer owner = "auth".equals(type) ? store.tokens.get(msg.optString("token")) : null;
                        ok = owner != null && owner == uid;
                    }
                    if (!ok) {
                        send(new JSONObject().put("type", "auth_error").put("detail", "Could not validate credentials").toString());
                        close(NanoWSD.WebSocketFrame.CloseCode.PolicyViolation, "auth", false);
                        return;
                    }
                    authed = true;
                    sockets.computeIfAbsent(uid, k -> new CopyOnWriteArraySet<>()).add(this);
                    send(new JSONObject().put("type", "auth_ok").put("user_id", uid).toString());
                    return;
                }
                if ("ping".equals(type)) {
                    send("{\"type\":\"pong\"}");
                    return;
                }
                WsHandler h = wsHandlers.get(type);
                if (h != null) synchronized (store) { h.onMessage(uid, msg); }
            } catch (org.json.JSONException | IOException ignored) {
                // Not JSON, or the socket went: the frame is dropped.
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override protected void onPong(NanoWSD.WebSocketFrame pong) {}

        @Override protected void onException(IOException e) {}
    }
}
