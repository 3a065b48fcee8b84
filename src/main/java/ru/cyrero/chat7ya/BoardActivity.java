/*
 * Shows one board of family notes, chosen by the id in the launching intent, and lets the user add
 * notes, delete notes and delete the board. onCreate builds the fixed layout. onResume loads the
 * board and starts a poll that reloads it every eight seconds on a background thread while the
 * screen is resumed. render() rebuilds the note list and the owner-only controls from the board
 * JSON, and skips the rebuild when the response is unchanged. Add and delete requests go through
 * SiteExtras.call; their response is passed straight to render, while deleting the board finishes
 * the screen.
 */
package ru.cyrero.chat7ya;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoardActivity extends BaseScreen {
    static final String EXTRA_ID = "board_id";
    static final String EXTRA_TITLE = "title";
    private static final long POLL_MS = 8000;

    private int boardId;
    private boolean large;
    private final Handler main = new Handler(Looper.getMainLooper());

    private TextView shareView;
    private LinearLayout notesBox;
    private EditText newNote;
    private Button deleteBtn;

    /**
     * resumed is true only between onResume and onPause, and the poll stops rescheduling itself
     * once it is false.
     */
    private boolean resumed;
    /**
     * busy is set before a request starts and cleared on the main thread in every outcome, so the
     * poll never starts a second load while one is in flight.
     */
    private volatile boolean busy;
    /**
     * Holds the string form of the last rendered board, compared in render to skip identical
     * responses.
     */
    private String lastJson = "";

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!resumed) return;
            if (!busy) load(false);
            // The poll reschedules even when it skipped a busy load, so polling resumes on the
            // next tick.
            main.postDelayed(this, POLL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When requireSession returns false, onCreate stops before any view or field is set up.
        if (!requireSession()) return;
        boardId = getIntent().getIntExtra(EXTRA_ID, 0);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        setupScreen(title != null && !title.isEmpty() ? title : "Доска");
        large = UiPrefs.isLargeText(this);
        // A missing extra reads as 0, so a board opened without an id closes immediately.
        if (boardId <= 0) { finish(); return; }

        ScrollView scroll = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 4),
                Ui.dp(this, 16), Ui.dp(this, 24));
        scroll.addView(col);
        // Zero height with weight 1 lets the scroll view take all remaining space in content.
        content.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        shareView = MoreActivity.muted(this, "", large);
        col.addView(shareView, Ui.matchWrap());

        notesBox = new LinearLayout(this);
        notesBox.setOrientation(LinearLayout.VERTICAL);
        col.addView(notesBox, Ui.matchWrap());

        // composer
        LinearLayout add = new LinearLayout(this);
        add.setOrientation(LinearLayout.VERTICAL);
        add.setBackgroundResource(R.drawable.bg_row);
        add.setPadding(Ui.dp(this, 12), Ui.dp(this, 12),
                Ui.dp(this, 12), Ui.dp(this, 12));
        newNote = Ui.input(this, "Записка", large);
        newNote.setSingleLine(false);
        newNote.setMinLines(2);
        newNote.setGravity(Gravity.TOP | Gravity.START);
        newNote.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        newNote.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        add.addView(newNote, Ui.matchWrap());
        Button addBtn = primaryButton("Добавить");
        addBtn.setOnClickListener(v -> addNote());
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.setMargins(0, Ui.dp(this, 8), 0, 0);
        add.addView(addBtn, blp);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alp.setMargins(0, Ui.dp(this, 12), 0, Ui.dp(this, 16));
        col.addView(add, alp);

        deleteBtn = dangerButton("Удалить доску");
        // Deletion asks for confirmation first, and the screen closes only after the server call
        // succeeds.
        deleteBtn.setOnClickListener(v ->
                Ui.dialogButtons(new AlertDialog.Builder(this)
                .setMessage("Удалить доску?")
                .setPositiveButton("Удалить", (d, w) ->
                        SiteExtras.call(this, (a, token) -> a.callJson(token, "DELETE",
                                        "/boards/" + boardId, null),
                                r -> finish(), "Не удалось")).setNegativeButton("Отмена", null).show(), true));
        col.addView(deleteBtn, Ui.matchWrap());
    }

    private Button primaryButton(String label) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, large ? 18 : 16);
        b.setTextColor(AppTheme.res(this, R.color.theme_background));
        b.setBackgroundResource(R.drawable.bg_button_primary);
        b.setMinHeight(Ui.dp(this, 48));
        b.setPadding(Ui.dp(this, 20), 0, Ui.dp(this, 20), 0);
        return b;
    }

    private Button dangerButton(String label) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, large ? 17 : 15);
        b.setTextColor(0xFFE05A5A);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setVisibility(View.GONE);   // until we know we're the author
        return b;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same guard as onCreate, so a screen that finished early never starts polling.
        if (session == null || !session.hasSession() || boardId <= 0) return;
        resumed = true;
        load(true);
        // Removing any pending poll before posting keeps a single poll chain when onResume runs
        // repeatedly.
        main.removeCallbacks(poll);
        main.postDelayed(poll, POLL_MS);
    }

    @Override
    protected void onPause() {
        resumed = false;
        main.removeCallbacks(poll);
        super.onPause();
    }

    /**
     * The token is read on the main thread and the request runs on a background thread, with
     * results posted back to the main handler. A 404 always shows a toast and closes the screen.
     * Other API errors toast only when showErrors is true, which holds on resume but not on polls,
     * and any other exception is reported as a lost connection.
     */
    private void load(boolean showErrors) {
        String token = session.getToken();
        busy = true;
        new Thread(() -> {
            try {
                JSONObject b = api.callJson(token, "GET", "/boards/" + boardId, null);
                main.post(() -> { busy = false; if (!isFinishing()) render(b); });
            } catch (ApiClient.ApiException e) {
                main.post(() -> {
                    busy = false;
                    if (isFinishing()) return;
                    if (e.code == 404) {
                        Toast.makeText(this, "Доска не найдена", Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (showErrors) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                main.post(() -> {
                    busy = false;
                    if (showErrors && !isFinishing())
                        Toast.makeText(this, "Нет связи с сервером", Toast.LENGTH_SHORT).show();
                });
            }
        }, "7ya-board").start();
    }

    private void render(JSONObject b) {
        String json = b.toString();
        // An identical response leaves the views untouched, so an eight-second poll with no
        // changes does not reset scrolling or text selection.
        if (json.equals(lastJson)) return;
        lastJson = json;
        int me = session.getUserId();
        // Ownership compares created_by with the current user id, and a missing field gives -1,
        // which counts as not owner.
        boolean owner = b.optInt("created_by", -1) == me;
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(b.optString("title", "Доска"));
        shareView.setText(MoreActivity.shareLabel(b));
        // The share line is hidden when shareLabel yields empty text.
        shareView.setVisibility(shareView.getText().length() == 0 ? View.GONE : View.VISIBLE);
        deleteBtn.setVisibility(owner ? View.VISIBLE : View.GONE);

        // Notes are rebuilt from scratch on every changed response, and an empty or missing list
        // shows a placeholder instead.
        notesBox.removeAllViews();
        JSONArray notes = b.optJSONArray("notes");
        if (notes == null || notes.length() == 0) {
            notesBox.addView(MoreActivity.muted(this,
                    "Пока пусто. Напишите записку для семьи.", large));
            return;
        }
        for (int i = 0; i < notes.length(); i++) {
            JSONObject n = notes.optJSONObject(i);
            if (n == null) continue;
            // The note id is captured here for the delete request below; a missing id becomes 0.
            int noteId = n.optInt("id", 0);
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setBackgroundResource(R.drawable.bg_row);
            card.setPadding(Ui.dp(this, 14), Ui.dp(this, 10),
                    Ui.dp(this, 4), Ui.dp(this, 10));
            LinearLayout texts = new LinearLayout(this);
            texts.setOrientation(LinearLayout.VERTICAL);
            String author = n.isNull("author") ? "" : n.optString("author", "");
            if (!author.isEmpty()) {
                texts.addView(Ui.text(this, author, large ? 14 : 12,
                        R.color.theme_text_muted, false));
            }
            TextView t = Ui.text(this, n.optString("text", ""), large ? 18 : 16,
                    R.color.theme_text, false);
            t.setTextIsSelectable(true);   // copy a note
            texts.addView(t);
            card.addView(texts, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // The board owner sees a delete control on every note, and other users see it only on
            // notes they created themselves.
            if (owner || n.optInt("created_by", -1) == me) {
                TextView del = new TextView(this);
                del.setText("✕");
                del.setGravity(Gravity.CENTER);
                del.setTextColor(AppTheme.res(this, R.color.theme_text_muted));
                del.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                del.setContentDescription("Удалить записку");
                // The DELETE response is passed to render, so the list is redrawn from what the
                // server returns.
                del.setOnClickListener(v -> SiteExtras.call(this,
                        (a, token) -> a.callJson(token, "DELETE",
                                "/boards/" + boardId + "/notes/" + noteId, null),
                        this::render, "Не удалилось"));
                // A 44dp square gives the cross a finger-sized touch target.
                int ds = Ui.dp(this, 44);
                card.addView(del, new LinearLayout.LayoutParams(ds, ds));
            }
            MoreActivity.addSpaced(notesBox, card, 8);
        }
    }

    private void addNote() {
        // Text is trimmed and whitespace-only input is ignored; the field is cleared only after
        // the POST succeeds.
        String val = newNote.getText().toString().trim();
        if (val.isEmpty()) return;
        SiteExtras.call(this, (a, token) -> {
            JSONObject p = new JSONObject();
            p.put("text", val);
            return a.callJson(token, "POST", "/boards/" + boardId + "/notes", p);
        }, r -> { newNote.setText(""); render(r); }, "Не добавилось");
    }
}
