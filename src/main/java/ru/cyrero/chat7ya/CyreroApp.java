package ru.cyrero.chat7ya;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;

public class CyreroApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Миграция до любого активити/сервиса.
        Notices.migrateIfNeeded(this);
        // Локальный журнал действий.
        ActionLog.init(this);
        BugReports.init(this);   // журнал баг-репортов
        CrashReporter.install(this); // необработанное падение → локальный баг-репорт
        MainThreadGuard.install(this); // сторож главного потока
        ApiClient.initUserAgent(this);
        MediaAuth.init(this); // токен к загрузкам медиа — с первого экрана, не только из чата
        // Сеть вернулась — сразу разгребаем отложенную отправку.
        try {
            // Any failure here loses only the network-back trigger. onActivityResumed still kicks
            // pending sends.
            ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                connectivity.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override public void onAvailable(Network network) {
                        PendingSendWorker.onNetworkBack(CyreroApp.this);
                    }
                });
            }
        } catch (Exception ignore) {}
        // Тема, системные бары, шрифты, присутствие и журнал — для каждой Activity.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            /** сколько Activity сейчас «видны» (старт→стоп): 0→1 — приложение стало
             *  на переднем плане, 1→0 — ушло (см. ActionLog.appState). */
            int started;

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) {
                SystemBars.install(activity);
                ThemeChrome.applyPage(activity);
                AppTheme.applyFonts(activity);
                Presence.activityStarted(activity);
                // журнал переходов по экранам и момента ухода в фон/обратно
                ActionLog.screen(true, activity.getClass().getSimpleName());
                // Post-increment compares the old value, so only the first started activity logs
                // "fg" and the network type.
                if (started++ == 0) { ActionLog.appState("fg"); ActionLog.maybeNetType(activity); }
            }
            @Override public void onActivityResumed(Activity activity) {
                // если AppTheme.ensure перехватил Activity — дальше ничего не делаем
                if (AppTheme.ensure(activity)) return;
                AppTheme.applyFonts(activity);
                BugReports.onResume(activity);
                // Pending sends are kicked on every resume, so queued messages go out even without
                // a network change.
                PendingSendWorker.kick(activity);
            }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) {
                Presence.activityStopped();
                ActionLog.screen(false, activity.getClass().getSimpleName());
                // The count never drops below zero, and "bg" is logged whenever it is at zero
                // after a stop.
                if (started > 0) started--;
                if (started == 0) ActionLog.appState("bg");
            }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }
}
