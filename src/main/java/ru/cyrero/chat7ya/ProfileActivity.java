/*
 * Shows and edits the signed-in user's profile. onCreate builds a scrolling form, fills it from
 * the cached profile if there is one, then calls load to fetch fresh data on a background thread.
 * show parses the JSON into me and refreshes every field. saveProfile sends the edited fields
 * through SiteExtras.call. onPicked reads the chosen image, shrinks it with shrinkImage, uploads
 * it and re-reads the profile. Background threads hand results back through the main handler and
 * skip the update once the activity is finishing.
 */
package ru.cyrero.chat7ya;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Свой профиль: имя, день рождения, город, организация, должность, фото и номер телефона.
 * У детского аккаунта имя и день рождения меняют родители.
 */
public class ProfileActivity extends BaseScreen {

    /** Аватар: длинная сторона и размер после сжатия. */
    static final int AVATAR_SIDE = 1024;
    /**
     * 300 * 1024 = 307,200 bytes; shrinkImage lowers JPEG quality step by step to try to fit under
     * this.
     */
    static final int AVATAR_BYTES = 300 * 1024;

    /**
     * The threads started by load and onPicked post their UI updates through this handler, so
     * views are only touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean large, child;
    /**
     * Stays null until show first runs; load shows its error toast only while it is still null,
     * meaning no profile has been displayed yet.
     */
    private ApiClient.UserDto me;
    private FrameLayout avatarBox;
    private EditText first, last, city, org, position;
    private Button birthdayBtn, save, photo;
    private TextView phone;
    /** "yyyy-MM-dd" или null — не указан. */
    private String birthday;

    /**
     * Registered while the activity is being constructed, as the Activity Result API requires;
     * GetContent hands onPicked a null Uri when the user cancels.
     */
    private final ActivityResultLauncher<String> pick = registerForActivityResult(
            new ActivityResultContracts.GetContent(), this::onPicked);

