/*
 * Builds two two-step SMS dialogs, one that binds and confirms a phone number and one that resets
 * a password, plus helpers for number clean-up, masking and error text. In each dialog the
 * positive button first sends a start request. On success a needCode flag flips, the first input
 * is locked, the hidden code section appears and a Countdown starts from the server's
 * resend_after. After that the same button sends the confirm request. Network calls go through
 * async on a background thread, and their results come back through the shared MAIN handler on the
 * main thread.
 */
package ru.cyrero.chat7ya;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Подтверждение номера телефона по SMS-коду и восстановление пароля через SMS.
 * Телефон проверяется, только если человек сам захотел. Всё работает и без привязанного номера.
 */
final class PhoneSms {
  static final String CONSENT = "Согласен получить SMS с кодом подтверждения от 7я на этот номер. "
      + "Отказаться можно в любой момент: не запрашивайте код или напишите администратору 7я.";
  static final String NEED_CONSENT = "Поставьте галочку «Согласен получить SMS с кодом» — "
      + "без неё код не отправим.";
  static final String NO_NET = "Нет связи с сервером. Проверьте интернет и попробуйте ещё раз.";

  /**
   * Shared by async and every Countdown. Because each Countdown reposts the same tick instance
   * here, removeCallbacks can cancel its chain.
   */
  static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Overwritten by each dialog as it opens. The weak reference does not keep a closed dialog
   * alive.
   */
  static WeakReference<AlertDialog> last;

  /**
   * Call runs on the background thread with a fresh ApiClient, while Ok and Fail run on the main
   * thread after it finishes.
   */
  interface Call { JSONObject run(ApiClient api) throws Exception; }
  interface Ok { void ok(JSONObject response); }
  interface Fail { void fail(Exception error); }
  interface ResetDone { void done(String username, String password); }

  private PhoneSms() {}

  /**
   * Both dialogs refuse to send the start request until this box is checked; the tag marks the
   * view as the consent box.
   */
  static CheckBox consentBox(Activity a) {
    CheckBox box = new CheckBox(a);
    box.setText(CONSENT);
    box.setTextSize(UiPrefs.isLargeText(a) ? 15f : 13f);
    box.setTextColor(AppTheme.res(a, R.color.theme_text_muted));
    box.setButtonTintList(ColorStateList.valueOf(AppTheme.res(a, R.color.theme_primary)));
    box.setTag("sms-consent");
    return box;
  }

  /** Оставляет только цифры и приводит к виду «79XXXXXXXXX». Не мобильный / кривой ввод → null. */
  static String normalize(String raw) {
    // Example: "+7 (912) 345-67-89" gives digits "79123456789", which has 11 digits starting with
    // 7, so the result is "7" + "9123456789". "8 912 345 67 89" ends the same way, and
    // "9123456789" (10 digits starting with 9) gets a leading 7.
    StringBuilder b = new StringBuilder();
    if (raw != null) for (char c : raw.toCharArray()) if (c >= '0' && c <= '9') b.append(c);
    String digits = b.toString();
    String number;
    if (digits.length() == 10 && digits.startsWith("9")) number = "7" + digits;
    else if (digits.length() == 11 && (digits.charAt(0) == '7' || digits.charAt(0) == '8')) number = "7" + digits.substring(1);
    else return null;
    // Only numbers whose second digit is 9 survive, so "84951234567" becomes "74951234567" and
    // then null.
    return number.charAt(1) == '9' ? number : null;
  }

  /** Для показа на экране: «+7 XXX ***‑**‑XX». */
  static String mask(String phone) {
    // A null phone gives an empty string, and any non-null value that is not 11 characters is
    // shown unchanged.
    if (phone == null || phone.length() != 11) return phone == null ? "" : phone;
    // "79123456789" becomes "+7 912 ***‑**‑89"; the non-breaking space and non-breaking hyphens
    // keep the mask on one line.
    return "+7\u00A0" + phone.substring(1, 4) + "\u00A0***\u2011**\u2011" + phone.substring(9);
  }

