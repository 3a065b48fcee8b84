/*
 * Keeps two interface preferences in the private SharedPreferences file "7ya_ui": font size as the
 * string "normal" or "large", and the simple-mode flag as a boolean. Each accessor goes through
 * the application context, so any Context works. Setters use apply(), which writes asynchronously
 * while later reads already see the new value. Defaults are normal text and simple mode off.
 */
package ru.cyrero.chat7ya;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.widget.TextView;

/** Локальные настройки интерфейса: размер шрифта и «простой режим». */
final class UiPrefs {

  private static final String PREFS = "7ya_ui";
  private static final String KEY_FONT_SIZE = "font_size"; // "normal" | "large"

  private UiPrefs() {
  }

  static boolean isLargeText(Context context) {
    SharedPreferences p = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Any stored value other than "large" counts as normal.
    return "large".equals(p.getString(KEY_FONT_SIZE, "normal"));
  }

  static void setLargeText(Context context, boolean large) {
    context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putString(KEY_FONT_SIZE, large ? "large" : "normal").apply();
  }

  private static final String KEY_SIMPLE = "simple_mode";

  /** Простой режим: крупные кнопки в диалогах. */
  static boolean isSimple(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getBoolean(KEY_SIMPLE, false);
  }

  static void setSimple(Context context, boolean on) {
    context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putBoolean(KEY_SIMPLE, on).apply();
  }

  /** Размер шрифта TextView в зависимости от режима. */
  static void size(TextView view, boolean large, float normalSp, float largeSp) {
    // A null view is ignored; the caller decides which of the two sizes applies.
    if (view == null) {
      return;
    }
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, large ? largeSp : normalSp);
  }
}
