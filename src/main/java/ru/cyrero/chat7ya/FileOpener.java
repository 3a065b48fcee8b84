/*
 * Turns a chat attachment into something the user can open. downloadAndOpen works out a display
 * name, MIME type and absolute URL. Without the external flag, videos go straight to
 * VideoPlayerActivity with the URL. Everything else is fetched on the IO thread into the cache's
 * files folder, reusing a non-empty copy, then offered in a chooser from MAIN. download writes
 * through a .part file and enforces MAX_BYTES. It throws HttpError or TooBig, which the caller
 * turns into toast texts.
 */
package ru.cyrero.chat7ya;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Файл из чата: скачать (с авторизацией нашего сервера) и открыть в другом приложении.
 * Скачанное лежит в cache/files/ (FileProvider, xml/file_paths).
 */
final class FileOpener {

    /** Больше не качаем. */
    static final long MAX_BYTES = 110L * 1024 * 1024;
    /**
     * Subfolder of the app cache dir that holds downloads; open only succeeds if the FileProvider
     * paths cover it.
     */
    private static final String DIR = "files";

    /**
     * A single daemon thread, so downloads run one after another in submission order; a second tap
     * waits until the first download ends.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "7ya-open");
        t.setDaemon(true);
        return t;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private FileOpener() {}

    /** Сервер ответил не 2xx. */
    static final class HttpError extends Exception {
        /**
         * The non-2xx status, which downloadAndOpen passes to refused() to pick between the
         * no-access text and the generic failure text.
         */
        final int code;
        HttpError(int code) { super("HTTP " + code); this.code = code; }
    }

    /** Файл больше {@link #MAX_BYTES}. */
    static final class TooBig extends Exception {}

    /** Имя для показа: заданное, иначе последний сегмент адреса, иначе «file». */
    static String displayName(String url, String name) {
        // A given name wins after trimming; a blank or whitespace-only name falls through to the
        // URL.
        if (name != null && !name.trim().isEmpty()) return name.trim();
        if (url != null) {
            String p = url;
            int cut = p.indexOf('?');
            if (cut >= 0) p = p.substring(0, cut);
            cut = p.indexOf('#');
            if (cut >= 0) p = p.substring(0, cut);
            String last = p.substring(p.lastIndexOf('/') + 1);
            // "+" is re-encoded first so a literal plus survives decoding instead of becoming a
            // space; a bad escape keeps the raw segment. A URL ending in "/" leaves an empty
            // segment and so falls to "file".
            try { last = URLDecoder.decode(last.replace("+", "%2B"), "UTF-8"); } catch (Exception ignored) {}
            if (!last.trim().isEmpty()) return last.trim();
        }
        return "file";
    }

