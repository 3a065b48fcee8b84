/*
 * Screen for finding other users by text and opening a direct chat with one of them. Each edit to
 * the query field waits for a pause on the main handler, then runs the search on a single
 * background thread and posts the reply back to the main thread. A sequence counter makes sure
 * only the reply for the latest text updates the list and hint. Tapping a row opens the chat; a
 * long press shows the profile, which can also open it.
 */
package ru.cyrero.chat7ya;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeopleSearchActivity extends BaseScreen {

    /**
     * Single worker thread, so searches run one at a time in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler used for both the debounce delay and delivering replies, so clearing it
     * cancels both kinds of pending work.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Read and changed only on the main thread; the worker hands over its own list inside a posted
     * runnable.
     */
    private final List<ApiClient.UserDto> results = new ArrayList<>();
    private BaseAdapter adapter;
    private boolean large;
    private TextView hint;
    /**
     * Bumped on every text change, and each search captures the value. Example: typing "an" makes
     * seq 1 and "ann" makes seq 2, so a late reply tagged 1 is dropped.
     */
    private int seq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session the screen builds no UI; session and api come from the base screen.
        if (!requireSession()) return;
        setupScreen("Написать новому");
        // Read once here; the hint and every row pick their font sizes from it.
        large = UiPrefs.isLargeText(this);

        EditText q = Ui.input(this, "Ник, имя или фамилия…", large);
        LinearLayout.LayoutParams qlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        qlp.setMargins(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        content.addView(q, qlp);

        hint = Ui.text(this, "Начните вводить — найдём человека в 7е", large ? 16f : 14f, R.color.theme_text_muted, false);
        hint.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));
        content.addView(hint);

        ListView list = new ListView(this);
        list.setDivider(null);
        adapter = new BaseAdapter() {
            @Override public int getCount() { return results.size(); }
            @Override public Object getItem(int i) { return results.get(i); }
            // The row id is the user's id.
            @Override public long getItemId(int i) { return results.get(i).id; }
            @Override public View getView(int i, View convertView, ViewGroup parent) {
                ApiClient.UserDto u = results.get(i);
                LinearLayout row = new LinearLayout(PeopleSearchActivity.this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(Ui.dp(PeopleSearchActivity.this, 14), Ui.dp(PeopleSearchActivity.this, 10),
                        Ui.dp(PeopleSearchActivity.this, 14), Ui.dp(PeopleSearchActivity.this, 10));
                row.addView(Ui.avatar(PeopleSearchActivity.this, u.displayName(), u.avatarUrl, false, 44, u.id));

                LinearLayout col = new LinearLayout(PeopleSearchActivity.this);
                col.setOrientation(LinearLayout.VERTICAL);
                col.setPadding(Ui.dp(PeopleSearchActivity.this, 12), 0, 0, 0);
                col.addView(Ui.text(PeopleSearchActivity.this, u.displayName(),
                        large ? 19f : 17f, R.color.theme_text, true));
                // Gives "@name · City", or just "@name" when the city is null.
                String sub = "@" + u.username + (u.city != null ? " · " + u.city : "");
                // Child accounts that can't be messaged directly need permission first
                if (Boolean.TRUE.equals(u.isChild) && Boolean.FALSE.equals(u.canMessage)) {
                    sub = "Детский аккаунт · попросить разрешение";
                }
                col.addView(Ui.text(PeopleSearchActivity.this, sub,
                        large ? 15f : 13f, R.color.theme_text_muted, false));
                row.addView(col);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, pos, id) -> openChat(results.get(pos)));
        list.setOnItemLongClickListener((parent, view, pos, id) -> {
            ApiClient.UserDto u = results.get(pos);
            // The profile's action opens the same chat as a tap. Returning true consumes the long
            // press so no click fires as well.
            Ui.showUserProfile(this, u, () -> openChat(u));
            return true;
        });
        // Zero height with weight 1 lets the list fill the space left below the input and hint.
        content.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        q.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                // Bumped even for empty text, so a reply still in flight is ignored after the
                // field is cleared.
                int my = ++seq;
                // Cancels the previous debounced search before scheduling a new one or resetting
                // the screen.
                main.removeCallbacksAndMessages(null);
                if (text.isEmpty()) {
                    results.clear();
                    adapter.notifyDataSetChanged();
                    hint.setText("Начните вводить — найдём человека в 7е");
                    hint.setVisibility(View.VISIBLE);
                    return;
                }
                // Debounce: search only after typing pauses
                main.postDelayed(() -> search(text, my), 350);
            }
        });

        q.requestFocus();
    }

    private void search(String text, int my) {
        // Token and own id are read on the main thread before the work moves to the worker.
        String token = session.getToken();
        int myId = session.getUserId();
        io.execute(() -> {
            try {
                List<ApiClient.UserDto> found = api.searchUsers(token, text);
                main.post(() -> {
                    // A newer edit has happened since this search was scheduled, so this reply is
                    // stale.
                    if (my != seq) return;
                    results.clear();
                    for (ApiClient.UserDto u : found) {
                        // The current user is left out of the results.
                        if (u.id != myId) results.add(u);
                    }
                    adapter.notifyDataSetChanged();
                    hint.setText("Никого не нашли");
                    // If the only match was the user themselves, the list is empty and "nothing
                    // found" is shown.
                    hint.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (my != seq) return;
                    hint.setText("Нет связи с сервером");
                    hint.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    private void openChat(ApiClient.UserDto u) {
        Intent i = new Intent(this, ChatActivity.class);
        i.putExtra("kind", "user");
        i.putExtra("id", u.id);
        i.putExtra("title", u.displayName());
        i.putExtra("avatar", u.avatarUrl);
        // Same condition as the row label, so the chat screen starts in permission-request mode
        // for those accounts.
        if (Boolean.TRUE.equals(u.isChild) && Boolean.FALSE.equals(u.canMessage))
            i.putExtra("kid_ask", true);
        i.putExtra("kid_login", u.username);
        startActivity(i);
        // Closes the search screen, so going back from the chat skips it.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops pending debounce timers and reply deliveries before shutdown.
        main.removeCallbacksAndMessages(null);
        // Discards queued searches and interrupts a running one.
        io.shutdownNow();
        super.onDestroy();
    }
}
