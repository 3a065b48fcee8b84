/*
 * Shared chat actions used by several screens: pinning, muting, blocking and opening chats. Pins,
 * mutes and blocks live in SharedPreferences under keys ending in the current user id, so each
 * account on the device reads and writes its own data. Pins and mutes are saved locally first and
 * then pushed to the server in the background, with a toast on failure. A block is sent to the
 * server first, and the local cache is changed only when that call succeeds. Opening a chat starts
 * ChatActivity with kind, id and title extras; opening your own profile goes to the "Избранное"
 * group instead, which is created the first time it is opened.
 */
package ru.cyrero.chat7ya;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Общие действия с диалогом — закрепление, звук, блокировка, открытие чата.
 */
final class ChatActions {

    /** Раздел блокировок. */
    static final String BLOCKS_PREFS = "7ya_blocks";
    /** Имя группы «Избранное». */
    static final String SAVED_NAME = "Избранное";

    /**
     * Main-thread handler used by the mute worker thread to show its failure toast.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ChatActions() {}

    /**
     * Callback from setBlocked, called after the server has accepted the change, with the new
     * blocked state.
     */
    interface BlockDone {
        void done(boolean nowBlocked);
    }

    /** Кого блокировали, и кто заблокировал меня. */
    static final class Blocks {
        /**
         * Users the current account has blocked, read from the "users" array.
         */
        final Set<Integer> mine = new HashSet<>();
        /**
         * Users who have blocked the current account, read from the "blocked_by" array.
         */
        final Set<Integer> byThem = new HashSet<>();
        boolean either(int userId) { return mine.contains(userId) || byThem.contains(userId); }
    }

    /** Нормализация строки для сравнения: нижний регистр, ё → е, схлопнутые пробелы. */
    static String norm(String s) {
        if (s == null) return "";
        // Example: "  Ёлка   Дом " becomes "елка дом"; a null input gives "" so callers can
        // compare without checking for null.
        return s.toLowerCase(new Locale("ru")).replace('ё', 'е').replaceAll("\\s+", " ").trim();
    }

    // ─── Закрепление ────────────────────────────────────────────────────────

    /** Закреплён ли диалог — включая слот «Избранного». */
    static boolean isPinned(Context ctx, String kind, int id) {
        // The favourites slot is checked before the pin lists, so the "Избранное" group counts as
        // pinned even when it is not in the group list.
        if (FavSlot.slotOn(ctx, kind, id)) return true;
        ChatListActivity.Pins p = loadPins(ctx);
        int idx = "group".equals(kind) ? p.groupIndex(id) : p.userIndex(id);
        return idx >= 0;
    }

    static ChatListActivity.Pins loadPins(Context ctx) {
        SharedPreferences p = pinsPrefs(ctx);
        String scoped = p.getString(pinsKey(ctx), null);
        // If there is no per-account entry, or it is empty, the shared "pins" key is used; if that
        // is missing too, both lists start empty.
        if (scoped == null || scoped.isEmpty()) scoped = p.getString("pins", "{\"users\":[],\"groups\":[]}");
        return ChatListActivity.Pins.parse(scoped);
    }

    /** Закрепить / открепить. Возвращает новое состояние. */
    static boolean togglePin(Context ctx, String kind, int id) {
        ChatListActivity.Pins p = loadPins(ctx);
        boolean group = "group".equals(kind);
        List<Integer> list = group ? p.groups : p.users;
        int idx = list.indexOf(id);

        // Группа «Избранное» вне списка закреплений: её закрепление — это флаг FavSlot.off.
        if (FavSlot.isFavGroup(ctx, kind, id)) {
            if (idx == -1) {
                boolean wasOff = FavSlot.off(ctx);
                FavSlot.setOff(ctx, !wasOff); // вернуть / задвинуть
                return wasOff;
            }
            // The favourites group is in the list, so the flag is set as well and the code below
            // removes the group from the list. The result is false.
            FavSlot.setOff(ctx, true); // из списка убрали — открепить и то
        }

        boolean pinnedNow;
        // A new pin goes to index 0, so the most recently pinned chat comes first.
        if (idx == -1) { list.add(0, id); pinnedNow = true; }
        else { list.remove(idx); pinnedNow = false; }
        // The list is saved under the account key, not the shared "pins" key, so a fallback read
        // from the shared key is stored per account from now on.
        pinsPrefs(ctx).edit().putString(pinsKey(ctx), p.toJson()).apply();
        pushPin(ctx, kind, id, pinnedNow);
        return pinnedNow;
    }

