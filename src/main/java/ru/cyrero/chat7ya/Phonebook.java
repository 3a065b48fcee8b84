/*
 * Reads the device's contacts and keeps only numbers that normalize to 79XXXXXXXXX. Each kept
 * number becomes a SHA-256 fingerprint, and only these fingerprints are posted in batches to
 * /contacts/phonebook. sync runs on a background thread and stores the returned users as JSON in a
 * private SharedPreferences file, along with the matched fingerprints and a timestamp; it then
 * reports back on the main thread. matches and matchedIds read that stored JSON later. The
 * enabled, offer_pending and last_sync keys in the same file, combined with the
 * contacts-permission check and KidMode, decide when syncIfDue runs and when the consent offer is
 * pending.
 */
package ru.cyrero.chat7ya;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Телефонная книга. Контакты читаются на телефоне, нормализуются в
 * 79XXXXXXXXX (лишнее отбрасывается: 8xxx→7xxx, скобки/дефисы/пробелы убираются),
 * хэшируются SHA-256 — на сервер уходит ТОЛЬКО хэш, имена/номера не покидают
 * телефон.
 * Автосинхронизация — раз в 24 ч (syncIfDue), по умолчанию ВЫКЛ.
 * Недоступно для детского аккаунта.
 */
final class Phonebook {
    /**
     * Only static members, so instances are never created.
     */
    private Phonebook() {}

    /**
     * Bound to the main looper so that sync's callback runs on the UI thread, even though the work
     * happens on its own thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    static final String PREFS = "7ya_phonebook";
    /**
     * Part of every hashed input. Changing it changes every fingerprint this code produces.
     */
    static final String PREFIX = "7ya-phonebook-v1:";
    // хэши уходят пачками до 2000
    static final int PER_CALL = 2000;
    /**
     * Caps read at 6000 distinct numbers, so sync makes at most three calls of PER_CALL hashes
     * each.
     */
    static final int MAX_NUMBERS = 6000;
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms.
     */
    static final long AUTO_EVERY_MS = 24L * 3600 * 1000;   // автосинк раз в сутки

    static final String OFFER_TITLE = "Найти родных в 7я?";
    static final String OFFER_TEXT = "7я сверит номера из вашей телефонной книги с теми, кто подтвердил свой номер в 7я, и покажет их в списке чатов. Кого нет в 7я — сможете пригласить сами.\n\nНа сервер уходят не номера, а их отпечатки, и там ничего не сохраняется.";
    static final String CHILD_TEXT = "В детском аккаунте телефонная книга выключена. Родных добавят родители.";
    static final String LATER_HINT = "Включить можно в Настройках → «Телефонная книга»";

    /** Последнее открытое окно-согласие (guard от дубля). */
    static WeakReference<AlertDialog> lastOffer;

