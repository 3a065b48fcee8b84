/*
 * Shows the chat list: rows are built from a cached JSON array of chat summaries, sorted with
 * pinned chats first, filtered by the search text, and followed by message search hits. onCreate
 * draws the stored list at once. load() then runs on a single background thread to fetch the
 * summary, mutes, pins and the birthday banner, writes them to the store and prefs, and posts back
 * to the main thread to redraw from the store. Socket events and the chat just left patch rows of
 * `data` in place and persist them through saveAndRender. Background tasks never touch views
 * directly; they hand results back through `main.post`, and searchSeq lets stale search replies be
 * dropped.
 */
package ru.cyrero.chat7ya;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Главный экран — вкладка «Чаты»: личные чаты и группы с последним сообщением, непрочитанными,
 * закреплением и звуком; поиск по чатам и сообщениям; баннер дней рождения и статус дня.
 */
public class ChatListActivity extends BaseScreen implements WsHub.Listener {

    /** Аватары групп по id ("" — без аватара): их пишут разбор групп и загрузка списка. */
    static final Map<Integer, String> GROUP_AV = new ConcurrentHashMap<>();

    /** Названия чатов по ключу kind:id — для заголовков найденных сообщений. */
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();

    /**
     * Both codes go to requestPermissions, but onRequestPermissionsResult returns early unless the
     * code is REQ_CONTACTS, so the notification answer is not acted on here.
     */
    private static final int REQ_CONTACTS = 7101;
    private static final int REQ_NOTIF = 7102;

    /**
     * Закреплённые чаты: новые — в начале списка. JSON {@code {"users":[],"groups":[]}}, в prefs
     * «7ya_pins» под ключом {@code pins_<uid>}.
     */
    static final class Pins {
        /**
         * Order matches the stored JSON and gives each chat's place in the pin order used by
         * pinRank; fill drops non-positive ids and duplicates.
         */
        final List<Integer> users = new ArrayList<>();
        final List<Integer> groups = new ArrayList<>();

        /**
         * Only the JSONObject constructor can throw here, because optJSONArray and optInt never
         * do, so unreadable JSON gives empty pins and null is read as "{}".
         */
        static Pins parse(String json) {
            Pins p = new Pins();
            try {
                JSONObject o = new JSONObject(json == null ? "{}" : json);
                fill(o.optJSONArray("users"), p.users);
                fill(o.optJSONArray("groups"), p.groups);
            } catch (Exception ignored) {
                // A broken value means no pins.
            }
            return p;
        }

        private static void fill(JSONArray a, List<Integer> out) {
            for (int i = 0; a != null && i < a.length(); i++) {
                int id = a.optInt(i);
                // optInt yields 0 for a non-numeric entry, so it is skipped like a negative id;
                // for example [3,"x",3,5] becomes [3,5].
                if (id > 0 && !out.contains(id)) out.add(id);
            }
        }

        /**
         * Position in the pin order, or -1 when the id is not pinned.
         */
        int userIndex(int id) { return users.indexOf(id); }

        int groupIndex(int id) { return groups.indexOf(id); }

        /**
         * If building the JSON fails, the fallback is an empty object of the same shape, so the
         * stored value always parses back.
         */
        String toJson() {
            try {
                return new JSONObject().put("users", new JSONArray(users))
                        .put("groups", new JSONArray(groups)).toString();
            } catch (Exception e) {
                return "{\"users\":[],\"groups\":[]}";
            }
        }
    }

    // ─── Звук: prefs «7ya_mutes», ключ muted_<uid>, значение {muteKey: true} ──

    static String muteKey(String kind, int id) {
        // Any kind other than "group" counts as a user; for example ("group", 12) gives "g12" and
        // ("user", 12) gives "u12". load() writes server mutes with the same keys.
        return ("group".equals(kind) ? "g" : "u") + id;
    }

