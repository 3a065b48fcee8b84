package stub.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Part of the stand-in chat server (see ChatServer): files in chats. POST /send-file (multipart:
 * receiver_id or group_id, content, reply_to_id, client_msg_id, media_group / media_index /
 * media_count for albums, file) keeps the file and posts the message as /messages does;
 * GET /uploads/... (Bearer, HEAD, Range from Resp.file) also answers ?thumb=1 (the picture
 * itself: the app scales it), ?poster=1 for a video (a frame-sized placeholder picture with
 * X-7ya-Duration read from the MP4 "mvhd" box) and ?lite=1 (no lighter copy here: the original with
 * X-7ya-Lite: pending). GET /chat is the site page whose MEDIA_FLAGS block MediaFlags reads; the
 * flags come from stubs/server/data/media.json and tests may change them in the area "media_flags".
 */
final class MediaRoutes {

    private MediaRoutes() {}

    static void register(ChatServer s) {
        Store st = s.store;
        JSONObject flags = st.area("media_flags", JSONObject::new);
        try {
            JSONObject seed = Store.readData("media.json").getJSONObject("media_flags");
            for (String k : seed.keySet()) flags.put(k, seed.getBoolean(k));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        s.route("POST", "/send-file", r -> {
            Req.Part f = r.part("file");
            if (f == null || f.data.length == 0) throw new Fail(400, "Пустой файл");
            if (f.data.length > 100 * 1024 * 1024) throw new Fail(413, "Файл слишком большой. Максимум 100 МБ.");
            int rid = num(r.form("receiver_id")), gid = num(r.form("group_id"));
            if (rid <= 0 && gid <= 0) throw new Fail(400, "Укажите получателя или группу");
            String name = f.filename == null || f.filename.isEmpty() ? "file" : f.filename;
            JSONObject extra = new JSONObject().put("file_url", st.putFile(f.data, name, f.mime)).put("file_name", name);
            String group = r.form("media_group");
            if (group != null && !group.isEmpty()) {
                extra.put("media_group", group).put("media_index", num(r.form("media_index")))
                        .put("media_count", num(r.form("media_count")));
            }
            String content = r.form("content");
            return ChatRoutes.send(s, r.uid, rid, gid, content == null ? "" : content, num(r.form("reply_to_id")),
                    r.form("client_msg_id"), extra);
        });

        s.route("GET", "/uploads/{path*}", r -> {
            Store.StoredFile f = st.files.get(r.uri);
            if (f == null) throw new Fail(404, "Файл не найден");
            if ("1".equals(r.query("poster"))) {
                if (f.mime == null || !f.mime.startsWith("video/")) throw new Fail(404, "Постера нет");
                Resp p = Resp.bytes(poster(), "image/jpeg");
                double sec = mp4Seconds(f.data);
                return sec > 0 ? p.header("X-7ya-Duration", String.format(Locale.US, "%.1f", sec)) : p;
            }
            Resp out = Resp.file(r, f);
            return "1".equals(r.query("lite")) ? out.header("X-7ya-Lite", "pending") : out;
        });

        s.routeOpen("GET", "/chat", r -> {
            String html = "<!doctype html><html><head><script>window.MEDIA_FLAGS = {images: " + flags.optBoolean("images", true)
                    + ", files: " + flags.optBoolean("files") + ", voice: " + flags.optBoolean("voice", true)
                    + ", circles: " + flags.optBoolean("circles") + "};</script></head><body>7я</body></html>";
            return new Resp(200, "text/html; charset=utf-8", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        });
    }

    private static int num(String v) {
        try { return v == null ? 0 : Integer.parseInt(v.trim()); } catch (Exception e) { return 0; }
    }

    /** A plain 16:9 picture for a video that has no frame decoder here. */
    private static byte[] poster() throws Exception {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 180; y++) for (int x = 0; x < 320; x++) img.setRGB(x, y, 0x2C332C);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** Duration from the MP4 movie header (mvhd: timescale and duration), or -1. */
    static double mp4Seconds(byte[] d) {
        for (int i = 4; i + 32 < d.length; i++) {
            if (d[i] != 'm' || d[i + 1] != 'v' || d[i + 2] != 'h' || d[i + 3] != 'd') continue;
            ByteBuffer b = ByteBuffer.wrap(d, i + 4, d.length - i - 4);
            int version = b.get() & 0xFF;
            b.position(b.position() + 3 + (version == 1 ? 16 : 8));
            long scale = b.getInt() & 0xFFFFFFFFL;
            long dur = version == 1 ? b.getLong() : b.getInt() & 0xFFFFFFFFL;
            return scale > 0 ? (double) dur / scale : -1;
        }
        return -1;
    }
}
