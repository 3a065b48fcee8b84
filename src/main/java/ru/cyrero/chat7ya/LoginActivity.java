/*
 * Handles sign-in and invite-based sign-up, and routes the user onward once a session exists.
 * onCreate first deals with group links and existing sessions, then builds the form; the main
 * button calls attemptLogin or attemptRegister depending on registerMode. Sign-up with a phone
 * number takes two steps: sendRegisterCode posts the form to /register/start and enters codeStage,
 * where the fields are locked, and confirmRegister posts the same fields plus a six-digit code.
 * Sign-up without a phone posts once, through registerWithoutPhone. Each path that gets a token
 * saves it with the user's id and name, then leaves through openFromPushOrChatList.
 */
package ru.cyrero.chat7ya;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Экран входа/регистрации: при успехе сохраняет токен в SessionPrefs и открывает ChatListActivity.
 * Есть переключатель на регистрацию по приглашению.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Log tag, used only by the push-routing message in openFromPushOrChatList.
     */
    private static final String TAG = "7yaFCM";

    private EditText usernameInput;
    private EditText passwordInput;
    private Button loginBtn;
    private ProgressBar progress;
    private TextView errorView;
    private EditText inviteInput;
    private View inviteLabel;
    private View inviteOk;
    private CheckBox agreeBox;
    private CheckBox helpBox;
    private TextView registerToggle;
    private TextView forgotView;
    private TextView forgotLink;
    private EditText phoneInput;
    private View phoneHint;
    /**
     * Controls the wait on the resend link: started with the server's resend_after once a code is
     * sent, and stopped when leaving the code stage, after a successful confirm and in onDestroy.
     */
    private PhoneSms.Countdown countdown;
    private View codeBox;
    private TextView codeSent;
    private EditText codeInput;
    /**
     * True from a successful /register/start until leaveCodeStage; while it is set, the main
     * button and the code field's callback both lead to confirmRegister, and the form fields stay
     * locked.
     */
    boolean codeStage;
    /**
     * Chooses what the main button does and which views are shown; only setRegisterMode writes it.
     */
    private boolean registerMode;
    /**
     * Set when the invite came from the launching link, which hides the invite field and shows the
     * accepted mark instead; onRegisterError clears it when the server rejects that link.
     */
    private boolean inviteFromLink;

    /**
     * One background thread, so login and register requests run one at a time in the order they
     * were submitted; shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Carries results from io back to the UI thread, because views may only be touched there.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ApiClient api = new ApiClient();
    private SessionPrefs session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Сохранённую тему применяем до создания окна.
        AppTheme.apply(this);
        super.onCreate(savedInstanceState);
        applyDarkBars();

        // Created before any branching, because both the group-link handling and the signed-in
        // check read it.
        session = new SessionPrefs(this);
        // Ссылка на группу /g/<код>: код запоминаем в prefs под ключом join.
        // Если уже вошли — сразу дальше, иначе — обычный экран входа.
        try {
            // Any exception in this block is swallowed, so a malformed link still falls through to
            // the normal flow below.
            Uri link = getIntent() == null ? null : getIntent().getData();
            String path = link == null ? null : link.getPath();
            if (path != null && path.startsWith("/g/")) {
                // Takes everything after /g/ with slashes removed: /g/AbC_1234567890xyz/ gives
                // AbC_1234567890xyz, 17 characters, which passes the 16 to 64 check and is stored.
                String code = path.substring(3).replace("/", "");
                if (code.matches("[A-Za-z0-9_-]{16,64}")) {
                    getSharedPreferences("b1194", MODE_PRIVATE).edit()
                            .putString("join", code).apply();
                }
                // With a session, the stored code stays in prefs and the user is routed on at
                // once; without one, execution continues to the login screen.
                if (session.hasSession()) {
                    openFromPushOrChatList();
                    return;
                }
            }
        } catch (Exception ignore) {}
        // Reached by ordinary launches and by links that are not /g/ links; an invite link here
        // only adds the toast, because this branch always routes on without touching the session.
        if (session.hasSession()) {
            // Уже вошли. Если пришли по ссылке-приглашению — объясняем,
            // что она предназначена для нового человека.
            if (!parseInvite(getIntent() != null && getIntent().getData() != null
                    ? getIntent().getData().toString() : null).isEmpty()) {
                Toast.makeText(this,
                        "Вы уже вошли в 7ю. Это приглашение — для нового человека: перешлите ему ссылку.",
                        Toast.LENGTH_LONG).show();
            }
            // Открытие из push-уведомления по-прежнему ведёт в нужный чат.
            openFromPushOrChatList();
            return;
        }

        // The layout is inflated only when there is no session, so on the early-return paths every
        // view field stays null.
        setContentView(R.layout.activity_login);

        usernameInput = findViewById(R.id.login_username);
        passwordInput = findViewById(R.id.login_password);
        loginBtn = findViewById(R.id.login_button);
        progress = findViewById(R.id.login_progress);
        errorView = findViewById(R.id.login_error);
        inviteInput = findViewById(R.id.login_invite);
        inviteLabel = findViewById(R.id.login_invite_label);
        inviteOk = findViewById(R.id.login_invite_ok);
        agreeBox = findViewById(R.id.login_agree);
        registerToggle = findViewById(R.id.login_register_toggle);
        // Starts with the legal text only; updateRegisterButton switches to the SMS wording once a
        // phone number is typed.
        setAgreeText(false);
        // LinkMovementMethod makes the anchors produced by Html.fromHtml clickable inside the
        // checkbox label.
        agreeBox.setMovementMethod(LinkMovementMethod.getInstance());
        agreeBox.setLinkTextColor(AppTheme.accent(this));
        // Галочка «помогать нам стать лучше» создаётся в коде и ставится
        // сразу под agreeBox; по умолчанию снята.
        helpBox = new CheckBox(this);
        helpBox.setText(
                "Помогать нам стать лучше. Зачем: видеть, какими кнопками пользуются, "
                        + "и ставить ваши частые выше. Что уходит: только какие кнопки нажаты "
                        + "и сколько раз — никогда сообщения, чаты или контакты. Можно поменять "
                        + "в любой момент в настройках.");
        // Оформление — как у agreeBox.
        helpBox.setTextColor(agreeBox.getCurrentTextColor());
        // getTextSize returns pixels, so the unit has to be COMPLEX_UNIT_PX; the default sp unit
        // would scale the size a second time.
        helpBox.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, agreeBox.getTextSize());
        helpBox.setChecked(false);
        helpBox.setVisibility(View.GONE);
        // Inserted right after agreeBox in the same parent, so it sits directly below it; if the
        // parent is not a ViewGroup, the box is never attached.
        if (agreeBox.getParent() instanceof ViewGroup) {
            ViewGroup agp = (ViewGroup) agreeBox.getParent();
            int idx = agp.indexOfChild(agreeBox);
            agp.addView(helpBox, idx + 1, agreeBox.getLayoutParams());
        }

        // One button serves both modes, and in register mode attemptRegister passes on to
        // confirmRegister while codeStage is set.
        loginBtn.setOnClickListener(v -> {
            if (registerMode) attemptRegister(); else attemptLogin();
        });
        registerToggle.setOnClickListener(v -> setRegisterMode(!registerMode));

        // «Показать пароль»: переключает поле между скрытым и открытым текстом.
        // Состояние читаем из самого поля; курсор и шрифт сохраняем.
        TextView passwordToggle = findViewById(R.id.login_password_toggle);
        passwordToggle.setOnClickListener(v -> {
            // show is true when the field currently hides its text, so each tap flips it: a hidden
            // password becomes VISIBLE_PASSWORD, and a visible one becomes hidden again.
            boolean show = (passwordInput.getInputType() & android.text.InputType.TYPE_MASK_VARIATION)
                    == android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
            int sel = passwordInput.getSelectionEnd();
            Typeface tf = passwordInput.getTypeface();
            passwordInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | (show ? android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    : android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD));
            // Changing to a password input type can switch the typeface to monospace, so the saved
            // typeface is put back.
            passwordInput.setTypeface(tf);
            // Changing the input type resets the cursor, so the old end position is restored,
            // clamped to the range 0 to length.
            passwordInput.setSelection(Math.max(0, Math.min(sel, passwordInput.length())));
            passwordToggle.setText(show ? R.string.password_hide : R.string.password_show);
        });

        forgotView = findViewById(R.id.login_forgot);
        phoneInput = findViewById(R.id.login_phone);
        phoneHint = findViewById(R.id.login_phone_hint);
        codeBox = findViewById(R.id.login_code_box);
        codeSent = findViewById(R.id.login_code_sent);
        codeInput = findViewById(R.id.login_code);
        countdown = new PhoneSms.Countdown((TextView) findViewById(R.id.login_code_resend));

        // Runs when PhoneSms signals from the code field; it confirms only in the code stage and
        // only while the button is enabled, which setLoading turns off during a request.
        PhoneSms.setupCodeField(codeInput, () -> {
            if (codeStage && loginBtn.isEnabled()) confirmRegister();
        });
        // A resend reuses sendRegisterCode with the current, locked field values, and is ignored
        // until the countdown is over.
        findViewById(R.id.login_code_resend).setOnClickListener(v -> {
            if (!countdown.waiting()) sendRegisterCode();
        });
        // Goes back to step 1 so the number can be edited; leaveCodeStage unlocks the fields
        // before focus is requested.
        findViewById(R.id.login_code_change).setOnClickListener(v -> {
            leaveCodeStage();
            phoneInput.requestFocus();
        });
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Пусто = «зарегистрироваться» (без SMS), номер есть
                // = «получить код» (+ согласие на SMS). Кнопка и надпись
                // согласия переключаются живьём.
                if (registerMode && !codeStage) updateRegisterButton();
            }
        });

        forgotLink = findViewById(R.id.login_forgot_link);
        // The reset dialog starts with the typed name; on success it returns the new credentials,
        // which are written into the form and used at once by attemptLogin.
        forgotLink.setOnClickListener(v -> PhoneSms.showResetDialog(this,
                usernameInput.getText().toString(), (user, pass) -> {
                    usernameInput.setText(user);
                    passwordInput.setText(pass);
                    Toast.makeText(this,
                            "Пароль изменён. На других устройствах нужно будет войти заново.",
                            Toast.LENGTH_LONG).show();
                    attemptLogin();
                }));
        findViewById(R.id.login_open_site).setOnClickListener(v -> openSiteInBrowser());

        // Пришли по ссылке-приглашению .../invite/КОД (или ?invite=КОД) —
        // сразу в режим регистрации с подставленным приглашением и скрытым
        // полем приглашения.
        String fromLink = parseInvite(getIntent() != null && getIntent().getData() != null
                ? getIntent().getData().toString() : null);
        // A non-empty code from the launching link fills the invite field; inviteFromLink is set
        // before setRegisterMode so that the invite field comes up hidden.
        if (!fromLink.isEmpty()) {
            inviteInput.setText(fromLink);
            inviteFromLink = true;
            setRegisterMode(true);
        }
    }

    /** Переключает экран между входом и регистрацией по приглашению. */
    private void setRegisterMode(boolean on) {
        // Set first, because updateRegisterButton and the button's dispatch read it.
        registerMode = on;
        // Switching mode drops any pending SMS code: the countdown stops and the fields unlock.
        if (codeStage) leaveCodeStage();
        showError(null);
        phoneInput.setVisibility(on ? View.VISIBLE : View.GONE);
        phoneHint.setVisibility(on ? View.VISIBLE : View.GONE);
        if (forgotLink != null) forgotLink.setVisibility(on ? View.GONE : View.VISIBLE);
        // Если приглашение подставлено из ссылки — его поле и подпись
        // не показываем, вместо них отметка, что приглашение принято.
        inviteInput.setVisibility(on && !inviteFromLink ? View.VISIBLE : View.GONE);
        if (inviteLabel != null) inviteLabel.setVisibility(on && !inviteFromLink ? View.VISIBLE : View.GONE);
        if (inviteOk != null) inviteOk.setVisibility(on && inviteFromLink ? View.VISIBLE : View.GONE);
        agreeBox.setVisibility(on ? View.VISIBLE : View.GONE);
        // Галочка «помогать стать лучше» видна только при регистрации.
        if (helpBox != null) {
            helpBox.setVisibility(on ? View.VISIBLE : View.GONE);
        }
        // Регистрация: текст кнопки зависит от того, указан ли номер.
        // Вход — обычная кнопка.
        if (on) updateRegisterButton();
        else loginBtn.setText(getString(R.string.login_button));
        registerToggle.setText(on ? "Уже есть аккаунт — войти"
                : "Регистрация по приглашению");
        usernameInput.setHint(on ? "Имя пользователя" : getString(R.string.login_username_hint));
        if (forgotView != null) forgotView.setVisibility(on ? View.GONE : View.VISIBLE);
    }

    /** Номер телефона указан (поле не пустое). */
    private boolean hasPhone() {
        // Whitespace-only input counts as no phone, which matches the trimmed value regFields
        // sends.
        return !phoneInput.getText().toString().trim().isEmpty();
    }

    /**
     * Подпись согласия: ссылки на политику конфиденциальности и
     * пользовательское соглашение; если номер указан — ещё согласие на SMS с кодом.
     */
    private void setAgreeText(boolean withSms) {
        String legal = "Я согласен с <a href=\"https://messenger.example/privacy\">политикой конфиденциальности</a>"
                + " и <a href=\"https://messenger.example/terms\">пользовательским соглашением</a>.";
        // FROM_HTML_MODE_LEGACY turns the two anchors into link spans; the SMS consent sentence is
        // added only when withSms is true.
        agreeBox.setText(Html.fromHtml(
                legal + (withSms
                        ? " Согласен получить SMS с кодом подтверждения от 7я на этот номер. "
                        + "Отказаться можно в любой момент: не запрашивайте код или напишите администратору 7я."
                        : ""),
                Html.FROM_HTML_MODE_LEGACY));
    }

    /**
     * Кнопка в режиме регистрации: с номером — «получить код», без номера —
     * «зарегистрироваться». Заодно обновляем текст согласия.
     */
    private void updateRegisterButton() {
        boolean withPhone = hasPhone();
        loginBtn.setText(withPhone ? "Получить код по SMS" : "Зарегистрироваться");
        setAgreeText(withPhone);
    }

    /**
     * Код приглашения из ссылки вида .../invite/КОД или ...?invite=КОД,
     * либо сам голый код. Пусто — приглашения нет.
     */
    static String parseInvite(String url) {
        // Three cases, in order: the path form /invite/CODE, used only when no invite= appears;
        // the query form invite=CODE; and otherwise the whole trimmed string as a bare code,
        // unless it contains a slash or a space.
        if (url == null) return "";
        String u = url.trim();
        int legacy = u.indexOf("invite=");
        int pathForm = u.indexOf("/invite/");
        if (legacy < 0 && pathForm >= 0) {
            String after = u.substring(pathForm + "/invite/".length());
            int end = after.length();
            // end ends at the earliest stop character found, or stays at the full length if there
            // is none.
            for (char c : new char[]{'/', '?', '&', '#', ' ', '\n'}) {
                int i = after.indexOf(c);
                if (i >= 0 && i < end) end = i;
            }
            return after.substring(0, end).trim();
        } else if (legacy >= 0) {
            u = u.substring(legacy + "invite=".length());
            int end = u.length();
            for (char c : new char[]{'&', '#', ' ', '\n'}) {
                int i = u.indexOf(c);
                if (i >= 0 && i < end) end = i;
            }
            u = u.substring(0, end);
            try { u = URLDecoder.decode(u, "UTF-8"); }
            catch (Exception ignored) {}
        } else if (u.contains("/") || u.contains(" ")) {
            // Не ссылка-приглашение и не голый код — кода нет.
            return "";
        }
        // Reached by the query form after decoding, and by a bare code such as Ab12, which is
        // returned as typed.
        return u.trim();
    }

    /**
     * Регистрация. С номером — через код по SMS, без номера — сразу.
     * Проверяем приглашение, имя, пароль и согласие с правилами.
     */
    private void attemptRegister() {
        // In the code stage the button means confirm, so the step-1 checks are skipped.
        if (codeStage) { confirmRegister(); return; }

        // The field may hold a whole link or a bare code; parseInvite reduces both to the code,
        // and an empty result blocks registration.
        String invite = parseInvite(inviteInput.getText().toString());
        if (invite.isEmpty()) {
            showError("Регистрация только по ссылке-приглашению. "
                    + "Попросите её у того, кто вас зовёт.");
            return;
        }
        if (usernameInput.getText().toString().trim().isEmpty()
                || passwordInput.getText().toString().isEmpty()) {
            showError("Заполните имя пользователя и пароль");
            return;
        }
        // The length counts UTF-16 chars of the untrimmed password, the same value that is sent to
        // the server.
        if (passwordInput.getText().toString().length() < 8) {
            showError("Пароль должен быть не короче 8 символов");
            return;
        }
        if (!agreeBox.isChecked()) {
            showError(hasPhone()
                    ? "Нужно согласие с правилами и на SMS с кодом"
                    : "Нужно согласие с правилами");
            return;
        }
        // Only the phone field decides the path: empty goes to a single /register call, filled
        // goes to the SMS code flow.
        if (!hasPhone()) { registerWithoutPhone(); return; }
        sendRegisterCode();
    }

    /** Регистрация без номера: POST /register, затем обычный вход. */
    void registerWithoutPhone() {
        // Fields are read on the UI thread before io runs; a JSON error ends the attempt silently,
        // before any loading state is set.
        final JSONObject fields;
        try {
            fields = new JSONObject()
                    .put("username", usernameInput.getText().toString().trim())
                    .put("password", passwordInput.getText().toString())
                    .put("invite", parseInvite(inviteInput.getText().toString()))
                    .put("help_improve",
                            helpBox != null && helpBox.isChecked());
        } catch (Exception e) { return; }
        final String username = fields.optString("username");
        final String password = fields.optString("password");

        setLoading(true);
        showError(null);
        io.execute(() -> {
            try {
                // Register, then a normal login with the same trimmed name and raw password; the
                // token comes from api.login, not from the register response.
                api.postJson(null, "/register", fields);
                String token = api.login(username, password);
                ApiClient.UserDto me = api.getMe(token);
                // The session is saved before the theme and push-token steps run.
                session.saveSession(token, me.id, me.username);
                Phonebook.markOfferPending(LoginActivity.this);
                // Тема с сервера, затем регистрация FCM-токена.
                ThemeSync.pullAfterLogin(LoginActivity.this, token);
                FcmRegistrar.ensureRegistered(LoginActivity.this);
                // Loading is cleared on the main thread before routing; openFromPushOrChatList
                // finishes this activity.
                main.post(() -> { setLoading(false); openFromPushOrChatList(); });
            } catch (Exception e) {
                // The message is built on the worker thread and captured; onRegisterError looks at
                // its text to decide whether the invite was rejected.
                String msg = PhoneSms.nice(e, "Не получилось. Попробуйте ещё раз.");
                main.post(() -> { setLoading(false); onRegisterError(msg); });
            }
        });
    }

    /**
     * Both steps build their body here, so /register/start and /register/confirm get the same
     * fields, and the fields are locked in between so the two stay equal.
     */
    private JSONObject regFields() throws JSONException {
        return new JSONObject()
                .put("username", usernameInput.getText().toString().trim())
                .put("password", passwordInput.getText().toString())
                .put("invite", parseInvite(inviteInput.getText().toString()))
                .put("phone", phoneInput.getText().toString().trim())
                .put("consent", agreeBox.isChecked())
                // «Помогать стать лучше» — только если галочка отмечена.
                .put("help_improve",
                        helpBox != null && helpBox.isChecked());
    }

    /** Шаг 1 регистрации: запросить код по SMS. Повторная отправка —
     *  тот же вызов. */
    void sendRegisterCode() {
        final JSONObject fields;
        // A JSON error drops the send silently, with the loading state unchanged.
        try { fields = regFields(); } catch (Exception e) { return; }

        setLoading(true);
        showError(null);
        // The first lambda does the POST with an ApiClient supplied by PhoneSms.async; the second
        // gets its JSON response and the third its error.
        PhoneSms.async(this,
                api -> api.postJson(null, "/register/start", fields),
                resp -> {
                    setLoading(false);
                    // Enters the code stage and locks the fields, so a resend or the confirm step
                    // sends the same data.
                    codeStage = true;
                    lockFields(true);
                    codeSent.setText(PhoneSms.sentText(resp));
                    codeBox.setVisibility(View.VISIBLE);
                    loginBtn.setText("Подтвердить и войти");
                    codeInput.setText("");
                    codeInput.requestFocus();
                    // Waits the server's resend_after seconds, or 60 if the response lacks that
                    // field.
                    countdown.start(resp.optInt("resend_after", 60));
                },
                err -> {
                    setLoading(false);
                    onRegisterError(PhoneSms.nice(err,
                            "Код не ушёл, попробуйте через минуту"));
                });
    }

    /** Шаг 2: код и те же поля, что на шаге 1, затем вход с введёнными
     *  именем и паролем. */
    void confirmRegister() {
        // Takes the digits from the field; anything other than exactly six stops here, before any
        // request.
        String code = PhoneSms.digits(codeInput);
        if (code.length() != 6) {
            showError("Введите 6 цифр из SMS");
            return;
        }
        final JSONObject fields;
        // The same body as step 1, plus code.
        try { fields = regFields().put("code", code); } catch (Exception e) { return; }
        final String username = fields.optString("username");
        final String password = fields.optString("password");

        setLoading(true);
        showError(null);
        io.execute(() -> {
            try {
                api.postJson(null, "/register/confirm", fields);
                String token = api.login(username, password);
                ApiClient.UserDto me = api.getMe(token);
                session.saveSession(token, me.id, me.username);
                Phonebook.markOfferPending(LoginActivity.this);
                // Тема с сервера, затем регистрация FCM-токена.
                ThemeSync.pullAfterLogin(LoginActivity.this, token);
                FcmRegistrar.ensureRegistered(LoginActivity.this);
                main.post(() -> {
                    // The resend countdown is stopped before leaving the screen.
                    countdown.stop();
                    setLoading(false);
                    openFromPushOrChatList();
                });
            } catch (Exception e) {
                String msg = PhoneSms.nice(e, "Не получилось. Попробуйте ещё раз.");
                main.post(() -> { setLoading(false); onRegisterError(msg); });
            }
        });
    }

    /**
     * Ошибка шага 1/2. Если ошибка про ссылку (приглашение не подошло):
     * приглашение из ссылки — открываем поле для ввода приглашения,
     * на шаге кода — возвращаемся к шагу 1.
     */
    private void onRegisterError(String msg) {
        // The server's wording is the only signal: any message that mentions a link counts as a
        // rejected invite.
        boolean stale = msg.contains("Ссылка") || msg.contains("ссылк");
        // Clearing inviteFromLink and calling setRegisterMode again shows the empty invite field
        // and also leaves the code stage; showError comes last because setRegisterMode and
        // leaveCodeStage both clear the error.
        if (stale && inviteFromLink) {
            // Сбрасываем подставленное приглашение и показываем поле для нового.
            inviteFromLink = false;
            inviteInput.setText("");
            setRegisterMode(true);
        } else if (stale && codeStage) {
            // Код с негодным приглашением не поможет — обратно на шаг 1.
            leaveCodeStage();
        }
        showError(msg);
    }

    /** Залочить/отпустить поля на время ввода кода — чтобы «получить снова»
     *  не разошлось с тем, что лежит в полях. */
    private void lockFields(boolean locked) {
        // Fields are made unfocusable rather than disabled, so setLoading's enable and disable
        // around the confirm request does not undo the lock; alpha 0.6 shows the lock.
        for (EditText f : new EditText[]{usernameInput, passwordInput, phoneInput, inviteInput}) {
            f.setFocusable(!locked);
            f.setFocusableInTouchMode(!locked);
            f.setAlpha(locked ? 0.6f : 1f);
        }
        if (helpBox != null) helpBox.setEnabled(!locked);
    }

    /**
     * Undoes step 1: stops the countdown, unlocks the fields, hides the code box, restores the
     * button label for the current mode and clears the error.
     */
    void leaveCodeStage() {
        codeStage = false;
        countdown.stop();
        lockFields(false);
        codeBox.setVisibility(View.GONE);
        if (registerMode) updateRegisterButton();
        else loginBtn.setText(getString(R.string.login_button));
        showError(null);
    }

    /** Системные панели в цвет темы. */
    private void applyDarkBars() {
        // With decor fitting system windows, the content is laid out inside the status and
        // navigation bars; AppTheme.applyBars then colours them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        AppTheme.applyBars(this);
    }

    private void attemptLogin() {
        // The name is trimmed, but the password is used exactly as typed.
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();

        if (username.isEmpty() || password.isEmpty()) {
            showError("Введите логин и пароль");
            return;
        }

        setLoading(true);
        showError(null);

        io.execute(() -> {
            try {
                // The token comes first, then the profile that supplies the id and name stored
                // with it.
                String token = api.login(username, password);
                ApiClient.UserDto me = api.getMe(token);
                session.saveSession(token, me.id, me.username);
                // The child flag is stored first: a child's account gets no phonebook offer.
                KidMode.save(LoginActivity.this, me);
                Phonebook.markOfferPending(LoginActivity.this);
                // Тема с сервера, затем регистрация FCM-токена.
                ThemeSync.pullAfterLogin(LoginActivity.this, token);
                FcmRegistrar.ensureRegistered(LoginActivity.this);
                main.post(() -> {
                    setLoading(false);
                    openFromPushOrChatList();
                });
            } catch (ApiClient.ApiException e) {
                main.post(() -> {
                    setLoading(false);
                    showError(e.getMessage() != null ? e.getMessage() : "Ошибка входа");
                });
            } catch (Exception e) {
                main.post(() -> {
                    setLoading(false);
                    showError("Нет связи с сервером");
                });
            }
        });
    }

    /**
     * Runs on the UI thread at the start and end of each request; a disabled button also keeps the
     * code field's callback from confirming twice.
     */
    private void setLoading(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        loginBtn.setEnabled(!loading);
        usernameInput.setEnabled(!loading);
        passwordInput.setEnabled(!loading);
        if (inviteInput != null) inviteInput.setEnabled(!loading);
        if (phoneInput != null) phoneInput.setEnabled(!loading);
        if (registerToggle != null) registerToggle.setEnabled(!loading);
    }

    /**
     * Both null and empty hide the view, which is how each step clears the previous error before a
     * new request.
     */
    private void showError(String message) {
        if (message == null || message.isEmpty()) {
            errorView.setVisibility(View.GONE);
            errorView.setText("");
        } else {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(message);
        }
    }

    /**
     * Куда идти после входа/регистрации.
     *
     * Если приложение открыли из push-уведомления (extra «url» или «open»),
     * открываем список чатов и поверх него нужный чат. Иначе — список чатов.
     */
    private void openFromPushOrChatList() {
        // The url extra wins; open is read only when url is missing or empty.
        Intent in = getIntent();
        String open = in == null ? null : in.getStringExtra("url");
        if (open == null || open.isEmpty())
                open = in == null ? null : in.getStringExtra("open");
        String title = in == null ? null : in.getStringExtra("title");
        // When parseOpen gives no target, the code falls through to the plain chat list.
        FcmRegistrar.OpenTarget t = FcmRegistrar.parseOpen(open);
        if (t != null) {
            Log.d(TAG, "LoginActivity: routing from push → "
                    + t.kind + ":" + t.id);
            // Сначала список, поверх него чат — «назад» из чата ведёт в список.
            Intent list = new Intent(this, ChatListActivity.class);
            // The list is started first and the chat on top of it, and finish() removes this
            // screen, so back from the chat leads to the list, not to login.
            list.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Intent chat = FcmRegistrar.targetIntent(this, t, title);
            startActivities(new Intent[]{list, chat});
            finish();
            return;
        }
        Intent i = new Intent(this, ChatListActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /** Адрес сайта для кнопки «Открыть сайт». */
    static final String SITE_URL = "https://messenger.example/";

    /** Интент: открыть сайт во внешнем браузере. */
    static Intent siteInBrowserIntent() {
        // CATEGORY_BROWSABLE limits the match to activities that accept browsable links; NEW_TASK
        // lets the intent start from any context.
        Intent i = new Intent(Intent.ACTION_VIEW,
                Uri.parse(SITE_URL));
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    private void openSiteInBrowser() {
        // Если браузера нет — сообщение вместо падения.
        try {
            // startActivity throws ActivityNotFoundException when nothing handles the intent, and
            // that case becomes a toast.
            startActivity(siteInBrowserIntent());
        } catch (Exception e) {
            Toast.makeText(this,
                    "Не нашёлся браузер. Откройте messenger.example вручную",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // countdown is null when onCreate returned early because a session existed, hence the
        // check.
        if (countdown != null) countdown.stop();
        // shutdownNow drops queued tasks and interrupts the one that is running.
        io.shutdownNow();
        super.onDestroy();
    }
}