    /**
     * Values that are not booleans read as false, and unreadable JSON gives an empty map, so every
     * chat then counts as unmuted.
     */
    static Map<String, Boolean> parseMutedMap(String json) {
        Map<String, Boolean> m = new HashMap<>();
        try {
            JSONObject o = new JSONObject(json == null ? "{}" : json);
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, o.optBoolean(k, false));
            }
        } catch (Exception ignored) {
        }
        return m;
    }

    /**
     * Reads the map saved for the current session user; a missing key or a false value means not
     * muted.
     */
    static boolean isChatMutedForSession(Context c, String kind, int id) {
        Map<String, Boolean> m = parseMutedMap(mutesPrefs(c).getString(
                "muted_" + new SessionPrefs(c).getUserId(), "{}"));
        return Boolean.TRUE.equals(m.get(muteKey(kind, id)));
    }

    private static SharedPreferences mutesPrefs(Context c) {
        // The application context is used, so the prefs file is reached the same way whichever
        // context the caller passes.
        return c.getApplicationContext().getSharedPreferences("7ya_mutes", Context.MODE_PRIVATE);
    }

    /** Выход из аккаунта: забыть названия чатов прошлой учётки. */
    static void forgetNames() {
        // Both maps are static and outlive the activity, so they are emptied to keep titles and
        // avatars of the old account out of the next one.
        NAMES.clear();
        GROUP_AV.clear();
    }

    /** Строка списка: одна запись из /chats/summary. */
    static final class Row {
        /**
         * render and searchMessages store only "group" or "user" here.
         */
        String kind;
        int id;
        String title;
        String avatar;
        JSONObject last;
        int unread;
        boolean manual;
        boolean pinned;
        boolean muted;
        /** Найденное сообщение (поиск); null — обычный чат. */
        JSONObject hit;

        /**
         * For example "group:5"; this is the lookup key for NAMES when titling search hits.
         */
        String key() { return kind + ":" + id; }
    }

    /**
     * One worker thread, so loads, unread marks and searches run one at a time in submission
     * order. After onDestroy shuts it down, load and searchMessages return early.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private int me;

    /** Последний список — массив строк /chats/summary; его же держит ChatStore. */
    private JSONArray data = new JSONArray();
    private final List<Row> shown = new ArrayList<>();
    private final List<Row> hits = new ArrayList<>();
    private BaseAdapter adapter;
    private ListView list;
    private EditText search;
    private LinearLayout searchPanel;
    private TextView birthday;
    private View empty;
    private boolean loadedOnce;
    /**
     * Raised for each new search and each time the query drops below two characters; a reply
     * carrying an older value is discarded.
     */
    private int searchSeq;

    /**
     * Held as fields so the same instances can be passed to removeListener and removeCallbacks
     * later.
     */
    private final Runnable storeChanged = this::showStored;
    private final Runnable presenceChanged = () -> { if (adapter != null) adapter.notifyDataSetChanged(); };
    private final Runnable searchRun = this::searchMessages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session, setContentView never runs and list stays null; onResume checks list
        // for this reason.
        if (!requireSession()) return;
        me = session.getUserId();
        setContentView(R.layout.activity_chat_list);

        Toolbar tb = findViewById(R.id.chat_list_toolbar);
        tb.setTitleTextColor(AppTheme.text(this));
        setSupportActionBar(tb);
        DayStatus.addChip(this, tb);

        list = findViewById(R.id.chat_list);
        adapter = new RowsAdapter();
        list.setAdapter(adapter);
        // Positions past the chat rows map to search hits, so tapping a hit opens its chat
        // scrolled to the message.
        list.setOnItemClickListener((p, v, pos, id) -> open((Row) adapter.getItem(pos)));
        list.setOnItemLongClickListener((p, v, pos, id) -> {
            Row r = (Row) adapter.getItem(pos);
            // Search hits get no menu; returning false leaves the long press unhandled.
            if (r == null || r.hit != null) return false;
            rowMenu(r);
            return true;
        });

        birthday = findViewById(R.id.chat_list_birthday);
        birthday.setTextColor(AppTheme.text(this));
        birthday.setBackground(ThemeChrome.card(this, 14));
        empty = findViewById(R.id.chat_list_empty);
        ((TextView) findViewById(R.id.chat_list_empty_text)).setTextColor(AppTheme.muted(this));
        findViewById(R.id.chat_list_empty_find).setOnClickListener(v ->
                startActivity(new Intent(this, PeopleSearchActivity.class)));
        setupSearch();

        ((FrameLayout) findViewById(R.id.chat_list_tab_host)).addView(BottomTabs.build(this, BottomTabs.CHATS));

        // Последний список — сразу, до ответа сервера.
        ChatStore.addListener(storeChanged);
        // The last saved list is drawn before any network reply.
        showStored();
        // Skipped when the activity is recreated from saved state, so permission prompts and
        // contact syncs are not repeated.
        if (savedInstanceState == null) startup();
        joinFromLink();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new one.
        setIntent(intent);
        load();
    }

    /** Повторный тап по вкладке «Чаты»: наверх и обновить. */
    void refreshFromTab() {
        if (list != null) list.setSelection(0);
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (list == null) return;
        WsHub.add(this, this);
        Presence.addListener(presenceChanged);
        // Чат, из которого только что вышли: его последнее сообщение, он прочитан.
        OpenChat.Left left = OpenChat.takeLeft();
        if (left != null) {
            JSONObject r = find(left.kind, left.id);
            if (r != null) {
                try {
                    if (left.last != null && left.last.id > 0) r.put("last", messageJson(left.last));
                    r.put("unread", 0);
                    r.put("manual_unread", false);
                } catch (Exception ignored) {}
                saveAndRender();
            }
        }
        DayStatus.refresh(this);
        KidMode.refresh(this, null);
        // A full reload follows every resume, after the local patch.
        load();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the two registrations made in onResume, so the screen gets no socket or presence
        // calls while paused.
        WsHub.remove(this);
        Presence.removeListener(presenceChanged);
    }

    @Override
    protected void onDestroy() {
        ChatStore.removeListener(storeChanged);
        main.removeCallbacks(searchRun);
        // shutdownNow interrupts a running task; callbacks already posted still check isFinishing
        // before touching views.
        io.shutdownNow();
        super.onDestroy();
    }

    // ─── Загрузка ───────────────────────────────────────────────────────────

    private void showStored() {
        // A missing or unreadable stored list leaves the current data and screen unchanged.
        String raw = ChatStore.readList(this, me);
        if (raw == null) return;
        try {
            data = new JSONArray(raw);
        } catch (Exception ignored) {
            return;
        }
        render();
    }

    /** Список, звук, закрепления и дни рождения с сервера — в фоне; затем перерисовка. */
    void load() {
        // Once the executor is shut down, execute would reject the task, so the method returns
        // first.
        if (io.isShutdown()) return;
        // The token and application context are read on the main thread, and only these are used
        // inside the task.
        String token = session.getToken();
        Context app = getApplicationContext();
        io.execute(() -> {
            String raw;
            try {
                raw = api.getChatsSummaryJson(token);
                // Parsed only to check it; an invalid reply returns before writeList, so the
                // cached list is not overwritten.
                new JSONArray(raw);
            } catch (Exception e) {
                // Нет связи — остаётся последний показанный список.
                return;
            }
            ChatStore.writeList(app, me, raw);
            try {
                ApiClient.MutesDto m = api.getMutes(token);
                JSONObject o = new JSONObject();
                // The server's mute sets replace the whole local map for this user; if the request
                // fails, the old map stays.
                for (int id : m.users) o.put(muteKey("user", id), true);
                for (int id : m.groups) o.put(muteKey("group", id), true);
                mutesPrefs(app).edit().putString("muted_" + me, o.toString()).apply();
            } catch (Exception ignored) {}
            syncPins(app, token);
            // Starts empty, so a failed request hides the banner.
            String bd = "";
            try {
                bd = Birthdays.bannerText(api.getJsonArray(token, Birthdays.path()));
            } catch (Exception ignored) {}
            final String banner = bd;
            main.post(() -> {
                if (isFinishing()) return;
                // Set only after a summary was fetched and stored; ws_open uses it to decide
                // whether to reload.
                loadedOnce = true;
                birthday.setText(banner);
                birthday.setVisibility(banner.isEmpty() ? View.GONE : View.VISIBLE);
                showStored();
            });
        });
    }

    /**
     * Закрепления с сервера. Один раз на учётку местные закрепления сливаются с серверными
     * (POST /pins/merge), дальше сервер главный.
     */
    private void syncPins(Context app, String token) {
        SharedPreferences p = app.getSharedPreferences("7ya_pins", Context.MODE_PRIVATE);
        try {
            String raw;
            // The merged flag is kept per user id. Until a merge succeeds the flag stays false, so
            // a failed merge is retried on the next load; after that only GET is used.
            if (!p.getBoolean("merged_" + me, false)) {
                Pins local = ChatActions.loadPins(app);
                raw = api.mergePinsJson(token, local.users, local.groups);
            } else {
                raw = api.getPinsJson(token);
            }
            Pins got = Pins.parse(raw);
            // The reply is passed through Pins.parse and toJson, so the stored pins are always
            // normalised.
            p.edit().putString("pins_" + me, got.toJson()).putBoolean("merged_" + me, true).apply();
        } catch (Exception ignored) {
            // Сервер недоступен — остаются местные закрепления.
        }
    }

    /**
     * Linear scan that returns the live object inside data, so changes to it change data itself,
     * and saveAndRender then persists them.
     */
    private JSONObject find(String kind, int id) {
        for (int i = 0; i < data.length(); i++) {
            JSONObject r = data.optJSONObject(i);
            if (r != null && r.optString("kind").equals(kind) && r.optInt("id") == id) return r;
        }
        return null;
    }

    private void saveAndRender() {
        ChatStore.writeList(this, me, data.toString());
        render();
    }

    /** Строки из data: закреплённые — первыми в порядке закрепления, затем по свежести. */
    private void render() {
        List<Row> rows = new ArrayList<>();
        int total = 0;
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.optJSONObject(i);
            if (o == null) continue;
            Row r = new Row();
            // Any kind other than "group" is shown as a user chat.
            r.kind = "group".equals(o.optString("kind")) ? "group" : "user";
            r.id = o.optInt("id");
            r.title = o.optString("title", "group".equals(r.kind) ? "Группа" : "Пользователь");
            // A JSON null avatar becomes Java null rather than the string "null".
            r.avatar = o.isNull("avatar_url") ? null : o.optString("avatar_url", null);
            if ("group".equals(r.kind)) {
                // A group without an avatar is cached as "" and the row then takes that "" back,
                // so group rows never carry a null avatar.
                GROUP_AV.put(r.id, r.avatar == null ? "" : r.avatar);
                r.avatar = GROUP_AV.get(r.id);
            }
            r.last = o.optJSONObject("last");
            r.unread = o.optInt("unread", 0);
            r.manual = o.optBoolean("manual_unread", false);
            r.pinned = ChatActions.isPinned(this, r.kind, r.id);
            r.muted = ChatActions.isMuted(this, r.kind, r.id);
            // Recorded for every chat so search hits can show the same title as the list.
            NAMES.put(r.key(), r.title);
            // The tab badge total includes every row, including muted ones and ones hidden by the
            // search filter.
            total += r.unread;
            rows.add(r);
        }
        Pins pins = ChatActions.loadPins(this);
        // A lower pin rank comes first; within the same rank, a higher last-message id comes
        // first, and chats with no last message (id 0) go to the end.
        rows.sort((a, b) -> {
            int pa = pinRank(pins, a), pb = pinRank(pins, b);
            if (pa != pb) return Integer.compare(pa, pb);
            return Integer.compare(lastId(b), lastId(a));
        });
        // Matching uses the normalised title; an empty query keeps every row.
        String q = ChatActions.norm(search.getText().toString());
        shown.clear();
        for (Row r : rows) if (q.isEmpty() || ChatActions.norm(r.title).contains(q)) shown.add(r);
        adapter.notifyDataSetChanged();
        // The empty view appears only when there are no chats at all; a query without matches just
        // shows an empty list.
        empty.setVisibility(rows.isEmpty() && q.isEmpty() ? View.VISIBLE : View.GONE);
        BottomTabs.setChatsUnread(this, total);
    }

    private int pinRank(Pins pins, Row r) {
        // Example: with pinned groups [7,3] and users [5], group 7 ranks 0, user 5 ranks 1, group
        // 3 ranks 2, and unpinned chats rank MAX_VALUE.
        if (!r.pinned) return Integer.MAX_VALUE;
        // Избранное — над всеми; группы и люди чередуются по месту в своих списках.
        if (FavSlot.slotOn(this, r.kind, r.id)) return -1;
        int idx = "group".equals(r.kind) ? pins.groupIndex(r.id) : pins.userIndex(r.id);
        return idx * 2 + ("group".equals(r.kind) ? 0 : 1);
    }

    private static int lastId(Row r) {
        // The message id stands in for recency instead of the timestamp.
        return r.last == null ? 0 : r.last.optInt("id");
    }

    // ─── Сокет ──────────────────────────────────────────────────────────────

    @Override
    public void onWsEvent(JSONObject ev) {
        if (isFinishing()) return;
        switch (ev.optString("type")) {
            case "message":
            case "message_edited": {
                JSONObject m = ev.optJSONObject("message");
                if (m != null) onLiveMessage(m, "message".equals(ev.optString("type")));
                break;
            }
            case "message_deleted":
                // A deletion may change which message is last, so the list is reloaded rather than
                // patched.
                load();
                break;
            case "chat_read":
            case "group_read":
                // Счётчик уже обнулён в ChatStore (WsHub), его слушатель перерисует список.
                break;
            case "me_updated": {
                JSONObject u = ev.optJSONObject("user");
                if (u != null) DayStatus.onWsMe(this, u);
                break;
            }
            case "ws_open":
                // Сокет переподключился — догоняем пропущенное.
                if (loadedOnce) load();
                break;
            default:
                break;
        }
    }

    private void onLiveMessage(JSONObject m, boolean isNew) {
        boolean group = !m.isNull("group_id") && m.optInt("group_id") > 0;
        int sender = m.optInt("sender_id");
        int id = group ? m.optInt("group_id") : (sender == me ? m.optInt("receiver_id") : sender);
        String kind = group ? "group" : "user";
        JSONObject r = find(kind, id);
        if (r == null) {
            // Новый чат — его название и аватар знает только сервер.
            if (isNew) load();
            return;
        }
        try {
            JSONObject last = r.optJSONObject("last");
            if (isNew) {
                r.put("last", m);
                // Unread grows only for messages from others in a chat that is not currently on
                // screen.
                if (sender != me && !OpenChat.isShown(kind, id)) r.put("unread", r.optInt("unread") + 1);
            } else if (last != null && last.optInt("id") == m.optInt("id")) {
                r.put("last", m);
            }
        } catch (Exception ignored) {}
        // Saves and redraws even if nothing changed, for example an edit to an older message.
        saveAndRender();
    }

    // ─── Строки ─────────────────────────────────────────────────────────────

    private final class RowsAdapter extends BaseAdapter {
        /**
         * Chat rows come first, then hits; getItem uses the same split.
         */
        @Override public int getCount() { return shown.size() + hits.size(); }

        @Override public Object getItem(int i) { return i < shown.size() ? shown.get(i) : hits.get(i - shown.size()); }

        @Override public long getItemId(int i) { return i; }

        @Override
        public View getView(int i, View convert, ViewGroup parent) {
            // A recycled row is rebound in place rather than inflated again.
            View v = convert != null ? convert
                    : getLayoutInflater().inflate(R.layout.item_chat_row, parent, false);
            bind(v, (Row) getItem(i));
            return v;
        }
    }

    private void bind(View v, Row r) {
        Context c = this;
        boolean large = UiPrefs.isLargeText(c);
        LinearLayout root = (LinearLayout) v;
        // A row with more than one child is treated as already carrying an avatar at index 0,
        // which is removed before the new one is inserted there.
        if (root.getChildCount() > 1) root.removeViewAt(0);
        boolean group = "group".equals(r.kind);
        // The last argument is the user id for people and 0 for groups.
        root.addView(Ui.avatar(c, r.title, r.avatar, group, large ? 52 : 46, group ? 0 : r.id), 0);

        TextView title = v.findViewById(R.id.row_title);
        TextView preview = v.findViewById(R.id.row_preview);
        TextView time = v.findViewById(R.id.row_time);
        TextView badge = v.findViewById(R.id.row_badge);
        UiPrefs.size(title, large, 16, 19);
        UiPrefs.size(preview, large, 14, 16);
        title.setTextColor(AppTheme.text(c));
        preview.setTextColor(AppTheme.muted(c));
        time.setTextColor(AppTheme.muted(c));
        title.setText(r.title);

        JSONObject m = r.hit != null ? r.hit : r.last;
        // Hits never show drafts; a non-blank draft replaces the last-message preview of a chat
        // row.
        String draft = r.hit == null ? Drafts.get(c, me, r.kind, r.id) : "";
        if (!draft.trim().isEmpty()) {
            preview.setText(Drafts.listPreview(draft));
        } else {
            preview.setText(previewOf(m));
        }
        time.setText(m == null ? "" : timeOf(m.optString("timestamp", "")));
        v.findViewById(R.id.row_pin).setVisibility(r.pinned ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.row_mute).setVisibility(r.muted ? View.VISIBLE : View.GONE);
        if (r.unread > 0 || r.manual) {
            badge.setVisibility(View.VISIBLE);
            // For example 7 unread shows "7", 150 shows "99+", and 0 with a manual mark shows "•";
            // muted chats get the muted colour.
            badge.setText(r.unread > 0 ? (r.unread > 99 ? "99+" : String.valueOf(r.unread)) : "•");
            badge.setTextColor(AppTheme.onAccent(c));
            badge.setBackground(ThemeChrome.pill(c, r.muted ? AppTheme.muted(c) : AppTheme.unread(c), 10));
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    /** Превью сообщения: строка статуса — как есть, остальное — без разметки. */
    private String previewOf(JSONObject m) {
        // Status lines keep their raw text. Other messages lose markup, fall back to the clip sign
        // plus the file name when the text is blank, get newlines turned into spaces, and are
        // prefixed "Вы: " when sent by me.
        if (m == null) return "";
        ApiClient.MessageDto d = api.parseMessageJson(m);
        if (DayStatus.isLine(d)) return d.content == null ? "" : d.content;
        String t = Fmt.strip(d.content == null ? "" : d.content);
        if ((t == null || t.trim().isEmpty()) && d.fileName != null) t = "📎 " + d.fileName;
        if (t == null) t = "";
        t = t.replace('\n', ' ');
        return d.senderId == me ? "Вы: " + t : t;
    }

    /** Сегодня — часы, иначе дата. */
    private static String timeOf(String ts) {
        // Returns "" when the timestamp does not parse. Only the same year and day of year count
        // as today, so a message from late yesterday shows its date.
        Date d = ChatActivity.parseServerTime(ts);
        if (d == null) return "";
        Calendar now = Calendar.getInstance();
        Calendar at = Calendar.getInstance();
        at.setTime(d);
        boolean today = now.get(Calendar.YEAR) == at.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == at.get(Calendar.DAY_OF_YEAR);
        return new SimpleDateFormat(today ? "HH:mm" : "dd.MM", Locale.getDefault()).format(d);
    }

    private void open(Row r) {
        if (r == null) return;
        Intent i = new Intent(this, ChatActivity.class);
        i.putExtra("kind", r.kind);
        i.putExtra("id", r.id);
        i.putExtra("title", r.title);
        i.putExtra("avatar", r.avatar);
        // For a hit, the query is saved to recents and the message id is passed on to scroll to
        // it.
        if (r.hit != null) {
            SearchRecents.add(this, search.getText().toString());
            i.putExtra("scroll_to_message", r.hit.optInt("id"));
        }
        startActivity(i);
    }

    /** Меню строки: закрепить, звук, прочитано / непрочитано. */
    private void rowMenu(Row r) {
        // A chat counts as unread by its counter or its manual mark; the third item switches
        // between the two states.
        boolean unread = r.unread > 0 || r.manual;
        String[] items = {
                r.pinned ? "Открепить" : "Закрепить",
                r.muted ? "Включить звук" : "Выключить звук",
                getString(unread ? R.string.list_mark_read : R.string.list_mark_unread),
        };
        AlertDialog d = new AlertDialog.Builder(this)
                .setTitle(r.title)
                .setItems(items, (dlg, which) -> {
                    // render runs after every choice so the pin and mute icons and the order are
                    // read again.
                    if (which == 0) ChatActions.togglePin(this, r.kind, r.id);
                    else if (which == 1) ChatActions.setMuted(this, r.kind, r.id, !r.muted);
                    else markUnread(r, !unread);
                    render();
                })
                .show();
        Ui.dialogButtons(d, false);
    }

    /**
     * Updated locally first. Turning the mark on keeps the counter, turning it off clears both. If
     * the server call fails, a toast appears and a reload restores the server's state.
     */
    private void markUnread(Row r, boolean on) {
        JSONObject o = find(r.kind, r.id);
        try {
            if (o != null) {
                o.put("manual_unread", on);
                if (!on) o.put("unread", 0);
            }
        } catch (Exception ignored) {}
        saveAndRender();
        String token = session.getToken();
        io.execute(() -> {
            try {
                api.setManualUnread(token, r.kind, r.id, on);
            } catch (Exception e) {
                main.post(() -> {
                    Toast.makeText(this, "Не удалось отметить чат", Toast.LENGTH_SHORT).show();
                    load();
                });
            }
        });
    }

    // ─── Поиск ──────────────────────────────────────────────────────────────

    private void setupSearch() {
        search = findViewById(R.id.chat_list_search);
        search.setTextColor(AppTheme.text(this));
        search.setHintTextColor(AppTheme.muted(this));
        searchPanel = findViewById(R.id.chat_list_search_panel);
        // Gaining or losing focus toggles the recent-queries panel.
        search.setOnFocusChangeListener((v, has) -> showRecents());
        search.setOnEditorActionListener((v, action, ev) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            SearchRecents.add(this, search.getText().toString());
            // The pending debounced search is cancelled so the query runs once, at once.
            main.removeCallbacks(searchRun);
            searchMessages();
            return true;
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Every edit refreshes recents and the name filter. A query of two or more normalised
            // characters schedules a message search after 400 ms; a shorter one raises searchSeq
            // so in-flight replies are dropped, and it clears the hits.
            @Override public void afterTextChanged(Editable s) {
                showRecents();
                render();
                main.removeCallbacks(searchRun);
                if (ChatActions.norm(s.toString()).length() >= 2) {
                    main.postDelayed(searchRun, 400);
                } else {
                    searchSeq++;
                    hits.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /** Недавние запросы — пока поле поиска в фокусе и пустое. */
    private void showRecents() {
        searchPanel.removeAllViews();
        // Recent queries are shown only while the field is focused and blank.
        boolean show = search.hasFocus() && search.getText().toString().trim().isEmpty();
        List<String> recent = show ? SearchRecents.load(this) : new ArrayList<>();
        for (String q : recent) {
            TextView t = Ui.text(this, "🕘 " + q, 15, R.color.theme_text, false);
            t.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));
            t.setOnClickListener(v -> {
                // Setting the text fires the watcher, which filters and schedules the search.
                search.setText(q);
                search.setSelection(q.length());
            });
            searchPanel.addView(t);
        }
        searchPanel.setVisibility(recent.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Поиск по сообщениям всех чатов; найденные — под чатами. */
    private void searchMessages() {
        // The text is read when the search runs, and the length is checked again because the IME
        // action calls this directly.
        String q = ChatActions.norm(search.getText().toString());
        if (q.length() < 2 || io.isShutdown()) return;
        int seq = ++searchSeq;
        String token = session.getToken();
        io.execute(() -> {
            List<Row> found = new ArrayList<>();
            try {
                // At most 20 matches are requested.
                JSONArray items = api.searchMessages(token, q, null, null, null, 20).optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject m = items.getJSONObject(i);
                    Row r = new Row();
                    r.kind = "group".equals(m.optString("chat_kind")) ? "group" : "user";
                    r.id = m.optInt("chat_id");
                    // The list's title wins over the server's chat_title; "Чат" is used only when
                    // neither is present.
                    String name = NAMES.get(r.key());
                    r.title = name != null ? name : m.optString("chat_title", "Чат");
                    // Group hits reuse the cached avatar, user hits get none.
                    r.avatar = "group".equals(r.kind) ? GROUP_AV.get(r.id) : null;
                    r.hit = m;
                    found.add(r);
                }
            } catch (Exception ignored) {
                // Нет связи — остаются только совпавшие по имени чаты.
            }
            main.post(() -> {
                // A reply for an outdated query or a closing screen is dropped.
                if (seq != searchSeq || isFinishing()) return;
                hits.clear();
                hits.addAll(found);
                adapter.notifyDataSetChanged();
            });
        });
    }

    // ─── Меню ───────────────────────────────────────────────────────────────

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_new_group) {
            startActivity(new Intent(this, CreateGroupActivity.class));
        } else if (id == R.id.action_people) {
            startActivity(new Intent(this, PeopleSearchActivity.class));
        } else if (id == R.id.action_saved) {
            ChatActions.openSaved(this);
        } else if (id == R.id.action_settings) {
            startActivity(BottomTabs.settingsTab(this));
        } else if (id == R.id.action_refresh) {
            load();
        } else if (id == R.id.action_logout) {
            logout();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Выход: отписать пуш (пока есть токен), стереть сессию, напоминания и быстрые ответы. */
    private void logout() {
        FcmRegistrar.unregisterIfPossible(this);
        session.clear();
        ReminderAlarms.clearAll(this);
        QuickReplies.forget(this);
        toLogin();
    }

    private void toLogin() {
        Intent i = new Intent(this, LoginActivity.class);
        // Clearing the task stops Back from returning to the list of the signed-out account.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    // ─── Запуск: телефонная книга, тема, отчёты, уведомления ─────────────────

    private void startup() {
        ThemeSync.pullIfNeeded(this, session.getToken(), this);
        CrashReporter.sendPendingInBackground(this);
        // Asked at most once: the flag is set before the request, only on API 33 and above, and
        // only if the permission is missing.
        if (Build.VERSION.SDK_INT >= 33 && !Notices.notifAsked(this)) {
            Notices.markNotifAsked(this);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
            }
        }
        // While the contacts offer is pending it is shown; otherwise a scheduled sync runs and
        // reports through found.
        if (Phonebook.offerPending(this)) {
            Phonebook.showOffer(this, () -> ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.READ_CONTACTS}, REQ_CONTACTS));
        } else {
            Phonebook.syncIfDue(this, (n, err) -> found(n, err, false));
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] perms, @NonNull int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code != REQ_CONTACTS) return;
        // An empty result array, as from a cancelled dialog, counts as a denial.
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
            Phonebook.setEnabled(this, true);
            Phonebook.sync(this, (n, err) -> found(n, err, true));
        } else {
            SiteExtras.toast(this, Phonebook.LATER_HINT);
        }
    }

    /** Итог сверки: сразу после согласия — всегда, при автосверке — если число изменилось. */
    private void found(int n, String err, boolean always) {
        // Failed syncs are silent. Auto-sync shows a toast only when the count differs from the
        // last one shown: with 3 shown, finding 3 shows nothing, while finding 5 shows a toast and
        // stores 5.
        if (err != null || isFinishing()) return;
        if (!always && n == Notices.foundShown(this)) return;
        Notices.setFoundShown(this, n);
        Toast.makeText(this, Phonebook.foundText(n), Toast.LENGTH_LONG).show();
        if (n > 0) load();
    }

    // ─── Ссылка на группу /g/<код>: вступить один раз и открыть ─────────────

    private void joinFromLink() {
        // The join code is removed before the request, so a failed join is not retried from the
        // same stored code.
        SharedPreferences p = getSharedPreferences("b1194", MODE_PRIVATE);
        String code = p.getString("join", null);
        if (code == null || code.isEmpty()) return;
        p.edit().remove("join").apply();
        SiteExtras.call(this, (a, t) -> a.callJson(t, "POST", "/groups/join",
                new JSONObject().put("code", code)), g -> {
            load();
            ChatActions.openGroup(this, g.optInt("id"), g.optString("name", "Группа"));
        }, "Не удалось вступить в группу");
    }

    /** Сообщение в виде JSON строки списка. */
    private static JSONObject messageJson(ApiClient.MessageDto m) throws Exception {
        // Missing fields are written as JSON null, so the isNull checks in onLiveMessage and
        // render treat them the same as rows from the server.
        JSONObject o = new JSONObject();
        o.put("id", m.id).put("sender_id", m.senderId)
                .put("receiver_id", m.receiverId == null ? JSONObject.NULL : m.receiverId)
                .put("group_id", m.groupId == null ? JSONObject.NULL : m.groupId)
                .put("content", m.content == null ? JSONObject.NULL : m.content)
                .put("file_url", m.fileUrl == null ? JSONObject.NULL : m.fileUrl)
                .put("file_name", m.fileName == null ? JSONObject.NULL : m.fileName)
                .put("timestamp", m.timestamp == null ? "" : m.timestamp);
        return o;
    }
}
