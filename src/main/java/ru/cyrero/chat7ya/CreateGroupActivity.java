/*
 * Builds a screen for naming a group and ticking members, then creates the group on the server and
 * opens its chat. Contacts load once into known. Each edit of the filter rebuilds shown from known
 * at once and, after 400 ms without typing, asks the server for matching users, whose new entries
 * are merged into known. Network calls run one at a time on the io thread, and every result is
 * posted back to the main thread, which alone touches known, shown, selected and the views. seq
 * discards search answers that arrive after a newer edit, and creating blocks a second submit.
 */
package ru.cyrero.chat7ya;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Создание группы: ввод названия и выбор участников из контактов — список с чекбоксами и поиском.
 */
public class CreateGroupActivity extends BaseScreen {

    /**
     * There is one worker thread, so contact loading, searches and group creation run strictly in
     * submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    private EditText nameInput, filterInput;
    private Button createBtn;
    private boolean large;
    /**
     * True while a create request is in flight; it disables the button and makes create() ignore
     * further clicks.
     */
    private boolean creating;
    /**
     * Bumped on every filter edit; a search result is applied only when the number it carried
     * still equals this value.
     */
    private int seq;
    /** The server search waiting for a pause in typing. */
    private Runnable search;

    /**
     * Holds every candidate by id in insertion order, contacts first and then users found by
     * search; the signed-in user is never added.
     */
    private final Map<Integer, ApiClient.UserDto> known = new LinkedHashMap<>();
    /**
     * The rows of the list, rebuilt from known by applyFilter; the adapter reads this list
     * directly.
     */
    private final List<ApiClient.UserDto> shown = new ArrayList<>();
    /**
     * Keeps tap order, which becomes the order of member ids sent to the server.
     */
    private final Set<Integer> selected = new LinkedHashSet<>();
    private BaseAdapter adapter;

