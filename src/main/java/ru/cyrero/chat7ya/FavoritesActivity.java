package ru.cyrero.chat7ya;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Экран «Избранное»: сообщения, отмеченные «В избранное». Показывает локальный
 * снимок из {@link ChatStore}, затем обновляет его с сервера. Тап по пункту
 * открывает чат с прыжком к сообщению.
 */
public class FavoritesActivity extends BaseScreen {

    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout box;
    /** Содержимое последней отрисовки — повторно одно и то же не рисуем. */
    private String shownFp;
    /** Номер последнего запроса — поздний ответ не перетирает свежий. */
    private int loadGen;
    private boolean large;

    /** user_id → имя/аватар и group_id → имя для заголовков и перехода в чат. */
    // The load thread fills them while the main thread reads them, so each is synchronized.
    private final Map<Integer, String> userNames = Collections.synchronizedMap(new HashMap<>());
    private final Map<Integer, String> userAvatars = Collections.synchronizedMap(new HashMap<>());
    private final Map<Integer, String> groupNames = Collections.synchronizedMap(new HashMap<>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session the screen is not built. onResume checks the session again for this
        // reason.
        if (!requireSession()) return;
        setupScreen("Избранное");
        large = UiPrefs.isLargeText(this);
        ScrollView scroll = new ScrollView(this);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 16f), Ui.dp(this, 4f),
                Ui.dp(this, 16f), Ui.dp(this, 24f));
        scroll.addView(box);
        // Zero height with weight 1 lets the scroll fill the space left under the header.
        content.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        // Сначала показываем сохранённый снимок, свежие данные придут поверх.
        String cached = ChatStore.readExtra(this, session.getUserId(), "favorites");
        if (cached != null) {
            // An unparsable snapshot is ignored; the load from onResume fills the screen.
            try {
                render(new JSONArray(cached));
            } catch (Exception ignored) {}
        }
    }

    /** Список перезагружается при каждом возврате на экран. */
    @Override
    protected void onResume() {
        super.onResume();
        if (session == null || !session.hasSession()) return; // без сессии не грузим
        load();
    }

    private void load() {
        String token = session.getToken();
        // The token and user id are read on the main thread before the worker starts. gen marks
        // this request.
        int gen = ++loadGen, me = session.getUserId();
        new Thread(() -> {
            try {
                JSONArray arr = api.getJsonArray(token, "/favorites");
                // Имена контактов и групп; сбой здесь не мешает показать список.
                try {
                    for (ApiClient.UserDto u : api.getContacts(token)) {
                        userNames.put(u.id, u.displayName());
                        userAvatars.put(u.id, u.avatarUrl);
                    }
                    for (ApiClient.GroupDto g : api.getGroups(token)) {
                        groupNames.put(g.id, g.name);
                    }
                } catch (Exception ignored) {}
                // Свежий ответ — в снимок для офлайна.
                ChatStore.writeExtra(getApplicationContext(), me, "favorites", arr.toString());
                main.post(() -> {
                    // Only the latest request may draw. An older response arriving later is
                    // dropped.
                    if (isFinishing() || gen != loadGen) return;
                    render(arr);
                });
            } catch (ApiClient.ApiException e) {
                main.post(() -> {
                    if (isFinishing()) return;
                    // 401 clears the session and restarts the task at the login screen, so Back
                    // cannot return here.
                    if (e.code == 401) {
                        session.clear();
                        Intent i = new Intent(this, LoginActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                    } else {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception ignored) {
                // Нет связи: сообщение показываем, только если экран пуст (нет снимка).
                main.post(() -> {
                    // An existing list, such as the snapshot, stays on screen when the network
                    // fails.
                    if (!isFinishing() && box.getChildCount() == 0)
                        box.addView(MoreActivity.muted(this,
                                "Нет связи с сервером", large));
                });
            }
        }, "7ya-fav").start();
    }

    /** Отрисовка списка — одна и для снимка, и для свежего ответа. */
    private void render(JSONArray arr) {
        // The known group names count too: the cached list drawn before they arrived lacks them.
        String fp = (arr == null ? "" : arr.toString()) + groupNames;
        // Identical JSON text with the same names is not redrawn. An empty box is always redrawn.
        if (fp.equals(shownFp) && box.getChildCount() > 0) return;
        shownFp = fp;
        box.removeAllViews();
        if (arr.length() == 0) {
            box.addView(MoreActivity.muted(this,
                    "Пока нет избранного — в чате нажмите «В избранное» на сообщении.", large));
            return;
        }
        int me = session.getUserId();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject f = arr.optJSONObject(i);
            if (f == null) continue;
            // isNull is checked first because org.json optString turns JSON null into the text
            // "null".
            String txt = f.isNull("content") ? "" : f.optString("content", "");
            if (txt.isEmpty()) txt = f.isNull("file_name") ? "Вложение" : f.optString("file_name", "Вложение");
            // Cut to 100 characters without an ellipsis.
            if (txt.length() > 100) txt = txt.substring(0, 100);
            String who = f.isNull("sender_name") ? "" : f.optString("sender_name", "");
            int mid = f.optInt("message_id", 0);
            int gid = f.isNull("group_id") ? 0 : f.optInt("group_id", 0);
            int sid = f.optInt("sender_id", 0);
            int rid = f.isNull("receiver_id") ? 0 : f.optInt("receiver_id", 0);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackgroundResource(R.drawable.bg_row);
            row.setPadding(Ui.dp(this, 14f), Ui.dp(this, 10f),
                    Ui.dp(this, 14f), Ui.dp(this, 10f));
            row.setMinimumHeight(Ui.dp(this, 56f));
            // The group suffix appears only when the group name is known.
            String where = gid > 0 && groupNames.containsKey(gid)
                    ? " · группа «" + groupNames.get(gid) + "»" : "";
            row.addView(Ui.text(this, who + where, large ? 14f : 12f,
                    R.color.theme_text_muted, false));
            row.addView(Ui.text(this, txt, large ? 18f : 16f, R.color.theme_text, false));
            row.setClickable(true);
            row.setOnClickListener(v -> {
                Intent it = new Intent(this, ChatActivity.class);
                if (gid > 0) {
                    it.putExtra("kind", "group");
                    it.putExtra("id", gid);
                    String gn = groupNames.get(gid);
                    it.putExtra("title", gn != null ? gn : "Группа");
                } else {
                    // Собеседник — другая сторона сообщения.
                    int peer = sid == me ? rid : sid;
                    if (peer <= 0) return; // собеседника нет — переходить некуда
                    it.putExtra("kind", "user");
                    it.putExtra("id", peer);
                    String un = userNames.get(peer);
                    // Title order: known contact name, then "Чат" for one's own message, then the
                    // sender name from the item.
                    it.putExtra("title", un != null ? un : sid == me ? "Чат" : who);
                    it.putExtra("avatar", userAvatars.get(peer));
                }
                // A missing message_id is passed as 0.
                it.putExtra("scroll_to_message", mid);
                startActivity(it);
            });
            MoreActivity.addSpaced(box, row, 8);
        }
    }
}
