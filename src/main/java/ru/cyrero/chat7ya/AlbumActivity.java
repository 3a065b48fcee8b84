/*
 * Shows one album as a three-column photo grid and lets the user add photos, delete photos and
 * delete the whole album through the server API. Album JSON from a load, an upload or a photo
 * delete is passed to render, which rebuilds the header, counter, buttons and grid. Loads run on
 * resume and then every 15 seconds while the screen is resumed. Network work runs on plain
 * threads, and results are posted to the main handler, so views and fields are only touched on the
 * main thread.
 */
package ru.cyrero.chat7ya;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Просмотр альбома: сетка фото, добавление и удаление фото. */
public class AlbumActivity extends BaseScreen {

    /**
     * Intent extras the caller supplies; a missing or non-positive id makes onCreate finish at
     * once.
     */
    static final String EXTRA_ID = "album_id";
    static final String EXTRA_TITLE = "title";
    /**
     * Photo cap shown in the counter and enforced on the add button; MAX_BYTES limits both how
     * much of a picked file is read and what may be uploaded.
     */
    private static final int MAX_ITEMS = 50;
    private static final int MAX_BYTES = 20 * 1024 * 1024;
    private static final long POLL_MS = 15000L;

    /**
     * All background results are posted here, so busy, lastJson and the views are written on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private int albumId;
    private TextView shareView;
    private TextView countView;
    private LinearLayout grid;
    private Button addBtn;
    private ProgressBar uploading;
    private Button deleteBtn;
    /**
     * Last rendered album JSON; render compares against it to skip rebuilding the grid when a poll
     * returns identical data.
     */
    private String lastJson = "";
    private boolean large;
    /**
     * True between onResume and onPause; the poll runnable stops rescheduling itself once it turns
     * false.
     */
    private boolean resumed;
    /**
     * Set while a load is in flight so a poll tick does not start a second request.
     */
    private volatile boolean busy;

