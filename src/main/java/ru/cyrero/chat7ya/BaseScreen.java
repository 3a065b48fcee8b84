package ru.cyrero.chat7ya;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Основа экранов с сессией: тема, проверка сессии; простым экранам (альбом, доска, избранное,
 * дети, новая группа, поиск людей) ещё шапка с заголовком и стрелкой «назад», под ней — тело
 * {@link #content}.
 */
abstract class BaseScreen extends AppCompatActivity {

    /** Сессия и клиент — после успешного {@link #requireSession()}; иначе null. */
    protected SessionPrefs session;
    protected ApiClient api;
    /** Вертикальное тело экрана под шапкой; занимает всё оставшееся место. */
    protected LinearLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Тема — до super.onCreate, иначе View получат старый стиль.
        AppTheme.apply(this);
        super.onCreate(savedInstanceState);
    }

    /** Есть сессия — true; нет — на вход (задача с чистого листа) и false, экран закрывается. */
    protected boolean requireSession() {
        SessionPrefs s = new SessionPrefs(this);
        if (s.hasSession()) {
            session = s;
            api = new ApiClient();
            return true;
        }
        Intent i = new Intent(this, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
        return false;
    }

    /** Шапка (support-тулбар, заголовок можно сменить через getSupportActionBar) и тело. */
    protected void setupScreen(String title) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        Toolbar bar = new Toolbar(this);
        bar.setTitleTextColor(AppTheme.text(this));
        root.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        ThemeChrome.styleFloatingHeader(bar);
        setSupportActionBar(bar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (bar.getNavigationIcon() != null) bar.getNavigationIcon().setTint(AppTheme.text(this));

        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        setContentView(root);
        AppTheme.applyFonts(root);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
