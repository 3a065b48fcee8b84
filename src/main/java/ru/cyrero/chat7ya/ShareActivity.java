/*
 * Handles an incoming share. onCreate checks for a stored session, and readShare collects text and
 * stream URIs from the intent into the text and uris fields. loadTargets then fetches contacts and
 * groups on a background thread and posts the result to the main thread through the main handler,
 * which shows a chat picker. The chosen Target goes to open, which packs the shared text and URIs
 * into a ChatActivity intent and finishes. readShare must run before the emptiness check and
 * before open, since both read the fields it fills.
 */
package ru.cyrero.chat7ya;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

// Принять «Поделиться» (ACTION_SEND text+stream, ACTION_SEND_MULTIPLE): вошёл →
// выбор чата → ChatActivity (share_text / share_uris). При «поделиться» файлом привязываем
// URI-грант (FLAG_GRANT_READ_URI_PERMISSION).
public class ShareActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle s) {
        AppTheme.apply(this);
        super.onCreate(s);
        SessionPrefs session = new SessionPrefs(this);
        // Without a session the user is sent to LoginActivity and must share again after logging
        // in, because the shared data is not kept.
        if (!session.hasSession()) {
            Toast.makeText(this, "Сначала войдите в 7я, потом поделитесь ещё раз",
                    Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        readShare(getIntent());
        // Text that was only whitespace became empty in readShare, so it counts as nothing to send
        // here.
        if ((text == null || text.isEmpty()) && uris.isEmpty()) {
            Toast.makeText(this, "Нечего отправить", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The log tag carries the file count, so two files give share.in.files2.
        ActionLog.tap(uris.isEmpty() ? "share.in.text" : "share.in.files" + uris.size());
        loadTargets(session.getToken(), session.getUserId());
    }

    // ── Приём «Поделиться» ────────────────────────────────────────────────────
    private String text;                                          // расшаренный текст (или null)
    private final ArrayList<Uri> uris = new ArrayList<>();        // расшаренные файлы

    /**
     * Text and files are read independently, so one share can carry both. A null intent leaves
     * text null and uris empty, which onCreate then treats as nothing to send.
     */
    private void readShare(Intent in) {
        if (in == null) return;
        String act = in.getAction();
        CharSequence t = in.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (t != null) text = t.toString().trim();
        if (Intent.ACTION_SEND.equals(act)) {
            Uri u = in.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) uris.add(u);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(act)) {
            ArrayList<Uri> list = in.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) for (Uri u : list) if (u != null) uris.add(u);
        }
        // Если EXTRA_STREAM пуст, файлы (не текст) берём из ClipData.
        if (uris.isEmpty() && in.getClipData() != null && in.getType() != null
                && !in.getType().startsWith("text/")) {
            ClipData cd = in.getClipData();
            // Only items that carry a URI are taken, and text-only clip items are skipped.
            for (int i = 0; i < cd.getItemCount(); i++)
                if (cd.getItemAt(i).getUri() != null) uris.add(cd.getItemAt(i).getUri());
        }
    }

    /** Целевой чат для «Поделиться»: тип + id + имя. */
    private static final class Target {
        final String kind; final int id; final String name;
        Target(String k, int i, String n) { kind = k; id = i; name = n; }
    }

    /**
     * The loader thread posts its result through this main-looper handler because the toasts and
     * the dialog must be shown on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Загрузка контактов и групп, затем выбор чата → в ChatActivity (share_text / share_uris). */
    private void loadTargets(String token, int myId) {
        Toast.makeText(this, R.string.msg_loading_chats, Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            // Contacts are added before groups, so the picker lists them in that order, and the
            // user's own id is left out.
            List<Target> targets = new ArrayList<>(); boolean failed = false;
            try {
                for (ApiClient.UserDto u : new ApiClient().getContacts(token))
                    if (u != null && u.id != myId) targets.add(new Target("user", u.id, u.displayName()));
                for (ApiClient.GroupDto g : new ApiClient().getGroups(token))
                    targets.add(new Target("group", g.id, "👥 " + g.name));
            } catch (Exception e) { failed = targets.isEmpty(); }
            // If contacts loaded but the groups call threw, failed stays false and the picker
            // shows the contacts alone. Only an error with nothing loaded counts as failure. The
            // copy into a final local lets the lambda capture it.
            boolean loadFailed = failed;
            main.post(() -> {
                // The activity may have finished while the network calls ran, and a dialog must
                // not be shown on a finishing activity.
                if (isFinishing()) return;
                if (loadFailed || targets.isEmpty()) {
                    Toast.makeText(this, loadFailed ? "Нет связи — не удалось загрузить чаты"
                            : "Пока не с кем поделиться", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                String[] names = new String[targets.size()];
                for (int i = 0; i < targets.size(); i++) names[i] = targets.get(i).name;
                // The names array follows the order of targets, so the clicked index maps straight
                // back to its Target. Both the cancel button and back finish the activity.
                new AlertDialog.Builder(this)
                        .setTitle("Кому отправить?")
                        .setItems(names, (d, which) -> open(targets.get(which)))
                        .setNegativeButton(R.string.cancel, (d, w) -> finish())
                        .setOnCancelListener(d -> finish())
                        .show();
            });
        }, "share-targets").start();
    }

    private void open(Target t) {
        Intent i = new Intent(this, ChatActivity.class);
        // The group marker added in loadTargets is removed for the title. The emoji is a surrogate
        // pair, so the prefix is three chars: two for the emoji plus the space.
        i.putExtra("kind", t.kind).putExtra("id", t.id)
                .putExtra("title", t.name.startsWith("👥 ") ? t.name.substring(3) : t.name);
        if (text != null && !text.isEmpty()) i.putExtra("share_text", text);
        if (!uris.isEmpty()) {
            i.putParcelableArrayListExtra("share_uris", uris);
            // The URIs also go into ClipData because the read grant flag covers URIs in the
            // intent's data and ClipData, not those inside extras.
            ClipData cd = ClipData.newRawUri("share", uris.get(0));
            for (int k = 1; k < uris.size(); k++) cd.addItem(new ClipData.Item(uris.get(k)));
            i.setClipData(cd);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);   // чтобы открыть чужие URI
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
}