  /** Текст ошибки для человека. Уже понятные сообщения сервера показываем как есть. */
  static String nice(Exception e, String fallback) {
    // Anything that is not an ApiClient.ApiException, including an exception thrown while building
    // the request JSON, is reported as a lost connection.
    if (!(e instanceof ApiClient.ApiException)) return NO_NET;
    String m = e.getMessage();
    // Raw JSON bodies, empty messages and generic server errors are replaced by the caller's
    // fallback text.
    if (m == null || m.isEmpty() || m.startsWith("[") || m.startsWith("{")
        || m.startsWith("Ошибка сервера")) return fallback;
    // These checks match fragments of the server's own Russian wording, so they stop working if
    // that wording changes.
    if (m.contains("уже использован")) return "Эта ссылка уже использована. Попросите новую.";
    if (m.contains("недействительн")) return "Ссылка недействительна. Попросите новую у того, кто вас зовёт.";
    return m;
  }

  /** Тяжёлое — в фон, результат и ошибку — на главный поток, и только если экран ещё не закрывается. */
  static void async(Activity a, Call call, Ok ok, Fail fail) {
    // Starts a new thread for every call, with no cancellation. The lambdas hold the activity
    // until the request ends, and a finishing activity makes both callbacks silently skip.
    new Thread(() -> {
      try {
        JSONObject response = call.run(new ApiClient());
        MAIN.post(() -> { if (!a.isFinishing()) ok.ok(response); });
      } catch (Exception e) {
        MAIN.post(() -> { if (!a.isFinishing()) fail.fail(e); });
      }
    }, "7ya-sms").start();
  }

