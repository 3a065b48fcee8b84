package ru.cyrero.chat7ya;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Состояние экранов первого запуска — отдельный SharedPreferences,
 * не трогающий ни сессию, ни телефонную книгу.
 *
 * Здесь только отметки «показывали ли конкретный экран» и миграция для
 * уже установленного приложения, чтобы не задавать вопросы повторно.
 */
final class Notices {

    static final String PREFS = "7ya_notices";

    /**
     * Once this is true, migration never runs again. It is set for fresh installs too.
     */
    private static final String MIGRATED = "migrated_v184";
    private static final String CONTACTS_OFFER_DONE = "contacts_offer_done";
    private static final String FOUND_SHOWN = "found_shown";
    private static final String NOTIF_ASKED = "notif_asked";
    private static final String HELP_IMPROVE_DONE = "help_improve_done";

    private Notices() {}

    static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ── Миграция установленного приложения ──────────────────────────────────

    /**
     * Признаки «уже пользуется»: сохранённая сессия или непустой
     * SharedPreferences из списка ниже.
     */
    static boolean hasExistingData(Context c) {
        Context app = c.getApplicationContext();
        // Any one sign is enough, and a saved session is checked first.
        if (new SessionPrefs(app).hasSession()) return true;
        String[] nonEmpty = {
            "7ya_native_session",
            "7ya_phonebook",
            "7ya_ui",
            "7ya_prefs",
            "ui_usage_b1198",
            "7ya_kids",
            "7ya_pins",
            "7ya_more",
        };
        for (String name : nonEmpty) {
            if (!app.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().isEmpty()) return true;
        }
        return false;
    }

    /**
     * «Обновление», а не первая установка: firstInstallTime и
     * lastUpdateTime пакета различаются.
     */
    static boolean isUpdate(Context c) {
        try {
            PackageInfo pi = packageInfo(c);
            // Equal times mean no update since install. Any error counts as a fresh install.
            return pi != null && pi.firstInstallTime != pi.lastUpdateTime;
        } catch (Exception e) {
            return false;
        }
    }

    private static PackageInfo packageInfo(Context c) throws PackageManager.NameNotFoundException {
        PackageManager pm = c.getApplicationContext().getPackageManager();
        String pkg = c.getApplicationContext().getPackageName();
        // From API 33 the flags overload is used, because the int overload is deprecated there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0));
        }
        return pm.getPackageInfo(pkg, 0);
    }

    /**
     * Однократная миграция: при наличии прежних данных все экраны первого
     * запуска отмечаются как показанные. Повторный вызов миграцию не
     * повторяет.
     */
    static void migrateIfNeeded(Context c) {
        SharedPreferences p = prefs(c);
        // When already migrated, only the permission check is repeated, on every call.
        if (p.getBoolean(MIGRATED, false)) {
            // Разрешение на контакты уже выдано (например, из настроек) —
            // предложение контактов больше не нужно.
            if (Phonebook.hasPermission(c)) markContactsOfferDone(c);
            return;
        }
        boolean existingInstall = hasExistingData(c);
        boolean fullyMigrated = existingInstall || (isUpdate(c) && existingInstall);

        // The flag is stored whether or not old data was found.
        SharedPreferences.Editor e = p.edit().putBoolean(MIGRATED, true);
        if (fullyMigrated) {
            e.putBoolean(CONTACTS_OFFER_DONE, true);
            // Текущее число совпадений считается уже показанным (включая нулевое).
            e.putInt(FOUND_SHOWN, Phonebook.matches(c).size());
            e.putBoolean(NOTIF_ASKED, true);
            e.putBoolean(HELP_IMPROVE_DONE, true);
        }
        // apply writes to disk asynchronously, but the new values are readable through prefs() at
        // once.
        e.apply();
        // Для уже мигрированных пользователей отложенное предложение контактов снимается.
        if (fullyMigrated) Phonebook.dismissPendingOffer(c);
        // A granted contacts permission closes the offer for both new and existing installs.
        if (Phonebook.hasPermission(c)) markContactsOfferDone(c);
    }

    // ── Геттеры/сеттеры отметок ─────────────────────────────────────────────

    static boolean contactsOfferDone(Context c) {
        return prefs(c).getBoolean(CONTACTS_OFFER_DONE, false);
    }

    /** Отмечает предложение контактов как пройденное и снимает отложенное предложение. */
    static void markContactsOfferDone(Context c) {
        prefs(c).edit().putBoolean(CONTACTS_OFFER_DONE, true).apply();
        Phonebook.dismissPendingOffer(c);
    }

    /** -1, пока «Найдено N» ещё не показывали; иначе последнее сохранённое значение. */
    static int foundShown(Context c) {
        // This returns -1 until setFoundShown or migration has stored a value.
        return prefs(c).getInt(FOUND_SHOWN, -1);
    }

    static void setFoundShown(Context c, int v) {
        prefs(c).edit().putInt(FOUND_SHOWN, v).apply();
    }

    static boolean notifAsked(Context c) {
        return prefs(c).getBoolean(NOTIF_ASKED, false);
    }

    static void markNotifAsked(Context c) {
        prefs(c).edit().putBoolean(NOTIF_ASKED, true).apply();
    }

    static boolean helpImproveDone(Context c) {
        return prefs(c).getBoolean(HELP_IMPROVE_DONE, false);
    }

    static void markHelpImproveDone(Context c) {
        prefs(c).edit().putBoolean(HELP_IMPROVE_DONE, true).apply();
    }
}
