package ru.cyrero.chat7ya;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Обновление из Google Play внутри приложения (Play In-App Update) для веб-оболочки.
 * Состояние передаётся странице: {@code window._7yaAppUpdate} и, если страница его
 * объявила, {@code window.onNativeAppUpdate(state)}; кнопка страницы зовёт
 * {@code AndroidBridge.startAppUpdate()}. Гибкое обновление качается в фоне, после
 * загрузки повторный вызов устанавливает его.
 */
final class AppUpdateHelper {

    private static final String TAG = "7yaUpdate";
    /** checkAndRefreshUi зовётся на каждую загрузку страницы и onResume: магазин спрашиваем не чаще раза в минуту. */
    static final long CHECK_EVERY_MS = 60_000L;

    /** Подменяемый в тестах менеджер (FakeAppUpdateManager). */
    static volatile AppUpdateManager managerForTests = null;

    private Activity activity;
    private AppUpdateManager manager;
    private WebView page;
    private AppUpdateInfo info;
    private long checkedAt;

    /** Ход загрузки: при смене статуса — свежее состояние на страницу. */
    private final InstallStateUpdatedListener listener = state -> {
        info = null;
        if (page != null) checkAndRefreshUi(page);
    };

    AppUpdateHelper(Activity a) {
        activity = a;
        try {
            AppUpdateManager m = managerForTests;
            manager = m != null ? m : AppUpdateManagerFactory.create(a.getApplicationContext());
            manager.registerListener(listener);
        } catch (Exception e) {
            // No Play services: the page simply never hears of an update.
            Log.w(TAG, "no update manager", e);
            manager = null;
        }
    }

    /** Спросить состояние обновления и передать его странице (только нашему сайту). */
    void checkAndRefreshUi(WebView wv) {
        if (manager == null || wv == null || !MainActivity.isOwnSiteUrl(wv.getUrl())) return;
        page = wv;
        long now = SystemClock.elapsedRealtime();
        if (info != null && now - checkedAt < CHECK_EVERY_MS) {
            push(info);
            return;
        }
        checkedAt = now;
        manager.getAppUpdateInfo()
                .addOnSuccessListener(i -> {
                    info = i;
                    push(i);
                })
                .addOnFailureListener(e -> Log.w(TAG, "update check failed: " + e.getMessage()));
    }

    /** Запустить обновление: установить скачанное или начать показ диалога Play. */
    void startUpdate(WebView wv) {
        if (manager == null) return;
        if (wv != null) page = wv;
        // A fresh info each time: one AppUpdateInfo starts one flow only.
        manager.getAppUpdateInfo().addOnSuccessListener(i -> {
            info = i;
            AppUpdateManager m = manager;
            Activity a = activity;
            if (m == null || a == null) return;
            if (i.installStatus() == InstallStatus.DOWNLOADED) {
                m.completeUpdate();
                return;
            }
            if (i.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
                    && i.updateAvailability() != UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                return;
            }
            // Гибкое — чат остаётся доступен, пока идёт загрузка; иначе — полноэкранное.
            int type = i.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                    ? AppUpdateType.FLEXIBLE : AppUpdateType.IMMEDIATE;
            if (!i.isUpdateTypeAllowed(type)) return;
            m.startUpdateFlow(i, a, AppUpdateOptions.defaultOptions(type))
                    .addOnFailureListener(e -> Log.w(TAG, "update flow failed: " + e.getMessage()));
        });
    }

    /** Отпустить менеджер, активность и страницу. */
    void shutdown() {
        if (manager != null) {
            try { manager.unregisterListener(listener); } catch (Exception ignored) {}
        }
        manager = null;
        activity = null;
        page = null;
        info = null;
    }

    private void push(AppUpdateInfo i) {
        WebView wv = page;
        if (wv == null || i == null || !MainActivity.isOwnSiteUrl(wv.getUrl())) return;
        boolean downloaded = i.installStatus() == InstallStatus.DOWNLOADED;
        boolean available = downloaded
                || i.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE;
        String state = "{available:" + available
                + ",version:" + i.availableVersionCode()
                + ",status:" + i.installStatus()
                + ",downloaded:" + downloaded + "}";
        wv.evaluateJavascript("(function(){try{var s=" + state + ";window._7yaAppUpdate=s;"
                + "if(typeof window.onNativeAppUpdate==='function')window.onNativeAppUpdate(s);"
                + "}catch(e){}})();", null);
    }
}
