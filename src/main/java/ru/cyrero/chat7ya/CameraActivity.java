/*
 * Provides a full-screen capture screen that takes a photo or records a video or "circle" clip
 * over a TextureView preview, then shows the result for review before returning it. The whole view
 * tree is built in code: preview, still image, video player, circle mask, live controls and the
 * review row are stacked in one FrameLayout, and their visibility marks the current state. The
 * camera is opened on a single background executor, and a generation counter lets a stale open
 * release the hardware. Photos are decoded, rotated and saved on their own thread while a frozen
 * preview frame is shown. Recording unlocks the camera for MediaRecorder. The flags recorder,
 * busy, photoSaving and outFile decide which buttons respond, and the result goes back through
 * setResult as a FileProvider URI plus the file path.
 */
package ru.cyrero.chat7ya;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/// Свой экран камеры: Видео / Фото / Кружочек, с предпросмотром перед
/// отправкой («Переснять» / «Отправить»). Результат — файл в кэше приложения.
/// Фото — JPEG с уже повёрнутым (и для фронтальной камеры отзеркаленным) кадром.
///
/// Контракт: extra "kind" = photo|video|circle|gallery, результат — в
/// Intent data (content:// через FileProvider) и в extra "path".
public class CameraActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener {

    /**
     * Written only in finishWith, as the result extra that carries the mode name (photo, video,
     * circle) or "gallery".
     */
    public static final String EXTRA_KIND = "kind";
    /// false → вкладка «Видео» не показывается.
    public static final String EXTRA_ALLOW_VIDEO = "allow_video";
    /// false → «Кружочек» не показывается.
    public static final String EXTRA_ALLOW_CIRCLE = "allow_circle";

    /**
     * Passed to setMaxDuration in circle mode. When MediaRecorder reports the limit, the info
     * listener posts stopVideo, so the clip stops and goes to review by itself.
     */
    private static final long CIRCLE_MAX_MS = 59_500L; // максимальная длина кружка
    /**
     * Compared in stopVideo with wall time since recStarted, and only in circle mode. Video mode
     * has no minimum apart from the 1000-byte file check.
     */
    private static final long CIRCLE_MIN_MS = 700L;    // короче — отменяем с тостом
    /**
     * Max duration in video mode, with the same automatic stop as the circle limit.
     */
    private static final long VIDEO_MAX_MS  = 300_000L; // 5 минут

    /**
     * displayOrientation and fileRotation pass this to Camera.getCameraInfo, so they are
     * meaningful only after openCamera has set a valid id.
     */
    private int camId = -1;       // id выбранной камеры — для recorder + ориентации
    private Camera camera;
    private TextureView texture;
    private ImageView shot;       // стоп-кадр фото
    private VideoView clip;       // превью записанного видео
    private View circleMask;
    private View liveUi;          // кнопки во время live
    private View reviewUi;        // «Переснять / Отправить»
    private TextView timeView, torchBtn;
    private View shutter;
    private TextView tabVideo, tabPhoto, tabCircle;

