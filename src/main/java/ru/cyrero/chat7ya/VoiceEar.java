package ru.cyrero.chat7ya;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

/** Голосовые у уха: по датчику приближения переключает звук на разговорный динамик
 *  и гасит экран. При подключённых наушниках режим не включается. */
final class VoiceEar implements SensorEventListener {

    interface Listener { void onEarChanged(boolean near); }

    private final Context app;
    private final Listener listener;

    private SensorManager sm;
    private Sensor prox;
    private boolean active;
    private boolean ear;          // режим «у уха» с учётом наушников
    private boolean rawNear;      // сырое показание датчика
    private long farAt;           // когда датчик последний раз сообщил «далеко»
    private PowerManager.WakeLock lock;

    private int prevMode;
    private boolean prevSpeaker;

    VoiceEar(Context context, Listener l) {
        app = context.getApplicationContext();
        listener = l;
    }

    boolean isEar() { return ear; }

    /** Блокировать касания, пока телефон у уха и ещё 350 мс после. */
    boolean blockTouches() {
        // Touches stay blocked for 350 ms after the sensor reports far. For example, far at 10,000
        // blocks touches until 10,349.
        return active && (rawNear || SystemClock.uptimeMillis() - farAt < 350);
    }

    void start() {
        if (active) return;
        sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        prox = sm != null ? sm.getDefaultSensor(Sensor.TYPE_PROXIMITY) : null;
        if (prox == null) { ActionLog.tap("vear.nosensor"); return; }  // датчика приближения нет
        // active is true only if registration succeeded. Otherwise sensor events are ignored and
        // stop() unregisters nothing.
        active = sm.registerListener(this, prox, SensorManager.SENSOR_DELAY_NORMAL);
        ActionLog.tap("vear.start.r" + Math.round(prox.getMaximumRange())
                + (prox.isWakeUpSensor() ? ".w" : ".nw") + (active ? "" : ".fail"));
    }

    void stop() {
        if (active && sm != null) sm.unregisterListener(this);
        active = false;
        rawNear = false;
        // Restores audio and releases the wake lock without notifying the listener.
        setEar(false, false);
    }

    @Override public void onSensorChanged(SensorEvent e) {
        if (!active || e.values == null || e.values.length == 0) return;
        // «близко» — ближе 5 см или максимальной дальности датчика
        boolean nearNow = e.values[0] < Math.min(5f, prox.getMaximumRange());
        // сырое состояние запоминаем всегда — по нему блокируются касания
        if (nearNow != rawNear) {
            // Tracked before the headset check, so touches are blocked at the ear even with
            // headphones.
            rawNear = nearNow;
            if (!nearNow) farAt = SystemClock.uptimeMillis();
            ActionLog.tap(nearNow ? "vear.near" : "vear.far");
        }
        // в наушниках режим «у уха» не включаем
        if (nearNow && headsetOn()) nearNow = false;
        if (nearNow != ear) setEar(nearNow, true);
    }

    @Override public void onAccuracyChanged(Sensor s, int a) {}

    /** Включить или выключить режим «у уха». notify=false — не сообщать listener. */
    private void setEar(boolean on, boolean notify) {
        // Repeated calls with the same state do nothing, so the previous audio mode is saved only
        // once per entry.
        if (on == ear) return;
        // The listener runs before ear changes, so isEar() still returns the old value inside it.
        if (notify && listener != null) listener.onEarChanged(on);
        ear = on;
        ActionLog.tap(on ? "vear.ear1" : "vear.ear0");
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        try {
            if (on) {
                // гасим экран по датчику приближения
                PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
                if (pm != null && pm.isWakeLockLevelSupported(
                        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                    if (lock == null) lock = pm.newWakeLock(
                            PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "7ya:voiceEar");
                    // Not reference-counted, so one release undoes any number of acquires. The
                    // 10-minute timeout frees the lock if exit never comes.
                    lock.setReferenceCounted(false);
                    lock.acquire(10 * 60L * 1000L);  // с таймаутом на 10 минут
                }
                // звук — в разговорный динамик, прежние настройки запоминаем
                if (am != null) {
                    prevMode = am.getMode(); prevSpeaker = am.isSpeakerphoneOn();
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // ищем встроенный разговорный динамик
                        for (AudioDeviceInfo d : am.getAvailableCommunicationDevices())
                            if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                                am.setCommunicationDevice(d); break;
                            }
                    } else {
                        am.setSpeakerphoneOn(false);
                    }
                }

            } else {
                // выход: отпускаем экран, возвращаем прежний режим и динамик
                if (lock != null && lock.isHeld()) lock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
                if (am != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice();
                    else am.setSpeakerphoneOn(prevSpeaker);
                    am.setMode(prevMode);
                }
            }
        } catch (Exception ex) {
            // ear has already changed when an audio call fails, so the mode stays switched even if
            // routing did not.
            CrashReporter.note(app, "voice-ear", ex);
            ActionLog.tap("vear.audioerr");
        }
    }

    /** Подключены ли наушники или гарнитура (проводные, Bluetooth, USB, BLE). */
    private boolean headsetOn() {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return false;
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int t = d.getType();
            // The BLE device types exist only from API 31.
            if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || t == AudioDeviceInfo.TYPE_USB_HEADSET
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (t == AudioDeviceInfo.TYPE_BLE_HEADSET
                            || t == AudioDeviceInfo.TYPE_BLE_SPEAKER))) return true;
        }
        return false;
    }
}
