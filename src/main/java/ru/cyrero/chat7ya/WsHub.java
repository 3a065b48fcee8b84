/*
 * Keeps one process-wide WebSocket connection to the chat server on a daemon worker thread and
 * sends received JSON events to the subscribed listeners on the main thread. add() registers a
 * listener and calls start(), whose thread runs loop(). loop() calls connectOnce() again and
 * again; each call opens a plain or TLS socket, does the HTTP upgrade, sends an auth frame and
 * reads frames until an error, server silence or a stop. Between attempts loop() posts ws_down and
 * waits a BACKOFF_MS delay, which the kick flag can skip. The fields worker, sock and out are
 * shared and guarded by lock; remove() schedules stopNow() graceMs after the last listener leaves.
 */
package ru.cyrero.chat7ya;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** Единая persistent-WebSocket-сессия на процесс; авто-переподключение бесконечно с
 *  задержками 1/2/4/8/15/30 c (сброс после авторизованной сессии); авторизация первым
 *  фреймом; 10 c ping, 25 c без любого фрейма → разрыв. События рассылаются всем
 *  текущим подписчикам add(). */
final class WsHub {
    private static final String TAG = "WsHub";
    /**
     * The attempt counter indexes this table and is capped at the last entry, so attempts 0 to 5
     * wait 1, 2, 4, 8, 15 and 30 s, and every later attempt waits 30 s.
     */
    static final long[] BACKOFF_MS = {1000, 2000, 4000, 8000, 15000, 30000};

    /** Получатель событий (вызовы на главном потоке). */
    interface Listener { void onWsEvent(JSONObject ev); }

    /** Через сколько мс после ухода последнего подписчика реально гасить сессию. */
    static volatile long graceMs = 3000;
    /** Интервал ping и сторож молчания сервера (мс); настраиваются тестами. */
    static volatile long pingMs = 10000, deadMs = 25000;

    /**
     * Copy-on-write lets dispatch iterate on the main thread while add and remove change the list
     * from other threads, with no ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guards worker, sock and out together, so start, stopNow and connectOnce see one consistent
     * connection. Frame writes also hold it, so bytes from two writer threads never interleave on
     * the stream.
     */
    private static final Object lock = new Object();

    private static Context app;
    /**
     * want means the session should run. kick skips the next backoff wait. authed means auth_ok
     * arrived on the current socket. authRejected means auth_error arrived; it forces the longest
     * backoff until the next add().
     */
    private static volatile boolean want, kick, authed, authRejected;
    /**
     * Time of the last frame received, or of the upgrade; healthy(), add() and the silence
     * watchdog in the read loop all compare against it.
     */
    private static volatile long lastAlive;
    private static volatile Socket sock;
    private static OutputStream out;
    private static Thread worker;
    /**
     * One fixed Runnable instance, so removeCallbacks can cancel exactly the pending delayed stop.
     */
    private static final Runnable stopLater = WsHub::stopNow;

    private WsHub() {}

    /** Подписаться (и поднять сессию, если не поднята). */
    static void add(Context c, Listener l) {
        if (c == null || l == null) return;
        app = c.getApplicationContext();
        // Cancels a pending grace stop, so a listener that subscribes again within graceMs reuses
        // the open socket.
        main.removeCallbacks(stopLater);
        if (!listeners.contains(l)) listeners.add(l);
        authRejected = false; // явное открытие — пробуем вход заново
        // With the default pingMs of 10000, a socket that has received nothing for more than 13 s
        // counts as stale. Closing it makes the blocked read fail, and kick makes loop() reconnect
        // with no wait.
        if (authed && System.currentTimeMillis() - lastAlive > pingMs + 3000) { // сокет давно молчит — переподключаемся сразу
            kick = true;
            synchronized (lock) { closeQuietly(); }
        }
        // If a live worker already exists, start() only sets want.
        start();
    }

    /** Отписаться. Сессию гасим не сразу — с задержкой (grace), чтобы быстрое
     *  перелистывание чатов переиспользовало сокет, а не пересоздавало его. */
    static void remove(Listener l) {
        listeners.remove(l);
        // Only the removal that empties the list arms the stop, and removeCallbacks runs first so
        // repeated removals never stack several delayed stops.
        if (listeners.isEmpty()) {
            main.removeCallbacks(stopLater);
            main.postDelayed(stopLater, graceMs);
        }
    }

