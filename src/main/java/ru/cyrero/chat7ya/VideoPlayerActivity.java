/*
 * Plays a chat video from an http(s) URL and, when streaming stalls or fails, falls back to a copy
 * on the phone without closing the screen. It first looks for a cached full copy, then for a
 * cached copy of `VideoCache.liteUrl`, and otherwise streams that lite URL with `MediaAuth`
 * headers. A watchdog runnable polls the player every 500 ms on the main thread. It downloads the
 * whole file when the first frame is late, silently keeps a lite copy once fully buffered, and
 * switches to or starts a local copy when the position freezes. Error and completion listeners use
 * the same fallback. Download threads hand results back through `localCopy` and `ui.post`, and
 * `cancelDl` is raised in `onDestroy`.
 */
package ru.cyrero.chat7ya;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import java.io.File;

public class VideoPlayerActivity extends AppCompatActivity {
    /**
     * Intent extra keys read in `onCreate`; when `EXTRA_SIZE` is absent, size stays -1 (unknown),
     * which disables the copy-first path.
     */
    static final String EXTRA_URL = "video_url";
    static final String EXTRA_NAME = "video_name";
    static final String EXTRA_MSG_ID = "video_msg_id";
    static final String EXTRA_SIZE = "video_size";
    /**
     * 40L << 20 is 41,943,040 bytes. Copy-first is used only when the server size is known,
     * positive and no larger than this.
     */
    static final long COPY_FIRST_MAX = 40L << 20;  // до 40 МБ качаем на телефон сначала
    /**
     * Size cap passed to the background download that keeps a lite copy.
     */
    static final long KEEP_LITE_MAX = 40L << 20;   // до 40 МБ
    // Если видео долго не стартует или позиция во время игры замерла — переключаемся
    // на локальную копию. Следим за currentPosition.
    static long FIRST_FRAME_MS = 4000;   // стартовое окно до первого кадра
    /**
     * Both windows are non-final statics, so they can be reassigned while the app runs.
     */
    static long STALL_MS = 3000;         // сколько ждать при заморозке позиции во время игры → фоллбек

    /**
     * Shared by the full-copy downloads and set in `onDestroy` so they can stop once the screen is
     * gone.
     */
    private final java.util.concurrent.atomic.AtomicBoolean cancelDl =
            new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Main-looper handler: the watchdog and all download results run here, so the flags below are
     * only read and written on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private VideoView video;
    private android.widget.ProgressBar progress;  // индикатор загрузки
    private TextView percent;      // «87%» поверх, когда качаем копию
    private LinearLayout errorBox;
    /**
     * `copyStarted` and `liteKeepStarted` are only ever set to true, so each kind of copy starts
     * at most once per activity.
     */
    private boolean playbackStarted, playingLocal, copyStarted, liteKeepStarted;
    /**
     * Time streaming began; 0 means no first-frame timing is active.
     */
    private long streamSince;
    /**
     * Volatile because download threads write it while the UI thread reads it.
     */
    private volatile File localCopy;
    /**
     * `resumeAt` is applied by the prepared listener; `lastPos` is refreshed on every watchdog
     * tick.
     */
    private int resumeAt, lastPos;  // где продолжить после смены источника/ретрая
    private String url;
    /**
     * May be replaced later by the lite-size lookup; -1 means unknown.
     */
    private long size = -1;         // байты файла на сервере, чтобы решить «успею ли потоком»
    /**
     * 0 means the position is not currently frozen.
     */
    private long stallSince;        // с какого момента позиция стоит на месте