    /**
     * One of "photo", "video" or "circle". It changes only through setMode, which refuses while
     * recording or busy. newFile also reads it for the file prefix, and finishWith sends it as the
     * result kind.
     */
    private String mode = "photo";
    /**
     * front picks the side findCamera looks for. busy blocks the shutter and mode changes while a
     * photo is in flight. torch mirrors the requested flash mode. photoSaving is true from the
     * frozen frame until the background save ends.
     */
    private boolean front, busy, torch, photoSaving;
    /**
     * takePhoto and onPause increment it. A finished save compares its captured value with this
     * one and deletes its file when they differ.
     */
    private int photoGen;
    /**
     * Non-null exactly while recording. The gallery, flip, mode and shutter handlers all check it.
     */
    private MediaRecorder recorder;
    /**
     * The file being recorded or reviewed. Send returns it, while retake and cancel delete it.
     */
    private File outFile;
    private long recStarted;
    /**
     * A single thread, so background Camera.open calls run one after another in the order they
     * were requested.
     */
    private final ExecutorService camIo = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Redraws the timer every 500 ms so the seconds never lag by more than half a second. It stops
     * itself once recorder is null. Example: 75 s elapsed gives s = 75, shown as "1:15".
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (recorder == null) return;
            long s = (System.currentTimeMillis() - recStarted) / 1000;
            timeView.setText(s / 60 + ":" + String.format(Locale.ROOT, "%02d", s % 60));
            main.postDelayed(this, 500);
        }
    };

    // Палитра.
    private static final int TEXT = 0xFFF3EDE6, SAGE = 0xFF8FA382;

    /**
     * Children are added bottom to top, because a FrameLayout draws later children over earlier
     * ones: preview, still, video, mask, live controls, and the review row last.
     */
    @SuppressWarnings("deprecation")
    @Override protected void onCreate(Bundle st) {
        AppTheme.apply(this);
        super.onCreate(st);
        // Keeping the screen on stops the display from sleeping during a long recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        int bg = 0xFF141210; // тёмный фон под превью
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(bg);

        texture = new TextureView(this);
        texture.setSurfaceTextureListener(this);
        root.addView(texture, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        shot = new ImageView(this);
        shot.setScaleType(ImageView.ScaleType.FIT_CENTER);
        shot.setBackgroundColor(0xFF000000);
        shot.setVisibility(View.GONE);
        root.addView(shot, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Превью записанного видео — по центру.
        clip = new VideoView(this);
        clip.setVisibility(View.GONE);
        FrameLayout.LayoutParams cpv =
                new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        cpv.gravity = Gravity.CENTER;
        root.addView(clip, cpv);

        // Вырезанный круг в режиме «кружочек» (вне кружка — затемнение
        // + акцентное кольцо): центр (0.5w, 0.42h), радиус min(w·0.42, h·0.31).
        circleMask = new View(this) {
            // Paint and Path are kept as fields so each onDraw reuses them instead of allocating.
            private final Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path path = new Path();
            @Override protected void onDraw(Canvas c) {
                int w = getWidth(), h = getHeight();
                float cx = w / 2f, cy = h * 0.42f;
                float r = Math.min(w * 0.42f, h * 0.31f);
                path.reset();
                path.setFillType(Path.FillType.INVERSE_EVEN_ODD);
                path.addCircle(cx, cy, r, Path.Direction.CW);
                pt.setStyle(Paint.Style.FILL); pt.setColor(0xF2141210);
                c.drawPath(path, pt);
                // The ring is stroked after the fill on the same radius, so it sits centred on the
                // edge of the hole.
                pt.setStyle(Paint.Style.STROKE); pt.setStrokeWidth(dp(3)); pt.setColor(SAGE);
                c.drawCircle(cx, cy, r, pt);
            }
        };
        circleMask.setVisibility(View.GONE);
        root.addView(circleMask, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        liveUi = new FrameLayout(this);
        root.addView(liveUi, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        TextView close = round("✕");
        // finishCanceled also stops any recording that is running.
        close.setOnClickListener(v -> finishCanceled());
        ((FrameLayout) liveUi).addView(close, at(Gravity.TOP | Gravity.START, 14, 14, 0, 0));

        torchBtn = round("ϟ");
        torchBtn.setOnClickListener(v -> toggleTorch());
        // Stays hidden until setupCamera finds that the open camera supports FLASH_MODE_TORCH.
        torchBtn.setVisibility(View.GONE);
        ((FrameLayout) liveUi).addView(torchBtn, at(Gravity.TOP | Gravity.END, 0, 14, 14, 0));

        timeView = new TextView(this);
        timeView.setTextColor(0xFFFFFFFF);
        timeView.setTextSize(15);
        timeView.setPadding(dp(12), dp(4), dp(12), dp(4));
        timeView.setBackground(pill(0xD9C83C32, 14));
        // Shown by startVideo and hidden again by stopVideo.
        timeView.setVisibility(View.GONE);
        FrameLayout.LayoutParams tp = at(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 24, 0, 0);
        ((FrameLayout) liveUi).addView(timeView, tp);

        // Галерея — слева внизу, переворот камеры — справа.
        TextView gallery = round("\uD83D\uDDBC");
        // Ignored while recording. Otherwise it finishes at once with kind "gallery" and no file
        // or data URI.
        gallery.setOnClickListener(v -> { if (recorder == null) finishWith("gallery", null); });
        ((FrameLayout) liveUi).addView(gallery, at(Gravity.BOTTOM | Gravity.START, 28, 0, 0, 140));

        TextView flip = round("⟲");
        // Works only when not recording and more than one camera exists. openCamera releases the
        // current camera and searches for the other side.
        flip.setOnClickListener(v -> { if (recorder == null && Camera.getNumberOfCameras() > 1) { front = !front; openCamera(); } });
        ((FrameLayout) liveUi).addView(flip, at(Gravity.BOTTOM | Gravity.END, 0, 0, 28, 140));

        shutter = new View(this);
        ((FrameLayout) liveUi).addView(shutter, sized(78, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 125));
        shutter.setOnClickListener(v -> onShutter());

        LinearLayout tabs = new LinearLayout(this);
        tabs.setGravity(Gravity.CENTER);
        // Запрещённые вызывающим вкладки не показываются вовсе.
        boolean allowVideo  = getIntent().getBooleanExtra(EXTRA_ALLOW_VIDEO, true);
        boolean allowCircle = getIntent().getBooleanExtra(EXTRA_ALLOW_CIRCLE, true);
        tabVideo  = tab("Видео", "video");
        tabPhoto  = tab("Фото", "photo");
        tabCircle = tab("Кружочек", "circle");
        if (allowVideo) tabs.addView(tabVideo);
        tabs.addView(tabPhoto);
        if (allowCircle) tabs.addView(tabCircle);
        FrameLayout.LayoutParams tl = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        tl.gravity = Gravity.BOTTOM; tl.bottomMargin = dp(48);
        ((FrameLayout) liveUi).addView(tabs, tl);

        // Hidden until a photo or recording exists, and drawn above liveUi because it is added
        // later.
        reviewUi = new LinearLayout(this);
        LinearLayout review = (LinearLayout) reviewUi;
        review.setGravity(Gravity.CENTER);
        review.setVisibility(View.GONE);
        Button retake = bigBtn("Переснять", (TEXT & 0x00FFFFFF) | 0x2E000000, TEXT);
        retake.setOnClickListener(v -> retake());
        Button send = bigBtn("Отправить", SAGE, bg);
        // Kept so takePhoto and onPause can dim the send button and restore it.
        sendBtnRef = send;
        send.setOnClickListener(v -> {
            // Фото пишется фоном после снимка — шлём только готовый файл.
            if (photoSaving) { Toast.makeText(this, "Секунду, фото сохраняется…", Toast.LENGTH_SHORT).show(); return; }
            // With no file, for example after a failed save, the tap does nothing.
            if (outFile != null) finishWith(mode, outFile);
        });
        review.addView(retake);
        review.addView(send);
        FrameLayout.LayoutParams rv = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rv.gravity = Gravity.BOTTOM; rv.bottomMargin = dp(40);
        root.addView(review, rv);

        setContentView(root);
        // Paints the tabs and shutter only. The camera opens later, once the surface texture
        // becomes available.
        setMode("photo");
    }

    /**
     * Rounds dp to pixels with the screen density. Example: density 2.75 turns 48 into 132.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private GradientDrawable pill(int color, int r) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color); g.setCornerRadius(dp(r)); return g;
    }
    /**
     * Round icon buttons share this style, and the glyph doubles as the accessibility label.
     */
    private TextView round(String t) {
        TextView v = new TextView(this);
        v.setText(t); v.setTextColor(TEXT); v.setTextSize(22); v.setGravity(Gravity.CENTER);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(0x8C141210);
        v.setBackground(g);
        v.setContentDescription(t); // доступность для иконок-кнопок
        return v;
    }
    /**
     * Builds a 48dp square at the given gravity, with each margin converted from dp.
     */
    private FrameLayout.LayoutParams at(int gravity, int l, int t, int r, int b) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dp(48), dp(48));
        p.gravity = gravity; p.setMargins(dp(l), dp(t) + statusTop(), dp(r), dp(b));
        return p;
    }
    private int statusTop() {
        getResources().getIdentifier("status_bar_height", "dimen", "android");
        return 0;
    }
    private FrameLayout.LayoutParams sized(int size, int gravity, int l, int b) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dp(size), dp(size));
        p.gravity = gravity; p.bottomMargin = dp(b);
        return p;
    }
    /**
     * Tapping a tab calls setMode, which ignores the tap while recording or busy.
     */
    private TextView tab(String label, String m) {
        TextView v = new TextView(this);
        v.setText(label); v.setTextSize(16);
        v.setPadding(dp(14), dp(8), dp(14), dp(8));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        p.setMargins(dp(5), 0, dp(5), 0);
        v.setLayoutParams(p);
        v.setOnClickListener(x -> setMode(m));
        return v;
    }
    private Button bigBtn(String t, int bg, int fg) {
        Button b = new Button(this);
        b.setText(t); b.setAllCaps(false); b.setTextSize(17);
        b.setTextColor(fg); b.setBackground(pill(bg, 24));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(150), dp(50));
        p.setMargins(dp(8), 0, dp(8), 0);
        b.setLayoutParams(p);
        return b;
    }

    /**
     * While recording, draws a red rounded square and labels it as stop. Otherwise draws an oval,
     * lighter in photo mode and red-tinted in the recording modes, with a label for the mode.
     */
    private void paintShutter() {
        GradientDrawable g = new GradientDrawable();
        boolean rec = recorder != null;
        if (rec) {
            g.setCornerRadius(dp(24));
            g.setColor(0xFFC83C32);       // идёт запись — красная кнопка «стоп»
        } else {
            g.setShape(GradientDrawable.OVAL);
            g.setColor("photo".equals(mode) ? 0x40F3EDE6 : 0x8CC83C32);
        }
        g.setStroke(dp(5), TEXT);
        shutter.setBackground(g);
        shutter.setContentDescription(rec ? "Остановить"
                : "circle".equals(mode) ? "Записать кружочек"
                : "video".equals(mode) ? "Записать видео" : "Снять фото");
    }

    private void setMode(String m) {
        if (recorder != null || busy) return;
        // need is computed before mode is overwritten, so only a move into circle from another tab
        // forces the front camera. Tapping circle again does not reopen anything.
        boolean need = "circle".equals(m) && !"circle".equals(mode);
        mode = m;
        circleMask.setVisibility("circle".equals(m) ? View.VISIBLE : View.GONE);
        // Кружок по умолчанию снимается фронтальной камерой
        if (need && !front && Camera.getNumberOfCameras() > 1) { front = true; if (camera != null || texture.isAvailable()) openCamera(); }
        for (TextView t : new TextView[]{tabVideo, tabPhoto, tabCircle}) {
            // The highlighted tab follows the new mode, and any mode other than video or circle
            // highlights Фото.
            boolean on = t == ("video".equals(m) ? tabVideo : "circle".equals(m) ? tabCircle : tabPhoto);
            t.setTextColor(on ? 0xFFFFFFFF : 0xBFF3EDE6);
            t.setBackground(on ? pill(0x528FA382, 18) : null);
        }
        paintShutter();
    }

    // ── TextureView lifecycle ────────────────────────────────────────────────
    @Override public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) { openCamera(); }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) { }
    /**
     * Returning true lets the TextureView release the SurfaceTexture itself after the camera is
     * released.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { releaseCamera(); return true; }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture s) { }

    @Override protected void onResume() {
        super.onResume();
        // Does not reopen while reviewing, so a shown result is kept until retake. The isAvailable
        // check leaves the first open to onSurfaceTextureAvailable.
        if (camera == null && texture.isAvailable() && reviewUi.getVisibility() != View.VISIBLE) openCamera();
    }
    @Override protected void onPause() {
        // A recording is stopped rather than dropped, so a long-enough clip goes to review.
        if (recorder != null) stopVideo();
        if (photoSaving) {
            // Окно уходит, пока фото ещё пишется фоном: возвращаем live-UI,
            // а недописанный снимок отбрасывается через photoGen.
            photoSaving = false; busy = false;
            // The background save still in progress now carries a stale generation. When it
            // finishes, it deletes its file instead of showing review.
            photoGen++;
            if (sendBtnRef != null) sendBtnRef.setAlpha(1f);
            shot.setVisibility(View.GONE); reviewUi.setVisibility(View.GONE);
            liveUi.setVisibility(View.VISIBLE);
        }
        releaseCamera();
        super.onPause();
    }
    /**
     * A queued open may still finish after this. Its main-thread check sees isDestroyed and
     * releases the camera it opened.
     */
    @Override protected void onDestroy() { camIo.shutdown(); super.onDestroy(); }

    // ── Camera ───────────────────────────────────────────────────────────────
    private int findCamera(boolean wantFront) {
        // Returns the first index whose facing matches the requested side.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == wantFront) return i;
        }
        // Запрошенной стороны нет — берём первую; камер нет вовсе — -1.
        return Camera.getNumberOfCameras() > 0 ? 0 : -1;
    }

    @SuppressWarnings("deprecation")
    private void openCamera() {
        // releaseCamera frees the current camera and increments openGen. The ++openGen below then
        // takes a fresh value, and any later release or open makes this result stale.
        releaseCamera();
        camId = findCamera(front);
        // A device with no camera at all ends the activity with a canceled result.
        if (camId < 0) { Toast.makeText(this, "Камера недоступна", Toast.LENGTH_SHORT).show(); finishCanceled(); return; }
        // Camera.open — вне главного потока. Поколение openGen отбрасывает
        // результат устаревшего открытия (смена камеры/пауза/выход).
        final int gen = ++openGen, id = camId;
        camIo.execute(() -> {
            Camera cam = null;
            try { cam = Camera.open(id); } catch (Exception e) { cam = null; }
            final Camera opened = cam;
            main.post(() -> {
                // Runs on the main thread, where openGen is changed, so this comparison cannot
                // race with release or a new open.
                if (gen != openGen || isFinishing() || isDestroyed() || !texture.isAvailable()) {
                    // Устарел — вернуть железо
                    if (opened != null) try { opened.release(); } catch (Exception ignore) { }
                    return;
                }
                // After a failed open, camera stays null, and onShutter ignores taps until another
                // open succeeds.
                if (opened == null) {
                    Toast.makeText(this, "Камера занята или недоступна", Toast.LENGTH_SHORT).show();
                    return;
                }
                setupCamera(opened);
            });
        });
    }

    @SuppressWarnings("deprecation")
    private void setupCamera(Camera opened) {
        try {
            camera = opened;
            camera.setDisplayOrientation(displayOrientation());
            Camera.Parameters p = camera.getParameters();
            // The targets are 1920*1080 = 2,073,600 pixels for the preview and 2560*1920 =
            // 4,915,200 for pictures.
            Camera.Size ps = best(p.getSupportedPreviewSizes(), 1920 * 1080);
            if (ps != null) p.setPreviewSize(ps.width, ps.height);
            Camera.Size pic = best(p.getSupportedPictureSizes(), 2560 * 1920);
            if (pic != null) p.setPictureSize(pic.width, pic.height);
            List<String> fm = p.getSupportedFocusModes();
            if (fm != null && fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            List<String> fl = p.getSupportedFlashModes();
            boolean canTorch = fl != null && fl.contains(Camera.Parameters.FLASH_MODE_TORCH);
            // Each newly opened camera starts with the torch flag false and the button
            // unhighlighted.
            torch = false;
            torchBtn.setVisibility(canTorch ? View.VISIBLE : View.GONE);
            torchBtn.setBackground(roundBg(false));
            try { camera.setParameters(p); } catch (Exception ignore) { /* продолжаем на параметрах по умолчанию */ }
            camera.setPreviewTexture(texture.getSurfaceTexture());
            camera.startPreview();
            if (ps != null) fitPreview(ps.width, ps.height);
        } catch (Exception e) {
            // The activity stays open with no camera after this, and the shutter does nothing
            // until a later reopen.
            releaseCamera();
            Toast.makeText(this, "Камера занята или недоступна", Toast.LENGTH_SHORT).show();
        }
    }

    private GradientDrawable roundBg(boolean on) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(on ? SAGE : 0x8C141210);
        return g;
    }

    @SuppressWarnings("deprecation")
    private void toggleTorch() {
        if (camera == null) return;
        try {
            Camera.Parameters p = camera.getParameters();
            torch = !torch;
            p.setFlashMode(torch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(p);
        } catch (Exception e) { torch = false; }
        torchBtn.setBackground(roundBg(torch));
    }

    /// Заполняет TextureView превью по принципу CENTER_CROP: масштаб берётся
    /// по большей стороне, лишнее обрезается.
    @SuppressWarnings("deprecation")
    private void fitPreview(int pw, int ph) {
        int vw = texture.getWidth(), vh = texture.getHeight();
        // Before layout the size is 0 and nothing is scaled. This is called only from setupCamera,
        // so there is no later retry.
        if (vw == 0 || vh == 0) return;
        // При повороте на 90/270 стороны кадра меняются местами.
        boolean portrait = displayOrientation() % 180 != 0;
        float dw = portrait ? ph : pw;
        float dh = portrait ? pw : ph;
        float s = Math.max(vw / dw, vh / dh);
        Matrix m = new Matrix();
        m.setScale(dw * s / vw, dh * s / vh, vw / 2f, vh / 2f);
        texture.setTransform(m);
    }

    /**
     * Returns the largest area at or below the target, or the last listed size when every size is
     * larger. Example: 4000x3000, 1920x1080, 1280x720 with target 2,073,600 gives 1920x1080, since
     * an equal area qualifies.
     */
    private static Camera.Size best(List<Camera.Size> list, int targetArea) {
        if (list == null || list.isEmpty()) return null;
        Camera.Size best = null;
        for (Camera.Size s : list) {
            int a = s.width * s.height;
            if (a <= targetArea && (best == null || a > best.width * best.height)) best = s;
        }
        return best != null ? best : list.get(list.size() - 1);
    }

    /**
     * Maps the display's Surface rotation constant to degrees. Unknown values count as 0.
     */
    private int displayRotation() {
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default: return 0;
        }
    }

    @SuppressWarnings("deprecation")
    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(camId, info);
        int d = displayRotation();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (info.orientation + d) % 360 == 0 ? 0 : (360 - ((info.orientation + d) % 360)) % 360;
        return ((info.orientation - d) + 360) % 360;
    }

    /// Поворот самого кадра (для фото и orientation hint видео) с учётом
    /// текущего поворота дисплея.
    @SuppressWarnings("deprecation")
    private int fileRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(camId, info);
        int d = displayRotation();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return (info.orientation + d) % 360;
        return ((info.orientation - d) + 360) % 360;
    }

    /**
     * Only touched on the main thread. releaseCamera and openCamera each increment it.
     */
    private int openGen;

    @SuppressWarnings("deprecation")
    private void releaseCamera() {
        // openCamera calls this first, so a new open always cancels any open still pending.
        openGen++; // инвалидирует идущий фоновый open (см. openCamera)
        if (camera != null) {
            // Stop and release are guarded separately, so a failing stopPreview still lets release
            // run.
            try { camera.stopPreview(); } catch (Exception ignore) { }
            try { camera.release(); } catch (Exception ignore) { }
            camera = null;
        }
    }

    // ── Действия ─────────────────────────────────────────────────────────────
    private File newFile(String ext) {
        // Files go under cache/camera. The prefix comes from the extension and the current mode,
        // and a millisecond timestamp keeps names distinct.
        File dir = new File(getCacheDir(), "camera");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        String pfx = "jpg".equals(ext) ? "photo_" : "circle".equals(mode) ? "circle_" : "video_";
        return new File(dir, pfx + System.currentTimeMillis() + "." + ext);
    }

    private void onShutter() {
        // With no open camera or a photo in flight, the tap is dropped. In the video and circle
        // modes, the same button starts and stops recording.
        if (camera == null || busy) return;
        if ("photo".equals(mode)) takePhoto();
        else if (recorder != null) stopVideo();
        else startVideo();
    }

    private View sendBtnRef;

    @SuppressWarnings("deprecation")
    private void takePhoto() {
        // Rotation and mirroring are captured now, because the background decode must match the
        // camera used for this shot even if front changes later.
        busy = true; // держим замок до полного сохранения: двойной тап не даёт двух снимков
        final int rot = fileRotation();
        final boolean mirror = front;
        final int pg = ++photoGen; // снимок неактуален, если уже переснимали / вышли

        // 1) Мгновенный отклик: стоп-кадр с текстуры, не дожидаясь камеры.
        try {
            // The preview frame is grabbed first so the still appears before the camera has
            // delivered the full JPEG.
            Bitmap b = texture.getBitmap();
            if (b != null) {
                try {
                    // The transform set by fitPreview is applied so the frozen frame keeps the
                    // live view's crop and scale.
                    Matrix tm = texture.getTransform(null);
                    if (tm != null && !tm.isIdentity())
                        b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), tm, true);
                } catch (Throwable ignore) { /* показываем кадр как есть */ }
                shot.setImageBitmap(b);
                shot.setVisibility(View.VISIBLE);
                liveUi.setVisibility(View.GONE);
                reviewUi.setVisibility(View.VISIBLE);
                // файл ещё пишется фоном — «Отправить» приглушена
                if (sendBtnRef != null) sendBtnRef.setAlpha(0.5f);
                // Set only when the frozen frame was shown. If getBitmap returned null, review
                // appears later through showReview.
                photoSaving = true;
                shot.setAlpha(0.3f);
                shot.animate().alpha(1f).setDuration(180).start();
            }
        } catch (Throwable ignore) { /* стоп-кадр необязателен — финальное review покажет снимок */ }

        // 2) Фоном: полноразмерный снимок — он и есть результат.
        try {
            // The JPEG bytes are decoded on a new thread, so the camera callback returns quickly.
            camera.takePicture(null, null, (data, cam) -> new Thread(() -> {
                try {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, o);
                    // Doubles the sample size until the longer side fits 2560. Example: 4000x3000
                    // gives 4000 > 2560, so sample 2 yields 2000x1500.
                    int sample = 1, max = 2560;
                    while (Math.max(o.outWidth, o.outHeight) / sample > max) sample *= 2;
                    o = new BitmapFactory.Options();
                    o.inSampleSize = sample;
                    Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, o);

                    Matrix m = new Matrix();
                    // postRotate and then postScale turn the image upright first and then flip it
                    // horizontally in the upright frame.
                    m.postRotate(rot);
                    // Фронтальная камера — зеркалим, как в превью.
                    if (mirror) m.postScale(-1, 1);
                    Bitmap out = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);

                    File f = newFile("jpg");
                    try (FileOutputStream fo = new FileOutputStream(f)) {
                        out.compress(Bitmap.CompressFormat.JPEG, 90, fo);
                    }
                    main.post(() -> {
                        busy = false;
                        photoSaving = false;
                        if (sendBtnRef != null) sendBtnRef.setAlpha(1f);
                        // busy and photoSaving are cleared before the staleness check, so even a
                        // discarded shot unlocks the shutter.
                        if (isFinishing() || pg != photoGen) { f.delete(); return; }
                        showReview(f, out);
                    });
                } catch (Throwable t) {
                    // Ошибка (в т.ч. OOM на декоде) — снимаем замок busy и показываем тост
                    main.post(() -> {
                        // takePicture stops the preview, so after a failure the live view returns
                        // and the camera is reopened.
                        busy = false;
                        photoSaving = false;
                        if (sendBtnRef != null) sendBtnRef.setAlpha(1f);
                        shot.setVisibility(View.GONE);
                        reviewUi.setVisibility(View.GONE);
                        liveUi.setVisibility(View.VISIBLE);
                        Toast.makeText(this, "Не получилось снять фото", Toast.LENGTH_SHORT).show();
                        openCamera();
                    });
                }
            }, "cam-photo").start());
        } catch (Exception e) {
            // takePicture threw synchronously, so the frozen frame is withdrawn and the live
            // controls return. No reopen happens here.
            busy = false;
            photoSaving = false;
            if (sendBtnRef != null) sendBtnRef.setAlpha(1f);
            shot.setVisibility(View.GONE);
            reviewUi.setVisibility(View.GONE);
            liveUi.setVisibility(View.VISIBLE);
            Toast.makeText(this, "Не получилось снять фото", Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("deprecation")
    private void startVideo() {
        // Without audio permission, this asks for it and returns without recording, so the shutter
        // must be pressed again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 72);
            return;
        }
        try {
            outFile = newFile("mp4");
            // unlock hands the camera to MediaRecorder. The catch block and stopVideo take it back
            // with reconnect.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            // Sources are set before setProfile, and the profile before the output file, because
            // MediaRecorder requires that order.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            boolean circleM = "circle".equals(mode);
            // Видео — 720p; кружок (или нет 720p) — 480p, иначе самый низкий профиль
            int qual = CamcorderProfile.QUALITY_720P;
            if (circleM || !CamcorderProfile.hasProfile(camId, CamcorderProfile.QUALITY_720P)) {
                if (CamcorderProfile.hasProfile(camId, CamcorderProfile.QUALITY_480P))
                    qual = CamcorderProfile.QUALITY_480P;
                else if (!CamcorderProfile.hasProfile(camId, CamcorderProfile.QUALITY_720P))
                    qual = CamcorderProfile.QUALITY_LOW;
            }
            CamcorderProfile prof = CamcorderProfile.get(camId, qual);
            // Caps the bitrate at 1.2 Mbit/s for circles and 2.5 Mbit/s for video. Profiles
            // already lower keep their own value.
            prof.videoBitRate = Math.min(prof.videoBitRate, circleM ? 1_200_000 : 2_500_000);
            recorder.setProfile(prof);
            recorder.setOrientationHint(fileRotation());
            recorder.setOutputFile(outFile.getAbsolutePath());
            recorder.setMaxDuration((int) (circleM ? CIRCLE_MAX_MS : VIDEO_MAX_MS));
            // 95 * 1024 * 1024 = 99,614,720 bytes. Reaching it stops the recording the same way as
            // the duration limit.
            recorder.setMaxFileSize(95L * 1024 * 1024);
            recorder.setOnInfoListener((r, what, extra) -> {
                // The listener may fire off the main thread, so stopVideo is posted to the main
                // handler.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                        || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
                    main.post(this::stopVideo);
            });
            recorder.prepare();
            recorder.start();
            // Taken after start, so both the timer and the circle minimum count from the real
            // start of recording.
            recStarted = System.currentTimeMillis();
            timeView.setText("0:00");
            timeView.setVisibility(View.VISIBLE);
            main.post(tick);
            paintShutter();
        } catch (Exception e) {
            // The half-built recorder is released and the camera is taken back, so the preview can
            // go on.
            if (recorder != null) {
                try { recorder.release(); } catch (Exception ignore) { }
                recorder = null;
            }
            try { camera.reconnect(); } catch (Exception ignore) { }
            Toast.makeText(this, "Не получилось начать запись видео", Toast.LENGTH_SHORT).show();
            paintShutter();
        }
    }

    @SuppressWarnings("deprecation")
    private void stopVideo() {
        // A stop posted by the limit listener finds nothing to stop once a tap or pause stopped it.
        if (recorder == null) return;
        // recorder is cleared first, so the tick and every handler see recording as over at once.
        // stop throws when nothing valid was written, and that counts as a failure.
        MediaRecorder r = recorder;
        recorder = null;
        main.removeCallbacks(tick);
        timeView.setVisibility(View.GONE);
        boolean ok = true;
        try { r.stop(); } catch (Exception e) { ok = false; }
        try { r.release(); } catch (Exception ignore) { }
        try { camera.reconnect(); } catch (Exception ignore) { }
        paintShutter();

        // Example: a circle stopped 500 ms after start is under 700, so it is deleted with a
        // toast. Files under 1000 bytes are rejected in every mode.
        boolean tooShort = "circle".equals(mode) && System.currentTimeMillis() - recStarted < CIRCLE_MIN_MS;
        if (!ok || tooShort || outFile == null || outFile.length() < 1000) {
            if (outFile != null) outFile.delete();
            outFile = null;
            Toast.makeText(this, "circle".equals(mode) ? "Кружочек слишком короткий" : "Видео слишком короткое",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        showReview(outFile, null);
    }

    /**
     * Releases the camera and hides the preview, so onResume's review check keeps the camera
     * closed. A video is looped by setting looping once the player is prepared.
     */
    private void showReview(File f, Bitmap photo) {
        outFile = f;
        releaseCamera();
        liveUi.setVisibility(View.GONE);
        texture.setVisibility(View.INVISIBLE);
        if (photo != null) {
            shot.setImageBitmap(photo);
            shot.setVisibility(View.VISIBLE);
        } else {
            clip.setVideoURI(Uri.fromFile(f));
            clip.setVisibility(View.VISIBLE);
            clip.setOnPreparedListener(mp -> { mp.setLooping(true); clip.start(); });
        }
        reviewUi.setVisibility(View.VISIBLE);
    }

    /**
     * Ignored while a photo is still saving. Otherwise it deletes the result, resets the review
     * views and reopens the camera.
     */
    private void retake() {
        if (photoSaving) return; // фото ещё пишется — ждём
        if (outFile != null) outFile.delete();
        outFile = null;
        shot.setImageBitmap(null); shot.setVisibility(View.GONE);
        try { clip.stopPlayback(); } catch (Exception ignore) { }
        clip.setVisibility(View.GONE);
        reviewUi.setVisibility(View.GONE);
        liveUi.setVisibility(View.VISIBLE);
        texture.setVisibility(View.VISIBLE);
        openCamera();
    }

    /**
     * The provider authority is the package name plus ".fileprovider". A null file, as with
     * gallery, returns only the kind.
     */
    private void finishWith(String kind, File f) {
        Intent r = new Intent();
        r.putExtra(EXTRA_KIND, kind);
        if (f != null) {
            // content:// через FileProvider с правом чтения; путь — дополнительно в extra.
            r.setData(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f));
            r.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            r.putExtra("path", f.getAbsolutePath());
        }
        setResult(RESULT_OK, r);
        finish();
    }

    private void finishCanceled() {
        // Выход во время записи: останавливаем и освобождаем recorder.
        if (recorder != null) {
            try { recorder.stop(); } catch (Exception ignore) { }
            try { recorder.release(); } catch (Exception ignore) { }
            recorder = null;
        }
        // A result shown for review is not deleted here. A file from a recording cancelled midway
        // is deleted.
        if (outFile != null && reviewUi.getVisibility() != View.VISIBLE) outFile.delete();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Back acts as retake while a result is shown, and cancels otherwise.
     */
    @Override public void onBackPressed() {
        if (reviewUi.getVisibility() == View.VISIBLE) retake();
        else finishCanceled();
    }
}