    /** Закрепления хранятся отдельно для каждого аккаунта. */
    private static String pinsKey(Context ctx) { return "pins_" + new SessionPrefs(ctx).getUserId(); }

    private static SharedPreferences pinsPrefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("7ya_pins", Context.MODE_PRIVATE);
    }

    /** Синхронизация закрепления с сервером в фоне; при ошибке — тост. */
    static void pushPin(Context ctx, String kind, int id, boolean pinned) {
        Context app = ctx.getApplicationContext();
        PinsSync.push(app, kind, id, pinned, () ->
                Toast.makeText(app, "Не удалось сохранить закрепление",
                        Toast.LENGTH_SHORT).show());
    }

    /** Открепить — только если закреплён, иначе не трогать. */
    static void unpin(Context ctx, String kind, int id) {
        // The guard stops togglePin from pinning a chat that was not pinned.
        if (isPinned(ctx, kind, id)) togglePin(ctx, kind, id);
    }

    // ─── Звук ───────────────────────────────────────────────────────────────

    static boolean isMuted(Context ctx, String kind, int id) {
        return ChatListActivity.isChatMutedForSession(ctx, kind, id);
    }

    /** Включить/выключить. Локально сразу, на сервер — в фоне. */
    static void setMuted(Activity a, final String kind, final int id, final boolean mute) {
        SessionPrefs sp = new SessionPrefs(a);
        SharedPreferences p = a.getApplicationContext().getSharedPreferences("7ya_mutes", Context.MODE_PRIVATE);
        String key = "muted_" + sp.getUserId();
        // The map is loaded, this chat is added or removed, and the map is written back as JSON.
        // Only entries whose value is true are kept.
        Map<String, Boolean> map = ChatListActivity.parseMutedMap(p.getString(key, "{}"));
        String mk = ChatListActivity.muteKey(kind, id);
        if (mute) map.put(mk, true); else map.remove(mk);
        JSONObject o = new JSONObject();
        try { for (Map.Entry<String, Boolean> e : map.entrySet()) if (Boolean.TRUE.equals(e.getValue())) o.put(e.getKey(), true); }
        catch (Exception ignored) {}
        p.edit().putString(key, o.toString()).apply();

        // The token is read on the calling thread before the worker starts. The local change stays
        // in place even if the server call fails; the only sign of failure is the toast.
        final String token = sp.getToken();
        new Thread(() -> {
            try {
                new ApiClient().setMute(token, kind, id, mute);
            } catch (Exception e) {
                MAIN.post(() -> Toast.makeText(a, "Не удалось сохранить уведомления", Toast.LENGTH_SHORT).show());
            }
        }, "7ya-mute").start();
    }

    // ─── Блокировка ─────────────────────────────────────────────────────────

    private static String blocksKey(Context ctx) { return "blocks_" + new SessionPrefs(ctx).getUserId(); }

    static Blocks cachedBlocks(Context ctx) {
        Blocks b = new Blocks();
        try {
            // A missing or unreadable cache returns an empty Blocks object, never null.
            String raw = ctx.getApplicationContext().getSharedPreferences(BLOCKS_PREFS, Context.MODE_PRIVATE)
                    .getString(blocksKey(ctx), null);
            if (raw != null) parseBlocks(new JSONObject(raw), b);
        } catch (Exception ignored) {}
        return b;
    }

    private static void parseBlocks(JSONObject d, Blocks b) {
        JSONArray users = d.optJSONArray("users");
        if (users != null) for (int i = 0; i < users.length(); i++) b.mine.add(users.optInt(i));
        JSONArray by = d.optJSONArray("blocked_by");
        if (by != null) for (int i = 0; i < by.length(); i++) b.byThem.add(by.optInt(i));
    }

    private static void saveBlocks(Context ctx, Blocks b) {
        try {
            JSONObject o = new JSONObject();
            o.put("users", new JSONArray(b.mine));
            o.put("blocked_by", new JSONArray(b.byThem));
            ctx.getApplicationContext().getSharedPreferences(BLOCKS_PREFS, Context.MODE_PRIVATE)
                    .edit().putString(blocksKey(ctx), o.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Подтянуть блокировки с сервера; при ошибке — из кэша. */
    static Blocks fetchBlocks(Context ctx, ApiClient api, String token) {
        try {
            // On success the server result replaces the cache. On any failure the cached copy is
            // returned, so the caller cannot tell fresh data from stale data.
            JSONObject d = api.callJson(token, "GET", "/blocks", null);
            Blocks b = new Blocks();
            parseBlocks(d, b);
            saveBlocks(ctx, b);
            return b;
        } catch (Exception e) {
            return cachedBlocks(ctx);
        }
    }

    /** Заблокировать либо разблокировать — с подтверждением на «заблокировать». */
    static void toggleBlock(Activity a, final int userId, boolean blockedByMe, final BlockDone done) {
        // Unblocking runs at once. Blocking first shows a confirmation dialog; "Отмена" has no
        // handler and only closes the dialog.
        if (blockedByMe) {
            setBlocked(a, userId, false, done);
            return;
        }
        AlertDialog dlg = new AlertDialog.Builder(a)
                .setMessage("Заблокировать пользователя? Он не сможет писать вам в личные сообщения.")
                .setPositiveButton("Заблокировать", (d, w) -> setBlocked(a, userId, true, done))
                .setNegativeButton("Отмена", null)
                .show();
        Ui.dialogButtons(dlg, true);
    }

    static void setBlocked(Activity a, final int userId, final boolean block, final BlockDone done) {
        // The first lambda makes the network calls, and its JSON result goes to the second lambda.
        // The message at the end is passed with them as the failure text.
        SiteExtras.call(a, (api, token) -> {
            JSONObject body = new JSONObject();
            body.put("user_id", userId);
            body.put("blocked", block);
            JSONObject r = api.callJson(token, "POST", "/blocks", body);
            // Refetching refreshes the cache, including who has blocked this account. Its result
            // is not used here.
            fetchBlocks(a, api, token);
            return r;
        }, (JSONObject r) -> {
            // Локально сразу — чтобы меню ожило, не ждал перезагрузки ленты.
            Blocks b = cachedBlocks(a);
            if (block) b.mine.add(userId); else b.mine.remove(userId);
            saveBlocks(a, b);
            Toast.makeText(a, block ? "Пользователь заблокирован" : "Пользователь разблокирован",
                    Toast.LENGTH_SHORT).show();
            ChatStore.notifyChanged();
            // The callback is called only on success and gets the requested state.
            if (done != null) done.done(block);
        }, block ? "Не удалось заблокировать" : "Не удалось разблокировать");
    }

    // ─── Открытие чата ──────────────────────────────────────────────────────

    /** Открыть группу по id. */
    static void openGroup(Activity a, int gid, String name) {
        Intent i = new Intent(a, ChatActivity.class);
        i.putExtra("kind", "group");
        i.putExtra("id", gid);
        i.putExtra("title", name != null ? name : "Группа");
        a.startActivity(i);
    }

    /** Открыть личный чат с пользователем. */
    static void openPersonal(Activity a, ApiClient.UserDto u) {
        // A null user or an id of zero or less is ignored with no message.
        if (u == null || u.id <= 0) return;
        // Свой профиль — открыть «Избранное».
        if (u.id == new SessionPrefs(a).getUserId()) {
            openSaved(a);
            return;
        }
        Intent i = new Intent(a, ChatActivity.class);
        i.putExtra("kind", "user");
        i.putExtra("id", u.id);
        i.putExtra("title", u.displayName());
        i.putExtra("avatar", u.avatarUrl);
        a.startActivity(i);
    }

    /** Защита от двойного тапа: пока идёт запрос, второе нажатие не создаёт ещё одну группу. */
    private static volatile long savedBusyUntil = 0;

    /** Открыть «Избранное» — свою группу; создаётся при первом открытии. */
    static void openSaved(Activity a) {
        // Уже открываем — второе нажатие игнорируется.
        int me = new SessionPrefs(a).getUserId();
        // Repeated taps are blocked for 8 seconds. Example: a tap at time t sets the block until
        // t+8000, so a tap at t+2000 is ignored. The block is cleared only in the success lambda,
        // so after a failure the next tap works only once 8 seconds have passed.
        if (System.currentTimeMillis() < savedBusyUntil) return;
        savedBusyUntil = System.currentTimeMillis() + 8000;
        SiteExtras.call(a, (api, token) -> {
            JSONObject slot = FavSlot.pick(api.getJsonArray(token, "/groups"), me);
            if (slot != null) return slot;
            // Ещё не было — создаём группу только для себя.
            JSONObject body = new JSONObject();
            body.put("name", SAVED_NAME);
            body.put("member_ids", new JSONArray());
            return api.callJson(token, "POST", "/groups", body);
        }, (JSONObject g) -> {
            savedBusyUntil = 0;
            // The id of the group that was found or created is stored in FavSlot before ChatStore
            // is notified and the group is opened.
            FavSlot.setGid(a, g.optInt("id"));
            ChatStore.notifyChanged();
            openGroup(a, g.optInt("id"), g.optString("name", SAVED_NAME));
        }, "Не удалось открыть Избранное");
    }
}