    /**
     * Watchdog loop; it reschedules itself until the activity finishes or `onDestroy` removes it.
     */
    private final Runnable watch = new Runnable() {
        @Override public void run() {
            if (video == null || isFinishing()) return;
            try {
                int pos = video.getCurrentPosition();
                // A stall needs the same position on two consecutive ticks after the first frame,
                // while playing or while the spinner is up. Example: pos 12000 at t and again at
                // t+500 sets `stallSince` = t+500, and the switch fires about 3000 ms later if pos
                // never moves.
                boolean moving = pos != lastPos;
                lastPos = pos;
                if (playbackStarted && !moving && (video.isPlaying()
                        || progress.getVisibility() == View.VISIBLE)) {
                    if (stallSince == 0) stallSince = System.currentTimeMillis();
                } else stallSince = 0;
                // Первый кадр так и не появился, а файл не больше лимита — качаем его целиком,
                // показывая %, и играем локально.
                if (!playbackStarted && !playingLocal && !copyStarted && streamSince > 0
                        && size > 0 && size <= COPY_FIRST_MAX
                        && System.currentTimeMillis() - streamSince >= FIRST_FRAME_MS) {
                    // Example: `streamSince` = 10000, size 30 MB, no frame by 14000 → switch to
                    // the full download. With unknown size (-1) this never fires.
                    copyInsteadOfStream();
                }
                // Поток буферизован полностью — тихо сохраняем lite-копию на телефоне.
                if (playbackStarted && !playingLocal
                        && video.getBufferPercentage() >= 100) keepLiteCopy();
                // Заморозка во время игры: переключаемся на локальную копию с той же позиции,
                // а если её ещё нет — начинаем качать.
                if (playbackStarted && !playingLocal && stallSince > 0
                        && System.currentTimeMillis() - stallSince >= STALL_MS) {
                    // `switchToLocal` returns false when there is no local copy yet; the copy is
                    // then started, and later calls do nothing because `copyStarted` is already
                    // set.
                    if (!switchToLocal(pos)) startCopyAfterStall();
                }
            } catch (Throwable ignored) {}
            ui.postDelayed(this, 500);
        }
    };

