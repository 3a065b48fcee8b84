/*
 * Manages a per-chat background that is drawn behind the chat messages, and the bottom sheet that
 * edits it. A chat's state holds a personal layer and a shared layer. effective() picks the
 * personal layer first, then the shared one; a null result leaves the theme background visible.
 * load() shows the cached JSON from SharedPreferences at once, then fetches the server copy on one
 * background thread and applies it on the main thread only if the gen counter still matches.
 * onWs() merges pushed changes the same way. Every edit (tiles, dim slider, photo picker, reset)
 * goes through send(), and its reply replaces the state, the cache and the view. BgView renders a
 * value both full-screen and in the sheet's preview tiles.
 */
package ru.cyrero.chat7ya;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Оформление чата: собственный фон чата под сообщениями.
 *
 * Слои:
 *  ① mine   — твой фон этого чата (виден только тебе)
 *  ② shared — общий фон для всех в чате
 *  ③ тема   — по умолчанию, ничего не рисуем
 *
 * Активный = mine ?? shared ?? тема.
 *
 * Состояние сначала берётся из кэша (SharedPreferences), затем GET /chats/.../bg,
 * а изменения приходят событием по WS.
 */
final class ChatBg {

    /** Сведения о текущем чате. */
    interface Host {
        /**
         * Only "group" is treated specially; any other non-null value maps to the user path. A
         * null kind or a non-positive peerId makes load() clear the view and makes openSheet() do
         * nothing.
         */
        String kind();   // "user"/"group"
        int peerId();
        String title();
        /**
         * Read on the main thread when a request is queued, so each request carries the token that
         * was current at that moment.
         */
        String token();
    }

    /**
     * Upper limit for a picked photo: 10 × 1024 × 1024 = 10,485,760 bytes. onPicked stops reading
     * as soon as its buffer grows past this.
     */
    private static final int MAX_BYTES = 10 * 1024 * 1024;

    /**
     * Pairs of {id, label}; the array order is the tile order in the grid. The id "theme" means
     * draw nothing. BgView.set accepts only the other ids here plus "photo".
     */
    static final String[][] LIST = {
            {"theme", "Как в теме"},
            {"linen", "Лён"},
            {"sky", "Небо"},
            {"forest", "Лес"},
            {"hearts", "Сердечки"},
            {"sea", "Море"},
            {"doodles", "Дудлы"},
    };

    private final AppCompatActivity activity;
    private final ApiClient api;
    private final Host host;

    /**
     * Holds one JSON string per chat, keyed like chatKey(); writeCache removes the entry when the
     * chat has neither layer.
     */
    private final SharedPreferences cache;
    /**
     * Every network result is posted through this handler, so state, key, gen and the views are
     * only touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so queued requests and photo reads run one at a time, in the order
     * they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * Full-size background inserted under the chat content; its value always comes from
     * effective(state) or from a live slider preview.
     */
    private final BgView view;
    /**
     * Built once by build() on the first openSheet() and reused afterwards; render() does nothing
     * while it is null.
     */
    private Dialog sheet;

    // Состояние шторки
    private String key = "";            // kind:id для которого это состояние
    /**
     * Null when nothing is cached and the server has not answered yet. A server reply replaces the
     * whole object, while onWs edits it in place.
     */
    private JSONObject state;           // последнее состояние чата: mine/shared/can_shared
    /**
     * Reset to "me" on every openSheet; render forces it back to "me" whenever the shared layer
     * may not be edited.
     */
    private String scope = "me";        // "me" | "all" — что правим в шторке
    /**
     * Percentage shown on the slider: 0..80 in steps of 5. It is reloaded from the layer being
     * edited whenever the scope changes or the sheet opens, and defaults to 35.
     */
    private int dim = 35;
    /**
     * Incremented only by load(). Async callbacks capture it and drop their UI update if it has
     * changed since they were queued.
     */
    private int gen;                    // защита от гонок при быстрой смене чата

    private TextView title, segMe, segAll, dimVal, note, reset;
    private android.widget.SeekBar seek;
    /**
     * One slot per LIST entry plus the last slot for the own-photo tile, 8 in all; build() fills
     * them and render() restyles them.
     */
    private final View[] tiles = new View[LIST.length + 1];