    /** Сервер подтвердил авторизацию (auth_ok), и сессия не молчит дольше deadMs. */
    static boolean healthy() {
        // Both checks are needed. With deadMs at 25000, a session whose last frame came 30 s ago
        // reports false even before the read loop notices the silence.
        return authed && System.currentTimeMillis() - lastAlive < deadMs;
    }

    /** Полный стоп. Повторный запуск — через add(). */
    static void stopNow() {
        synchronized (lock) {
            // Clearing worker makes the running loop fail its worker == me check and exit, and
            // closing the socket unblocks its read. The next start() creates a fresh thread.
            want = false; authed = false; closeQuietly(); worker = null;
        }
    }

    /** Сброс singleton'а между тестами (listeners + grace + тайминги). */
    static void resetForTests() {
        listeners.clear(); stopNow(); main.removeCallbacks(stopLater);
        baseOverride = null; connects = 0; authOks = 0;
        graceMs = 3000; pingMs = 10000; deadMs = 25000;
    }

    private static void start() {
        synchronized (lock) {
            want = true;
            // After stopNow, worker is null, so a new thread starts here while any old thread is
            // still exiting on its own worker check.
            if (worker != null && worker.isAlive()) return;
            Thread t = new Thread(WsHub::loop, "7ya-ws");
            // A daemon thread does not keep the process alive on its own.
            t.setDaemon(true);
            worker = t;
            t.start();
        }
    }