    @Override protected void onCreate(Bundle saved) {
        AppTheme.apply(this);  // тему ставим до super.onCreate
        super.onCreate(saved);
        MediaAuth.init(this);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);  // системные бары не на видео
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        // `origUrl` keeps the intent URL while `url` may become the lite URL below; Save and the
        // download button always use `origUrl`.
        String origUrl = url = getIntent() != null ? getIntent().getStringExtra(EXTRA_URL) : null;
        String name = getIntent() != null ? getIntent().getStringExtra(EXTRA_NAME) : null;
        final int msgId = getIntent() != null ? getIntent().getIntExtra(EXTRA_MSG_ID, 0) : 0;
        size = getIntent() != null ? getIntent().getLongExtra(EXTRA_SIZE, -1) : -1;
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) {
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setId(R.id.video_player_root);
        root.setBackgroundColor(Color.BLACK);
        // Any seek while playing, or to a position above 0, shows the spinner until the
        // seek-complete listener hides it; this includes the resume seek in the prepared listener.
        video = new VideoView(this) {  // перехватываем перемотку, чтобы показать индикатор загрузки
            @Override public void seekTo(int msec) {
                if (isPlaying() || msec > 0) onUserSeek();
                super.seekTo(msec);
            }
        };
        video.setId(R.id.video_player_video);
        root.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));

        // Индикатор в цвете текущей палитры.
        progress = new android.widget.ProgressBar(this);
        progress.setIndeterminateTintList(
                androidx.core.content.ContextCompat.getColorStateList(this, R.color.theme_primary));
        root.addView(progress, new FrameLayout.LayoutParams(Ui.dp(this, 44),
                Ui.dp(this, 44), Gravity.CENTER));

        // Процент загрузки копии — под индикатором.
        percent = new TextView(this);
        percent.setTextColor(0xCCFFFFFF);
        percent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        percent.setGravity(Gravity.CENTER);
        percent.setVisibility(View.GONE);
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER);
        plp.topMargin = Ui.dp(this, 52);
        // With centre gravity, the 52 dp top margin pushes the percent text below the 44 dp
        // spinner.
        root.addView(percent, plp);

        TextView close = new TextView(this);
        close.setText("✕");
        close.setTextColor(Color.WHITE);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("Закрыть");
        close.setOnClickListener(v -> finish());
        root.addView(close, new FrameLayout.LayoutParams(Ui.dp(this, 56),
                Ui.dp(this, 56), Gravity.TOP | Gravity.START));

        // «⬇ Сохранить» — сохраняет файл через MediaSaver, не закрывая плеер.
        TextView save = new TextView(this);
        save.setId(R.id.video_player_save);
        save.setText("⬇ Сохранить");
        save.setTextColor(Color.WHITE);
        save.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        save.setGravity(Gravity.CENTER);
        save.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
        GradientDrawable sbg = new GradientDrawable();
        sbg.setColor(0x8C000000); sbg.setCornerRadius(Ui.dp(this, 22));
        save.setBackground(sbg);
        save.setOnClickListener(v -> MediaSaver.save(this, origUrl, name));
        FrameLayout.LayoutParams svlp = new FrameLayout.LayoutParams(WRAP_CONTENT,
                Ui.dp(this, 44), Gravity.TOP | Gravity.END);
        svlp.topMargin = Ui.dp(this, 6); svlp.rightMargin = Ui.dp(this, 10);
        root.addView(save, svlp);

        if (name != null && !name.isEmpty()) {
            TextView title = new TextView(this);
            title.setText(name);
            title.setTextColor(0xCCFFFFFF);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            title.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MATCH_PARENT,
                    Ui.dp(this, 56), Gravity.TOP);
            lp.leftMargin = Ui.dp(this, 56); lp.rightMargin = Ui.dp(this, 150);  // не налезть на ✕ и «Сохранить»
            root.addView(title, lp);
        }

        // Сообщение и кнопки на случай, если видео не получается показать.
        errorBox = new LinearLayout(this);
        errorBox.setOrientation(LinearLayout.VERTICAL);
        errorBox.setGravity(Gravity.CENTER);
        errorBox.setPadding(Ui.dp(this, 28), 0, Ui.dp(this, 28), 0);
        errorBox.setVisibility(View.GONE);
        TextView msg = new TextView(this);
        msg.setText("Это видео не получается показать на телефоне.");
        msg.setTextColor(0xFFF2EDE8);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        msg.setGravity(Gravity.CENTER);
        errorBox.addView(msg);
        Button dl = new Button(this);  // скачать файл и открыть в другом приложении
        dl.setText("Скачать и открыть в другом приложении");
        dl.setAllCaps(false);
        dl.setTextColor(AppTheme.res(this, R.color.theme_background));
        dl.setBackgroundResource(R.drawable.bg_button_primary);
        dl.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(WRAP_CONTENT,
                Ui.dp(this, 52));
        blp.topMargin = Ui.dp(this, 16);
        // Downloads the original, not the lite, URL and opens it in another app, named by
        // `FileOpener.displayName`.
        dl.setOnClickListener(v -> FileOpener.downloadAndOpen(this, msgId, origUrl,
                FileOpener.displayName(origUrl, name), true));
        errorBox.addView(dl, blp);
        Button again = new Button(this);
        again.setId(R.id.video_player_retry);
        again.setText("Попробовать снова");
        again.setAllCaps(false);
        again.setTextColor(0xFFF2EDE8);
        again.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(WRAP_CONTENT,
                Ui.dp(this, 52));
        alp.topMargin = Ui.dp(this, 8);
        again.setOnClickListener(v -> retry());
        errorBox.addView(again, alp);
        root.addView(errorBox, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        setContentView(root);

        // The controller is anchored to the video after `setContentView`, so the anchor is already
        // in the window.
        MediaController mc = new MediaController(this);
        mc.setAnchorView(video);
        video.setMediaController(mc);

        // Runs for every new source (stream, local copy, retry): it hides the spinner, installs
        // info listeners, seeks to `resumeAt` and starts playback.
        video.setOnPreparedListener(mp -> {
            progress.setVisibility(View.GONE);
            // Буферизация — показываем крутилку, по её окончании прячем. На первом кадре
            // логируем время до него.
            mp.setOnInfoListener((p, what, extra) -> {
                if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START) showLoading(true);
                else if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END
                        || what == android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    if (what == android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
                            && !playbackStarted) {
                        // Only the first rendered frame counts. The log uses whole seconds since
                        // `streamSince` (e.g. 2.7 s → `video.frame.stream.2s`), and a cached start
                        // logs 0s.
                        playbackStarted = true;
                        ActionLog.tap("video.frame." + (playingLocal ? "local" : "stream") + "."
                                + (streamSince > 0 ? ((System.currentTimeMillis() - streamSince) / 1000)
                                : 0) + "s");
                    }
                    showLoading(false);
                }
                // Returning false reports the info event as not handled.
                return false;
            });
            mp.setOnSeekCompleteListener(p -> showLoading(false));
            // `resumeAt` is not cleared here, so a later prepare seeks to the same point unless
            // something has updated it.
            if (resumeAt > 0) video.seekTo(resumeAt);
            video.start();
            mc.show(2500);
        });
        // Ошибка воспроизведения: переключаемся на локальную копию, если она есть;
        // иначе начинаем её качать и показываем ошибку.
        video.setOnErrorListener((mp, what, extra) -> {
            // A stream error first tries the local copy at the last polled position.
            if (!playingLocal && switchToLocal(lastPos)) return true;
            // The view reads position 0 once in error, so retry gets the position reached here
            // rather than an older resume point.
            if (lastPos > 0) resumeAt = lastPos;
            startCopyAfterStall();            // авто-фоллбек: качаем копию — при готовности swap
            // Returning true marks the error as handled, so VideoView does not show its own error
            // dialog.
            showError(); return true;
        });
        video.setOnCompletionListener(mp -> {
            // An end within 1500 ms of the duration counts as real. Example: d = 60000, `lastPos`
            // = 59000 ≥ 58500 → finished; `lastPos` = 30000 → premature, so treated like a stall.
            int d = video.getDuration();
            // An unknown duration (d ≤ 0) also counts as watched to the end.
            if (!playingLocal && playbackStarted && (d <= 0 || lastPos >= d - 1500)) keepLiteCopy();
            if (!playingLocal && d > 0 && lastPos < d - 1500) {
                if (switchToLocal(lastPos)) return;
                startCopyAfterStall();
            }
            mc.show(0);
        });
        // Lookup order: cached full copy, then cached copy of the lite URL.
        File have = VideoCache.cached(this, origUrl);  // полная копия уже есть?
        if (have == null) {
            url = VideoCache.liteUrl(origUrl);          // иначе пробуем lite-версию
            have = VideoCache.cached(this, url);
        }
        if (have != null) {
            // уже есть на телефоне — играем локально
            localCopy = have; playingLocal = true; ActionLog.tap("video.cache" + (VideoCache.isLite(url) ? ".lite" : ""));
            video.setVideoPath(have.getAbsolutePath());
        } else {
            // телеметрия: что открыли потоком и какого размера
            ActionLog.tap("video.stream." + (VideoCache.isLite(url) ? "lite." : "") + (size > 0 ? (size >> 20) + "mb" : "nosize"));
            // The first-frame window starts just before the stream is opened.
            streamSince = System.currentTimeMillis();
            video.setVideoURI(Uri.parse(url), MediaAuth.headers(url));  // URI + заголовки авторизации
            // для lite-версии узнаём её реальный размер в фоне
            if (VideoCache.isLite(url)) {
                final String lite = url;
                try { new Thread(() -> {
                    // Runs off the main thread. Only positive results are applied, and they are
                    // posted back so `size` is written on the UI thread, which can enable
                    // copy-first later.
                    long n = VideoCache.sizeOf(lite);
                    if (n > 0) { ActionLog.tap("video.litesize." + (n >> 20) + "mb");
                        ui.post(() -> { if (!isFinishing()) size = n; }); }
                }, "7ya-video-litesize").start(); } catch (Throwable ignored) {}
            }
        }
        // First watchdog tick 500 ms after setup.
        ui.postDelayed(watch, 500);
    }

    /** Переключить воспроизведение на локальную копию с позиции atMs, не закрывая экран. */
    boolean switchToLocal(int atMs) {
        File f = localCopy;
        if (f == null || playingLocal || video == null) return false;
        playingLocal = true;
        stallSince = 0;
        // Negative positions clamp to 0; the prepared listener seeks there.
        resumeAt = Math.max(0, atMs);
        showLoading(true); errorBox.setVisibility(View.GONE); video.setVisibility(View.VISIBLE);
        try {
            video.setVideoPath(f.getAbsolutePath());
            return true;
        } catch (Throwable t) {
            // On failure, the local state is rolled back and the copy is dropped.
            playingLocal = false; localCopy = null;
            return false;
        }
    }

    /** Lite-версию посмотрели потоком — один раз тихо сохраняем копию на телефоне в фоне,
     *  без прогресса и без UI. */
    void keepLiteCopy() {
        if (liteKeepStarted || copyStarted || playingLocal || url == null || !VideoCache.isLite(url)) return;
        liteKeepStarted = true;
        final String u = url; final android.content.Context app = getApplicationContext();
        ActionLog.tap("video.keep.lite");
        try { new Thread(() -> { File f = null;
            try { f = VideoCache.download(app, u, null, null, KEEP_LITE_MAX); } catch (Throwable ignored) {}
                ActionLog.tap(f != null ? "video.keep.ok" : "video.keep.fail");
            }, "7ya-video-keep").start(); } catch (Throwable ignored) {}
    }

    /** Фоновое копирование после заморозки или ошибки; когда копия готова — тихо
     *  переключаемся на неё с lastPos. */
    void startCopyAfterStall() {
        if (copyStarted || playingLocal || url == null) return;
        copyStarted = true;
        final String u = url;
        try { new Thread(() -> {
            try {
                File f = VideoCache.download(getApplicationContext(), u, null, cancelDl);
                if (f != null) {
                    localCopy = f;
                    ui.post(() -> { if (!playingLocal && !isFinishing()) switchToLocal(lastPos); });
                }
            } catch (Throwable ignored) {}
        }, "7ya-video-copy").start(); } catch (Throwable ignored) {}
    }

    /** Останавливаем поток, качаем файл целиком с процентом под индикатором и играем
     *  локально; если скачать не вышло — снова пробуем потоком. */
    void copyInsteadOfStream() {
        if (copyStarted || playingLocal || url == null) return;
        copyStarted = true;
        ActionLog.tap("video.copyfirst");
        try { video.stopPlayback(); } catch (Throwable ignored) {}
        showLoading(true); percent.setText("Загрузка…"); percent.setVisibility(View.VISIBLE);
        final String u = url;
        final long[] shown = {-1};
        try { new Thread(() -> {
            File f = null;
            try {
                f = VideoCache.download(getApplicationContext(), u, (done, total) -> {
                    long pc = total > 0 ? (done * 100 / total) : 0;
                    if (pc != shown[0]) { shown[0] = pc;
                        ui.post(() -> { if (percent != null) percent.setText("Загрузка " + pc + "%"); });
                    }
                }, cancelDl);
            } catch (Throwable ignored) {}
            final File got = f;
            ui.post(() -> {
                // The result may arrive after the screen closed, so stale results are dropped.
                if (isFinishing() || isDestroyed()) return;
                percent.setVisibility(View.GONE);
                if (got != null) { ActionLog.tap("video.copy.ok");
                    // Nothing has played, so the local copy starts at 0, and `streamSince`
                    // restarts for the frame-time log.
                    localCopy = got; streamSince = System.currentTimeMillis(); switchToLocal(0);
                } else {
                    // копия не скачалась — пробуем снова потоком
                    ActionLog.tap("video.copy.fail"); streamSince = 0;
                    try { video.setVideoURI(Uri.parse(u), MediaAuth.headers(u)); }
                    catch (Throwable t) { showError(); }
                }
            });
        }, "7ya-video-copyfirst").start(); } catch (Throwable ignored) {}
    }

    /** Повтор с последней позиции: локальная копия, если она есть, иначе поток заново. */
    void retry() {
        errorBox.setVisibility(View.GONE);
        video.setVisibility(View.VISIBLE); showLoading(true);
        resumeAt = Math.max(resumeAt, lastPos);
        try {
            File f = localCopy;
            if (f != null && f.isFile()) { playingLocal = true; video.setVideoPath(f.getAbsolutePath()); }
            else { playingLocal = false; playbackStarted = false; stallSince = 0;
                   video.setVideoURI(Uri.parse(url), MediaAuth.headers(url)); }
        } catch (Throwable t) { showError(); }
    }

    /** Показать ошибку с кнопками «скачать» и «попробовать снова». */
    void showError() { progress.setVisibility(View.GONE); video.setVisibility(View.GONE);
        errorBox.setVisibility(View.VISIBLE); }

    // Хуки для тестов.
    boolean isPlayingLocal() { return playingLocal; }
    void setLocalCopyForTests(File f) { localCopy = f; }

    /** Показать или скрыть индикатор загрузки. */
    void showLoading(boolean on) { if (progress != null) progress.setVisibility(
            on ? View.VISIBLE : View.GONE); }

    /** При перемотке показываем индикатор до её завершения. */
    void onUserSeek() { showLoading(true); }

    @Override protected void onPause() {
        // Saves the position so the next prepare resumes there.
        if (video != null) { resumeAt = video.getCurrentPosition(); video.pause(); }
        super.onPause();
    }

    @Override protected void onDestroy() {
        // The cancel flag is raised and the watchdog removed before playback stops, so neither
        // touches the stopped view afterwards.
        cancelDl.set(true);
        ui.removeCallbacks(watch);
        if (video != null) video.stopPlayback();
        super.onDestroy();
    }

    /**
     * Permission results are forwarded to `MediaSaver`, used by the Save button.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults); MediaSaver.onPermission(this, requestCode, grantResults);
    }
}