    /**
     * AndroidX requires registerForActivityResult to be called before the activity reaches
     * STARTED, so this constructor has to run early in the activity's life.
     */
    ChatBg(AppCompatActivity activity, ApiClient api, Host host, FrameLayout area) {
        this.activity = activity;
        this.api = api;
        this.host = host;
        cache = activity.getSharedPreferences("bg1", Context.MODE_PRIVATE);
        view = new BgView(activity);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Index 0 places the background under every child already in the area, so the messages
        // draw on top of it.
        area.addView(view, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        pick = activity.registerForActivityResult(new ActivityResultContracts.GetContent(), this::onPicked);
    }

    /**
     * For example, kind "group" and peerId 42 give "group:42". The same format is used for cache
     * keys and for matching WS events.
     */
    private String chatKey() { return host.kind() + ":" + host.peerId(); }
    private String path() {
        // For example, kind "user" and peerId 7 give "/chats/user/7/bg". Any kind other than
        // "group" is sent as "user".
        return "/chats/" + ("group".equals(host.kind()) ? "group" : "user") + "/" + host.peerId() + "/bg";
    }

    /**
     * Returns null for a null object, a missing key, an explicit JSON null or a value that is not
     * an object, so callers only test for null.
     */
    private static JSONObject obj(JSONObject o, String k) {
        return o == null || o.isNull(k) ? null : o.optJSONObject(k);
    }

    /** Активный для себя фон: мой ?? общий ?? тема (= null = ничего не рисовать). */
    static JSONObject effective(JSONObject st) {
        if (st == null) return null;
        JSONObject m = obj(st, "mine");
        if (m != null) return "theme".equals(m.optString("bg")) ? null : m;
        JSONObject s = obj(st, "shared");
        return s == null || "theme".equals(s.optString("bg")) ? null : s;
    }

    /** Загрузка при входе в чат: мигом — из кэша, потом актуальное с сервера. */
    void load() {
        // This early exit does not touch key or gen; the view is only cleared.
        if (host.kind() == null || host.peerId() <= 0) { view.set(null); return; }
        key = chatKey();
        // Taking a new generation here makes every older load or send reply skip its UI update.
        final int g = ++gen;
        // The cached state is shown at once; it may be null, and then only the theme shows until
        // the server answers.
        state = readCache(key);
        view.set(effective(state));
        final String path = path();
        final String tok = host.token();
        // The key is captured now, so the reply is cached under the chat it was asked for even if
        // key changes before it arrives.
        final String k = key;
        io.execute(() -> {
            try {
                JSONObject r = api.getJson(tok, path);
                main.post(() -> {
                    if (g != gen) return;            // пока грузили, сменили чат
                    state = r;
                    writeCache(k, r);
                    view.set(effective(r));
                    // An open sheet is redrawn so its highlighted tile, slider and note match the
                    // fresh server state.
                    if (sheet != null && sheet.isShowing()) render();
                });
            } catch (Exception ignored) {
                // нет связи — остаётся кэш
            }
        });
    }

    /** Сменили чат: закрыть шторку и загрузить фон нового чата. */
    void onChatChanged() {
        // The host already names the new chat: a slider save still pending belongs to the old one
        // and must not be written to the new chat by the timer or the dismiss listener.
        main.removeCallbacks(saveDim);
        // Clearing the flag before dismiss() stops the dismiss listener from flushing the old
        // chat's dim value.
        dimPending = false;
        // The dismiss listener resets the view from the old state; the load() that follows
        // replaces it with the new chat's background.
        if (sheet != null) sheet.dismiss();
        load();
    }

    /** bg_updated по WS → обновляем кэш, а если это сейчас открытый чат — вьюшку. */
    void onWs(JSONObject o) {
        // Builds the same "kind:id" key as chatKey(); for example {"kind":"group","chat_id":42}
        // gives "group:42". An event without these fields gives ":0".
        String k = o.optString("kind", "") + ":" + o.optInt("chat_id", 0);
        // For the open chat the live state object is changed in place; for any other chat the
        // cached copy is updated so it is correct the next time that chat opens.
        JSONObject s = k.equals(key) && state != null ? state : readCache(k);
        if (s == null) s = new JSONObject();
        // Scope "me" writes the personal layer and any other scope writes the shared one. A null
        // bg is stored as JSON null, which obj() reads as absent. A bg that is not an object makes
        // optJSONObject return null, and put() with null removes the key.
        try { s.put("me".equals(o.optString("scope")) ? "mine" : "shared",
                o.isNull("bg") ? JSONObject.NULL : o.optJSONObject("bg")); }
        catch (Exception ignored) {}
        // If this leaves both layers empty, writeCache drops the chat's cache entry.
        writeCache(k, s);
        if (k.equals(key)) {
            state = s;
            view.set(effective(s));
            if (sheet != null && sheet.isShowing()) render();
        }
    }

    /**
     * Any parse error is treated as no cached state, so a corrupt entry behaves like an empty
     * cache.
     */
    private JSONObject readCache(String k) {
        try {
            String s = cache.getString(k, null);
            return s == null ? null : new JSONObject(s);
        } catch (Exception e) { return null; }
    }
    private void writeCache(String k, JSONObject s) {
        // An entry is kept only while at least one layer exists; in that case can_shared is not
        // kept either, and it returns with the next server reply.
        if (s == null || (obj(s, "mine") == null && obj(s, "shared") == null))
            cache.edit().remove(k).apply();
        else cache.edit().putString(k, s.toString()).apply();
    }

    /**
     * A single request that takes the token and returns the chat's full new state.
     */
    private interface Call { JSONObject run(String tok) throws Exception; }

    private void send(Call c) {
        // A save still pending when the chat screen closes (the slider timer or the sheet's
        // dismiss listener) comes after shutdown(); the stopped executor would reject it.
        if (io.isShutdown()) return;
        // Token, chat key and generation are captured on the main thread before queuing, so the
        // reply can be matched to the chat it belongs to.
        final String tok = host.token();
        final String k = key;
        final int g = gen;
        io.execute(() -> {
            try {
                JSONObject r = c.run(tok);
                main.post(() -> {
                    writeCache(k, r);                 // всё равно зафиксируем
                    // The cache was written above even if the chat changed; only the UI update is
                    // skipped for a stale reply.
                    if (g != gen) return;
                    state = r;
                    view.set(effective(r));
                    render();
                });
            } catch (ApiClient.ApiException e) {
                main.post(() -> {
                    // The server's message is shown when there is one; otherwise a generic
                    // save-failed text.
                    toast(e.getMessage() != null ? e.getMessage() : "Не получилось сохранить фон");
                    // Restoring effective(state) undoes any live slider preview, because the state
                    // still holds the last confirmed value.
                    view.set(effective(state));
                    render();
                });
            } catch (Exception e) {
                main.post(() -> {
                    toast("Нет связи — фон не сохранился");
                    view.set(effective(state));
                    render();
                });
            }
        });
    }

    private void toast(String s) { Toast.makeText(activity, s, Toast.LENGTH_SHORT).show(); }

    /** Значение, которое сейчас правим в шторке. */
    private JSONObject scopeVal() {
        return obj(state, "all".equals(scope) ? "shared" : "mine");
    }

    private void choose(final String bg) {
        final String p = path();
        // Scope and dim are captured at tap time, so later slider or segment changes do not alter
        // this request.
        final String sc = scope;
        final int d = dim;
        // Общий фон «как в теме» сбрасывается через DELETE
        if ("all".equals(sc) && "theme".equals(bg)) {
            send(tok -> api.deleteJson(tok, p + "?scope=all"));
            return;
        }
        // Sends, for example, {"scope":"me","bg":"sea","dim":35}.
        send(tok -> {
            JSONObject b = new JSONObject();
            b.put("scope", sc);
            b.put("bg", bg);
            b.put("dim", d);
            return api.putJson(tok, p, b);
        });
    }

    /**
     * The timer clears the flag before saving, so a later dismiss does not send the same value a
     * second time.
     */
    private final Runnable saveDim = () -> { dimPending = false; saveDimNow(); };
    /**
     * True from a user slider move until the debounced save runs or is cancelled; the dismiss
     * listener checks it.
     */
    private boolean dimPending;
    private void saveDimNow() {
        JSONObject v = scopeVal();
        // Nothing is sent without a layer, for a "theme" layer, or when dim equals the stored
        // value (35 if missing). Example: stored 35, slider moved to 40 and back to 35 before the
        // timer fires: no request.
        if (v == null || "theme".equals(v.optString("bg")) || v.optInt("dim", 35) == dim) return;
        final String p = path();
        final String sc = scope;
        final String bg = v.optString("bg");
        // bg and photo are resent unchanged, so only the dim of the current background changes on
        // the server.
        final String photo = v.optString("photo", "");
        final int d = dim;
        send(tok -> {
            JSONObject b = new JSONObject();
            b.put("scope", sc);
            b.put("bg", bg);
            b.put("dim", d);
            if (!photo.isEmpty()) b.put("photo", photo);
            return api.putJson(tok, p, b);
        });
    }

    /** Выбор фото через системный пикер; содержимое читаем как байты. */
    private final ActivityResultLauncher<String> pick;

    private void onPicked(Uri uri) {
        if (uri == null) return;
        final String p = path();
        // Scope and dim are captured on the main thread when the picker returns, before the work
        // moves to the io thread.
        final String sc = scope;
        final int d = dim;
        io.execute(() -> {
            // Querying the content resolver and reading the stream happen on the io thread so the
            // UI is not blocked.
            String mime = activity.getContentResolver().getType(uri);
            // Only these four MIME types are accepted; a type the provider cannot report (null) is
            // refused too.
            if (mime == null || !(mime.equals("image/jpeg") || mime.equals("image/png")
                    || mime.equals("image/webp") || mime.equals("image/gif"))) {
                main.post(() -> toast("Для фона подходит только фото: JPG, PNG, WebP или GIF"));
                return;
            }
            final byte[] data;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException("no stream");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                int n;
                // Reads in 64 KiB chunks and stops as soon as the buffer is larger than MAX_BYTES,
                // so no more than MAX_BYTES + 64 KiB is ever held.
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                    if (bos.size() > MAX_BYTES) {
                        main.post(() -> toast("Фото слишком большое (до 10 МБ)"));
                        return;
                    }
                }
                data = bos.toByteArray();
            } catch (Exception e) {
                main.post(() -> toast("Не получилось открыть фото"));
                return;
            }
            // Removes the leading "image/": "image/jpeg" gives "jpeg", which becomes the file name
            // "bg.jpg"; "image/webp" gives "bg.webp".
            String ext = mime.substring(6);
            // send() is called on the main thread because it reads key and gen; the upload then
            // queues behind this task on the io executor.
            main.post(() -> {
                toast("Загружаю фото…");
                // Фото загружается под текущий scope
                send(tok -> api.uploadChatBg(tok, p + "/photo", data,
                        "bg." + ("jpeg".equals(ext) ? "jpg" : ext), mime, sc, d));
            });
        });
    }

    /** Открыть шторку оформления. */
    void openSheet() {
        if (host.kind() == null || host.peerId() <= 0) return;
        // A chat switched while the sheet was closed is loaded first, so scopeVal() below reads
        // the new chat's cached state.
        if (!chatKey().equals(key)) load();          // чат сменился, пока шторка закрыта
        scope = "me";
        JSONObject v = scopeVal();
        // Without a personal layer the slider starts at 35.
        dim = v != null ? v.optInt("dim", 35) : 35;
        if (sheet == null) build();
        render();
        sheet.show();
        // Calling load() again bumps gen, so a reply to the load() above is ignored and only this
        // newer one reaches the open sheet.
        load();                                      // свежее состояние с сервера
    }

    // === Вёрстка шторки =====================================================

    private GradientDrawable round(int color, float rDp, int strokeColor, float strokeDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(Ui.dp(activity, rDp));
        if (strokeDp > 0) g.setStroke(Math.max(1, Ui.dp(activity, strokeDp)), strokeColor);
        return g;
    }

    /**
     * Creates the views once and keeps them in the fields that render() and the listeners use.
     * sheet is assigned only at the end, so render() stays a no-op until everything exists.
     */
    private void build() {
        final boolean big = UiPrefs.isSimple(activity) || UiPrefs.isLargeText(activity);
        final int TEXT = AppTheme.text(activity);
        final int MUTED = AppTheme.muted(activity);
        final int SURF = AppTheme.surface(activity);
        final int SURF2 = AppTheme.surface2(activity);
        final int LINE = AppTheme.line(activity);

        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        final int pad = Ui.dp(activity, 16);
        col.setPadding(pad, Ui.dp(activity, 8), pad, Ui.dp(activity, 18));
        GradientDrawable bgd = new GradientDrawable();
        bgd.setColor(SURF);
        float r = Ui.dp(activity, 22);
        // Only the top-left and top-right corners are rounded, because the window sits at the
        // bottom of the screen.
        bgd.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        col.setBackground(bgd);

        View grab = new View(activity);
        grab.setBackground(round(LINE, 2, 0, 0));
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
                Ui.dp(activity, 40), Ui.dp(activity, 4));
        gp.gravity = Gravity.CENTER_HORIZONTAL; gp.bottomMargin = Ui.dp(activity, 8);
        col.addView(grab, gp);

        title = new TextView(activity);
        title.setText("Оформление чата");
        title.setTextColor(TEXT);
        title.setTextSize(big ? 20 : 18);
        title.setTypeface(AppTheme.font(activity, Typeface.BOLD));
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        tp.bottomMargin = Ui.dp(activity, 12);
        col.addView(title, tp);

        // --- 4×2: семь стилей + своё фото ----------------------------------
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(4);
        final int gap = Ui.dp(activity, 4);
        final int screenW = activity.getResources().getDisplayMetrics().widthPixels;
        // Each tile has a gap margin on both sides, so 4 columns use 8 gaps. Example: a 360
        // px-wide screen at density 1 gives (360 − 32 − 32) / 4 = 74 px cells, below the 120 px
        // cap.
        final int cell = Math.min(Ui.dp(activity, 120),
                (Math.min(screenW, Ui.dp(activity, 560)) - pad * 2 - gap * 8) / 4);

        // The extra pass with i == LIST.length builds the own-photo tile.
        for (int i = 0; i < LIST.length + 1; i++) {
            final String id = i < LIST.length ? LIST[i][0] : "photo";
            String label = i < LIST.length ? LIST[i][1] : "Своё фото";
            FrameLayout t = new FrameLayout(activity);
            t.setContentDescription(label);
            // Clips the preview and the label to the rounded background outline.
            t.setClipToOutline(true);
            t.setBackground(round(i < LIST.length ? SURF2 : SURF, 14, LINE, 2));
            int inset = Ui.dp(activity, 2);
            if (i < LIST.length) {
                BgView pv = new BgView(activity);
                // preview turns off blur and dimming, and makes a "theme" tile draw the
                // themePreview sketch instead of nothing.
                pv.preview = true;
                pv.setKind(id);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
                lp.setMargins(inset, inset, inset, inset);
                t.addView(pv, lp);
            } else {
                // Kept in a field so render() can show the chosen photo inside this tile.
                ownPv = new BgView(activity);
                ownPv.preview = true;
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
                lp.setMargins(inset, inset, inset, inset);
                t.addView(ownPv, lp);
                TextView cam = new TextView(activity);
                cam.setText("📷");
                cam.setTextSize(24);
                cam.setGravity(Gravity.CENTER);
                // The "cam", "lab" and "ok" tags are how render() finds these children again with
                // findViewWithTag.
                cam.setTag("cam");
                FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
                cp.bottomMargin = Ui.dp(activity, 16);
                t.addView(cam, cp);
            }
            TextView lab = new TextView(activity);
            lab.setText(label);
            lab.setTextSize(big ? 12.5f : 11);
            lab.setTypeface(AppTheme.font(activity, Typeface.BOLD));
            lab.setGravity(Gravity.CENTER);
            lab.setTextColor(0xFFFFFFFF);
            lab.setPadding(Ui.dp(activity, 2), Ui.dp(activity, 10),
                    Ui.dp(activity, 2), Ui.dp(activity, 4));
            lab.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x00000000, 0xA0000000}));
            lab.setTag("lab");
            t.addView(lab, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
            TextView ok = new TextView(activity);
            ok.setText("✓");
            ok.setTextSize(12);
            ok.setGravity(Gravity.CENTER);
            ok.setTextColor(AppTheme.onAccent(activity));
            GradientDrawable okb = new GradientDrawable();
            okb.setShape(GradientDrawable.OVAL);
            okb.setColor(AppTheme.accent(activity));
            ok.setBackground(okb);
            ok.setTag("ok");
            FrameLayout.LayoutParams op = new FrameLayout.LayoutParams(
                    Ui.dp(activity, 20), Ui.dp(activity, 20), Gravity.TOP | Gravity.END);
            op.setMargins(0, Ui.dp(activity, 5), Ui.dp(activity, 5), 0);
            t.addView(ok, op);
            // Tapping the already selected tile sends the same value again; nothing prevents that.
            t.setOnClickListener(v -> {
                if ("photo".equals(id)) pick.launch("image/*");
                else choose(id);
            });
            GridLayout.LayoutParams glp = new GridLayout.LayoutParams();
            glp.width = cell;
            glp.height = cell;
            glp.setMargins(gap, gap, gap, gap);
            grid.addView(t, glp);
            tiles[i] = t;
        }
        LinearLayout.LayoutParams grp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        grp.gravity = Gravity.CENTER_HORIZONTAL;
        grp.bottomMargin = Ui.dp(activity, 12);
        col.addView(grid, grp);

        // --- Приглушить фон: слайдер + проценты --------------------------------
        LinearLayout dr = new LinearLayout(activity);
        dr.setOrientation(LinearLayout.HORIZONTAL);
        dr.setGravity(Gravity.CENTER_VERTICAL);
        TextView dl = new TextView(activity);
        dl.setText("Приглушить фон");
        dl.setTextColor(TEXT);
        dl.setTextSize(big ? 17 : 15);
        dl.setTypeface(AppTheme.font(activity, Typeface.BOLD));
        dr.addView(dl, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        dimVal = new TextView(activity);
        dimVal.setTextColor(MUTED);
        dimVal.setTextSize(big ? 15 : 13);
        dr.addView(dimVal);
        col.addView(dr);

        seek = new android.widget.SeekBar(activity);
        // 16 steps of 5 give 0..80%, the same range that BgView.set clamps dim to.
        seek.setMax(16);        // × 5%
        seek.setContentDescription("Приглушить фон");
        seek.setProgressTintList(android.content.res.ColorStateList.valueOf(AppTheme.accent(activity)));
        seek.setThumbTintList(android.content.res.ColorStateList.valueOf(AppTheme.accent(activity)));
        seek.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(android.widget.SeekBar s, int progress, boolean fromUser) {
                // Progress changes from render()'s setProgress have fromUser == false and must not
                // start a save or a preview.
                if (!fromUser) return;
                dim = progress * 5;
                dimLabel();
                // Живое приглушение своего фона
                JSONObject v = scopeVal();
                // Preview only when the edited layer is the one that would be visible: the
                // personal layer, or the shared layer while no personal layer hides it. Copying
                // through toString keeps state unchanged.
                if (v != null && !"theme".equals(v.optString("bg"))
                        && ("me".equals(scope) || obj(state, "mine") == null)) {
                    try { JSONObject c = new JSONObject(v.toString()); c.put("dim", dim);
                        view.set(c); } catch (Exception ignored) {}
                }
                // Debounce: each move cancels the pending save, so only the value left for 500 ms
                // is sent.
                main.removeCallbacks(saveDim);
                dimPending = true;
                main.postDelayed(saveDim, 500);
            }
            @Override public void onStartTrackingTouch(android.widget.SeekBar s) {}
            @Override public void onStopTrackingTouch(android.widget.SeekBar s) {}
        });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(activity, 40));
        sp.bottomMargin = Ui.dp(activity, 10);
        col.addView(seek, sp);

        // --- Для кого: для меня / для всех ------------------------------------
        seg = new LinearLayout(activity);
        seg.setOrientation(LinearLayout.HORIZONTAL);
        seg.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 4),
                Ui.dp(activity, 4), Ui.dp(activity, 4));
        seg.setBackground(round(SURF2, 14, 0, 0));
        segMe = segBtn("Только для меня", "me", big);
        segAll = segBtn("Для всех в чате", "all", big);
        seg.addView(segMe, new LinearLayout.LayoutParams(0, Ui.dp(activity, big ? 50 : 42), 1));
        LinearLayout.LayoutParams sa = new LinearLayout.LayoutParams(0, Ui.dp(activity, big ? 50 : 42), 1);
        sa.leftMargin = Ui.dp(activity, 4);
        seg.addView(segAll, sa);
        LinearLayout.LayoutParams sgp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sgp.bottomMargin = Ui.dp(activity, 8);
        col.addView(seg, sgp);

        note = new TextView(activity);
        note.setTextColor(MUTED);
        note.setTextSize(big ? 15 : 13);
        note.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        np.bottomMargin = Ui.dp(activity, 12);
        col.addView(note, np);

        reset = new TextView(activity);
        reset.setText("Сбросить на тему");
        reset.setTextColor(TEXT);
        reset.setTextSize(big ? 16 : 15);
        reset.setTypeface(AppTheme.font(activity, Typeface.BOLD));
        reset.setGravity(Gravity.CENTER);
        reset.setBackground(round(SURF, 14, LINE, 1.5f));
        // Deletes only the layer of the current scope; dim returns to 35 so the slider shows the
        // default after the reply redraws the sheet.
        reset.setOnClickListener(v -> {
            final String p = path();
            final String sc = scope;
            dim = 35;
            send(tok -> api.deleteJson(tok, p + "?scope=" + sc));
        });
        col.addView(reset, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(activity, big ? 52 : 46)));

        // Scrolling keeps the whole sheet reachable on short screens.
        ScrollView sv = new ScrollView(activity);
        sv.addView(col);
        d.setContentView(sv);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setGravity(Gravity.BOTTOM);
            // Same 560 dp cap as the grid width, so the grid always fits the window.
            w.setLayout(Math.min(screenW, Ui.dp(activity, 560)), WRAP_CONTENT);
            w.setDimAmount(0.38f);
        }
        // Also runs when onChatChanged or shutdown dismiss the sheet; onChatChanged clears
        // dimPending first so nothing is flushed there.
        d.setOnDismissListener(x -> {
            // Недоехавший ползунок сохранить прямо сейчас
            if (dimPending) {
                main.removeCallbacks(saveDim);
                dimPending = false;
                saveDimNow();
            }
            // Undoes any slider preview left on the chat background.
            view.set(effective(state));          // с фона-превью вернуть реальный
        });
        AppTheme.applyFonts(col);
        sheet = d;
    }

    private LinearLayout seg;

    /**
     * Builds one scope button. A tap switches scope, reloads dim from that scope's layer (or 35)
     * and redraws the sheet.
     */
    private TextView segBtn(String text, String sc, boolean big) {
        TextView b = new TextView(activity);
        b.setText(text);
        b.setGravity(Gravity.CENTER);
        b.setTextSize(big ? 16 : 14);
        b.setTypeface(AppTheme.font(activity, Typeface.BOLD));
        b.setOnClickListener(v -> {
            // The early return refuses a tap on a disabled button.
            if (!v.isEnabled()) return;   // недоступный сегмент не включается
            scope = sc;
            JSONObject x = scopeVal();
            dim = x != null ? x.optInt("dim", 35) : 35;
            render();
        });
        return b;
    }

    private void dimLabel() {
        // The null check allows a call before build() has created the label.
        if (dimVal != null) dimVal.setText("размытие и приглушение · " + dim + "%");
    }

    /** Перерисовать шторку из state/scope. */
    private void render() {
        if (sheet == null) return;
        final boolean kid = KidMode.isChild(activity);        // детский режим
        // The shared layer may be edited only when the server reported can_shared and kid mode is
        // off.
        final boolean can = state != null && state.optBoolean("can_shared", false) && !kid;
        if (!can && "all".equals(scope)) scope = "me";        // общий фон недоступен

        JSONObject v = scopeVal();
        JSONObject shared = obj(state, "shared");
        JSONObject mine = obj(state, "mine");

        // Подсветка плитки у выбранного ЗНАЧЕНИЯ (а не активного)
        String sel = v != null ? v.optString("bg") : ("all".equals(scope) || shared == null ? "theme" : "");
        for (int i = 0; i < LIST.length + 1; i++) {
            final String id = i < LIST.length ? LIST[i][0] : "photo";
            final View t = tiles[i];
            boolean on = id.equals(sel);
            // The background is rebuilt on each render; the selected tile gets the accent colour
            // and a 3 dp outline instead of 2 dp.
            t.setBackground(round(i < LIST.length ? AppTheme.surface2(activity) : AppTheme.surface(activity), 14,
                    on ? AppTheme.accent(activity) : AppTheme.line(activity), on ? 3 : 2));
            View ok = t.findViewWithTag("ok");
            if (ok != null) ok.setVisibility(on ? View.VISIBLE : View.GONE);
            t.setSelected(on);
        }
        // Плитка «Своё фото» — показать выбранное фото прямо в превью
        String photo = v != null && "photo".equals(v.optString("bg")) ? v.optString("photo", "") : "";
        if (ownPv != null) {
            JSONObject pj = null;
            if (!photo.isEmpty()) {
                // Dim 0 keeps the photo thumbnail clear; the tile's BgView is in preview mode, so
                // it is not blurred either.
                try { pj = new JSONObject().put("bg", "photo").put("photo", photo).put("dim", 0); }
                catch (Exception ignored) {}
            }
            ownPv.set(pj);
            View cam = tiles[LIST.length].findViewWithTag("cam");
            if (cam != null) cam.setVisibility(photo.isEmpty() ? View.VISIBLE : View.GONE);
            TextView lab = tiles[LIST.length].findViewWithTag("lab");
            if (lab != null) {
                // With no photo the label sits on the plain surface and uses theme text colour;
                // over a photo it is white on a dark gradient.
                lab.setTextColor(photo.isEmpty() ? AppTheme.text(activity) : 0xFFFFFFFF);
                lab.setBackground(photo.isEmpty() ? null : new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00000000, 0xA0000000}));
            }
        }

        // Programmatic progress (fromUser false) does not trigger a save. A dim that is not a
        // multiple of 5 is floored: 37 puts the thumb at 7 (35%) while the label still says 37%.
        seek.setProgress(dim / 5);
        dimLabel();

        seg.setVisibility(kid ? View.GONE : View.VISIBLE);
        styleSeg(segMe, "me".equals(scope), true);
        // The "for me" button is always enabled; "for everyone" only when shared editing is
        // allowed.
        styleSeg(segAll, "all".equals(scope), can);

        String name = host.title() == null ? "" : host.title();
        boolean group = "group".equals(host.kind());
        String t;
        // The note depends on kid mode, then on scope, and mentions the shared layer and group
        // admin rules where they apply.
        if (kid) {
            t = "Фон увидишь только ты.";
        } else if ("me".equals(scope)) {
            t = "Фон видите только вы, на всех ваших устройствах.";
            if (shared != null && mine == null) t += " Сейчас в чате общий фон — ваш выбор будет важнее.";
            else if (shared != null) t += " Ваш фон важнее общего.";
            if (!can && group) t += " Общий фон в группе меняют админы группы.";
        } else {
            t = group ? "Увидят все в группе" + (!TextUtils.isEmpty(name) ? " «" + name + "»" : "")
                      + ". Общий фон меняют админы группы."
                      : "Увидите вы и " + (TextUtils.isEmpty(name) ? "собеседник" : name) + ".";
        }
        note.setText(t);
    }

    /**
     * The active button gets a raised surface background; a disabled one uses the muted text
     * colour.
     */
    private void styleSeg(TextView b, boolean on, boolean enabled) {
        b.setEnabled(enabled);
        b.setTextColor(enabled ? AppTheme.text(activity) : AppTheme.muted(activity));
        b.setBackground(on ? round(AppTheme.surface(activity), 11, 0, 0) : null);
        b.setElevation(on ? Ui.dp(activity, 1) : 0);
    }

    /** Закрыть шторку и остановить фоновый поток. */
    void shutdown() {
        if (sheet != null) sheet.dismiss();
        // After this, send() returns early because isShutdown() is true.
        io.shutdownNow();
    }

    /**
     * Null until build() creates the own-photo tile; render() checks for that.
     */
    private BgView ownPv;

    // === Содержимое фона (одно на вьюшку чата и превью плиток) ===============

    final class BgView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        /**
         * Cached pattern tile, reused while its kind and pixel size stay the same.
         */
        private Bitmap tile;
        private String tileKind;
        private Bitmap photo;
        private Bitmap photoSmall;          // уменьшенное фото для размытия на старом API
        /**
         * An empty string means no photo; set() compares against it to avoid reloading the same
         * URL.
         */
        private String photoUrl = "";
        private String kind;
        /**
         * Kept within 0..80 by set(); setKind() sets it to 0.
         */
        private int dimPct = 35;
        boolean preview;                    // плитка сетки: без размытия и приглушения

        BgView(Context c) { super(c); }

        /** Готовый вид по id (для плиток превью). */
        void setKind(String k) {
            kind = "theme".equals(k) ? null : k;
            photoUrl = "";
            photo = null;
            dimPct = 0;
            applyEffect();
            invalidate();
        }

        /** Полное значение бэка {bg, dim, photo} или null (= тема). */
        void set(JSONObject v) {
            // Unknown or missing bg values become null, which hides the chat view; a null v also
            // resets dim to 35.
            String k = v == null ? null : v.optString("bg", null);
            kind = k == null || !Arrays.asList("linen", "sky", "forest", "hearts",
                    "sea", "doodles", "photo").contains(k) ? null : k;
            int was = dimPct;
            // Examples: 95 becomes 80, −5 becomes 0, a missing dim becomes 35.
            dimPct = v != null ? Math.max(0, Math.min(80, v.optInt("dim", 35))) : 35;
            // The downscaled photo is made for one dim; a new dim needs a new one.
            if (dimPct != was) photoSmall = null;
            // v cannot be null here, because kind is "photo" only when v supplied it.
            String u = "photo".equals(kind) ? v.optString("photo", "") : "";
            if (!u.equals(photoUrl)) {
                photoUrl = u;
                photo = null;
                photoSmall = null;
                if (!u.isEmpty()) {
                    final String want = u;
                    // The callback keeps the bitmap only if photoUrl still equals this URL, so a
                    // slow load of an older photo is dropped.
                    ImageLoader.get().load(u, false, new ImageLoader.Callback() {
                        @Override public void onLoaded(Bitmap b) {
                            if (want.equals(photoUrl)) { photo = b; photoSmall = null; invalidate(); }
                        }
                        @Override public void onError() {}
                    });
                }
            }
            // With nothing to draw, the chat view is GONE so the theme background shows through; a
            // preview tile stays visible.
            setVisibility(kind == null && !preview ? View.GONE : View.VISIBLE);
            applyEffect();
            invalidate();
        }

        /** Размытие по ползунку: у фото сильнее, у рисунков слабее. */
        private float blurPx() {
            if (preview || kind == null) return 0;
            float d = getResources().getDisplayMetrics().density;
            return d * (dimPct * (kind.equals("photo") ? 0.20f : 0.05f));
        }

        /**
         * RenderEffect exists from API 31 (S). Below 0.5 px the effect is cleared. On older APIs
         * only photos are blurred, by the downscaling in drawPhoto.
         */
        private void applyEffect() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                float b = blurPx();
                setRenderEffect(b >= 0.5f
                        ? RenderEffect.createBlurEffect(b, b, Shader.TileMode.CLAMP) : null);
            }
        }

        /**
         * Alpha is dim/100, made stronger on dark theme backgrounds. Example: dim 35 gives alpha
         * 0.35 (≈89) on a light background, but 0.35 × 1.2 + 0.2 = 0.62 (≈158) when luminance is
         * below 80, capped at 0.9.
         */
        private int veil() {
            // Приглушение: вуаль цвета фона темы; на тёмном фоне она плотнее.
            int c = AppTheme.chatBg(getContext());
            float al = dimPct / 100f;
            int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
            float lum = 0.2126f * r + 0.7152f * g + 0.0722f * b;
            if (lum < 80) al = Math.min(0.9f, al * 1.2f + 0.2f);
            return Color.argb(Math.round(al * 255), r, g, b);
        }

        /**
         * The veil is drawn last, over whatever was drawn, and never on previews.
         */
        @Override protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            if (kind == null) {
                if (preview) themePreview(c, w, h);
                return;
            }
            float d = getResources().getDisplayMetrics().density;
            switch (kind) {
                case "linen": tiled(c, w, h, 28, d); break;
                // The hearts and doodles patterns are drawn smaller on preview tiles so several
                // repeats fit in one cell.
                case "hearts": tiled(c, w, h, 120, d * (preview ? 0.5f : 1f)); break;
                case "doodles": tiled(c, w, h, 150, d * (preview ? 0.4f : 1f)); break;
                case "sky": case "forest": case "sea": scene(c, w, h, kind); break;
                case "photo": drawPhoto(c, w, h); break;
            }
            if (!preview && dimPct > 0) c.drawColor(veil());
        }

        /**
         * Draws the theme background with two rounded rectangles in the theme's own and other-side
         * message colours, so the "theme" tile still shows something.
         */
        private void themePreview(Canvas c, int w, int h) {
            c.drawColor(AppTheme.chatBg(getContext()));
            float rr = h * 0.09f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(AppTheme.mine(getContext()));
            c.drawRoundRect(new RectF(w * 0.42f, h * 0.18f, w * 0.90f, h * 0.36f), rr, rr, paint);
            paint.setColor(AppTheme.theirs(getContext()));
            c.drawRoundRect(new RectF(w * 0.10f, h * 0.48f, w * 0.58f, h * 0.66f), rr, rr, paint);
        }

        // --- своё фото: центр-кроп --------------------------------------------

        private void drawPhoto(Canvas c, int w, int h) {
            Bitmap b = photo;
            if (b == null) { c.drawColor(AppTheme.chatBg(getContext())); return; }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !preview && dimPct > 0) {
                // Без RenderEffect размываем так: уменьшенное фото растягивается
                // билинейно в большое. Чем сильнее ползунок, тем сильнее уменьшение.
                if (photoSmall == null) {
                    // Example: dim 35 gives 35 / 8 + 2 = 6, so the bitmap is cut to 1/6 size; dim
                    // 80 gives 12. The result is cached until dim or the photo changes.
                    int f = Math.max(2, dimPct / 8 + 2);
                    photoSmall = Bitmap.createScaledBitmap(b,
                            Math.max(1, b.getWidth() / f), Math.max(1, b.getHeight() / f), true);
                }
                b = photoSmall;
            }
            // Centre crop: the larger scale makes the bitmap cover the view. Example: a 1000×1000
            // photo in 1080×2340 gets s = 2.34, is drawn 2340 wide and starts at x = −630.
            float s = Math.max(w / (float) b.getWidth(), h / (float) b.getHeight());
            float dw = b.getWidth() * s, dh = b.getHeight() * s;
            Paint bp = new Paint(Paint.FILTER_BITMAP_FLAG);
            c.drawBitmap(b, null, new RectF((w - dw) / 2, (h - dh) / 2,
                    (w + dw) / 2, (h + dh) / 2), bp);
        }

        // --- тайлы -------------------------------------------------------------

        private void tiled(Canvas c, int w, int h, int unit, float scale) {
            // Tile size in pixels is unit × scale, at least 8. Example: linen (unit 28) at density
            // 3 gives 84 px, and the canvas is scaled so the drawing code keeps working in unit
            // coordinates.
            int px = Math.max(8, Math.round(unit * scale));
            if (tile == null || !kind.equals(tileKind) || tile.getWidth() != px) {
                tile = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
                Canvas tc = new Canvas(tile);
                tc.scale((float) px / unit, (float) px / unit);
                if ("linen".equals(kind)) linen(tc);
                else if ("hearts".equals(kind)) hearts(tc);
                else doodles(tc);
                tileKind = kind;
            }
            Paint tp = new Paint();
            tp.setShader(new android.graphics.BitmapShader(tile,
                    Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            c.drawRect(0, 0, w, h, tp);
        }

        private void line(Canvas c, int color, float alpha, float x1, float y1, float x2, float y2, float sw) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(sw);
            paint.setColor(color);
            paint.setAlpha(Math.round(alpha * 255));
            c.drawLine(x1, y1, x2, y2, paint);
            // The shared paint's alpha is restored for the drawing steps that follow.
            paint.setAlpha(255);
        }

        /**
         * Lines at 7, 14 and 21 on a 28-unit tile, each running edge to edge, so the repeats join
         * without seams.
         */
        private void linen(Canvas c) {
            c.drawColor(0xFFE9E0CC);
            line(c, 0xFFCDBE9C, 0.55f, 0, 7, 28, 7, 1);
            line(c, 0xFFCDBE9C, 0.55f, 0, 21, 28, 21, 1);
            line(c, 0xFFCDBE9C, 0.38f, 7, 0, 7, 28, 1);
            line(c, 0xFFCDBE9C, 0.38f, 21, 0, 21, 28, 1);
            line(c, 0xFFFFF8EA, 0.6f, 0, 14, 28, 14, 1);
            line(c, 0xFFFFF8EA, 0.6f, 14, 0, 14, 28, 1);
        }

        /**
         * Closed outline made of four cubic curves, with the top notch at top + 0.3s and the
         * bottom tip at top + 2.2s; s sets the size.
         */
        private Path heart(float cx, float top, float s) {
            Path hp = new Path();
            hp.moveTo(cx, top + s * 0.3f);
            hp.cubicTo(cx - s * 0.6f, top - s * 0.6f, cx - s * 2f, top - s * 0.2f, cx - s * 1.6f, top + s * 0.9f);
            hp.cubicTo(cx - s * 1.3f, top + s * 1.6f, cx, top + s * 2.2f, cx, top + s * 2.2f);
            hp.cubicTo(cx, top + s * 2.2f, cx + s * 1.3f, top + s * 1.6f, cx + s * 1.6f, top + s * 0.9f);
            hp.cubicTo(cx + s * 2f, top - s * 0.2f, cx + s * 0.6f, top - s * 0.6f, cx, top + s * 0.3f);
            hp.close();
            return hp;
        }

        /**
         * 120-unit tile with two outlined and two filled hearts.
         */
        private void hearts(Canvas c) {
            c.drawColor(0xFFFBE8EE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.2f);
            paint.setColor(0xFFEC9DB1);
            c.drawPath(heart(30, 38, 10), paint);
            c.drawPath(heart(88, 92, 7), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFF5C3D1);
            c.drawPath(heart(90, 24, 6), paint);
            c.drawPath(heart(26, 92, 6), paint);
        }

        /**
         * 150-unit tile; the stroke cap is set back to BUTT at the end because the paint is shared
         * with the other patterns.
         */
        private void doodles(Canvas c) {
            c.drawColor(0xFFFFF5E2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.4f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // звезда
            path.reset();
            // Ten x,y pairs that are joined in order and closed into a star outline.
            float[] st = {38, 14, 43, 25, 55, 26, 46, 34, 49, 46, 38, 40, 27, 46, 30, 34, 21, 26, 33, 25};
            path.moveTo(st[0], st[1]);
            for (int i = 2; i < st.length; i += 2) path.lineTo(st[i], st[i + 1]);
            path.close();
            paint.setColor(0xFFE0A458);
            c.drawPath(path, paint);
            // смайлик
            paint.setColor(0xFF7FA6C9);
            c.drawCircle(112, 34, 14, paint);
            path.reset();
            path.moveTo(106, 38);
            path.quadTo(112, 44, 118, 38);
            c.drawPath(path, paint);
            c.drawPoint(107, 30, paint);
            c.drawPoint(117, 30, paint);
            // домик
            path.reset();
            path.moveTo(22, 118); path.lineTo(22, 96); path.lineTo(38, 84); path.lineTo(54, 96); path.lineTo(54, 118); path.close();
            path.moveTo(33, 118); path.lineTo(33, 106); path.lineTo(43, 106); path.lineTo(43, 118);
            paint.setColor(0xFF8FA382);
            c.drawPath(path, paint);
            // сердечко
            paint.setColor(0xFFC97B8E);
            c.drawPath(heart(110, 104, 5.5f), paint);
            // волнистая линия
            path.reset();
            path.moveTo(70, 70);
            path.quadTo(78, 60, 86, 70);
            path.quadTo(94, 80, 102, 70);
            paint.setColor(0xFFB9A6D6);
            c.drawPath(path, paint);
            paint.setStrokeCap(Paint.Cap.BUTT);
        }

        // --- сцены 390×844, масштаб по большей стороне --------------------------

        private void scene(Canvas c, int w, int h, String k) {
            // Design box 390×844 scaled to cover the view. Example: 1080×1920 gives s = max(2.769,
            // 2.275) = 2.769 and dx = 0; sky is centred (dy ≈ −208.6), forest and sea keep the
            // bottom (dy ≈ −417.2).
            float s = Math.max(w / 390f, h / 844f);
            float dx = (w - 390 * s) / 2f;
            float dy = "sky".equals(k) ? (h - 844 * s) / 2f : (h - 844 * s);
            c.save();
            c.translate(dx, dy);
            c.scale(s, s);
            Paint g = new Paint();
            paint.setStyle(Paint.Style.FILL);
            if ("sky".equals(k)) {
                g.setShader(new LinearGradient(0, 0, 0, 844, 0xFF7FB8E8, 0xFFDCEFFA, Shader.TileMode.CLAMP));
                // The fill reaches well beyond the design box, so any strip outside it still gets
                // sky colour.
                c.drawRect(0, -2000, 390, 2844, g);
                paint.setColor(0xE6FFFFFF);
                // Each row is {centre x, centre y, radius x, radius y} of one cloud oval.
                float[][] cl = {{80, 140, 60, 22}, {115, 125, 40, 26}, {300, 300, 70, 24},
                        {330, 284, 40, 26}, {120, 520, 80, 26}, {80, 504, 44, 28},
                        {290, 700, 70, 22}, {260, 686, 36, 24}};
                for (float[] e : cl) c.drawOval(new RectF(e[0] - e[2], e[1] - e[3], e[0] + e[2], e[1] + e[3]), paint);
            } else if ("forest".equals(k)) {
                g.setShader(new LinearGradient(0, 0, 0, 844,
                        new int[]{0xFFEFE6C4, 0xFFC9DDB8, 0xFF8FB38A}, new float[]{0, 0.55f, 1}, Shader.TileMode.CLAMP));
                c.drawRect(-2000, -3000, 2390, 844, g);
                paint.setColor(0xFFFFF6D8);
                c.drawCircle(290, 170, 48, paint);
                path.reset();
                path.moveTo(0, 520);
                path.quadTo(100, 470, 200, 510);
                path.quadTo(300, 550, 390, 490);
                path.lineTo(390, 844); path.lineTo(0, 844); path.close();
                paint.setColor(0xFFA9C79A);
                c.drawPath(path, paint);
                paint.setColor(0xFF5E8C5F);
                // Each tree is a triangle with its base from (x1, y1) to (x3, y1) and its peak at
                // (x2, y2).
                triangle(c, 40, 600, 80, 420, 120); triangle(c, 150, 620, 200, 380, 250);
                triangle(c, 280, 610, 320, 440, 360);
                paint.setColor(0xFF3F6B47);
                triangle(c, -10, 760, 50, 520, 110); triangle(c, 90, 800, 160, 500, 230);
                triangle(c, 220, 790, 290, 530, 360); triangle(c, 330, 780, 380, 560, 430);
                paint.setColor(0xFF355C3D);
                c.drawRect(-2000, 760, 2390, 844, paint);
            } else {
                g.setShader(new LinearGradient(0, 0, 0, 844,
                        new int[]{0xFF0C1E3A, 0xFF1C4466, 0xFF2B6A8A}, new float[]{0, 0.6f, 1}, Shader.TileMode.CLAMP));
                c.drawRect(-2000, -3000, 2390, 844, g);
                paint.setColor(0xFFF3E2A0);
                c.drawCircle(300, 150, 40, paint);
                paint.setColor(0xCCF3E2A0);
                // Each row is {x, y, radius} of one star.
                float[][] stars = {{60, 90, 2}, {150, 60, 1.6f}, {210, 200, 1.8f},
                        {40, 260, 1.5f}, {350, 320, 1.6f}};
                for (float[] e : stars) c.drawCircle(e[0], e[1], e[2], paint);
                wave(c, 560, 0xFF245878);
                wave(c, 640, 0xFF2E7192);
                wave(c, 730, 0xFF3C88A6);
            }
            c.restore();
        }

        private void triangle(Canvas c, float x1, float y1, float x2, float y2, float x3) {
            path.reset();
            path.moveTo(x1, y1); path.lineTo(x2, y2); path.lineTo(x3, y1); path.close();
            c.drawPath(path, paint);
        }

        /**
         * Four periods of 100 units with ±20 amplitude between x = 0 and 400, filled down to 844
         * and extended sideways as a flat band.
         */
        private void wave(Canvas c, float y, int color) {
            path.reset();
            path.moveTo(-2000, y);
            path.lineTo(0, y);
            for (int x = 0; x < 400; x += 100) {
                path.quadTo(x + 25, y - 20, x + 50, y);
                path.quadTo(x + 75, y + 20, x + 100, y);
            }
            path.lineTo(2390, y);
            path.lineTo(2390, 844);
            path.lineTo(-2000, 844);
            path.close();
            paint.setColor(color);
            c.drawPath(path, paint);
        }
    }
}
