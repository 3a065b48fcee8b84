package ru.cyrero.chat7ya;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Фоновая досылка отложенных отправок из {@link PendingSends}, когда есть сеть.
 */
final class PendingSendWorker {

    /** Сколько запись остаётся пригодной для автоматической досылки: сутки. */
    static final long AUTO_MS = 86400000L;

    /** Однопоточный пул для проходов досылки. */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ob1");
        // A daemon thread, so an idle pool does not keep the process's JVM from exiting.
        t.setDaemon(true);
        return t;
    });

    /** Хендлер главного потока, создаётся лениво. */
    private static Handler mainH;

    private static synchronized Handler main() {
        if (mainH == null) mainH = new Handler(Looper.getMainLooper());
        return mainH;
    }

    /** Вызывается на главном потоке, когда что-то отправлено или остановлено. */
    static volatile Runnable onChanged;

    /** Шаг нарастающей задержки повтора, сбрасывается при успехе. */
    private static volatile int step;

    /** Отложенный повтор стоит в очереди не больше одного раза. */
    private static final AtomicBoolean laterSet = new AtomicBoolean();

    /** Id записей, которые сейчас отправляются. */
    static final Set<String> busy = ConcurrentHashMap.newKeySet();

    /** Ошибка, которую повтор не исправит: 4xx, кроме 401, 408, 409 и 429. */
    static boolean isHard(int code) {
        // 400, 403, 404 and 413 stop the entry. 401 is handled separately as lost auth. 408, 409,
        // 429 and all 5xx are retried.
        return code >= 400 && code < 500 && code != 401 && code != 408 && code != 409 && code != 429;
    }

    /** Запись не остановлена и не старше {@link #AUTO_MS}. */
    static boolean eligible(PendingSends.Item it, long now) {
        // A createdAt of 0 or less never expires. One created 25 h ago (90,000,000 ms >
        // 86,400,000) is skipped but stays stored.
        return it.stop == 0 && (it.createdAt <= 0 || now - it.createdAt <= AUTO_MS);
    }

    /** Итог одного прохода. */
    static final class Result {
        int sent, stopped;
        boolean netFail, blocked, authFail;
    }

    /** Хранилище записей для прохода. */
    interface Store {
        List<PendingSends.Item> items(int my);

        void remove(int my, PendingSends.Item it);

        void stop(int my, PendingSends.Item it, int code, String note);
    }

    /** Отправка одной записи на сервер. */
    interface Sender {
        void send(PendingSends.Item it) throws Exception;
    }

    /**
     * Один проход по всем записям. Беседа, запись которой уже отправляется кем-то другим,
     * пропускается до конца прохода, чтобы не нарушить порядок.
     */
    static Result runOnce(int my, long now, Store st, Sender se, Set<String> busy) {
        Result r = new Result();
        Set<String> blocked = new HashSet<>();
        for (PendingSends.Item it : st.items(my)) {
            String ck = it.kind + ":" + it.peer;
            if (blocked.contains(ck) || !eligible(it, now)) continue;
            // busy.add is false when another pass holds this id. The rest of its conversation is
            // then skipped so later entries cannot overtake it. This happens before the try, so an
            // id we did not add is never removed by our finally.
            if (!busy.add(it.id)) { blocked.add(ck); r.blocked = true; continue; }
            try {
                se.send(it);
                // Removal follows a successful send only, and a crash in between resends with the
                // same client id.
                st.remove(my, it);
                r.sent++;
            } catch (ApiClient.ApiException e) {
                // 401 ends the whole pass. Remaining entries are left untouched.
                if (e.code == 401) { r.authFail = true; return r; }
                // A hard error stops only this entry. Later entries of the same conversation are
                // still sent in this pass.
                if (isHard(e.code)) { st.stop(my, it, e.code, e.getMessage()); r.stopped++; continue; }
                // Прочие ошибки сервера считаем временными.
                r.netFail = true; return r;
            } catch (Exception e) {
                // Any non-API exception ends the pass as a network failure.
                r.netFail = true; return r;
            } finally {
                busy.remove(it.id);
            }
        }
        return r;
    }

    private static final int CONNECT_MS = 5000;
    private static final int READ_MS    = 12000;

    /** Сеть вернулась: сбросить задержку и отправить сразу. */
    static void onNetworkBack(Context c) {
        step = 0;
        kick(c);
    }

    /** Запустить проход в фоне. */
    static void kick(Context c) {
        final Context app = c.getApplicationContext();
        executor.execute(() -> {
            try { runNow(app); } catch (Throwable e) { /* сбой прохода не должен ронять поток */ }
        });
    }

    /** Повторить позже: задержка 5 с, удваивается с каждым шагом, но не больше минуты. */
    static void later(Context c) {
        final Context app = c.getApplicationContext();
        // Only one delayed retry can be queued. Calls while one waits are dropped and do not
        // advance step.
        if (!laterSet.compareAndSet(false, true)) return;
        // step 0 gives 5 s, then 10, 20, 40 s, and from step 4 on min(60 s, 80 s) = 60 s. The
        // shift is capped so a large step cannot overflow.
        final long delay = Math.min(60000L, 5000L << Math.min(step, 4));
        step++;
        main().postDelayed(() -> {
            // The flag is cleared before kick so that pass can queue the next retry.
            laterSet.set(false);
            kick(app);
        }, delay);
    }

    /** Есть ли сеть с интернетом; при неясности считаем, что есть. */
    static boolean isOnline(Context c) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no ConnectivityManager the device is assumed online. With no active network it
            // is offline.
            if (cm == null) return true;
            Network n = cm.getActiveNetwork();
            if (n == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            return caps != null && caps.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            return true;
        }
    }

    /** Есть ли в той же беседе другая пригодная запись, в том числе та, что сейчас отправляется. */
    static boolean waitingBefore(PendingSends ps, int my, PendingSends.Item it) {
        long now = System.currentTimeMillis();
        for (PendingSends.Item o : ps.list(my, it.kind, it.peer)) {
            if (!o.id.equals(it.id) && eligible(o, now)) return true;
        }
        return false;
    }

    private static void runNow(Context app) {
        SessionPrefs s = new SessionPrefs(app);
        if (!s.hasSession()) return;
        int my = s.getUserId();
        String token = s.getToken();
        PendingSends ps = new PendingSends(app);
        // Nothing pending resets the backoff and schedules no retry.
        if (ps.all(my).isEmpty()) { step = 0; return; }
        if (!isOnline(app)) { later(app); return; }
        ApiClient api = new ApiClient(CONNECT_MS, READ_MS, 60000);

        Result r = runOnce(my, System.currentTimeMillis(), new Store() {
            @Override public List<PendingSends.Item> items(int m) { return ps.all(m); }
            @Override public void remove(int m, PendingSends.Item it) {
                ps.remove(m, it.kind, it.peer, it.id, true);
            }
            @Override public void stop(int m, PendingSends.Item it, int code, String note) {
                ps.setStop(m, it.kind, it.peer, it.id, code, note);
            }
        }, it -> sendItem(api, token, it), busy);

        // No retry is queued and step is kept. A new pass needs an explicit kick.
        if (r.authFail) return; // сессия недействительна: ждём нового входа

        if (r.sent > 0 || r.stopped > 0) {
            step = 0;
            Runnable cb = onChanged;
            // The callback is read once into a local, so a concurrent reset to null cannot break
            // the post.
            if (cb != null) main().post(cb);
        }
        if (r.netFail || r.blocked) later(app);
    }

    /** Отправить одну запись: текст, файл с диска или байты вложения. */
    private static void sendItem(ApiClient api, String token, PendingSends.Item it) throws Exception {
        // A kind other than "user" or "group" leaves both ids null.
        final Integer receiverId = "user".equals(it.kind) ? it.peer : null;
        final Integer groupId = "group".equals(it.kind) ? it.peer : null;
        final Integer rid = it.replyToId > 0 ? it.replyToId : null;
        final String cid = it.id;
        if (it.filePath == null) {
            api.sendMessage(token, receiverId, groupId, it.text, rid, cid);
            return;
        }
        // Медиагруппа имеет смысл только из двух и более вложений.
        final String mg = (it.mediaGroup != null && it.mediaCount >= 2) ? it.mediaGroup : null;
        final Integer mi = mg != null ? it.mediaIndex : null;
        final Integer mc = mg != null ? it.mediaCount : null;
        if ("file".equals(it.media)) {
            api.sendFileFromDisk(token, receiverId, groupId, new File(it.filePath),
                    it.fileName, it.mime, it.text, rid, cid, mg, mi, mc);
        } else {
            byte[] b;
            // Non-"file" media are read fully into memory. "file" is passed to the client as a
            // File instead.
            try (FileInputStream in = new FileInputStream(it.filePath);
                 ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) >= 0) bos.write(buf, 0, n);
                b = bos.toByteArray();
            }
            api.sendFile(token, receiverId, groupId, b, it.fileName, it.mime, it.text, rid,
                    cid, "keyboard".equals(it.media) ? "keyboard" : null, mg, mi, mc);
        }
    }
}
