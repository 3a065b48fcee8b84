/*
 * Builds the answers route handlers return: of turns a handler's result into a Resp, with null
 * giving {} and JSON giving 200, while file sends a stored file whole, or one "bytes=a-b" range as
 * 206, where "-n" means the last n bytes and a start past the end gives 416.
 */
package stub.server;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in chat server (see ChatServer): an answer a route handler builds: JSON, an
 * error with {"detail"}, bytes, or a stored file with Range (206) and HEAD; extra headers by
 * {@link #header}.
 */
final class Resp {
    final int status;
    final String mime;
    final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();

    Resp(int status, String mime, byte[] body) {
        this.status = status;
        this.mime = mime;
        this.body = body;
    }

    static Resp json(Object o) { return json(200, o); }

    static Resp json(int status, Object o) {
        return new Resp(status, "application/json; charset=utf-8", String.valueOf(o).getBytes(StandardCharsets.UTF_8));
    }

    static Resp error(int status, String detail) {
        return new Resp(status, "application/json; charset=utf-8",
                ("{\"detail\":" + JSONObject.quote(detail) + "}").getBytes(StandardCharsets.UTF_8));
    }

    static Resp bytes(byte[] data, String mime) { return new Resp(200, mime, data); }

    /** A stored file; a "Range: bytes=a-b" request gets 206 with Content-Range, a bad range 416. */
    static Resp file(Req r, Store.StoredFile f) {
        String mime = f.mime == null ? "application/octet-stream" : f.mime;
        int total = f.data.length;
        String range = r.header("range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            return bytes(f.data, mime).header("Accept-Ranges", "bytes");
        }
        long from, to;
        if (m.group(1).isEmpty()) {
            from = Math.max(0, total - Long.parseLong(m.group(2)));
            to = total - 1;
        } else {
            from = Long.parseLong(m.group(1));
            to = m.group(2).isEmpty() ? total - 1 : Math.min(Long.parseLong(m.group(2)), total - 1);
        }
        if (from >= total || from > to) {
            return new Resp(416, mime, new byte[0]).header("Content-Range", "bytes */" + total);
        }
        byte[] part = java.util.Arrays.copyOfRange(f.data, (int) from, (int) to + 1);
        return new Resp(206, mime, part).header("Accept-Ranges", "bytes")
                .header("Content-Range", "bytes " + from + "-" + to + "/" + total);
    }

    Resp header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** What a handler returned, as an answer. */
    static Resp of(Object o) {
        if (o instanceof Resp) return (Resp) o;
        if (o == null) return json(new JSONObject());
        if (o instanceof JSONObject || o instanceof JSONArray) return json(o);
        throw new IllegalArgumentException("handler returned " + o.getClass());
    }
}
