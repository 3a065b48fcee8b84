/*
 * Keeps the app in the foreground, with an ongoing low-priority notification, while a voice
 * message is being recorded. start launches the service through startForegroundService and may
 * pass an Intent back to the chat. onStartCommand creates the channel if needed, builds the
 * notification whose tap reopens that chat, and promotes the service to foreground with the
 * microphone type. stop ends the service, and it also calls stopSelf when promotion fails.
 */
package ru.cyrero.chat7ya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Foreground-сервис на время записи голосового. Пока он жив, процесс
 * в foreground, и запись не прерывается, когда пользователь вышел из чата.
 * Доступ к микрофону из фона держим через FGS type=microphone.
 */
public class VoiceRecordService extends Service {

    static final String CHANNEL = "voice_rec";
    /**
     * Also used as the PendingIntent request code.
     */
    static final int NOTIF_ID = 7168;
    static final String EXTRA_BACK = "back";

    static void start(Context ctx, Intent backToChat) {
        try {
            Intent i = new Intent(ctx, VoiceRecordService.class);
            if (backToChat != null) i.putExtra(EXTRA_BACK, backToChat);
            // On Android 8 and later, startForegroundService requires the service to call
            // startForeground soon; onStartCommand does so on every start.
            ContextCompat.startForegroundService(ctx, i);
        } catch (Exception e) {
            // Failures are recorded and not rethrown, so a failed start does not throw into the
            // recording code.
            CrashReporter.note(ctx, "voice-fgs-start", e);
        }
    }

    static void stop(Context ctx) {
        try {
            ctx.stopService(new Intent(ctx, VoiceRecordService.class));
        } catch (Exception ignored) {}
    }

    /**
     * This is a started-only service; binding returns null.
     */
    @Override
    public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // The channel is created on the first start only; later starts find it and skip
            // creation.
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "Запись голосового",
                        NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_message)
                .setContentTitle("Идёт запись голосового")
                .setContentText("Нажмите, чтобы вернуться в чат")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        Intent back = i != null ? i.getParcelableExtra(EXTRA_BACK) : null;
        if (back != null) {
            // These flags bring an existing chat activity forward instead of stacking a new copy.
            back.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with the same
            // request code; FLAG_IMMUTABLE is required for PendingIntents from Android 12.
            b.setContentIntent(PendingIntent.getActivity(this, NOTIF_ID, back,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Notification n = b.build();
        try {
            // Тип foreground-сервиса «микрофон» задаём только с Android 11 (API 30).
            int fgsType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
            // Below Android 11, type 0 is passed.
            ServiceCompat.startForeground(this, NOTIF_ID, n, fgsType);
        } catch (Exception e) {
            CrashReporter.note(this, "voice-fgs", e);
            // If promotion throws, the service stops instead of staying alive without foreground
            // status.
            stopSelf();
        }
        // The system does not recreate the service after killing it; a new start call is needed.
        return START_NOT_STICKY;
    }
}
