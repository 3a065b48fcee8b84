/*
 * Builds Android views and dialogs in code and formats user data for display. Small factories (dp,
 * text, input, avatar) create widgets styled through AppTheme. showUserProfile puts them into a
 * scrolling AlertDialog whose header and rows come from fullName, formatBirthday and
 * effectiveDayStatus. Day-status text parses an ISO "until" moment with parseLocalIso, hides an
 * expired status and appends a phrase from untilText; userSubtitle reuses this for list captions.
 * dialogButtons only finds buttons once the AlertDialog has been shown, and in simple mode it
 * rebuilds the button bar as a vertical column of bigButton buttons.
 */
package ru.cyrero.chat7ya;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ButtonBarLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class Ui {

  /**
   * Text colour that dialogButtons gives the positive button when the action is marked dangerous;
   * bigButton uses its own, separate fill colour for the same case.
   */
  static final int DANGER = 0xFFE05A5A;

  private Ui() {
  }

  static int dp(Context c, float v) {
    // Adding .5 before truncating rounds to the nearest pixel, e.g. 14dp at density 2.75 gives
    // 38.5 + .5 = 39px rather than 38.
    return (int) (v * c.getResources().getDisplayMetrics().density + .5f);
  }

  static TextView text(Context c, CharSequence s, float sp, int colorRes, boolean bold) {
    TextView t = new TextView(c);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(AppTheme.res(c, colorRes));
    t.setTypeface(AppTheme.font(c, bold ? Typeface.BOLD : Typeface.NORMAL));
    return t;
  }

  static EditText input(Context c, String hint, boolean large) {
    EditText e = new EditText(c);
    e.setHint(hint);
    e.setSingleLine(true);
    e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    e.setTextColor(AppTheme.text(c));
    e.setHintTextColor(AppTheme.muted(c));
    e.setBackgroundResource(R.drawable.bg_input);
    e.setPadding(dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 10));
    e.setTextSize(TypedValue.COMPLEX_UNIT_SP, large ? 18 : 16);
    e.setTypeface(AppTheme.font(c, Typeface.NORMAL));
    return e;
  }

  static void clipOval(View view) {
    view.setOutlineProvider(new ViewOutlineProvider() {
      @Override
      public void getOutline(View v, Outline outline) {
        // Before layout the width and height are 0, so Math.max keeps the oval at least 1×1
        // instead of degenerate.
        outline.setOval(0, 0, Math.max(1, v.getWidth()), Math.max(1, v.getHeight()));
      }
    });
    // Without this the outline only shapes the shadow; clipping makes the image content itself
    // round.
    view.setClipToOutline(true);
  }

  static FrameLayout avatar(Context c, String name, String avatarUrl, boolean group, int sizeDp) {
    FrameLayout box = new FrameLayout(c);
    int size = dp(c, sizeDp);
    box.setLayoutParams(new LinearLayout.LayoutParams(size, size));

    // The letter placeholder is always added first, so it stays underneath and shows wherever the
    // image view draws nothing.
    TextView letter = new TextView(c);
    letter.setGravity(Gravity.CENTER);
    letter.setBackgroundResource(group ? R.drawable.bg_avatar_group : R.drawable.bg_avatar_circle);
    letter.setTextColor(AppTheme.bg(c));
    letter.setTypeface(AppTheme.font(c, Typeface.BOLD));
    // Letter size scales with the avatar, 40% of its dp size, e.g. 64dp gives 25.6sp.
    letter.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeDp * .4f);
    // Null or empty name shows "?"; otherwise the first character, upper-cased in the device
    // locale.
    letter.setText(name == null || name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.getDefault()));
    box.addView(letter, new FrameLayout.LayoutParams(size, size));

    if (avatarUrl != null && !avatarUrl.isEmpty()) {
      ImageView img = new ImageView(c);
      img.setScaleType(ImageView.ScaleType.CENTER_CROP);
      img.setBackgroundResource(R.drawable.bg_avatar_circle);
      clipOval(img);
      box.addView(img, new FrameLayout.LayoutParams(size, size));
      ImageLoader.get().bind(img, avatarUrl, true);
    }
    return box;
  }

  static FrameLayout avatar(Context c, String name, String avatarUrl, boolean group, int sizeDp, int userId) {
    FrameLayout box = avatar(c, name, avatarUrl, group, sizeDp);
    // The online dot is added only for personal avatars with a positive user id that Presence
    // reports as online.
    if (!group && userId > 0 && Presence.isOnline(userId)) {
      View dot = new View(c);
      dot.setBackgroundResource(R.drawable.bg_online_dot);
      // Avatars of 44dp or more get a 12dp dot, smaller ones 10dp, anchored to the bottom-end
      // corner.
      int d = dp(c, sizeDp >= 44 ? 12 : 10);
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(d, d, Gravity.END | Gravity.BOTTOM);
      box.addView(dot, lp);
    }
    return box;
  }

  /**
   * Reverses dash-separated parts: "YYYY-MM-DD" becomes "DD.MM.YYYY" and "MM-DD" becomes "DD.MM";
   * any other part count returns the input unchanged, and null returns "".
   */
  static String formatBirthday(String bd) {
    if (bd == null) {
      return "";
    }
    String[] p = bd.trim().split("-");
    try {
      if (p.length == 3) {
        return p[2] + "." + p[1] + "." + p[0];
      }
      if (p.length == 2) {
        return p[1] + "." + p[0];
      }
    } catch (Exception ignored) {
    }
    return bd;
  }

  private static void row(Context c, LinearLayout parent, String label, String value, boolean large) {
    // Blank values add nothing, so the caller's child count reflects only filled fields.
    if (value == null || value.trim().isEmpty()) {
      return;
    }
    LinearLayout r = new LinearLayout(c);
    r.setOrientation(LinearLayout.VERTICAL);
    r.setPadding(0, dp(c, 8), 0, dp(c, 8));
    r.addView(text(c, label, large ? 14 : 12, R.color.theme_text_muted, false));
    r.addView(text(c, value.trim(), large ? 19 : 16, R.color.theme_text, false));
    parent.addView(r);
  }

  static void showUserProfile(Activity a, ApiClient.UserDto u, Runnable openChat) {
    showUserProfile(a, u, openChat, null, null);
  }

  /** extraLabel/extra — дополнительная кнопка в диалоге профиля. */
  static void showUserProfile(Activity a, ApiClient.UserDto u, Runnable openChat, String extraLabel, Runnable extra) {
    // A finishing activity or missing user shows nothing.
    if (a == null || a.isFinishing() || u == null) {
      return;
    }
    boolean large = UiPrefs.isLargeText(a);
    LinearLayout root = new LinearLayout(a);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(a, 20), dp(a, 16), dp(a, 20), dp(a, 8));

    LinearLayout head = new LinearLayout(a);
    head.setOrientation(LinearLayout.HORIZONTAL);
    head.setGravity(Gravity.CENTER_VERTICAL);
    head.addView(avatar(a, u.displayName(), u.avatarUrl, false, 64));
    LinearLayout names = new LinearLayout(a);
    names.setOrientation(LinearLayout.VERTICAL);
    names.setPadding(dp(a, 14), 0, 0, 0);
    names.addView(text(a, u.displayName(), large ? 21 : 19, R.color.theme_text, true));
    StringBuilder sub = new StringBuilder();
    String full = fullName(u);
    // The login is shown in the subtitle only when a first or last name exists.
    if (!full.isEmpty() && u.username != null && !u.username.isEmpty()) {
      sub.append("логин: ").append(u.username);
    }
    String effStatus = effectiveDayStatus(u);
    if (!effStatus.isEmpty()) {
      if (sub.length() > 0) {
        sub.append(" · ");
      }
      sub.append(effStatus);
    }
    if (sub.length() > 0) {
      names.addView(text(a, sub.toString(), large ? 15 : 13, R.color.theme_text_muted, false));
    }
    head.addView(names);
    root.addView(head);

    LinearLayout body = new LinearLayout(a);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(0, dp(a, 10), 0, 0);
    row(a, body, "Имя", full, large);
    row(a, body, "Город", u.city, large);
    row(a, body, "Организация", u.organization, large);
    row(a, body, "Должность", u.position, large);
    row(a, body, "День рождения", formatBirthday(u.birthday), large);
    row(a, body, "Статус дня", effectiveDayStatus(u), large);
    // Every row was skipped because all fields were blank, so a placeholder line keeps the body
    // from being empty.
    if (body.getChildCount() == 0) {
      body.addView(text(a, "Нет дополнительных данных", large ? 16 : 14, R.color.theme_text_muted, false));
    }
    root.addView(body);

    // Wrapped in a ScrollView so a long profile can scroll on small screens.
    ScrollView scroll = new ScrollView(a);
    scroll.addView(root);
    AlertDialog.Builder b = new AlertDialog.Builder(a).setView(scroll)
      .setNegativeButton("Закрыть", null);
    // Chat and extra buttons appear only when their actions are supplied; the extra button needs
    // both label and action.
    if (openChat != null) {
      b.setPositiveButton("Написать", (d, w) -> openChat.run());
    }
    if (extraLabel != null && extra != null) {
      b.setNeutralButton(extraLabel, (d, w) -> extra.run());
    }
    b.show();
  }

  /** Статус дня с учётом срока «до»: истёкший статус не показывается. */
  static String effectiveDayStatus(ApiClient.UserDto u) {
    if (u == null || u.dayStatus == null || u.dayStatus.trim().isEmpty()) {
      return "";
    }
    if (u.dayStatusUntil != null && !u.dayStatusUntil.isEmpty()) {
      long until = parseLocalIso(u.dayStatusUntil);
      if (until > 0 && until < System.currentTimeMillis()) {
        return "";
      }
      // если в самом статусе уже есть «до/по …» — не дублируем время
      if (until > 0 && !u.dayStatus.matches("(?is).*(^|\\s)(до|по)\\s.*")) {
        return u.dayStatus + " " + untilText(until);
      }
    }
    return u.dayStatus;
  }

  /** «по dd.MM» для 23:59; сегодня — «до HH:mm», иначе «до dd.MM HH:mm». */
  static String untilText(long ms) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(ms);
    Calendar n = Calendar.getInstance();
    if (c.get(Calendar.HOUR_OF_DAY) == 23 && c.get(Calendar.MINUTE) == 59) {
      return "по " + new SimpleDateFormat("dd.MM", Locale.US).format(c.getTime());
    }
    boolean today = c.get(Calendar.YEAR) == n.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == n.get(Calendar.DAY_OF_YEAR);
    return "до " + new SimpleDateFormat(today ? "HH:mm" : "dd.MM HH:mm", Locale.US).format(c.getTime());
  }

  /** ISO-момент → epoch ms. Понимает «…+03:00», «…Z» и наивное «2026-05-17T09:00:00».
   *  Ошибка разбора → 0. */
  static long parseLocalIso(String s) {
    try {
      String t = s.trim();
      if (!t.endsWith("Z") && !t.matches(".*[+-]\\d\\d:?\\d\\d$")) {
        String local = t.replaceAll("\\.\\d+$", "");
        if (local.length() == 16) local = local + ":00";      // yyyy-MM-dd'T'HH:mm → добавляем секунды
        if (local.length() == 10) local = local + "T00:00:00"; // только дата → полночь
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getDefault());        // наивное — локальное время устройства
        return f.parse(local).getTime();
      }
      String zoned;
      if (t.endsWith("Z")) zoned = t.substring(0, t.length() - 1) + "+0000";
      else zoned = t.replaceAll("([+-]\\d\\d):?(\\d\\d)$", "$1$2");
      // Fractional seconds are removed wherever they occur, since the pattern has no millisecond
      // field.
      zoned = zoned.replaceAll("\\.\\d+", "");
      // Length 21 is "yyyy-MM-ddTHH:mm" (16) plus "+hhmm" (5), e.g. "…T09:00+0300" becomes
      // "…T09:00:00+0300".
      if (zoned.length() == 21) zoned = zoned.substring(0, 16) + ":00" + zoned.substring(16); // без секунд → вставляем :00 перед зоной
      return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(zoned).getTime();
    } catch (Exception e) { return 0; }
  }

  /** «yyyy-MM-dd» → «dd.MM». */
  static String birthdayShort(String b) {
    if (b == null || b.isEmpty()) {
      return "";
    }
    String[] p = b.split("-");
    if (p.length == 3) {
      return pad2(p[2]) + "." + pad2(p[1]);
    }
    if (p.length == 2) {
      return pad2(p[1]) + "." + pad2(p[0]);
    }
    return "";
  }

  private static String pad2(String x) {
    // Left-pads to two characters using the tail of "00"+x, e.g. "5" → "005".substring(1) = "05"
    // and "" → "00"; longer strings pass through.
    return x.length() >= 2 ? x : ("00" + x).substring(x.length());
  }

  /** Подпись под именем в списках: статус дня · ДР; если пусто и пользователь в сети — «в сети». */
  static String userSubtitle(ApiClient.UserDto u) {
    // "в сети" is shown only when there is neither a live status nor a birthday to show.
    String s = userSubtitleNoOnline(u);
    if (s.isEmpty() && u != null && Presence.isOnline(u.id)) {
      return "в сети";
    }
    return s;
  }

  /** Подпись без признака онлайн. */
  static String userSubtitleNoOnline(ApiClient.UserDto u) {
    if (u == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    String st = effectiveDayStatus(u);
    if (!st.isEmpty()) {
      sb.append(st);
    }
    String bd = birthdayShort(u.birthday);
    if (!bd.isEmpty()) {
      if (sb.length() > 0) {
        sb.append(" · ");
      }
      sb.append("др ").append(bd);
    }
    return sb.toString();
  }

  /**
   * u must be non-null. First and last name are joined with one space; either may stand alone, and
   * both missing gives "".
   */
  static String fullName(ApiClient.UserDto u) {
    StringBuilder sb = new StringBuilder();
    if (u.firstName != null && !u.firstName.isEmpty()) {
      sb.append(u.firstName);
    }
    if (u.lastName != null && !u.lastName.isEmpty()) {
      if (sb.length() > 0) {
        sb.append(' ');
      }
      sb.append(u.lastName);
    }
    return sb.toString();
  }

  /**
   * Fonts and danger colour are applied in every mode. The column layout happens only in simple
   * mode, and only when both main buttons exist and share one LinearLayout parent; otherwise the
   * dialog is returned as styled so far.
   */
  static AlertDialog dialogButtons(AlertDialog d, boolean danger) {
    if (d == null) {
      return null;
    }
    if (d.getWindow() != null) {
      AppTheme.applyFonts(d.getWindow().getDecorView());
    }
    Context c = d.getContext();
    Button pos = d.getButton(DialogInterface.BUTTON_POSITIVE);
    Button neg = d.getButton(DialogInterface.BUTTON_NEGATIVE);
    if (danger && pos != null) {
      pos.setTextColor(DANGER);
    }
    if (!UiPrefs.isSimple(c) || pos == null || neg == null) {
      return d;
    }
    // в простом режиме собираем кнопки в крупный вертикальный столбик
    if (!(pos.getParent() instanceof LinearLayout) || pos.getParent() != neg.getParent()) {
      return d;
    }
    LinearLayout bar = (LinearLayout) pos.getParent();
    if (bar instanceof ButtonBarLayout) {
      // отключаем автоматическое штабелирование AppCompat — раскладку задаём сами
      ((ButtonBarLayout) bar).setAllowStacking(false);
    }
    // Other bar children, such as the neutral button, are saved before removeAllViews so they can
    // be put back. Only visible Buttons with text return, so spacers and unused buttons drop out.
    List<View> rest = new ArrayList<>();
    for (int i = 0; i < bar.getChildCount(); i++) {
      View v = bar.getChildAt(i);
      if (v != pos && v != neg) {
        rest.add(v);
      }
    }
    bar.removeAllViews();
    bar.setOrientation(LinearLayout.VERTICAL);
    bar.setGravity(Gravity.CENTER_HORIZONTAL);
    bar.setPadding(dp(c, 16), dp(c, 4), dp(c, 16), dp(c, 12));
    boolean large = UiPrefs.isLargeText(c);
    // Cancel goes on top, the confirming button below it, then any extra buttons.
    bar.addView(neg);
    bar.addView(pos);
    for (View v : rest) {
      if (v instanceof Button && v.getVisibility() == View.VISIBLE && ((Button) v).getText().length() > 0) {
        bar.addView(v);
        bigButton((Button) v, false, false, large);
      }
    }
    bigButton(neg, true, false, large);
    bigButton(pos, false, danger, large);
    return d;
  }

  /**
   * Makes a full-width button 58dp tall (64dp with large text) with 14dp rounded corners. Colours
   * come in three schemes: cancel is a bordered surface with normal weight, danger is a red fill
   * with white bold text, and otherwise the accent fill is used.
   */
  static void bigButton(Button b, boolean cancel, boolean danger, boolean large) {
    Context c = b.getContext();
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
      dp(c, large ? 64 : 58));
    lp.setMargins(0, dp(c, 8), 0, 0);
    b.setLayoutParams(lp);
    b.setAllCaps(false);
    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, large ? 20 : 18);
    b.setGravity(Gravity.CENTER);
    GradientDrawable bg = new GradientDrawable();
    bg.setCornerRadius(dp(c, 14));
    if (cancel) {
      bg.setColor(AppTheme.surface2(c));
      bg.setStroke(dp(c, 1), 0x33FFFFFF);
      b.setTextColor(AppTheme.text(c));
    } else if (danger) {
      bg.setColor(0xFFC94A4A);
      b.setTextColor(0xFFFFFFFF);
    } else {
      bg.setColor(AppTheme.accent(c));
      b.setTextColor(AppTheme.onAccent(c));
    }
    b.setBackground(bg);
    b.setTypeface(AppTheme.font(c, cancel ? Typeface.NORMAL : Typeface.BOLD));
    // Both minimum heights are cleared so the theme's button minimum cannot override the fixed
    // height from the layout params.
    b.setMinHeight(0);
    b.setMinimumHeight(0);
  }

  static ViewGroup.LayoutParams matchWrap() {
    // LinearLayout params, so they suit children of a LinearLayout parent.
    return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }
}