    /**
     * Opens the system content picker; onPicked receives the chosen Uri, or null when the user
     * cancels.
     */
    private final ActivityResultLauncher<String> pick =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onPicked);

    /**
     * Self-rescheduling poll: each tick loads quietly unless a load is pending, then posts itself
     * again after POLL_MS.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!resumed) return;
            if (!busy) load(false);
            main.postDelayed(this, POLL_MS);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If this check fails, none of the views below are built; onResume checks again so nothing
        // renders into them.
        if (!requireSession()) return;
        albumId = getIntent().getIntExtra(EXTRA_ID, 0);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        setupScreen(title == null || title.isEmpty() ? "Альбом" : title);
        large = UiPrefs.isLargeText(this);
        // finish happens before any view is built, so an invalid id leaves nothing for render to
        // fill.
        if (albumId <= 0) {
            finish();
            return;
        }

        ScrollView scroll = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 16f), Ui.dp(this, 4f), Ui.dp(this, 16f), Ui.dp(this, 24f));
        scroll.addView(col);
        // Zero height with weight 1 lets the scroll view take the space left in content.
        content.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        shareView = MoreActivity.muted(this, "", large);
        col.addView(shareView, Ui.matchWrap());
        countView = MoreActivity.muted(this, "", large);
        col.addView(countView, Ui.matchWrap());

        grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        col.addView(grid, Ui.matchWrap());

        uploading = new ProgressBar(this);
        uploading.setVisibility(View.GONE);
        col.addView(uploading, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        addBtn = MoreActivity.chip(this, "Добавить фото", large);
        addBtn.setOnClickListener(v -> {
            // The visible spinner doubles as the in-progress flag, so a second pick cannot start
            // during an upload.
            if (uploading.getVisibility() == View.VISIBLE) return;
            pick.launch("image/*");
        });
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        alp.setMargins(0, Ui.dp(this, 12f), 0, Ui.dp(this, 12f));
        col.addView(addBtn, alp);

        deleteBtn = new Button(this);
        deleteBtn.setText("Удалить альбом");
        deleteBtn.setAllCaps(false);
        deleteBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, large ? 17 : 15);
        deleteBtn.setTextColor(0xFFE05A5A);
        deleteBtn.setBackgroundColor(Color.TRANSPARENT);
        // Hidden until render learns that the current user created the album.
        deleteBtn.setVisibility(View.GONE);
        // After confirmation the album is deleted on the server, and the screen closes only when
        // that call succeeds.
        deleteBtn.setOnClickListener(v -> Ui.dialogButtons(new AlertDialog.Builder(this)
                .setMessage("Удалить альбом?")
                .setPositiveButton("Удалить", (d, w) -> SiteExtras.call(this,
                        (c, t) -> c.callJson(t, "DELETE", "/albums/" + albumId, null),
                        r -> finish(), "Не удалось"))
                .setNegativeButton("Отмена", null)
                .show(), true));
        col.addView(deleteBtn, Ui.matchWrap());
    }

    @Override protected void onResume() {
        super.onResume();
        // Repeats onCreate's early exits, because without views or a valid id load and render must
        // not run.
        if (session == null || !session.hasSession() || albumId <= 0) return;
        resumed = true;
        load(true);
        // Removing before posting keeps a single poll chain even if onResume runs again without
        // onPause.
        main.removeCallbacks(poll);
        main.postDelayed(poll, POLL_MS);
    }

    @Override protected void onPause() {
        resumed = false;
        main.removeCallbacks(poll);
        super.onPause();
    }

    /**
     * Fetches the album on a background thread using a token read on the main thread. Every
     * outcome clears busy on the main thread. A 404 closes the screen even during a quiet poll,
     * while other API errors and connection failures show a toast only when showErrors is true.
     */
    private void load(boolean showErrors) {
        String token = session.getToken();
        busy = true;
        new Thread(() -> {
            try {
                JSONObject data = api.callJson(token, "GET", "/albums/" + albumId, null);
                main.post(() -> {
                    busy = false;
                    if (isFinishing()) return;
                    render(data);
                });
            } catch (ApiClient.ApiException e) {
                main.post(() -> {
                    busy = false;
                    if (isFinishing()) return;
                    if (e.code == 404) {
                        Toast.makeText(this, "Альбом не найден", Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (showErrors) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                main.post(() -> {
                    busy = false;
                    if (showErrors && !isFinishing()) {
                        Toast.makeText(this, "Нет связи с сервером", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, "7ya-album").start();
    }

    static String thumb(String fileUrl) { return ChatActivity.thumbUrl(fileUrl); }

    /**
     * The current user owns the album when created_by equals their id. Owners see the album delete
     * button and a ✕ on every photo, and others see the ✕ only on photos whose uploaded_by is
     * theirs.
     */
    private void render(JSONObject data) {
        String json = data.toString();
        if (json.equals(lastJson)) return;
        lastJson = json;
        int me = session.getUserId();
        boolean owner = data.optInt("created_by", -1) == me;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(data.optString("title", "Альбом"));
        }
        shareView.setText(MoreActivity.shareLabel(data));
        // Hides the share line when its label is empty so it takes no space.
        shareView.setVisibility(shareView.getText().length() == 0 ? View.GONE : View.VISIBLE);
        deleteBtn.setVisibility(owner ? View.VISIBLE : View.GONE);

        JSONArray items = data.optJSONArray("items");
        int n = items == null ? 0 : items.length();
        countView.setText(n + " / " + MAX_ITEMS + " фото");
        // At 50 items the button is disabled and its text becomes the limit notice.
        boolean canAdd = n < MAX_ITEMS;
        addBtn.setEnabled(canAdd);
        addBtn.setText(canAdd ? "Добавить фото" : "В альбоме уже 50 фото — это максимум.");

        // The grid is rebuilt from scratch on every render; an empty list shows a single hint
        // instead.
        grid.removeAllViews();
        if (n == 0) {
            grid.addView(MoreActivity.muted(this, "Пока пусто. Добавьте семейное фото.", large));
            return;
        }
        int screenW = getResources().getDisplayMetrics().widthPixels;
        int gap = Ui.dp(this, 6f);
        // три ячейки в ряд с учётом полей и двух промежутков
        int cell = (screenW - Ui.dp(this, 32f) - gap * 2) / 3;

        LinearLayout row = null;
        for (int i = 0; i < n; i++) {
            JSONObject it = items.optJSONObject(i);
            // Null entries are skipped without using a cell, so the rows stay packed.
            if (it == null) continue;
            // A new row starts before the first cell and after every third one.
            if (row == null || row.getChildCount() == 3) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                rlp.setMargins(0, 0, 0, gap);
                grid.addView(row, rlp);
            }
            String url = it.optString("file_url", "");
            int itemId = it.optInt("id", 0);

            FrameLayout frame = new FrameLayout(this);
            ImageView img = new ImageView(this);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setBackgroundColor(AppTheme.res(this, R.color.theme_surface2));
            img.setContentDescription("Фото");
            ImageLoader.get().bind(img, thumb(url), true);
            img.setOnClickListener(v -> {
                Intent open = new Intent(this, FullscreenImageActivity.class);
                open.putExtra(FullscreenImageActivity.EXTRA_URL, url);
                open.putExtra(FullscreenImageActivity.EXTRA_THUMB, thumb(url));
                startActivity(open);
            });
            frame.addView(img, new FrameLayout.LayoutParams(cell, cell));

            if (owner || it.optInt("uploaded_by", -1) == me) {
                TextView del = new TextView(this);
                del.setText("✕");
                del.setGravity(Gravity.CENTER);
                del.setTextColor(0xFFFFFFFF);
                del.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                del.setBackgroundColor(0x88000000);
                del.setContentDescription("Удалить фото");
                // A confirmed delete calls the item endpoint, and the response goes straight to
                // render as the new album JSON.
                del.setOnClickListener(v -> Ui.dialogButtons(new AlertDialog.Builder(this)
                        .setMessage("Удалить фото из альбома?")
                        .setPositiveButton("Удалить", (d, w) -> SiteExtras.call(this,
                                (c, t) -> c.callJson(t, "DELETE", "/albums/" + albumId + "/items/" + itemId, null),
                                this::render, "Не удалилось"))
                        .setNegativeButton("Отмена", null)
                        .show(), true));
                int ds = Ui.dp(this, 32f);
                // A 32 dp square pinned to the top-right corner, over the photo.
                FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(ds, ds, Gravity.END | Gravity.TOP);
                frame.addView(del, dlp);
            }

            LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(cell, cell);
            // Only cells after the first get a left gap, which matches the two gaps subtracted
            // when cell was computed.
            if (row.getChildCount() > 0) flp.setMargins(gap, 0, 0, 0);
            row.addView(frame, flp);
        }
    }

    /**
     * Uploads the picked image on a background thread. A missing or non-image mime type falls back
     * to image/jpeg. A name without a known image extension is rebuilt from the mime, so image/png
     * gives photo.png. Any failure becomes a message and an HTTP code, and both are posted back to
     * the main thread.
     */
    private void onPicked(Uri uri) {
        if (uri == null) return;
        uploading.setVisibility(View.VISIBLE);
        // Re-enabled on the main thread when the upload ends; on success render then sets it again
        // from the item count.
        addBtn.setEnabled(false);
        String token = session.getToken();
        new Thread(() -> {
            String err = null;
            int code = 0;
            JSONObject res = null;
            try {
                String mime = getContentResolver().getType(uri);
                if (mime == null || !mime.startsWith("image/")) mime = "image/jpeg";
                String name = displayName(uri);
                if (name == null || !name.toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|webp)$")) {
                    name = "photo." + (mime.contains("png") ? "png" : mime.contains("webp") ? "webp"
                            : mime.contains("gif") ? "gif" : "jpg");
                }
                byte[] bytes = readAll(uri);
                // An unreadable or empty stream counts as a failure.
                if (bytes == null || bytes.length == 0) throw new Exception("Не удалось прочитать фото");
                // When shrinking produces a result, the bytes are JPEG, so the mime and extension
                // change with them. For example, "trip.png" becomes "trip.jpg"; the regex removes
                // a final dot with 1–6 characters after it. A file cut off at the limit is not
                // shrunk, so its partly read picture is never sent.
                byte[] small = bytes.length > MAX_BYTES ? null
                        : ProfileActivity.shrinkImage(bytes, mime, 2048, 500 * 1024);
                if (small != null) {
                    bytes = small;
                    mime = "image/jpeg";
                    name = name.replaceAll("\\.[^./]{1,6}$", "") + ".jpg";
                }
                // readAll stops just past MAX_BYTES, so an oversized file, never shrunk, lands
                // here, and is rejected before any upload.
                if (bytes.length > MAX_BYTES) {
                    throw new ApiClient.ApiException(400, "Файл больше 20 МБ. Выберите фото поменьше.");
                }
                res = api.uploadAlbumPhoto(token, albumId, bytes, name, mime);
            } catch (ApiClient.ApiException e) {
                // Falls back to a generic message when the server sends none; non-API exceptions
                // leave the code at 0.
                err = e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() : "Не загрузилось";
                code = e.code;
            } catch (Exception e) {
                err = "Не загрузилось";
            }
            // Copied into effectively final locals so the posted lambda can capture them.
            String error = err;
            int failCode = code;
            JSONObject album = res;
            main.post(() -> {
                if (isFinishing()) return;
                uploading.setVisibility(View.GONE);
                addBtn.setEnabled(true);
                if (error != null) {
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    // Codes 400 (including the local size rejection), 401, 403 and 413 are treated
                    // as expected; any other code, including 0 from a non-API exception, offers a
                    // bug report.
                    if (failCode != 401 && failCode != 403 && failCode != 413 && failCode != 400) {
                        BugReports.offer(this, "file_upload_failed");
                    }
                } else if (album != null) {
                    render(album);
                }
            });
        }, "7ya-album-up").start();
    }

    /**
     * Reads the picker's DISPLAY_NAME. It returns null when the cursor is empty, the column is
     * missing or the query throws, and onPicked then builds a name itself.
     */
    private String displayName(Uri uri) {
        try {
            try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (idx >= 0) return c.getString(idx);
                }
            }
        } catch (Exception ignore) { }
        return null;
    }

    /** Читает файл целиком, но не дальше первого блока сверх MAX_BYTES. */
    private byte[] readAll(Uri uri) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // A null stream returns null, which onPicked treats as unreadable.
            if (in == null) return null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) >= 0) {
                bos.write(buf, 0, n);
                // The result holds at most MAX_BYTES plus one 16 KiB buffer, which is enough for
                // onPicked to detect an oversized file without reading all of it.
                if (bos.size() > MAX_BYTES) break;
            }
            return bos.toByteArray();
        }
    }
}
