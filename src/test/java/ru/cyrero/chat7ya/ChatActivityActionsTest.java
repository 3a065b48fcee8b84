/*
 * Exercises ChatActivity's long-press actions, search, polls, group ownership, backgrounds,
 * reminders, quick replies and the day status. Each test first sends its messages through
 * ApiClient and then opens the chat. The static helpers act on the latest dialog: pick clicks a
 * list item by its label, confirm presses the positive button, byText and byHint find views by
 * text or hint, and tapTile clicks by content description. Results are checked in the rows and
 * adapter views, in the server's store under its lock, and in the events the server pushed to user
 * 2.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Действия с сообщением, поиск, опросы, группа, напоминания, оформление. */
public class ChatActivityActionsTest extends ChatActivityBaseTest {

    /** Пункт списка в последнем диалоге. */
    static void pick(String label) {
        // Compares String.valueOf of each adapter item with the label and clicks the first match
        // with a null view, which still passes that position to the dialog's item listener.
        ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(l.getAdapter().getItem(i)))) { l.performItemClick(null, i, i); return; }
        }
        fail("нет пункта " + label);
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Видимый вид с этим текстом в последнем диалоге. */
    static View byText(Dialog d, String text) {
        ArrayList<View> out = new ArrayList<>();
        // findViewsWithText matches a case-insensitive substring, so the first hit may be a longer
        // text that contains this one; the result is null when nothing matches.
        d.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return out.isEmpty() ? null : out.get(0);
    }

    /**
     * Sent with user 2's token to user 1, so the row in the chat with user 2 belongs to the other
     * member.
     */
    ChatActivity withMessageFromBoris(String text) throws Exception {
        online();
        new ApiClient().sendMessage(boris, 1, null, text);
        return open("user", 2);
    }

    /**
     * Sent with the session's own token to user 2, so the row is the logged-in user's own message,
     * which the edit and delete tests need.
     */
    ChatActivity withOwnMessage(String text) throws Exception {
        online();
        new ApiClient().sendMessage(new SessionPrefs(app).getToken(), 2, null, text);
        return open("user", 2);
    }

    @Test public void deleteReachesServerAndTheOtherMember() throws Exception {
        ChatActivity a = withOwnMessage("старое");
        // Opens the row's action menu, just as a long press would.
        a.onRowLongPress(a.rows.get(0));
        pick("Удалить");
        confirm();
        waitFor(a.rows::isEmpty);
        assertTrue(stored("старое").optBoolean("deleted"));
        boolean told = false;
        // The deletion must also be pushed to user 2 as a message_deleted event.
        for (JSONObject e : server.pushed(2)) told |= "message_deleted".equals(e.optString("type"));
        assertTrue(told);
    }

    @Test public void editReachesServerAndTheOtherMember() throws Exception {
        ChatActivity a = withOwnMessage("в пять");
        a.onRowLongPress(a.rows.get(0));
        pick("Изменить");
        ((EditText) byHint(ShadowDialog.getLatestDialog(), "")).setText("в шесть");
        confirm();
        // stored finds a message by its content, so the new text appearing shows the edit was
        // saved.
        waitFor(() -> stored("в шесть") != null);
        assertTrue(stored("в шесть").optBoolean("edited"));
        // The row's time line marks the message as edited.
        waitFor(() -> ((TextView) a.adapter.getView(0, null, a.list).findViewById(R.id.message_time)).getText().toString().contains("изменено"));
        boolean told = false;
        for (JSONObject e : server.pushed(2)) told |= "message_edited".equals(e.optString("type"))
                && "в шесть".equals(e.getJSONObject("message").optString("content"));
        assertTrue(told);
    }

    @Test public void forwardToAGroup() throws Exception {
        ChatActivity a = withMessageFromBoris("пересылка");
        a.onRowLongPress(a.rows.get(0));
        Dialog menu = ShadowDialog.getLatestDialog();
        pick("Переслать");
        // The group list is a second dialog; waiting for it to replace the menu keeps pick from
        // reading the menu.
        waitFor(() -> ShadowDialog.getLatestDialog() != menu);
        pick("👥 Семья");
        waitFor(() -> {
            // The forwarded copy is a new stored message, so the store grows from one message to
            // two.
            synchronized (server.store) { return server.store.messages.size() == 2; }
        });
        JSONObject copy;
        synchronized (server.store) { copy = server.store.messages.get(1); }
        assertEquals(1, copy.getInt("group_id"));
        // The copy keeps the original sender's name.
        assertEquals("Борис Соколов", copy.getString("forwarded_from_name"));
    }

    @Test public void reactionShowsOnTheRow() throws Exception {
        ChatActivity a = withMessageFromBoris("ура");
        a.onRowLongPress(a.rows.get(0));
        pick("Реакция…");
        pick("👍");
        // reactions maps each emoji to its count.
        waitFor(() -> Integer.valueOf(1).equals(a.rows.get(0).reactions.get("👍")));
        TextView rx = a.adapter.getView(0, null, a.list).findViewById(R.id.message_reactions);
        assertEquals("👍 1", rx.getText().toString());
    }

    @Test public void reactionTakenBackLeavesNoChip() throws Exception {
        WsHub.baseOverride = null; // без сокета: строку правит только ответ сервера
        ChatActivity a = withMessageFromBoris("спасибо");
        for (int i = 0; i < 2; i++) {
            a.onRowLongPress(a.rows.get(0));
            pick("Реакция…");
            pick("🙏");
            // The first tap adds the reaction and the second takes it back, so want is 1 and then
            // 0.
            final int want = 1 - i;
            waitFor(() -> a.rows.get(0).reactions.size() == want);
        }
        TextView rx = a.adapter.getView(0, null, a.list).findViewById(R.id.message_reactions);
        // With no reactions left, the chip view is hidden rather than shown empty.
        assertEquals(View.GONE, rx.getVisibility());
    }

    @Test public void favoriteIsListedByFavorites() throws Exception {
        ChatActivity a = withMessageFromBoris("запомнить");
        a.onRowLongPress(a.rows.get(0));
        pick("В избранное");
        waitFor(() -> {
            // An entry under key 1 in the "favorites" area shows the request was stored.
            synchronized (server.store) { return server.store.<java.util.Map<Integer, List<Integer>>>area("favorites", java.util.HashMap::new).containsKey(1); }
        });
        // FavoritesActivity is built directly and must list the saved message.
        FavoritesActivity f = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        waitFor(() -> byText(f, "запомнить") != null);
    }

    private static View byText(android.app.Activity act, String text) {
        ArrayList<View> out = new ArrayList<>();
        act.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return out.isEmpty() ? null : out.get(0);
    }

    @Test public void reminderArmsAnAlarmAndItsCardIsDone() throws Exception {
        ChatActivity a = withMessageFromBoris("позвонить маме");
        a.onRowLongPress(a.rows.get(0));
        pick("Напомнить");
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((View) byText(sheet, "Через час").getParent()).performClick();
        AlarmManager am = app.getSystemService(AlarmManager.class);
        // The reminder is armed as an AlarmManager alarm.
        waitFor(() -> shadowOf(am).getNextScheduledAlarm() != null);
        // The reminder card goes to the group whose id FavSlot.gid returns; a positive id means
        // that group exists.
        int fav = FavSlot.gid(app);
        assertTrue(fav > 0);
        // The first chat is closed before the group chat holding the card opens.
        ctl.pause().stop().destroy();
        ChatActivity card = open("group", fav);
        assertTrue(card.rows.get(0).content.startsWith("⏰"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); // карточки грузятся пачкой
        waitFor(() -> byText(card, "Готово ✓") != null && byText(card, "Готово ✓").isShown());
        byText(card, "Готово ✓").performClick();
        // Tapping the done button replaces it with the done label.
        waitFor(() -> byText(card, "✓ Готово") != null);
    }

    @Test public void searchFindsTwoMessages() throws Exception {
        online();
        // Two of the three messages contain the word in different letter case, and found must hold
        // exactly those two.
        for (String t : new String[] { "купить хлеб", "погода", "Хлеб свежий" }) new ApiClient().sendMessage(boris, 1, null, t);
        ChatActivity a = open("user", 2);
        a.openSearch();
        a.runSearch("хлеб", false);
        waitFor(() -> a.found.size() == 2);
    }

    @Test public void pollIsCreated() throws Exception {
        online();
        ChatActivity a = open("group", 1);
        a.openPollDialog();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText q = (EditText) byHint(d, "Вопрос");
        q.setText("Куда едем?");
        ((EditText) byHint(d, "Вариант 1")).setText("На дачу");
        ((EditText) byHint(d, "Вариант 2")).setText("В город");
        confirm();
        waitFor(() -> a.rows.size() == 1 && a.rows.get(0).poll != null);
        // A poll is stored as a message whose file name is __poll__.
        assertEquals("__poll__", stored("Куда едем?").getString("file_name"));
        assertEquals(2, a.rows.get(0).poll.getJSONArray("options").length());
        // The row shows the question once, in the poll box, which is not squeezed to the time's width.
        View row = a.adapter.getView(0, null, a.list);
        // Measured at an exact width of 1080 px with an unspecified height, so the poll box's
        // width can be compared with its title's width.
        row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        assertEquals(View.GONE, row.findViewById(R.id.message_text).getVisibility());
        android.view.ViewGroup box = row.findViewWithTag(ChatActivity.POLL_TAG);
        TextView title = (TextView) box.getChildAt(0);
        // The box must be at least as wide as the title text needs on a single line.
        assertTrue(box.getMeasuredWidth() >= android.text.Layout.getDesiredWidth(title.getText(), title.getPaint()));
    }

    @Test public void pollWithTheSwitchOnIsMultiple() throws Exception {
        online();
        ChatActivity a = open("group", 1);
        a.openPollDialog();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) byHint(d, "Вопрос")).setText("Что купить?");
        ((EditText) byHint(d, "Вариант 1")).setText("Сыр");
        ((EditText) byHint(d, "Вариант 2")).setText("Хлеб");
        // Clicking the view with this label turns on multiple choice.
        byText(d, "Можно выбрать несколько").performClick();
        confirm();
        waitFor(() -> stored("Что купить?") != null);
        assertTrue(stored("Что купить?").getJSONObject("poll").getBoolean("multiple"));
    }

    @Test public void searchPagesPastOtherChatsHits() throws Exception {
        online();
        new ApiClient().sendMessage(boris, 1, null, "Ключи от гаража у соседа");
        // Fifty more messages from user 3 to user 1 also match, and found must hold only the one
        // hit from this chat, so the search has to page past the others.
        for (int i = 0; i < 50; i++) new ApiClient().sendMessage(server.tokenFor(3), 1, null, "ключи " + i);
        ChatActivity a = open("user", 2);
        a.openSearch();
        a.runSearch("ключи", false);
        waitFor(() -> a.found.size() == 1);
        assertEquals("Ключи от гаража у соседа", a.found.get(0).content);
    }

    static View byHint(Dialog d, String hint) {
        return find(d.getWindow().getDecorView(), hint);
    }

    private static View find(View v, String hint) {
        // Depth-first walk that returns the first EditText whose hint equals the given text, or
        // null.
        if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint())) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), hint);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test public void ownerHandsOverTheGroup() throws Exception {
        online();
        ChatActivity a = open("group", 1);
        // group is filled in asynchronously, and showMembers needs it.
        waitFor(() -> a.group != null);
        a.showMembers();
        pick("Борис Соколов");
        pick("Передать владение");
        confirm();
        waitFor(() -> {
            // Ownership has passed to user 2, seen in the stored group's created_by.
            synchronized (server.store) { return server.store.groups.get(1).optInt("created_by") == 2; }
        });
    }

    @Test public void backgroundForEveryoneReachesTheOtherMember() throws Exception {
        online();
        ChatActivity a = open("group", 1);
        a.chatBg.openSheet();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The test waits until the for-everyone option is enabled before clicking it.
        waitFor(() -> byText(sheet, "Для всех в чате").isEnabled());
        byText(sheet, "Для всех в чате").performClick();
        ((View) byText(sheet, "Небо").getParent()).performClick();
        waitFor(() -> {
            for (JSONObject e : server.pushed(2)) if ("bg_updated".equals(e.optString("type"))) return true;
            return false;
        });
        JSONObject got = null;
        for (JSONObject e : server.pushed(2)) if ("bg_updated".equals(e.optString("type"))) got = e;
        // scope "all" and chat_id 1 tell the other member that the background applies to the whole
        // group.
        assertEquals("all", got.getString("scope"));
        assertEquals(1, got.getInt("chat_id"));
    }

    @Test public void closingTheChatRightAfterTheDimSliderMovesDoesNotCrash() throws Exception {
        online();
        ChatActivity a = open("group", 1);
        a.chatBg.openSheet();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((View) byText(sheet, "Небо").getParent()).performClick();
        // The chosen background is saved in prefs "bg1" under key group:1.
        waitFor(() -> app.getSharedPreferences("bg1", 0).contains("group:1"));
        ArrayList<View> out = new ArrayList<>();
        sheet.getWindow().getDecorView().findViewsWithText(out, "Приглушить фон", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // A DPAD_RIGHT key press moves the dim slider by one step.
        out.get(0).onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_RIGHT, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
        ctl.pause().stop().destroy();
        ctl = null;
        // The chat is destroyed right after the slider moves, and then a second of delayed work
        // runs; the test passes if nothing throws.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test public void quickReplyChipAnswersAQuestion() throws Exception {
        online();
        QuickReplies.forget(app); // static state of earlier tests
        // Quick replies are switched on through the API before the chat opens.
        new ApiClient().callJson(new SessionPrefs(app).getToken(), "PUT", "/me/quick-replies", new JSONObject().put("enabled", true));
        new ApiClient().sendMessage(boris, 1, null, "Приедешь?");
        ChatActivity a = open("user", 2);
        android.widget.LinearLayout chips = a.findViewById(R.id.chat_qr_chips);
        // Chips exist for the question, and the row holding them is visible.
        waitFor(() -> chips.getChildCount() > 0 && ((View) chips.getParent()).isShown());
        chips.getChildAt(0).performClick();
        // Tapping the first chip sends its text, QuickReplyDefaults.CHIPS[0], as a message.
        waitFor(() -> stored(QuickReplyDefaults.CHIPS[0]) != null);
    }

    /** Плитка статуса в окне выбора — по её описанию. */
    static void tapTile(Dialog d, String desc) {
        ArrayList<View> out = new ArrayList<>();
        // Tiles are matched by content description, not by text.
        d.getWindow().getDecorView().findViewsWithText(out, desc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        out.get(0).performClick();
    }

    @Test public void aStatusToldToTheGroupShowsAsItsLineForAnotherMemberAndNotTwiceIn5Minutes() throws Exception {
        online();
        ChatListActivity list = start(ChatListActivity.class, null);
        ArrayList<View> chips = new ArrayList<>();
        // The status chip is the toolbar view whose text contains " ▾".
        list.findViewById(R.id.chat_list_toolbar).findViewsWithText(chips, " ▾", View.FIND_VIEWS_WITH_TEXT);
        TextView chip = (TextView) chips.get(0);
        waitFor(() -> "Статус ▾".equals(chip.getText().toString())); // DayStatus.refresh has had its GET /me
        chip.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        waitFor(() -> byText(d, "Сообщить в «Семья»") != null);
        // Turning on every switch in the dialog lets the status also be told to the group.
        for (View v : d.getWindow().getDecorView().getTouchables()) if (v instanceof Switch) v.performClick();
        tapTile(d, "Я дома, сейчас");
        waitFor(() -> "🏠 Статус поставлен, сообщил в группу".equals(ShadowToast.getTextOfLatestToast()));

        chip.performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        waitFor(() -> byText(again, "Сообщить в «Семья»") != null);
        tapTile(again, "В магазине, на 1 час");
        // A second status within 5 minutes is not posted to the group, and the toast says so.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("не чаще раза в 5 минут"));

        // Борис открывает «Семью»: строка статуса Анны — одна, своей пилюлей.
        new SessionPrefs(app).saveSession(boris, 2, "boris");
        // The session switches to user 2 before group 1 opens.
        ChatActivity b = open("group", 1);
        // Only one row: the second status never reached the group.
        assertEquals(1, b.rows.size());
        View row = b.adapter.getView(0, null, b.list);
        assertEquals("st1", row.getTag());
        // The row is tagged st1, and its shown text starts with the sender's name and the status.
        assertTrue(ShownText.of(row).startsWith("Анна Соколова: 🏠 дома"));
    }

    @Test public void aStatusLineGoesToTheGroupChosenInTheDialog() throws Exception {
        online();
        // A second group that includes user 2 gives the dialog a choice besides the default group.
        int dacha = new ApiClient().callJson(new SessionPrefs(app).getToken(), "POST", "/groups",
                new JSONObject().put("name", "Дача").put("member_ids", new org.json.JSONArray().put(2))).getInt("id");
        ChatListActivity list = start(ChatListActivity.class, null);
        ArrayList<View> chips = new ArrayList<>();
        list.findViewById(R.id.chat_list_toolbar).findViewsWithText(chips, " ▾", View.FIND_VIEWS_WITH_TEXT);
        TextView chip = (TextView) chips.get(0);
        waitFor(() -> "Статус ▾".equals(chip.getText().toString()));
        chip.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        waitFor(() -> byText(d, "Группа: Семья ▾") != null);
        byText(d, "Группа: Семья ▾").performClick();
        android.app.AlertDialog where = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The new group is picked at the index of its label among the dialog's items.
        shadowOf(where).clickOnItem(java.util.Arrays.asList(shadowOf(where).getItems()).indexOf("Дача"));
        for (View v : d.getWindow().getDecorView().getTouchables()) if (v instanceof Switch) v.performClick();
        tapTile(d, "Я дома, сейчас");
        waitFor(() -> "🏠 Статус поставлен, сообщил в группу".equals(ShadowToast.getTextOfLatestToast()));
        int to = 0;
        synchronized (server.store) {
            // The status message is the one whose file name is DayStatus.FILE, and its group_id
            // shows which group it went to.
            for (JSONObject m : server.store.messages) if (DayStatus.FILE.equals(m.optString("file_name"))) to = m.optInt("group_id");
        }
        assertEquals(dacha, to);
    }
}
