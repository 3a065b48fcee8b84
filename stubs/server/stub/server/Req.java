package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in chat server (see ChatServer): one HTTP request as a route handler sees it:
 * method, path parameters, query, headers, the body as text, JSON, form fields or multipart parts,
 * and the authenticated user.
 */
final class Req {

    /** One multipart part: a form field (filename null) or a file. */
    static final class Part {
        final String name;
        final String filename;
        final String mime;
        final byte[] data;

        Part(String name, String filename, String mime, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.mime = mime;
            this.data = data;
        }

        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    final ChatServer server;
    final String method;
    /** The decoded path, e.g. "/chats/user/2/bg". */
    final String uri;
    final Map<String, String> params = new HashMap<>();
    /** The authenticated user's id; 0 on an open route without a valid token. */
    int uid;
    final byte[] body;
    private final Map<String, String> headers;
    private final Map<String, List<String>> query;
    private Map<String, String> form;
    private List<Part> parts;

    Req(ChatServer server, NanoHTTPD.IHTTPSession s) throws Exception {
        this.server = server;
        this.method = s.getMethod().name();
        this.uri = s.getUri();
        this.headers = s.getHeaders();
        this.query = s.getParameters();
        this.body = readBody(s);
    }

    private byte[] readBody(NanoHTTPD.IHTTPSession s) throws Exception {
        String len = headers.get("content-length");
        long n = len == null ? 0 : Long.parseLong(len.trim());
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(n, 1 << 20));
        InputStream in = s.getInputStream();
        byte[] buf = new byte[64 * 1024];
        while (n > 0) {
            int k = in.read(buf, 0, (int) Math.min(buf.length, n));
            if (k < 0) break;
            out.write(buf, 0, k);
            n -= k;
        }
        return out.toByteArray();
    }

    /** A path parameter by its name in the pattern. */
    String param(String name) { return params.get(name); }

    /** An integer path parameter; not a number gives 422 like a typed framework. */
    int paramInt(String name) throws Fail {
        try { return Integer.parseInt(params.get(name)); }
        catch (Exception e) { throw new Fail(422, "Неверный параметр " + name); }
    }

    /** A query parameter, or null. */
    String query(String name) {
        List<String> v = query.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    int queryInt(String name, int def) {
        try { return Integer.parseInt(query(name)); } catch (Exception e) { return def; }
    }

    /** A request header by name (any case), or null. */
    String header(String name) { return headers.get(name.toLowerCase()); }

    /** The Bearer token, or null. */
    String bearer() {
        String a = header("authorization");
        if (a == null || !a.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        String t = a.substring(7).trim();
        return t.isEmpty() ? null : t;
    }

    /** The authenticated user's record in the store. */
    JSONObject user() { return server.store.users.get(uid); }

    String text() { return new String(body, StandardCharsets.UTF_8); }

    /** The body as a JSON object; no body gives {}; bad JSON gives 422. */
    JSONObject json() throws Fail {
        String t = text().trim();
        if (t.isEmpty()) return new JSONObject();
        try { return new JSONObject(t); } catch (Exception e) { throw new Fail(422, "Неверный JSON"); }
    }

    JSONArray jsonArray() throws Fail {
        String t = text().trim();
        if (t.isEmpty()) return new JSONArray();
        try { return new JSONArray(t); } catch (Exception e) { throw new Fail(422, "Неверный JSON"); }
    }

    /** A field of a urlencoded form or a text part of a multipart body, or null. */
    String form(String name) throws Exception {
        if (isMultipart()) {
            Part p = part(name);
            return p == null ? null : p.text();
        }
        if (form == null) {
            form = new HashMap<>();
            for (String kv : text().split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
                form.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        }
        return form.get(name);
    }

    /** The first multipart part with that name, or null. */
    Part part(String name) throws Fail {
        for (Part p : parts()) if (p.name.equals(name)) return p;
        return null;
    }

    boolean isMultipart() {
        String ct = header("content-type");
        return ct != null && ct.toLowerCase().startsWith("multipart/form-data");
    }

    /** All multipart parts in order; none when the body is not multipart. */
    List<Part> parts() throws Fail {
        if (parts != null) return parts;
        parts = new ArrayList<>();
        if (!isMultipart()) return parts;
        String ct = header("content-type");
        int bi = ct.indexOf("boundary=");
        if (bi < 0) throw new Fail(400, "Нет boundary");
        String boundary = ct.substring(bi + 9).replace("\"", "").split(";")[0].trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            // "--" after the delimiter closes the body.
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
            if (headEnd < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataStart = headEnd + 4;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.UTF_8), dataStart);
            if (next < 0) break;
            String name = null, filename = null, mime = null;
            for (String line : head.split("\r\n")) {
                String low = line.toLowerCase();
                if (low.startsWith("content-disposition:")) {
                    name = attr(line, "name");
                    filename = attr(line, "filename");
                } else if (low.startsWith("content-type:")) {
                    mime = line.substring(13).trim();
                }
            }
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, next);
            if (name != null) parts.add(new Part(name, filename, mime, data));
            pos = next + 2;
        }
        return parts;
    }

    private static String attr(String line, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(line);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