    /**
     * Сжать картинку в JPEG: длинная сторона не больше maxSide, размер не больше maxBytes
     * (качество снижается по шагам). null — брать оригинал: он уже мал, не картинка или GIF
     * (анимацию не портим).
     */
    static byte[] shrinkImage(byte[] bytes, String mime, int maxSide, int maxBytes) throws Exception {
        // Null means the caller uploads the original bytes unchanged, so a GIF keeps its
        // animation.
        if (bytes == null || "image/gif".equalsIgnoreCase(mime)) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        // A bounds-only decode reads the image size without allocating pixels; bytes that are not
        // a decodable image leave the width or height at 0 or less, and the method returns null.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
        int w = o.outWidth, h = o.outHeight;
        if (w <= 0 || h <= 0) return null;
        int side = Math.max(w, h);
        // Both limits are already met, so the original is kept rather than re-encoded.
        if (side <= maxSide && bytes.length <= maxBytes) return null;
        // Грубо уменьшаем при декодировании (степень двойки), точно — масштабом.
        BitmapFactory.Options d = new BitmapFactory.Options();
        d.inSampleSize = 1;
        while (side / (d.inSampleSize * 2) >= maxSide) d.inSampleSize *= 2;
        Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, d);
        if (bm == null) return null;
        int bs = Math.max(bm.getWidth(), bm.getHeight());
        if (bs > maxSide) {
            // Example: a 2000×1500 decode gives k = 0.512 and a 1024×768 result; Math.max(1, …)
            // keeps very thin images at least 1 px wide or tall.
            float k = maxSide / (float) bs;
            Bitmap s = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * k)),
                    Math.max(1, Math.round(bm.getHeight() * k)), true);
            // createScaledBitmap may return the same bitmap, so the source is recycled only when a
            // new one was made.
            if (s != bm) bm.recycle();
            bm = s;
        }
        byte[] out = null;
        // Tries qualities 90, 80, 70, 60, 50 and 40; if even 40 is over maxBytes, the quality-40
        // bytes are returned.
        for (int q = 90; q >= 40; q -= 10) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, q, bos);
            out = bos.toByteArray();
            if (out.length <= maxBytes) break;
        }
        // The bitmap is no longer needed once the JPEG bytes are taken, so its pixel memory is
        // released right away.
        bm.recycle();
        return out;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session, onCreate returns before any view is built.
        if (!requireSession()) return;
        setupScreen("Профиль");
        large = UiPrefs.isLargeText(this);
        child = KidMode.isChild(this);

        ScrollView scroll = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 16);
        col.setPadding(p, Ui.dp(this, 8), p, Ui.dp(this, 24));
        scroll.addView(col);
        content.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        // Child accounts get an explanatory note at the top of the form.
        if (child) col.addView(MoreActivity.muted(this, KidMode.childInfoText(this), large));

        avatarBox = new FrameLayout(this);
        col.addView(avatarBox, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        photo = MoreActivity.chip(this, "Сменить фото", large);
        photo.setTag("profile_photo");
        photo.setOnClickListener(v -> pick.launch("image/*"));
        MoreActivity.addSpaced(col, photo, 8);

        // On a child account KidMode.LOCK is appended to the labels of locked fields; field
        // removes it again for the input hint.
        first = field(col, "Имя" + (child ? KidMode.LOCK : ""), "profile_first");
        last = field(col, "Фамилия" + (child ? KidMode.LOCK : ""), "profile_last");
        col.addView(label("День рождения" + (child ? KidMode.LOCK : "")));
        birthdayBtn = MoreActivity.chip(this, "Выбрать дату", large);
        birthdayBtn.setTag("profile_birthday");
        birthdayBtn.setOnClickListener(v -> pickBirthday());
        col.addView(birthdayBtn, Ui.matchWrap());
        city = field(col, "Город", "profile_city");
        org = field(col, "Организация", "profile_org");
        position = field(col, "Должность", "profile_position");
        // Имя и день рождения ребёнка — только у родителей.
        first.setEnabled(!child);
        last.setEnabled(!child);
        birthdayBtn.setEnabled(!child);

        save = MoreActivity.chip(this, "Сохранить", large);
        save.setTag("profile_save");
        save.setBackground(ThemeChrome.pill(this, AppTheme.accent(this), 14));
        save.setTextColor(AppTheme.onAccent(this));
        save.setOnClickListener(v -> saveProfile());
        MoreActivity.addSpaced(col, save, 16);

        col.addView(label("Телефон"));
        phone = Ui.text(this, "", large ? 18 : 16, R.color.theme_text, false);
        col.addView(phone);
        Button verify = MoreActivity.chip(this, "Подтвердить номер", large);
        verify.setTag("profile_phone");
        verify.setOnClickListener(v -> PhoneSms.showVerifyDialog(this, me, this::load));
        MoreActivity.addSpaced(col, verify, 8);

        // The cached profile fills the form at once; load then overwrites it with the server copy.
        JSONObject cached = SettingsActivity.cachedProfile(this);
        if (cached != null) show(cached);
        load();
    }

    private TextView label(String s) {
        TextView t = MoreActivity.muted(this, s, large);
        t.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 4));
        return t;
    }

    private EditText field(LinearLayout col, String name, String tag) {
        col.addView(label(name));
        // The hint drops the LOCK marker that may have been added to the label.
        EditText e = Ui.input(this, name.replace(KidMode.LOCK, ""), large);
        e.setTag(tag);
        col.addView(e, Ui.matchWrap());
        return e;
    }

    private void load() {
        String token = session.getToken();
        Context app = getApplicationContext();
        // Each successful fetch is cached via SettingsActivity.saveProfile with the application
        // context, so it can be used as the cached profile next time.
        new Thread(() -> {
            try {
                JSONObject raw = api.getMeRaw(token);
                SettingsActivity.saveProfile(app, raw);
                main.post(() -> { if (!isFinishing()) show(raw); });
            } catch (Exception e) {
                // A failed fetch shows a toast only when nothing has been displayed yet; otherwise
                // the cached data stays on screen without a message.
                main.post(() -> { if (!isFinishing() && me == null)
                    Toast.makeText(this, "Нет связи с сервером", Toast.LENGTH_SHORT).show(); });
            }
        }, "7ya-profile").start();
    }

    private void show(JSONObject raw) {
        me = api.parseUserJson(raw);
        // The old avatar view is removed first, so repeated calls to show do not stack avatars.
        avatarBox.removeAllViews();
        avatarBox.addView(Ui.avatar(this, me.displayName(), me.avatarUrl, false, 96));
        first.setText(me.firstName == null ? "" : me.firstName);
        last.setText(me.lastName == null ? "" : me.lastName);
        setBirthday(me.birthday);
        city.setText(me.city == null ? "" : me.city);
        org.setText(me.organization == null ? "" : me.organization);
        position.setText(me.position == null ? "" : me.position);
        // An empty or missing phone shows "Не указан"; otherwise the masked number is shown, and a
        // null phoneVerified counts as not confirmed.
        phone.setText(me.phone == null || me.phone.isEmpty() ? "Не указан"
                : PhoneSms.mask(me.phone) + (Boolean.TRUE.equals(me.phoneVerified)
                        ? " · подтверждён" : " · не подтверждён"));
    }

    private void setBirthday(String b) {
        // An empty string is stored as null, which the button shows as "Выбрать дату" and
        // saveProfile sends as JSON null.
        birthday = b == null || b.isEmpty() ? null : b;
        birthdayBtn.setText(birthday == null ? "Выбрать дату" : Ui.formatBirthday(birthday));
    }

    private void pickBirthday() {
        Calendar c = Calendar.getInstance();
        // With no valid birthday the picker opens on January 1 of the year 30 years ago; month is
        // 0-based for DatePickerDialog, hence m = 0 here and the -1 and +1 around it.
        int y = c.get(Calendar.YEAR) - 30, m = 0, d = 1;
        // The regex check guarantees the fixed substring positions below hold four-, two- and
        // two-digit numbers.
        if (birthday != null && birthday.matches("\\d{4}-\\d{2}-\\d{2}")) {
            y = Integer.parseInt(birthday.substring(0, 4));
            m = Integer.parseInt(birthday.substring(5, 7)) - 1;
            d = Integer.parseInt(birthday.substring(8, 10));
        }
        DatePickerDialog dlg = new DatePickerDialog(this, (v, yy, mm, dd) -> setBirthday(
                String.format(Locale.US, "%04d-%02d-%02d", yy, mm + 1, dd)), y, m, d);
        // Limits the picker to dates up to the current moment.
        dlg.getDatePicker().setMaxDate(c.getTimeInMillis());
        dlg.show();
    }

    private void saveProfile() {
        JSONObject body = new JSONObject();
        try {
            // A child's request omits name and birthday entirely, so only city, organization and
            // position are sent.
            if (!child) {
                body.put("first_name", first.getText().toString().trim());
                body.put("last_name", last.getText().toString().trim());
                body.put("birthday", birthday == null ? JSONObject.NULL : birthday);
            }
            body.put("city", city.getText().toString().trim());
            body.put("organization", org.getText().toString().trim());
            body.put("position", position.getText().toString().trim());
        } catch (Exception ignored) {}
        // On success the returned profile is cached and redrawn; on failure "Не удалось сохранить"
        // is passed as the error text.
        SiteExtras.call(this, (c, t) -> c.updateProfile(t, body), r -> {
            SettingsActivity.saveProfile(this, r);
            show(r);
            Toast.makeText(this, "Сохранено", Toast.LENGTH_SHORT).show();
        }, "Не удалось сохранить");
    }

    /** Выбранное фото: сжать и отправить аватаром. */
    private void onPicked(Uri uri) {
        if (uri == null) return;
        String token = session.getToken();
        Context app = getApplicationContext();
        // The photo button stays disabled until the upload thread posts back, which blocks a
        // second pick meanwhile.
        photo.setEnabled(false);
        new Thread(() -> {
            String err = null;
            JSONObject raw = null;
            try {
                String mime = getContentResolver().getType(uri);
                byte[] bytes;
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[16384];
                    // The loop reads until read returns -1, collecting the whole image in memory.
                    for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
                    bytes = bos.toByteArray();
                }
                byte[] small = shrinkImage(bytes, mime, AVATAR_SIDE, AVATAR_BYTES);
                String name = "avatar.jpg";
                // A shrunk image is always JPEG; otherwise the original's MIME is kept, defaulting
                // to image/jpeg when unknown, and png or gif types get matching file names.
                if (small != null) { bytes = small; mime = "image/jpeg"; }
                else if (mime == null) mime = "image/jpeg";
                else if (mime.endsWith("png")) name = "avatar.png";
                else if (mime.endsWith("gif")) name = "avatar.gif";
                api.uploadAvatar(token, bytes, name, mime);
                // Ответ загрузки — UserDto; полный профиль перечитываем.
                raw = api.getMeRaw(token);
                SettingsActivity.saveProfile(app, raw);
            } catch (ApiClient.ApiException e) {
                err = e.getMessage();
            } catch (Exception e) {
                err = "Не удалось загрузить фото";
            }
            // Effectively final copies so the main-thread lambda can capture the outcome.
            String er = err;
            JSONObject r = raw;
            main.post(() -> {
                if (isFinishing()) return;
                photo.setEnabled(true);
                if (er != null) Toast.makeText(this, er, Toast.LENGTH_LONG).show();
                else show(r);
            });
        }, "7ya-avatar").start();
    }
}