    /**
     * Going through the application context means every caller, whether an activity or a service,
     * reads and writes the same file.
     */
    static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Приводит номер к виду 79XXXXXXXXX; всё остальное — null. */
    static String normalize(String raw) {
        // Non-digits are dropped first, so separators never affect the result. Example: "8 (912)
        // 345-67-89" gives "89123456789" (11 digits, leading 8) and then "79123456789".
        // "9123456789" (10 digits) becomes "79123456789". "74951234567" passes the length test but
        // fails the second-digit check and yields null.
        if (raw == null) return null;
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (ch >= '0' && ch <= '9') d.append(ch);
        }
        String s = d.toString();
        if (s.length() == 10 && s.startsWith("9")) s = "7" + s;
        else if (s.length() == 11 && (s.charAt(0) == '7' || s.charAt(0) == '8')) s = "7" + s.substring(1);
        else return null;
        // оставляем только мобильные РФ: 79…
        if (s.charAt(1) != '9') return null;
        return s;
    }

    /** Отпечаток: SHA-256("7ya-phonebook-v1:" + номер), нижний регистр hex. */
    static String hash(String number) {
        // SHA-256 and UTF-8 are required on every Java platform, so the wrapping RuntimeException
        // is not expected in practice. The output is always 64 lowercase hex characters, because
        // "%02x" prints each byte, negative ones included, as two digits.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] dig = md.digest((PREFIX + number).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : dig) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** 79XXXXXXXXX → +7 9XX XXX-XX-XX. */
    static String pretty(String n) {
        // Any other length, or null, is returned unchanged. Example: "79123456789" becomes "+7 912
        // 345-67-89".
        if (n == null || n.length() != 11) return n;
        return "+7 " + n.substring(1, 4) + " " + n.substring(4, 7) + "-" + n.substring(7, 9) + "-" + n.substring(9);
    }

    static boolean hasPermission(Context c) {
        return ContextCompat.checkSelfPermission(c, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Детский аккаунт — телефонная книга недоступна. */
    static boolean available(Context c) { return !KidMode.isChild(c); }

    static boolean enabled(Context c) {
        SharedPreferences sp = prefs(c);
        // All three must hold, so revoking the permission or switching to a child account turns
        // the feature off without touching the stored flag.
        return sp.getBoolean("enabled", false) && hasPermission(c) && available(c);
    }

    static void setEnabled(Context c, boolean on) {
        // Any explicit choice clears the pending offer. Turning off also removes last_sync, so
        // lastSync reads 0 and the next syncIfDue after re-enabling runs at once.
        SharedPreferences.Editor ed = prefs(c).edit().putBoolean("enabled", on)
                .putBoolean("offer_pending", false);
        if (!on) ed.remove("matches").remove("matched_hashes").remove("last_sync");
        ed.apply();
    }

    /** Запоминает, что предложение включить телефонную книгу ещё ждёт показа. */
    static void markOfferPending(Context c) {
        // Marks only while the offer has not been handled, permission is missing and the account
        // is not a child; otherwise the call does nothing.
        if (!Notices.contactsOfferDone(c) && !hasPermission(c) && available(c))
            prefs(c).edit().putBoolean("offer_pending", true).apply();
    }

    static boolean offerPending(Context c) {
        // Rechecks the same conditions as markOfferPending, plus !enabled. A pending flag set
        // earlier therefore stops counting once permission is granted or the offer is done.
        return !Notices.contactsOfferDone(c) && !hasPermission(c) && available(c)
                && !enabled(c) && prefs(c).getBoolean("offer_pending", false);
    }

    static void dismissPendingOffer(Context c) {
        prefs(c).edit().putBoolean("offer_pending", false).apply();
    }

    static void clear(Context c) { prefs(c).edit().clear().apply(); }

    static long lastSync(Context c) { return prefs(c).getLong("last_sync", 0); }

    /** Контакт с мобильным РФ. */
    static final class Contact {
        final String name, number;
        Contact(String name, String number) { this.name = name; this.number = number; }
    }

    /** Прочитать телефонную книгу (вне основного потока!). Без разрешения — пусто. */
    static List<Contact> read(Context c) {
        // Keyed by normalized number, so each number appears once. Rows are sorted by display
        // name, so the alphabetically first contact keeps a shared number.
        Map<String, Contact> out = new LinkedHashMap<>();
        if (!hasPermission(c)) return new ArrayList<>();
        String[] proj = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER };
        // try-with-resources closes the cursor on every path. Any exception is swallowed and the
        // contacts gathered so far are still returned.
        try (Cursor cur = c.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, proj, null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
            if (cur == null) return new ArrayList<>();
            while (cur.moveToNext()) {
                String number = normalize(cur.getString(1));
                if (number == null || out.containsKey(number)) continue;
                String name = cur.getString(0);
                // A blank or missing display name falls back to the formatted number.
                out.put(number, new Contact(name != null && !name.trim().isEmpty() ? name.trim() : pretty(number), number));
                if (out.size() >= MAX_NUMBERS) break;
            }
        } catch (Exception ignored) {}
        return new ArrayList<>(out.values());
    }

    /** Найденные в 7я: сохранённый список (имя из телефонной книги + аватар). */
    static final class Match {
        int id; String username, name, avatar, contactName;
    }

    static List<Match> matches(Context c) {
        List<Match> r = new ArrayList<>();
        try {
            // A missing key parses as an empty array. On malformed data, entries parsed before the
            // failure are still returned.
            JSONArray a = new JSONArray(prefs(c).getString("matches", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Match m = new Match();
                m.id = o.getInt("id");
                m.username = o.optString("username", "");
                // The name falls back to username, and a JSON null or absent avatar becomes Java
                // null.
                m.name = o.optString("name", m.username);
                m.avatar = o.isNull("avatar") ? null : o.optString("avatar", null);
                m.contactName = o.optString("contact", "");
                r.add(m);
            }
        } catch (Exception ignored) {}
        return r;
    }

    /** id уже найденных пользователей. */
    static Set<Integer> matchedIds(Context c) {
        Set<Integer> s = new HashSet<>();
        for (Match m : matches(c)) s.add(m.id);
        return s;
    }

    interface Done {
        /** count — сколько найдено в 7я; error — текст ошибки или null при успехе. */
        void done(int count, String error);
    }

    /** Синхронизация: читает телефонную книгу → хэши пачками → сервер → найденные. */
    static void sync(Context ctx, Done done) {
        final Context c = ctx.getApplicationContext();
        // The token is read on the calling thread, before the worker starts.
        final String token = new SessionPrefs(c).getToken();
        new Thread(() -> {
            int found = 0; String err = null;
            try {
                List<Contact> book = read(c);
                Map<String, Contact> byHash = new HashMap<>();
                // Distinct numbers give distinct hashes, so byHash maps each sent fingerprint back
                // to its contact.
                for (Contact k : book) byHash.put(hash(k.number), k);
                List<String> all = new ArrayList<>(byHash.keySet());

                JSONArray keep = new JSONArray();      // найденные 7я (с именем и аватаром)
                JSONArray keepHashes = new JSONArray();// свой хэш и все совпавшие хэши
                Set<Integer> seen = new HashSet<>();
                ApiClient api = new ApiClient();

                for (int from = 0; from < all.size() || from == 0; from += PER_CALL) {
                    JSONArray hs = new JSONArray();
                    for (int i = from; i < Math.min(all.size(), from + PER_CALL); i++) hs.put(all.get(i));
                    JSONObject r = api.callJson(token, "POST", "/contacts/phonebook",
                            new JSONObject().put("hashes", hs));
                    String selfHash = r.isNull("self_hash") ? "" : r.optString("self_hash", "");
                    // Collected from every batch response, so the server's own hash is stored
                    // whenever it is reported.
                    if (!selfHash.isEmpty()) keepHashes.put(selfHash);
                    JSONArray ms = r.optJSONArray("matches");
                    for (int i = 0; ms != null && i < ms.length(); i++) {
                        JSONObject m = ms.getJSONObject(i);
                        JSONObject u = m.getJSONObject("user");
                        int id = u.getInt("id");
                        // Every matched hash is kept, even when the user was already seen through
                        // another number.
                        keepHashes.put(m.optString("hash"));
                        // seen spans all batches, so a user found through several numbers is
                        // listed once, with the contact name from the first hit.
                        if (!seen.add(id)) continue;
                        Contact k = byHash.get(m.optString("hash"));
                        String fn = u.isNull("first_name") ? "" : u.optString("first_name", "");
                        String ln = u.isNull("last_name") ? "" : u.optString("last_name", "");
                        String name = (fn + " " + ln).trim();
                        keep.put(new JSONObject()
                                .put("id", id)
                                .put("username", u.optString("username", ""))
                                .put("name", name.isEmpty() ? u.optString("username", "") : name)
                                .put("avatar", u.isNull("avatar_url") ? JSONObject.NULL : u.optString("avatar_url"))
                                .put("contact", k != null ? k.name : ""));
                    }
                    if (all.isEmpty()) break;   // пустая книга — ровно один круг
                }
                found = keep.length();
                // Writes happen only after every batch succeeds. A failure leaves the previous
                // matches and last_sync untouched, so syncIfDue retries on its next call.
                prefs(c).edit().putString("matches", keep.toString())
                        .putString("matched_hashes", keepHashes.toString())
                        .putLong("last_sync", System.currentTimeMillis()).apply();
            } catch (ApiClient.ApiException ae) {
                // The server's message is used when present; otherwise a generic text. Any other
                // exception reports a connection error.
                err = ae.getMessage() != null && !ae.getMessage().isEmpty() ? ae.getMessage()
                        : "Не удалось сверить телефонную книгу";
            } catch (Exception ex) { err = "Ошибка соединения"; }
            final int f = found; final String er = err;
            // Runs on the main thread in every outcome. A null callback is allowed.
            MAIN.post(() -> { if (done != null) done.done(f, er); });
        }, "7ya-phonebook").start();
    }

    /** Авто-сверка — если включено и с прошлой прошло ≥ 24 ч. */
    static void syncIfDue(Context c, Done done) {
        if (!enabled(c)) return;
        // A never-synced or just-disabled state reads lastSync as 0, so the first eligible call
        // always syncs.
        if (System.currentTimeMillis() - lastSync(c) < AUTO_EVERY_MS) return;
        sync(c, done);
    }

    /** Показ согласия через нативное окно. */
    static AlertDialog showOffer(Activity a, Runnable allow) {
        // The offer is recorded as done before the dialog appears, so offerPending turns false
        // even if the user dismisses it.
        Notices.markContactsOfferDone(a);
        AlertDialog last = lastOffer == null ? null : lastOffer.get();
        // Only a previous dialog that is still visible is dismissed, so at most one offer is on
        // screen. The weak reference does not keep a closed dialog or its activity reachable.
        if (last != null && last.isShowing()) {
            try { last.dismiss(); } catch (Exception ignored) {}
        }
        AlertDialog d = new AlertDialog.Builder(a)
                .setTitle(OFFER_TITLE)
                .setMessage(OFFER_TEXT)
                .setPositiveButton("Разрешить", (x, w) -> allow.run())
                .setNegativeButton("Не сейчас", (x, w) -> SiteExtras.toast(a, LATER_HINT))
                .setCancelable(true)
                .show();
        Ui.dialogButtons(d, false);
        lastOffer = new WeakReference<>(d);
        return d;
    }

    /** Текст результата: «Нашлись в 7я из телефонной книги: n» / если никого. */
    static String foundText(int n) {
        // Zero gets the invite hint; any other count is appended to the found message.
        if (n == 0) return "Из телефонной книги в 7я пока никого. Можно пригласить — Настройки → «Телефонная книга».";
        return "Нашлись в 7я из телефонной книги: " + n;
    }
}