    /**
     * Redraws all rows whenever Presence notifies; it is registered only between onResume and
     * onPause.
     */
    private final Runnable presenceListener = () -> { if (adapter != null) adapter.notifyDataSetChanged(); };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session nothing is built and the method returns at once.
        if (!requireSession()) return;
        // Детский аккаунт групп не создаёт — закрываем экран сразу.
        if (KidMode.isChild(this)) {
            Toast.makeText(this, "В детском аккаунте группы создают родители.",
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setupScreen("Новая группа");
        large = UiPrefs.isLargeText(this);
        int m = Ui.dp(this, 12);

        nameInput = Ui.input(this, "Название группы", large);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp1.setMargins(m, Ui.dp(this, 8), m, Ui.dp(this, 6));
        content.addView(nameInput, lp1);

        filterInput = Ui.input(this, "Кого добавить: ник, имя или фамилия…", large);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp2.setMargins(m, 0, m, Ui.dp(this, 6));
        content.addView(filterInput, lp2);

        ListView list = new ListView(this);
        list.setDivider(null);
        adapter = new BaseAdapter() {
            @Override public int getCount() { return shown.size(); }
            @Override public Object getItem(int i) { return shown.get(i); }
            @Override public long getItemId(int i) { return shown.get(i).id; }
            // A new row is built on every call; the recycled view is not used.
            @Override public View getView(int i, View cv, ViewGroup p) {
                ApiClient.UserDto u = shown.get(i);
                LinearLayout row = new LinearLayout(CreateGroupActivity.this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(m, Ui.dp(CreateGroupActivity.this, 8), m, Ui.dp(CreateGroupActivity.this, 8));

                CheckBox cb = new CheckBox(CreateGroupActivity.this);
                cb.setChecked(selected.contains(u.id));
                // The checkbox only mirrors selected; making it non-clickable and non-focusable
                // lets the tap reach the list's item listener.
                cb.setClickable(false); cb.setFocusable(false);
                cb.setButtonTintList(ColorStateList.valueOf(
                        AppTheme.res(CreateGroupActivity.this, R.color.theme_primary)));
                row.addView(cb);

                row.addView(Ui.avatar(CreateGroupActivity.this, u.displayName(), u.avatarUrl, false, 40, u.id));
                LinearLayout col = new LinearLayout(CreateGroupActivity.this);
                col.setOrientation(LinearLayout.VERTICAL);
                col.setPadding(Ui.dp(CreateGroupActivity.this, 10), 0, 0, 0);
                col.addView(Ui.text(CreateGroupActivity.this, u.displayName(), large ? 18 : 16, R.color.theme_text, false));
                col.addView(Ui.text(CreateGroupActivity.this, "@" + u.username, large ? 14 : 12, R.color.theme_text_muted, false));
                row.addView(col);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            int uid = shown.get(position).id;
            // This is a toggle: remove returns false when the id was absent, so a first tap on
            // user 5 adds it and a second tap removes it. The list is not refiltered here, so a
            // user unticked while a query is active stays visible until the next edit.
            if (!selected.remove(uid)) selected.add(uid);
            adapter.notifyDataSetChanged();
            syncButton();
        });
        // Zero height with weight 1 lets the list take whatever space the inputs and the button
        // leave.
        content.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        createBtn = new Button(this);
        createBtn.setAllCaps(false);
        createBtn.setTextSize(large ? 18 : 16);
        createBtn.setTypeface(AppTheme.font(this, Typeface.BOLD));
        createBtn.setBackgroundResource(R.drawable.bg_button_primary);
        createBtn.setTextColor(AppTheme.res(this, R.color.theme_background));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 52));
        blp.setMargins(m, Ui.dp(this, 6), m, m);
        content.addView(createBtn, blp);
        createBtn.setOnClickListener(v -> create());

        nameInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int b, int c) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            // Only the button state depends on the name, so nothing else is refreshed.
            public void afterTextChanged(Editable s) { syncButton(); }
        });
        filterInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int b, int c) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Local filtering runs on every keystroke; only the server query waits.
                applyFilter();
                String q = s.toString().trim();
                // The counter is incremented even for an empty query, so an answer still in flight
                // for an older query is discarded.
                final int my = ++seq;
                // Any search still waiting is dropped, so only the last pause in typing reaches
                // the server. Other posted work (the contacts, the created group) stays.
                if (search != null) main.removeCallbacks(search);
                search = () -> searchServer(q, my);
                // Поиск на сервере — после паузы в наборе; устаревшие ответы отсекает seq.
                if (!q.isEmpty()) main.postDelayed(search, 400);
            }
        });

        syncButton();
        loadContacts();
    }

    private void loadContacts() {
        // The token and user id are read on the main thread before the work is queued.
        String token = session.getToken();
        final int myId = session.getUserId();
        io.execute(() -> {
            try {
                List<ApiClient.UserDto> contacts = api.getContacts(token);
                main.post(() -> {
                    for (ApiClient.UserDto u : contacts) {
                        // put replaces any entry already there, so contact data overrides an
                        // earlier search hit for the same id.
                        if (u.id != myId) known.put(u.id, u);
                    }
                    applyFilter();
                });
            } catch (Exception e) {
                // On failure known stays as it was.
                main.post(() -> Toast.makeText(CreateGroupActivity.this, "Нет связи с сервером", Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void searchServer(String q, final int my) {
        String token = session.getToken();
        final int myId = session.getUserId();
        io.execute(() -> {
            try {
                List<ApiClient.UserDto> found = api.searchUsers(token, q);
                main.post(() -> {
                    // A stale answer from an earlier edit is dropped without touching known.
                    if (my != seq) return;
                    for (ApiClient.UserDto u : found) {
                        // Existing entries win, so a contact is never overwritten by a search
                        // result; failures of the search are silent.
                        if (u.id != myId && !known.containsKey(u.id)) known.put(u.id, u);
                    }
                    applyFilter();
                });
            } catch (Exception ignored) { }
        });
    }

    private void applyFilter() {
        String q = filterInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        shown.clear();
        for (ApiClient.UserDto u : known.values()) {
            // Выбранного из списка не прячем — иначе его легко потерять из виду.
            if (selected.contains(u.id) || q.isEmpty()) {
                shown.add(u);
                continue;
            }
            // Name parts are joined with spaces, so a query such as "anna ivanova" matches first
            // name Anna and last name Ivanova; a missing first or last name counts as empty.
            // Matching is case-insensitive under Locale.ROOT.
            String full = (u.username + " " + (u.firstName != null ? u.firstName : "") + " "
                    + (u.lastName != null ? u.lastName : "")).toLowerCase(Locale.ROOT);
            if (full.contains(q)) shown.add(u);
        }
        adapter.notifyDataSetChanged();
    }

    private void syncButton() {
        // The button is enabled only for a non-blank name with no request in flight, and zero
        // ticked members is allowed. With 3 users ticked the label reads "Создать (3)".
        boolean ok = !nameInput.getText().toString().trim().isEmpty() && !creating;
        createBtn.setEnabled(ok);
        createBtn.setAlpha(ok ? 1f : 0.5f);
        createBtn.setText(selected.isEmpty() ? "Создать" : "Создать (" + selected.size() + ")");
    }

    private void create() {
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty() || creating) return;
        creating = true;
        syncButton();
        String token = session.getToken();
        // A copy of selected is taken on the main thread, so later taps cannot change the request.
        List<Integer> ids = new ArrayList<>(selected);
        io.execute(() -> {
            try {
                ApiClient.GroupDto g = api.createGroup(token, name, ids);
                main.post(() -> {
                    Intent i = new Intent(CreateGroupActivity.this, ChatActivity.class);
                    // ChatActivity receives the kind, the new group's id and its name; this screen
                    // then finishes, so Back does not return to it.
                    i.putExtra("kind", "group");
                    i.putExtra("id", g.id);
                    i.putExtra("title", g.name);
                    startActivity(i);
                    finish();
                });
            } catch (Exception e) {
                main.post(() -> {
                    // The guard is lifted so the user can retry; an ApiException shows its own
                    // message, and any other failure shows a connection error.
                    creating = false;
                    syncButton();
                    String msg = e instanceof ApiClient.ApiException ? e.getMessage() : "Нет связи с сервером";
                    Toast.makeText(CreateGroupActivity.this, "Не удалось создать группу: " + msg, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    @Override protected void onResume() { super.onResume(); Presence.addListener(presenceListener); }
    @Override protected void onPause() { Presence.removeListener(presenceListener); super.onPause(); }
    /**
     * Drops every pending main-thread post, including a waiting search and any queued results, and
     * interrupts the worker before the activity goes away.
     */
    @Override protected void onDestroy() { main.removeCallbacksAndMessages(null); io.shutdownNow(); super.onDestroy(); }
}