    private static void loop() {
        int attempt = 0;
        Thread me = Thread.currentThread();
        // A thread runs the loop only while it is the current worker, so a replaced or stopped
        // thread never reconnects in parallel with the new one.
        while (want && worker == me) {
            boolean wasAuthed = false;
            try {
                wasAuthed = connectOnce(me);
            } catch (Throwable e) {          // любые разрывы/таймауты/ошибки
                ActionLog.ws("error", e); android.util.Log.d(TAG, "ws closed: " + e.getMessage());
            } finally {
                // A session that reached auth_ok counts even when it ended by a throw (server close,
                // EOF, silence), as almost every session does.
                wasAuthed |= authed;
                // The finally block clears authed and drops the socket on every exit path, so
                // healthy() and send() stop trusting the dead connection. A replaced worker leaves
                // both alone: they belong to the new worker.
                synchronized (lock) { if (worker == me || worker == null) { authed = false; closeQuietly(); } }
            }
            if (!want || worker != me) return;   // сессию остановили или заменили
            // после авторизованной сессии бэкофф начинается заново
            if (wasAuthed) attempt = 0;
            // отказ в авторизации — максимальная пауза; иначе 1..30 c
            long delay = authRejected ? BACKOFF_MS[BACKOFF_MS.length - 1]
                    : BACKOFF_MS[Math.min(attempt, BACKOFF_MS.length - 1)];
            // Example: after three failed attempts without auth, attempt is 3 and the delay is
            // 8000 ms. After auth_error the delay is 30000 ms whatever attempt holds.
            attempt++;
            // подписчики узнают о разрыве сразу
            ActionLog.ws("down", null);
            // ws_down is posted before the wait, so listeners learn about the break at once rather
            // than after the backoff.
            dispatch("{\"type\":\"ws_down\"}");
            long end = System.currentTimeMillis() + delay;
            // Setting end to 0 skips the wait loop entirely, and the backoff starts again from the
            // first step.
            if (kick) { kick = false; end = 0; attempt = 0; } // запрошено немедленное переподключение
            while (want && worker == me && System.currentTimeMillis() < end) {
                // Sleeping in 100 ms slices lets stopNow or a replacing worker end the wait within
                // about 0.1 s. An interrupt ends the thread.
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        }
    }

    /** Один цикл коннекта: RFC 6455 handshake → auth-фрейм → цикл чтения с ping/keepalive.
     *  true = дошли до auth_ok (сессия была рабочей) — бэкофф следующего переподключения с нуля. */
    private static boolean connectOnce(Thread me) throws Exception {
        if (app == null) return false;
        SessionPrefs sp = new SessionPrefs(app);
        String token = sp.getToken();
        int uid = sp.getUserId();
        // Missing credentials throw, and loop() treats that as a failed attempt and retries after
        // the backoff.
        if (token == null || token.isEmpty() || uid <= 0) throw new IOException("no session");

        ActionLog.ws("connecting", null);
        // ws:// вместо http://. Под Robolectric без baseOverride живого сервера нет —
        // не подключаемся.
        if (baseOverride == null && "robolectric".equals(android.os.Build.FINGERPRINT))
            throw new IOException("test env");
        // Replacing the leading "http" with "ws" turns an https base into wss and an http base
        // into ws; the wss scheme selects TLS below.
        String base = baseOverride != null
                ? baseOverride
                : "https://chat-server.example".replaceFirst("^http", "ws");
        URI u = URI.create(base + "/ws/" + uid);
        boolean tls = "wss".equals(u.getScheme());
        // With no explicit port in the URI, the scheme decides the port: 443 for wss, 80
        // otherwise.
        int port = u.getPort() > 0 ? u.getPort() : (tls ? 443 : 80);
        Socket so;
        if (tls) {
            MainThreadGuard.check("ws");      // TLS-рукопожатие — сетевая операция
            Socket raw = new Socket();
            raw.connect(new java.net.InetSocketAddress(u.getHost(), port), 10000);
            // The 10 s connect timeout and the 15 s read timeout cover the TCP connect and the TLS
            // handshake.
            raw.setSoTimeout(15000);
            // TLS is layered over the already connected raw socket so the connect timeout applies.
            // With autoClose true, closing the SSL socket also closes the raw one.
            javax.net.ssl.SSLSocket ssl = (javax.net.ssl.SSLSocket)
                    ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault())
                            .createSocket(raw, u.getHost(), port, true);
            ssl.startHandshake();
            // SSLSocket сам имя хоста не проверяет — сверяем сертификат вручную,
            // не совпало — рвём сокет.
            if (!javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier()
                    .verify(u.getHost(), ssl.getSession())) {
                try { ssl.close(); } catch (IOException ignored) {}
                throw new IOException("certificate is not for " + u.getHost());
            }
            so = ssl;
        } else {
            so = new Socket();
            so.connect(new java.net.InetSocketAddress(u.getHost(), port), 10000);
        }
        synchronized (lock) {
            // Checked again under the lock: if stopNow ran or another worker took over during the
            // connect, the new socket is closed and never published, so a stopped session cannot
            // come back to life.
            if (!want || worker != me) { try { so.close(); } catch (IOException ignored) {} return false; }
            // Publishing sock and out here lets closeQuietly shut the socket from another thread
            // and lets sendFrame write to it.
            sock = so; out = so.getOutputStream();
        }
        connects++; // счётчик поднятых соединений (для тестов)
        so.setSoTimeout(10000);

        // handshake
        byte[] keyRaw = new byte[16]; new SecureRandom().nextBytes(keyRaw);
        // The Sec-WebSocket-Key header takes 16 random bytes, Base64-encoded without line breaks,
        // as RFC 6455 requires.
        String key = Base64.encodeToString(keyRaw, Base64.NO_WRAP);
        // The Host header carries the port only when the URI named one.
        String hostHdr = u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
        String req = "GET " + u.getRawPath() + " HTTP/1.1\r\n"
                + "Host: " + hostHdr + "\r\n"
                + "Upgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: " + key + "\r\n"
                + "Sec-WebSocket-Version: 13\r\n"
                + "Origin: " + "https://chat-server.example" + "\r\n"
                + "User-Agent: 7ya-android-ws\r\n"
                + "\r\n";
        // ISO_8859_1 maps each char of the ASCII request to exactly one byte.
        synchronized (lock) { out.write(req.getBytes(StandardCharsets.ISO_8859_1)); out.flush(); }

        // ответ рукопожатия: до CRLFCRLF; первая строка = статус.
        InputStream in = so.getInputStream();
        String status = readHeaders(in);
        // Any status line without " 101", such as "HTTP/1.1 403 Forbidden", ends this attempt with
        // an exception.
        if (!status.contains(" 101")) throw new IOException("no upgrade: " + status);

        ActionLog.ws("open", null);
        // The watchdog starts at the upgrade, so the server has deadMs to send its first frame.
        lastAlive = System.currentTimeMillis();
        // auth первым фреймом, токен в теле
        sendText(new JSONObject().put("type", "auth").put("token", token).toString());

        long lastPing = System.currentTimeMillis();
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        while (want && worker == me) {
            long now = System.currentTimeMillis();
            // Reads time out every 500 ms, so this ping check runs at least that often even when
            // no frames arrive.
            if (now - lastPing >= pingMs) { sendText("{\"type\":\"ping\"}"); lastPing = now; }
            if (now - lastAlive > deadMs) throw new IOException("server silent"); // серверное молчание
            // Only the first byte of a frame waits with the short timeout, so the loop can wake up
            // to ping and to check for silence; on a timeout it just goes round again.
            so.setSoTimeout(500);
            int b0;
            try { b0 = in.read(); } catch (java.net.SocketTimeoutException e) { continue; }
            if (b0 < 0) throw new IOException("eof");

            // на чтение фрейма целиком — 15-с таймаут
            so.setSoTimeout(15000);
            int b1 = readByte(in);
            // The low 7 bits hold the length. The value 126 means the next 2 bytes hold it, and
            // 127 means the next 8 bytes do. For example, bytes 0x7E 0x01 0x00 give 256.
            long len = b1 & 0x7F;
            if (len == 126) len = (readByte(in) << 8) | readByte(in);
            else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | readByte(in); }
            // Capping the length at 4,000,000 bounds the allocation before the int cast below.
            if (len > 4_000_000) throw new IOException("frame too big");
            byte[] mask = null;
            if ((b1 & 0x80) != 0) { mask = new byte[4]; readFully(in, mask); }
            byte[] data = new byte[(int) len]; readFully(in, data);
            // The payload is unmasked in place, using the 4-byte key cyclically.
            if (mask != null) for (int i = 0; i < data.length; i++) data[i] ^= mask[i % 4];
            lastAlive = System.currentTimeMillis(); // любой фрейм продлевает жизнь сессии

            int opcode = b0 & 0x0F;
            boolean fin = (b0 & 0x80) != 0;
            if (opcode == 0x8) throw new IOException("closed by server");   // close
            // The pong echoes the ping payload back unchanged.
            if (opcode == 0x9) { sendFrame(0xA, data); continue; }    // ping → pong
            if (opcode == 0xA) continue;                               // pong
            // Text and continuation frames collect in msg until a frame with FIN set arrives. Only
            // then is the message decoded as UTF-8, handled once, and the buffer reset.
            if (opcode == 0x1 || opcode == 0x0) {                      // text(+continuation)
                msg.write(data);
                if (!fin) continue;
                String text = new String(msg.toByteArray(), StandardCharsets.UTF_8);
                msg.reset();
                handleText(text);
            }
            // прочие фреймы прочитаны и пропущены
        }
        // Reached only when want was cleared or this worker was replaced.
        return authed;
    }

    private static void handleText(String text) {
        String type = null;
        // Text that fails to parse leaves type null and falls through to dispatch, which drops
        // non-JSON.
        try { type = new JSONObject(text).optString("type", null); } catch (Exception ignored) {}
        // Setting authed makes healthy() and send() work. Listeners receive ws_open as their cue
        // that sending is possible.
        if ("auth_ok".equals(type)) {
            authed = true; authOks++; ActionLog.ws("authed", null);
            dispatch("{\"type\":\"ws_open\"}");
            return;
        }
        // auth_error only sets the flag. The connection ends later through a server close or
        // silence, and loop() then waits the longest backoff.
        if ("auth_error".equals(type)) { authRejected = true; ActionLog.ws("auth_error", null); return; }
        // Pong replies are consumed here; they have already refreshed lastAlive.
        if ("pong".equals(type)) return;
        // отметку о прочтении сначала применяем локально, затем рассылаем
        if ("chat_read".equals(type) || "group_read".equals(type)) applyRemoteRead(text);
        // остальные события — подписчикам на главном потоке
        dispatch(text);
    }

    /** Прочитанное с другого устройства — применяем до рассылки. */
    private static void applyRemoteRead(String text) {
        if (app == null) return;
        try {
            JSONObject o = new JSONObject(text);
            // group_read — по group_id; chat_read — по id, иначе по sender_id/group_id
            String kind; int id;
            // Example: {"type":"chat_read","id":0,"sender_id":42} resolves to kind "user" with id
            // 42, and {"type":"group_read","group_id":7} resolves to kind "group" with id 7.
            if ("group_read".equals(o.optString("type"))) {
                kind = "group"; id = o.optInt("group_id", 0);
            } else {
                kind = "group".equals(o.optString("kind")) ? "group" : "user";
                id = o.optInt("id", 0);
                if (id <= 0) id = o.optInt("group".equals(kind) ? "group_id" : "sender_id", 0);
            }
            // A zero or negative id means nothing could be resolved, so nothing is applied.
            if (id > 0) NotificationHelper.applyRemoteChatRead(app, kind, id);
        } catch (Exception ignored) {}
    }

    private static void dispatch(String text) {
        final JSONObject o;
        // The JSON is parsed on the worker thread, and the same JSONObject instance goes to every
        // listener.
        try { o = new JSONObject(text); } catch (Exception e) { return; }
        main.post(() -> {
            for (Listener l : listeners) {
                // A listener that throws does not keep the rest from receiving the event.
                try { l.onWsEvent(o); } catch (Exception ignored) {}
            }
        });
    }

    /** Отправить JSON фреймом, если сессия авторизована. */
    static boolean send(JSONObject o) {
        // Refuses to send unless auth_ok has arrived and the last frame is within deadMs.
        if (!healthy() || o == null) return false;
        String text = o.toString();
        // On the main thread the write moves to a new thread and true returns before the write is
        // done; a failure of that write is swallowed.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // сетевую запись с главного потока уводим в отдельный поток
            try {
                new Thread(() -> { try { sendText(text); } catch (Exception e) {} }, "7ya-ws-send").start();
                return true;
            } catch (Throwable th) { return false; }
        }
        try { sendText(text); return true; } catch (Exception e) { return false; }
    }

    private static void sendText(String s) throws IOException {
        sendFrame(0x1, s.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFrame(int opcode, byte[] payload) throws IOException {
        // сетевая запись не должна идти с главного потока
        MainThreadGuard.check("ws");
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        // Every outgoing message is one unfragmented frame with FIN set.
        f.write(0x80 | opcode); // FIN
        // Client frames carry the mask bit. For example, a 300-byte payload gets the header bytes
        // 0xFE, 0x01, 0x2C.
        if (payload.length < 126) f.write(0x80 | payload.length);
        else if (payload.length < 65536) { f.write(0x80 | 126); f.write(payload.length >> 8); f.write(payload.length & 0xFF); }
        else { f.write(0x80 | 127); for (int i = 7; i >= 0; i--) f.write((int) (((long) payload.length >> (8 * i)) & 0xFF)); }
        // Each frame gets a fresh random 4-byte mask, applied cyclically to the payload.
        byte[] m = new byte[4]; new SecureRandom().nextBytes(m);
        f.write(m);
        for (int i = 0; i < payload.length; i++) f.write(payload[i] ^ m[i % 4]);
        synchronized (lock) {
            // closeQuietly sets out to null, so a send after a disconnect throws here instead of
            // writing.
            if (out == null) throw new IOException("not connected");
            out.write(f.toByteArray()); out.flush();
        }
    }

    // --- raw read helpers ---
    private static String readHeaders(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c, state = 0;
        // Headers are read one byte at a time, so no frame bytes after the blank line are consumed
        // and the read loop starts exactly at the first frame.
        while ((c = in.read()) >= 0) {
            sb.append((char) c);
            if (sb.length() > 8192) throw new IOException("headers too long");
            // state counts progress through CR LF CR LF from 0 to 4, and any other byte resets it
            // to 0.
            if ((c == '\r' && (state == 0 || state == 2)) || (c == '\n' && (state == 1 || state == 3))) state++; else state = 0;
            if (state == 4) break;
        }
        int e = sb.indexOf("\r\n");
        // Returns only the status line, or the whole text when no CRLF was seen.
        return e > 0 ? sb.substring(0, e) : sb.toString();
    }
    private static int readByte(InputStream in) throws IOException {
        int b = in.read(); if (b < 0) throw new IOException("eof"); return b;
    }
    private static void readFully(InputStream in, byte[] b) throws IOException {
        int off = 0;
        while (off < b.length) {
            // A single read may return fewer bytes than asked for, so the loop continues until the
            // array is full.
            int n = in.read(b, off, b.length - off);
            if (n < 0) throw new IOException("eof");
            off += n;
        }
    }

    // переопределение адреса сервера (тесты)
    static volatile String baseOverride;
    // наблюдаемость для тестов: сколько коннектов поднято, сколько дошли до auth_ok,
    // и в каком потоке сокет закрыт последним
    static volatile int connects, authOks;
    static volatile String lastCloseThread;
    private static void closeQuietly() {
        // The fields are cleared before the close, so concurrent sends fail with "not connected"
        // even while the close is still running.
        Socket s = sock; sock = null; out = null;
        if (s == null) return;
        Runnable r = () -> {
            lastCloseThread = Thread.currentThread().getName();
            try { s.close(); } catch (Throwable t) {}
        };
        // close() с главного потока — в отдельном потоке; фоново — сразу
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try { new Thread(r, "7ya-ws-close").start(); } catch (Throwable t) {}
        } else r.run();
    }
}
