package ru.cyrero.chat7ya;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Общие мелочи экранов: запрос к серверу в фоне с ответом на главном потоке, тост с любого
 * потока и окно «свой статус дня».
 */
final class SiteExtras {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private SiteExtras() {}

    /** Работа с сервером; выполняется в фоне. */
    interface ApiCall { JSONObject run(ApiClient api, String token) throws Exception; }

    /** Успешный ответ; вызывается на главном потоке. */
    interface Ok { void done(JSONObject r); }

    /**
     * fn — в фоновом потоке с токеном сессии; ok — на главном с его результатом. При любой
     * ошибке ok не вызывается, а показывается тост failText (с текстом ответа сервера).
     */
    static void call(Activity a, ApiCall fn, Ok ok, String failText) {
        String token = new SessionPrefs(a).getToken();
        Context app = a.getApplicationContext();
        new Thread(() -> {
            try {
                JSONObject r = fn.run(new ApiClient(), token);
                MAIN.post(() -> {
                    // The screen is gone: its views and callbacks no longer matter.
                    if (a.isDestroyed()) return;
                    if (ok != null) ok.done(r);
                });
            } catch (Exception e) {
                String why = e instanceof ApiClient.ApiException && e.getMessage() != null
                        && !e.getMessage().isEmpty() ? e.getMessage() : "нет связи";
                toast(app, failText + ": " + why);
            }
        }, "7ya-call").start();
    }

    /** Тост с любого потока. */
    static void toast(Context c, String text) {
        if (c == null || text == null) return;
        Context app = c.getApplicationContext();
        Runnable show = () -> Toast.makeText(app, text,
                text.length() > 40 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        if (Looper.myLooper() == Looper.getMainLooper()) show.run(); else MAIN.post(show);
    }

    /**
     * «Свой…» статус дня: текст и срок (без срока или один из пресетов QuickTimes).
     * Пустой текст снимает статус. После сохранения на сервере — onSaved.
     */
    static void showDayStatusDialog(Activity a, String current, Runnable onSaved) {
        boolean large = UiPrefs.isLargeText(a) || UiPrefs.isSimple(a);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(a, 20);
        col.setPadding(p, Ui.dp(a, 8), p, 0);
        android.widget.EditText text = Ui.input(a, "Например: 🏥 у врача", large);
        text.setText(current == null ? "" : current);
        text.setSelection(text.getText().length());
        text.setFilters(new InputFilter[] {new InputFilter.LengthFilter(80)});
        col.addView(text, Ui.matchWrap());
        TextView until = Ui.text(a, "Сколько действует", large ? 16 : 14, R.color.theme_text_muted, false);
        until.setPadding(0, Ui.dp(a, 14), 0, Ui.dp(a, 4));
        col.addView(until);
        RadioGroup times = new RadioGroup(a);
        List<QuickTimes.Opt> opts = QuickTimes.options(Calendar.getInstance());
        for (int i = -1; i < opts.size(); i++) {
            RadioButton rb = new RadioButton(a);
            rb.setId(android.view.View.generateViewId());
            // -1 is "no end"; the others end at the preset's moment.
            rb.setTag(i);
            rb.setText(i < 0 ? "Без срока" : opts.get(i).label + " · " + opts.get(i).sub);
            rb.setTextColor(AppTheme.text(a));
            rb.setTextSize(large ? 18 : 16);
            times.addView(rb);
            if (i < 0) times.check(rb.getId());
        }
        col.addView(times);

        AlertDialog dlg = new AlertDialog.Builder(a)
                .setTitle("Свой статус")
                .setView(col)
                .setPositiveButton("Сохранить", null)
                .setNegativeButton("Отмена", null)
                .show();
        Ui.dialogButtons(dlg, false);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String st = text.getText().toString().trim();
            RadioButton picked = times.findViewById(times.getCheckedRadioButtonId());
            int idx = picked != null ? (Integer) picked.getTag() : -1;
            Long end = st.isEmpty() || idx < 0 ? null : opts.get(idx).at;
            v.setEnabled(false);
            call(a, (api, token) -> {
                JSONObject body = new JSONObject();
                body.put("day_status", st);
                body.put("day_status_until", end != null ? DayStatus.utc(end) : JSONObject.NULL);
                return api.updateProfile(token, body);
            }, r -> {
                dlg.dismiss();
                toast(a, st.isEmpty() ? "Статус снят" : "Статус: " + st);
                if (onSaved != null) onSaved.run();
            }, "Не удалось сохранить статус");
            // The button comes back after a failure; on success the dialog is gone anyway.
            MAIN.postDelayed(() -> v.setEnabled(true), 1500);
        });
    }
}