    /** Имя, годное для файла: без / \ : * ? " < > | и управляющих символов, до 120 символов. */
    static String safeFileName(String name) {
        // Each forbidden character becomes "_", so "a/b:c.txt" becomes "a_b_c.txt". Null, empty,
        // "." and ".." become "file", so the result is never a path step.
        String s = name == null ? "" : name.replaceAll("[/\\\\:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (s.isEmpty() || s.equals(".") || s.equals("..")) s = "file";
        if (s.length() > 120) {
            // Длинное имя режем, расширение оставляем.
            String ext = extension(s);
            // An extension longer than 10 characters is dropped and the name is simply cut to 120.
            if (ext.length() > 10) ext = "";
            // Example: a 130-character name ending in ".pdf" keeps its first 116 characters plus
            // ".pdf", exactly 120.
            s = s.substring(0, 120 - (ext.isEmpty() ? 0 : ext.length() + 1)) + (ext.isEmpty() ? "" : "." + ext);
        }
        return s;
    }

    /** Хвост после последней точки, без точки; "" — нет расширения. */
    static String extension(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        // There is no extension when there is no dot, when the dot is last ("a."), or when a "/"
        // follows it ("v1.2/file").
        if (dot < 0 || dot == name.length() - 1 || name.indexOf('/', dot) >= 0) return "";
        return name.substring(dot + 1);
    }

    /** «/uploads/…» → адрес нашего сервера; полный адрес — как есть. */
    static String absolute(String url) {
        // Only server-relative paths get ApiClient.apiBase in front; "//host/…", full URLs and
        // null pass through unchanged.
        if (url != null && url.startsWith("/") && !url.startsWith("//")) return ApiClient.apiBase + url;
        return url;
    }

    /** MIME по имени файла; неизвестный — application/octet-stream. */
    static String mimeFor(String fileName) {
        String ext = extension(fileName).toLowerCase(Locale.ROOT);
        if (ext.isEmpty()) return "application/octet-stream";
        String m = null;
        // The platform map is tried first; if it gives null or empty, or throws, the fixed table
        // below covers the common chat types.
        try { m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext); } catch (Exception ignored) {}
        if (m != null && !m.isEmpty()) return m;
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "heic": return "image/heic";
            case "mp4": return "video/mp4";
            case "mov": return "video/quicktime";
            case "webm": return "video/webm";
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "ogg": case "oga": return "audio/ogg";
            case "pdf": return "application/pdf";
            case "txt": return "text/plain";
            case "zip": return "application/zip";
            case "doc": return "application/msword";
            case "docx": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xls": return "application/vnd.ms-excel";
            case "xlsx": return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            default: return "application/octet-stream";
        }
    }

    /** Доступа нет или файла больше нет — повтор не поможет. */
    static boolean refused(int code) {
        // These four statuses get the "no access" text; any other non-2xx status gets the generic
        // failure text.
        return code == 401 || code == 403 || code == 404 || code == 410;
    }

    /**
     * Скачать в dest (блокирующе, не с главного потока). Через временный файл, который
     * переименовывается в dest только целиком скачанным.
     */
    static File download(String absUrl, File dest) throws Exception {
        MainThreadGuard.check("file");
        HttpURLConnection c = (HttpURLConnection) new URL(absUrl).openConnection();
        // Bytes go to dest plus ".part", so dest exists only after a full read and the reuse check
        // in downloadAndOpen never sees a half file.
        File tmp = new File(dest.getPath() + ".part");
        try {
            c.setConnectTimeout(15_000);
            c.setReadTimeout(30_000);
            c.setInstanceFollowRedirects(true);
            MediaAuth.apply(c, absUrl);
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw new HttpError(code);
            // getContentLengthLong is -1 when no length is sent, so this early refusal only
            // catches declared sizes; the loop below caps the rest.
            if (c.getContentLengthLong() > MAX_BYTES) throw new TooBig();
            File dir = dest.getParentFile();
            if (dir != null) dir.mkdirs();
            long total = 0;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) >= 0) {
                    total += n;
                    // The total is checked before each write, so no more than MAX_BYTES reach
                    // disk; the throw goes through finally, which removes the partial file.
                    if (total > MAX_BYTES) throw new TooBig();
                    out.write(buf, 0, n);
                }
            }
            // The old dest is removed first so the rename has no target in the way; a failed
            // rename becomes an IOException.
            dest.delete();
            if (!tmp.renameTo(dest)) throw new java.io.IOException("rename failed");
            return dest;
        } finally {
            // After a successful rename tmp is already gone and this does nothing; on any failure
            // it clears the partial download.
            tmp.delete();
            c.disconnect();
        }
    }

    /**
     * «Открыть файл»: скачать (или взять уже скачанный) и предложить приложение для него.
     * Видео без external открывается своим плеером; external — всегда в другом приложении.
     */
    static void downloadAndOpen(Activity act, int msgId, String url, String name, boolean external) {
        if (act == null || url == null || url.isEmpty()) return;
        String display = displayName(url, name);
        String mime = mimeFor(display);
        String abs = absolute(url);
        // In-app videos stream from the absolute URL with no download; external forces the
        // download-and-chooser path even for video.
        if (!external && mime.startsWith("video/")) {
            Intent v = new Intent(act, VideoPlayerActivity.class);
            v.putExtra(VideoPlayerActivity.EXTRA_URL, abs);
            v.putExtra(VideoPlayerActivity.EXTRA_NAME, display);
            v.putExtra(VideoPlayerActivity.EXTRA_MSG_ID, msgId);
            act.startActivity(v);
            return;
        }
        Context app = act.getApplicationContext();
        // Message id plus sanitized name, e.g. 42 and "a/b.pdf" give files/42_a_b.pdf, so
        // reopening the same attachment reuses the file.
        File f = new File(new File(app.getCacheDir(), DIR), msgId + "_" + safeFileName(display));
        Toast.makeText(act, "Скачиваю…", Toast.LENGTH_SHORT).show();
        IO.execute(() -> {
            String err = null;
            try {
                // A present non-empty file skips the network; any failure that is neither
                // HttpError nor TooBig is reported as no connection.
                if (!f.isFile() || f.length() == 0) download(abs, f);
            } catch (HttpError e) {
                err = refused(e.code) ? "Нет доступа к файлу" : "Не удалось скачать файл";
            } catch (TooBig e) {
                err = "Файл слишком большой";
            } catch (Exception e) {
                err = "Не удалось скачать файл: нет связи";
            }
            String fail = err;
            MAIN.post(() -> {
                // Errors toast on the application context so they show even if the activity is
                // gone; opening is skipped once it is destroyed.
                if (fail != null) { Toast.makeText(app, fail, Toast.LENGTH_SHORT).show(); return; }
                if (act.isDestroyed()) return;
                open(act, f, mime);
            });
        });
    }

    private static void open(Activity act, File f, String mime) {
        try {
            // The authority is the package name plus ".fileprovider"; a file outside the
            // configured paths makes getUriForFile throw, which ends in the generic catch below.
            Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", f);
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(uri, mime);
            // Read permission is set on both the inner intent and the chooser so the picked app
            // can read the content URI.
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(view, "Открыть с помощью");
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(act, "Нет приложения, чтобы открыть этот файл", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(act, "Не удалось открыть файл", Toast.LENGTH_SHORT).show();
        }
    }
}
