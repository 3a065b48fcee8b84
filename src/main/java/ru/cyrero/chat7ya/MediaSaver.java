/*
 * Saves a chat attachment into shared storage. save checks the legacy storage permission; start
 * downloads the file into the app cache on one background thread; writeOut then copies it, through
 * MediaStore on API 29+ or straight into a public folder on older releases. The file kind, taken
 * from a MIME type guessed from the file name, picks the collection, the subfolder and the wording
 * of the final toast. Static state joins the steps: pending carries one request across the
 * permission dialog, fetch can replace the downloader, and lastMessage records every message
 * shown.
 */
package ru.cyrero.chat7ya;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * «Сохранить в галерею». Скачивает вложение во внутренний кэш и
 * копирует в общедоступное хранилище:
 *
 *   • изображение → Pictures/7я/  (Галерея, альбом 7я)
 *   • видео       → Movies/7я/    (Галерея)
 *   • прочее      → Download/7я/  («Загрузки» → папка 7я)
 *
 * Android 10+ (API 29) — MediaStore с IS_PENDING (без разрешений);
 * Android 9 и ниже — прямая запись в общую папку (нужен
 * WRITE_EXTERNAL_STORAGE, который запрашивается в момент нажатия).
 *
 * Скачивание можно подменить через {@link #fetch}.
 */
final class MediaSaver {
    private MediaSaver() {}

    /** Отдельная папка для сохранённых файлов. */
    static final String FOLDER = "7я";

    /**
     * The kind decides three things together: the MediaStore collection, the public folder and the
     * toast text. All of them must agree when a kind is added.
     */
    enum Kind { IMAGE, VIDEO, OTHER }

    /** Куда по смыслу относится файл. */
    static Kind kindOf(String mime) {
        // Unknown or missing types fall to OTHER, so such files land in Downloads rather than the
        // gallery.
        if (mime == null) return Kind.OTHER;
        if (mime.startsWith("image/")) return Kind.IMAGE;
        if (mime.startsWith("video/")) return Kind.VIDEO;
        return Kind.OTHER;
    }

    /** Относительный путь в MediaStore для типа. */
    static String relativePath(Kind kind) {
        // For IMAGE this yields "Pictures/" + FOLDER. The same three-way split is repeated by hand
        // in the pre-Q branch of writeOut.
        if (kind == Kind.IMAGE) return Environment.DIRECTORY_PICTURES + "/" + FOLDER;
        if (kind == Kind.VIDEO) return Environment.DIRECTORY_MOVIES + "/" + FOLDER;
        return Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER;
    }

    /** Понятное место для тоста. */
    static String where(Kind kind) {
        if (kind == Kind.OTHER) return "в «Загрузки» (папка " + FOLDER + ")";
        return "в Галерею (альбом " + FOLDER + ")";
    }

    /** Имя файла с разумным дефолтом. */
    static String fileName(String url, String display) {
        // Without parentheses the replace chain applies only to a non-null display; null becomes
        // "". For example "a%22b.jpg" becomes a"b.jpg here, and the quote replacement below turns
        // it into a_b.jpg before safeFileName. Blank input falls back to a name taken from the
        // URL.
        String d = display == null ? "" : display
            .replace("%22", "\"").replace("%0A", " ").replace("%0D", " ").trim();
        if (d.isEmpty()) d = FileOpener.displayName(url, null);
        return FileOpener.safeFileName(d.replace('"', '_'));
    }

    /** Нужно ли запрашивать WRITE_EXTERNAL_STORAGE (только API 28-). */
    static boolean needsPermission(Context ctx) {
        // From Q on, MediaStore inserts need no storage permission, so the request is never made
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return false;
        return ContextCompat.checkSelfPermission(ctx,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    /** Запуск сохранения: проверка разрешения → (разрешение) → скачать и записать. */
    static void save(final Activity act, final String url, final String display) {
        // Missing input is ignored silently, with no toast.
        if (act == null || url == null || url.isEmpty()) return;
        if (needsPermission(act)) {
            // There is only one pending slot. A second save made before the dialog answers
            // replaces the first request.
            pending = new String[] { url, display };
            ActivityCompat.requestPermissions(act,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQ_STORAGE);
            return;
        }
        // The application context is passed because the background job and the posted toasts may
        // outlive this activity.
        start(act.getApplicationContext(), url, display);
    }

    static final int REQ_STORAGE = 4140;

    private static String[] pending = null;

    /** Вызывать из своего onRequestPermissionsResult. */
    static void onPermission(Activity act, int request, int[] results) {
        // Only this class's request code is handled, so the host activity can forward every
        // permission result here.
        if (request != REQ_STORAGE) return;
        final String[] p = pending;
        // The slot is cleared before anything else, so a repeated or late result cannot start the
        // same download twice.
        pending = null;
        if (p == null) return;
        // An empty or null result array, such as from a dismissed dialog, counts as denied.
        boolean granted = results != null && results.length > 0
            && results[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) start(act.getApplicationContext(), p[0], p[1]);
        else say(act.getApplicationContext(),
            "Без разрешения «Память» Android 9 не даёт сохранить файл");
    }

    /** Последнее показанное пользователю сообщение. */
    volatile static String lastMessage = "";

    /**
     * Called from the IO thread as well, so the toast is posted to the main looper. lastMessage is
     * set at once and stays readable without waiting for the UI.
     */
    private static void say(Context ctx, String msg) {
        lastMessage = msg;
        MAIN.post(() -> Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show());
    }

    private static void start(final Context ctx, final String url, final String display) {
        // The name is computed once. It serves as the cache file name, the source of the MIME
        // guess and the public file name, so the server's content type is never used.
        final String fname = fileName(url, display);
        say(ctx, "Сохраняю…");
        // The executor has a single thread, so saves run one after another in the order they were
        // started.
        IO.execute(() -> {
            // The cache path depends only on the name, so two saves of the same name reuse one
            // temporary file in turn.
            File tmp = new File(new File(ctx.getCacheDir(), "save"), fname);
            try {
                tmp.getParentFile().mkdirs();
                // Если задан fetch — качаем через него, иначе через FileOpener.download.
                File local;
                Fetch f = fetch;
                // fetch is read once into f, so a change made from another thread mid-save cannot
                // switch downloaders halfway.
                if (f != null) local = f.get(url, tmp);
                else local = FileOpener.download(FileOpener.absolute(url), tmp);
                String mime = FileOpener.mimeFor(fname);
                Kind kind = kindOf(mime);
                writeOut(ctx, local, fname, mime, kind);
                say(ctx, "Сохранено " + where(kind));
            } catch (FileOpener.HttpError e) {
                // An HTTP error that FileOpener.refused accepts is reported as lack of access; any
                // other status gets the generic failure.
                say(ctx, FileOpener.refused(e.code) ? "Нет доступа к файлу"
                    : "Не удалось сохранить");
            } catch (FileOpener.TooBig e) {
                say(ctx, "Файл слишком большой");
            } catch (Exception e) {
                say(ctx, "Не удалось сохранить: нет связи");
            } finally {
                // Временная копия нужна только для записи; дальше она не нужна.
                tmp.delete();
            }
        });
    }

    /**
     * Запись готового файла в публичное хранилище. Возвращает контент-URI
     * (строкой) или путь. IS_PENDING держит запись скрытой до конца
     * копирования.
     */
    static String writeOut(Context ctx, File src, String fname, String mime, Kind kind)
        throws Exception {
        // API 29+ path. The row is inserted with IS_PENDING set, the bytes are written, and then
        // the flag is cleared. Until then other apps do not see a half-written file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver cr = ctx.getContentResolver();
            Uri collection;
            if (kind == Kind.IMAGE)
                collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            else if (kind == Kind.VIDEO)
                collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            else
                collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, fname);
            v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath(kind));
            v.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri item = cr.insert(collection, v);
            if (item == null) throw new IOException("insert");
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = cr.openOutputStream(item)) {
                if (out == null) throw new IOException("open");
                copy(in, out);
            } catch (Exception e) {
                // On any copy failure the inserted row is deleted before rethrowing, so no empty
                // or truncated entry remains.
                cr.delete(item, null, null); // не оставляем недописанную запись
                throw e;
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Clearing IS_PENDING publishes the item. The return value is the content URI, not a
            // file path.
            cr.update(item, done, null, null);
            return item.toString();
        }
        // API 28-: напрямую в общую папку (разрешение получено до вызова сюда).
        String dirName;
        if (kind == Kind.IMAGE) dirName = Environment.DIRECTORY_PICTURES;
        else if (kind == Kind.VIDEO) dirName = Environment.DIRECTORY_MOVIES;
        else dirName = Environment.DIRECTORY_DOWNLOADS;
        // Pre-Q path. It writes straight into the public directory; mkdirs failing here shows up
        // as an exception from FileOutputStream.
        File dir = new File(Environment.getExternalStoragePublicDirectory(dirName), FOLDER);
        dir.mkdirs();
        // The file system does not rename on collision, so unique picks a free name to avoid
        // overwriting an existing file.
        File out = unique(dir, fname);
        try (InputStream in = new FileInputStream(src);
             OutputStream o = new FileOutputStream(out)) {
            copy(in, o);
        }
        // The scan registers the new file with the media database so the gallery and Downloads
        // show it. The null callback means nobody waits for it.
        MediaScannerConnection.scanFile(ctx, new String[] { out.getAbsolutePath() },
            new String[] { mime }, null);
        return out.getAbsolutePath();
    }

    /** Имя, не занятое в папке: «a (1).jpg». */
    static File unique(File dir, String name) {
        // If "a.jpg" is taken, it tries "a (1).jpg" through "a (999).jpg". After that it falls
        // back to a millisecond timestamp prefix, which is not checked for existence.
        File f = new File(dir, name);
        if (!f.exists()) return f;
        String ext = FileOpener.extension(name);
        String base = ext.isEmpty() ? name : name.substring(0, name.length() - ext.length() - 1);
        for (int i = 1; i < 1000; i++) {
            f = new File(dir, base + " (" + i + ")" + (ext.isEmpty() ? "" : "." + ext));
            if (!f.exists()) return f;
        }
        return new File(dir, System.currentTimeMillis() + "_" + name);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 16 KiB chunks until read returns -1. Closing both streams is left to the
        // caller's try-with-resources.
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
    }

    /** Скачивает url в dest и возвращает полученный файл. */
    interface Fetch { File get(String url, File dest) throws Exception; }

    /**
     * Replaceable downloader. When null, FileOpener.download is used with the absolute form of the
     * URL.
     */
    volatile static Fetch fetch = null;

    /**
     * One worker thread serialises all saves and keeps network and disk work off the main thread.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
}