  /**
   * Поле под SMS-код: только цифры, шесть, крупно, с разрядкой. На Android 8+ говорим
   * автозаполнению, что это код из SMS.
   */
  static void setupCodeField(EditText f, Runnable onFull) {
    // Letter spacing is applied later in the watcher, so an empty field shows its hint without
    // spacing.
    f.setInputType(InputType.TYPE_CLASS_NUMBER);
    f.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
    f.setGravity(Gravity.CENTER);
    f.setTextSize(24f);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      f.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
      f.setAutofillHints("smsOTPCode");
    }
    f.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}

      @Override public void afterTextChanged(Editable s) {
        // Example: pasting "12-34 56" sets the text to "123456". That setText re-enters this
        // watcher with clean text, which applies spacing and fires onFull, and the early return
        // keeps onFull from firing twice.
        String only = s.toString().replaceAll("\\D", "");
        if (!only.equals(s.toString())) { f.setText(only); f.setSelection(only.length()); return; }
        f.setLetterSpacing(only.isEmpty() ? 0f : 0.3f);
        // Fires every time the text reaches six digits, including after later edits, so callers
        // must cope with repeats.
        if (only.length() == 6 && onFull != null) onFull.run();
      }
    });
  }

  /**
   * Reads the field fresh on each call; the result can be shorter than six digits, and callers
   * check its length.
   */
  static String digits(EditText f) { return f.getText().toString().replaceAll("\\D", ""); }

  /** «Мы отправили SMS с кодом. Код действует N минут.» — из того, что вернул сервер. */
  static String sentText(JSONObject r) {
    // The server message is expected without a final period. Example: {"code_minutes":5} with no
    // message gives "Мы отправили SMS с кодом. Код действует 5 минут.", and a missing code_minutes
    // falls back to 10.
    return r.optString("message", "Мы отправили SMS с кодом")
        + ". Код действует " + r.optInt("code_minutes", 10) + " минут.";
  }

  static TextView text(Activity a, String s, boolean muted, int sp) {
    boolean large = UiPrefs.isLargeText(a);
    // With large text enabled the size grows by 2sp, so 14 becomes 16.
    return Ui.text(a, s, large ? sp + 2 : sp, muted ? R.color.theme_text_muted : R.color.theme_text, false);
  }

  static TextView link(Activity a, String s) {
    TextView t = text(a, s, false, 15);
    t.setTextColor(AppTheme.accent(t.getContext()));
    t.setPadding(Ui.dp(a, 6), Ui.dp(a, 10), Ui.dp(a, 6), Ui.dp(a, 10));
    t.setBackgroundResource(android.R.drawable.list_selector_background);
    return t;
  }

  static void add(Activity a, LinearLayout to, View v, int bottomDp) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Only a bottom margin is set, converted from dp, so the spacing between rows comes from the
    // view above.
    lp.setMargins(0, 0, 0, Ui.dp(a, bottomDp));
    to.addView(v, lp);
  }

  static TextView error(Activity a) {
    TextView t = text(a, "", false, 14);
    // Starts hidden; showErr is the only place here that shows it.
    t.setTextColor(0xFFE05A5A);
    t.setVisibility(View.GONE);
    return t;
  }

  static void showErr(TextView t, String s) {
    t.setText(s == null ? "" : s);
    // A null or empty message both clears the text and hides the view, so no empty gap is left.
    t.setVisibility(s == null || s.isEmpty() ? View.GONE : View.VISIBLE);
  }

  private static AlertDialog dialog(Activity a, LinearLayout content, String ok, String cancel) {
    ScrollView scroll = new ScrollView(a);
    scroll.addView(content);
    // The buttons get null listeners and the dialog is shown before the buttons are fetched,
    // because AlertDialog's getButton returns them only after show. The listeners set later
    // replace the default one, so clicks no longer close the dialog automatically.
    AlertDialog d = new AlertDialog.Builder(a).setView(scroll)
        .setPositiveButton(ok, null).setNegativeButton(cancel, null).create();
    d.show();
    Ui.dialogButtons(d, false);
    return d;
  }

  private static LinearLayout column(Activity a, String title) {
    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setPadding(Ui.dp(a, 20), Ui.dp(a, 16), Ui.dp(a, 20), Ui.dp(a, 4));
    TextView t = Ui.text(a, title, UiPrefs.isLargeText(a) ? 21f : 19f, R.color.theme_text, true);
    t.setPadding(0, 0, 0, Ui.dp(a, 6));
    col.addView(t);
    return col;
  }

  /**
   * Привязка номера: вводим телефон → шлём SMS → вводим код → номер подтверждён.
   * onDone вызывается после успешного подтверждения.
   */
  static AlertDialog showVerifyDialog(Activity a, ApiClient.UserDto me, Runnable onDone) {
    // The session token is read once, when the dialog opens, and every request from this dialog
    // uses it.
    SessionPrefs prefs = new SessionPrefs(a);
    String token = prefs.getToken();
    // me.phone is masked only when the number is verified; mask turns a null number into an empty
    // string.
    boolean verified = me != null && Boolean.TRUE.equals(me.phoneVerified);

    LinearLayout c = column(a, "Подтвердить номер");
    add(a, c, text(a, verified
        ? "Сейчас подтверждён " + mask(me.phone)
            + ". Чтобы сменить номер, введите новый — пришлём SMS с кодом."
        : "Пришлём SMS с кодом. Номер видите только вы. Это по желанию: без него всё работает, как раньше.",
        true, 14), 10);

    EditText phone = Ui.input(a, "Номер телефона", UiPrefs.isLargeText(a));
    phone.setInputType(InputType.TYPE_CLASS_PHONE);
    phone.setText(me != null && me.phone != null ? me.phone.trim() : "");
    add(a, c, phone, 10);

    CheckBox consent = consentBox(a);
    add(a, c, consent, 10);

    LinearLayout codeBox = new LinearLayout(a);
    codeBox.setOrientation(LinearLayout.VERTICAL);
    codeBox.setVisibility(View.GONE);
    TextView sentTo = text(a, "", false, 15);
    add(a, codeBox, sentTo, 8);
    EditText code = Ui.input(a, "Код из SMS", UiPrefs.isLargeText(a));
    add(a, codeBox, code, 4);
    TextView retry = link(a, "");
    TextView change = link(a, "Изменить номер");
    codeBox.addView(retry);
    codeBox.addView(change);
    add(a, c, codeBox, 4);

    TextView err = error(a);
    add(a, c, err, 8);

    AlertDialog d = dialog(a, c, "Получить код по SMS", "Закрыть");
    last = new WeakReference<>(d);
    final Button ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
    final Countdown countdown = new Countdown(retry);
    // A one-element array lets the lambdas below switch the stage.
    final boolean[] needCode = {false}; // первый этап — запросить код, второй — ввести

    final Runnable send = () -> {
      // The trimmed text is sent as typed; checking the number format is left to the server.
      String p = phone.getText().toString().trim();
      if (p.isEmpty()) { showErr(err, "Введите номер телефона"); return; }
      if (!consent.isChecked()) { showErr(err, NEED_CONSENT); return; }
      // Disabling the button blocks duplicate requests, and both callbacks turn it back on.
      ok.setEnabled(false);
      async(a, api -> api.postJson(token, "/me/phone/start", new JSONObject()
              .put("phone", p).put("consent", true)),
          r -> {
            ok.setEnabled(true);
            showErr(err, null);
            needCode[0] = true;
            // The number is locked for the code stage, so confirm sends the same number the code
            // went to.
            phone.setEnabled(false);
            sentTo.setText(sentText(r));
            codeBox.setVisibility(View.VISIBLE);
            ok.setText("Подтвердить");
            code.setText("");
            code.requestFocus();
            // If the server gives no resend_after the wait is 60 seconds, and Countdown also turns
            // a value of zero or less into 60.
            countdown.start(r.optInt("resend_after", 60));
          },
          e -> { ok.setEnabled(true); showErr(err, nice(e, "Код не ушёл, попробуйте через минуту")); });
    };

    final Runnable confirm = () -> {
      String digits = digits(code);
      if (digits.length() != 6) { showErr(err, "Введите 6 цифр из SMS"); return; }
      // The six-digit watcher can call this again while a request is in flight; a disabled button
      // marks that state.
      if (!ok.isEnabled()) return; // уже отправляем — второй код дёргать незачем
      ok.setEnabled(false);
      String p = phone.getText().toString().trim();
      async(a, api -> api.postJson(token, "/me/phone/confirm", new JSONObject()
              .put("phone", p).put("code", digits)),
          r -> {
            countdown.stop();
            // Dismissing also fires the dismiss listener, so the countdown is stopped twice, which
            // does no harm.
            d.dismiss();
            Toast.makeText(a, "Номер подтверждён", Toast.LENGTH_SHORT).show();
            if (onDone != null) onDone.run();
          },
          e -> { ok.setEnabled(true); showErr(err, nice(e, "Не получилось. Попробуйте ещё раз.")); });
    };

    // Как только ввели все шесть цифр — сразу подтверждаем, второй раз жать не надо.
    setupCodeField(code, () -> { if (needCode[0]) confirm.run(); });

    // One button serves both stages, and needCode decides which request it sends.
    ok.setOnClickListener(v -> { if (needCode[0]) confirm.run(); else send.run(); });
    // A resend goes through send, so the consent and empty-number checks apply again, and the
    // locked field keeps the same number.
    retry.setOnClickListener(v -> { if (!countdown.waiting()) send.run(); });
    // Returns to the first stage; the old code stays in its field until a new send succeeds and
    // clears it.
    change.setOnClickListener(v -> {
      countdown.stop();
      needCode[0] = false;
      codeBox.setVisibility(View.GONE);
      phone.setEnabled(true);
      ok.setText("Получить код по SMS");
      showErr(err, null);
      phone.requestFocus();
    });
    // Stops the countdown so that posted ticks stop updating views after the dialog closes.
    d.setOnDismissListener(x -> countdown.stop());
    return d;
  }

  /**
   * Восстановление пароля через SMS: логин или номер → код → новый пароль.
   * onDone получает логин из ответа сервера и новый пароль.
   */
  static AlertDialog showResetDialog(Activity a, String hintWho, ResetDone onDone) {
    LinearLayout c = column(a, "Восстановить пароль");
    add(a, c, text(a, "Код придёт в SMS на номер, который подтверждён в профиле.", true, 14), 10);

    EditText who = Ui.input(a, "Логин или номер телефона", UiPrefs.isLargeText(a));
    who.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    who.setText(hintWho == null ? "" : hintWho.trim());
    add(a, c, who, 10);

    CheckBox consent = consentBox(a);
    add(a, c, consent, 10);

    LinearLayout codeBox = new LinearLayout(a);
    codeBox.setOrientation(LinearLayout.VERTICAL);
    codeBox.setVisibility(View.GONE);
    TextView sentTo = text(a, "", false, 14);
    add(a, codeBox, sentTo, 8);
    EditText code = Ui.input(a, "Код из SMS", UiPrefs.isLargeText(a));
    add(a, codeBox, code, 8);
    EditText pass = Ui.input(a, "Новый пароль (не короче 8 символов)", UiPrefs.isLargeText(a));
    pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    add(a, codeBox, pass, 4);
    TextView retry = link(a, "");
    codeBox.addView(retry);
    add(a, c, codeBox, 4);

    TextView err = error(a);
    add(a, c, err, 8);

    AlertDialog d = dialog(a, c, "Получить код по SMS", "Назад к входу");
    last = new WeakReference<>(d);
    final Button ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
    final Countdown countdown = new Countdown(retry);
    final boolean[] needCode = {false};

    final Runnable send = () -> {
      String w = who.getText().toString().trim();
      if (w.isEmpty()) { showErr(err, "Введите логин или номер телефона"); return; }
      if (!consent.isChecked()) { showErr(err, NEED_CONSENT); return; }
      ok.setEnabled(false);
      // No token is sent, because this runs before login.
      async(a, api -> api.postJson(null, "/password/reset/start", new JSONObject()
              .put("who", w).put("consent", true)),
          r -> {
            ok.setEnabled(true);
            showErr(err, null);
            needCode[0] = true;
            who.setEnabled(false);
            // An empty string is the default here, unlike the verify dialog, so the line stays
            // blank if the server sends no message.
            sentTo.setText(r.optString("message", ""));
            codeBox.setVisibility(View.VISIBLE);
            ok.setText("Сменить пароль");
            code.requestFocus();
            countdown.start(r.optInt("resend_after", 60));
          },
          e -> { ok.setEnabled(true); showErr(err, nice(e, "Не получилось. Попробуйте через минуту.")); });
    };

    final Runnable confirm = () -> {
      String digits = digits(code);
      String p = pass.getText().toString();
      if (digits.length() != 6) { showErr(err, "Введите 6 цифр из SMS"); return; }
      // The eight-character minimum is checked here, and focus moves to the password field so it
      // can be fixed at once.
      if (p.length() < 8) { showErr(err, "Пароль должен быть не короче 8 символов"); pass.requestFocus(); return; }
      // Only the button calls confirm in this dialog, and disabling it is enough to stop a second
      // request.
      ok.setEnabled(false);
      String w = who.getText().toString().trim();
      async(a, api -> api.postJson(null, "/password/reset/confirm", new JSONObject()
              .put("who", w).put("code", digits).put("new_password", p)),
          r -> {
            countdown.stop();
            d.dismiss();
            // The server's username is preferred; if it is missing, the login or number the user
            // typed is passed on together with the new password.
            if (onDone != null) onDone.done(r.optString("username", w), p);
          },
          e -> { ok.setEnabled(true); showErr(err, nice(e, "Не получилось. Попробуйте ещё раз.")); });
    };

    // На шестой цифре переводим курсор в поле нового пароля.
    setupCodeField(code, () -> { if (needCode[0]) pass.requestFocus(); });

    // The same two-stage button logic as the verify dialog, without a way back to edit the login.
    ok.setOnClickListener(v -> { if (needCode[0]) confirm.run(); else send.run(); });
    retry.setOnClickListener(v -> { if (!countdown.waiting()) send.run(); });
    d.setOnDismissListener(x -> countdown.stop());
    return d;
  }

  /**
   * Обратный отсчёт на ссылке «Отправить ещё раз через N с»; время ожидания приходит
   * от сервера в resend_after.
   */
  static final class Countdown {
    /**
     * The link whose text, enabled state and transparency are driven by each tick.
     */
    final TextView link;
    /**
     * Seconds still to show; waiting() depends on it.
     */
    int left;

    Countdown(TextView link) { this.link = link; }

    void start(int seconds) {
      // Stopping first keeps two tick chains from running when start is called again.
      stop();
      left = seconds > 0 ? seconds : 60;
      // The first tick runs at once. For start(3) the link shows 3, then 2, then 1 a second apart,
      // then the resend text. waiting() turns false once "1" is shown, while the link is still
      // disabled.
      tick.run();
    }

    /**
     * Leaves the link's current text and enabled state as they are; only a finishing tick restores
     * them.
     */
    void stop() { MAIN.removeCallbacks(tick); left = 0; }

    boolean waiting() { return left > 0; }

    /**
     * Created once per Countdown and reposted as itself, so the removeCallbacks in stop() matches
     * every pending post.
     */
    private final Runnable tick = new Runnable() {
      @Override public void run() {
        if (left > 0) {
          link.setText("Отправить ещё раз через " + left + " с");
          link.setEnabled(false);
          link.setAlpha(0.6f);
          left--;
          MAIN.postDelayed(this, 1000);
        } else {
          link.setText("Отправить код ещё раз");
          link.setEnabled(true);
          link.setAlpha(1f);
        }
      }
    };
  }
}
