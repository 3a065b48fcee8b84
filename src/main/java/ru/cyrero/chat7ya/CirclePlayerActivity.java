/*
 * Plays one circular video message full-screen and looping, inside an oval-clipped square.
 * onCreate reads the URL from the intent and wires the views, but playback only begins once the
 * TextureView's surface exists, which calls startPlayer. It ends when that surface is destroyed or
 * the activity is destroyed, both through releasePlayer. The prepared flag gates every MediaPlayer
 * query because the player is prepared asynchronously. While playing, the tick runnable on the
 * main handler refreshes the progress ring and remaining-time label every 100 ms, and togglePause
 * starts or stops that loop together with the player.
 */
package ru.cyrero.chat7ya;

import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;

public class CirclePlayerActivity extends AppCompatActivity {
    /**
     * Intent extra carrying the video URL, either absolute http(s) or a path relative to the
     * server origin.
     */
    public static final String EXTRA_URL = "circle_url";

    /**
     * Main-looper handler that runs the progress tick, so UI updates happen on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private View box;
    private TextureView video;
    private CircleRingView ring;
    private TextView timeView;
    private ImageView pauseIcon;

    private MediaPlayer player;
    private Surface surface;
    private String playUrl;
    /**
     * Duration in milliseconds, 0 until known; updateProgressUi asks the player again while it
     * stays 0.
     */
    private int durationMs;
    /**
     * Set only in the prepared callback and cleared on release; every player call that needs a
     * prepared state checks it first.
     */
    private boolean prepared;
    private boolean userPaused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppTheme.apply(this);
        super.onCreate(savedInstanceState);
        MediaAuth.init(this);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        getWindow().setStatusBarColor(0xFF14110F);
        getWindow().setNavigationBarColor(0xFF14110F);
        WindowInsetsControllerCompat insets =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (insets != null) insets.setAppearanceLightStatusBars(false);
        setContentView(R.layout.activity_circle_player);

        View root = findViewById(R.id.circle_player_root);
        box = findViewById(R.id.circle_player_box);
        video = findViewById(R.id.circle_player_video);
        ring = findViewById(R.id.circle_player_ring);
        timeView = findViewById(R.id.circle_player_time);
        pauseIcon = findViewById(R.id.circle_player_pause);

        String url = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_URL);
        // Without a URL there is nothing to play, so the activity closes before any view wiring.
        if (url == null || url.isEmpty()) {
            finish();
            return;
        }
        // Relative paths are resolved against the server host
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // For example "/media/a.mp4" becomes the API origin followed by that path.
            url = ApiClient.apiBase + url;
        }
        playUrl = url;

        // The box clips to an oval so the square-cropped video shows as a circle.
        applyOvalClip(box);

        // Taps on the surrounding root close the player, while taps on the box or video toggle
        // pause instead.
        root.setOnClickListener(v -> finish());
        box.setOnClickListener(v -> togglePause());
        video.setOnClickListener(v -> togglePause());

        // Playback waits for the texture surface, because that is the earliest point at which
        // MediaPlayer has somewhere to render.
        video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                surface = new Surface(st);
                startPlayer();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                // The player and the Surface wrapping the texture are released before returning
                // true, which lets the TextureView release the SurfaceTexture.
                releasePlayer();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture st) {
            }
        });
    }

    /**
     * Builds, configures and asynchronously prepares the single MediaPlayer. The guard makes it a
     * no-op when a player already exists or the surface or URL is missing, so repeated surface
     * callbacks cannot create a second player. Any exception during setup shows a toast and closes
     * the activity.
     */
    private void startPlayer() {
        if (player != null || surface == null || playUrl == null) return;
        player = new MediaPlayer();
        prepared = false;
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build());
            player.setSurface(surface);
            player.setLooping(true);
            // Reapplies the center crop whenever the decoder reports a new frame size; zero sizes
            // are ignored.
            player.setOnVideoSizeChangedListener((mp, w, h) -> {
                if (w > 0 && h > 0) centerCropInSquare(video, box, w, h);
            });
            // Runs when preparation completes: it records the duration, crops the video, draws the
            // initial progress, starts playback and the tick, and clears any pause state.
            player.setOnPreparedListener(mp -> {
                prepared = true;
                durationMs = Math.max(0, mp.getDuration());
                int w = mp.getVideoWidth();
                int h = mp.getVideoHeight();
                if (w > 0 && h > 0) centerCropInSquare(video, box, w, h);
                updateProgressUi();
                mp.start();
                userPaused = false;
                pauseIcon.setVisibility(View.GONE);
                startTick();
            });
            // Any playback error ends the activity; returning true marks the error as handled.
            player.setOnErrorListener((mp, what, extra) -> {
                Toast.makeText(this, R.string.circle_play_failed, Toast.LENGTH_SHORT).show();
                finish();
                return true;
            });
            MediaCache.init(this);
            File cached = MediaCache.cached(playUrl);
            // A cached local copy is played from disk. Otherwise the URL is streamed with
            // MediaAuth headers while a separate thread runs MediaCache.fetch for the same URL;
            // srcUrl is a final copy for that lambda.
            if (cached != null) {
                player.setDataSource(cached.getAbsolutePath());
            } else {
                player.setDataSource(this, Uri.parse(playUrl), MediaAuth.headers(playUrl));
                final String srcUrl = playUrl;
                new Thread(() -> MediaCache.fetch(srcUrl), "circle-cache").start();
            }
            // prepareAsync returns immediately, and the prepared listener continues the flow.
            player.prepareAsync();
        } catch (Exception e) {
            Toast.makeText(this, R.string.circle_play_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Sizes the video view to cover the square box while keeping its aspect ratio, centered, so
     * the oval clip crops the overflow. The shorter video side is set to the box side. For
     * example, a 640x480 video in a 300 px box gives h = 300 and w = round(300 * 640 / 480) = 400,
     * so 50 px spill over on each side. Null views or non-positive sizes return without change.
     */
    static void centerCropInSquare(View video, View box, int vw, int vh) {
        if (video == null || box == null || vw <= 0 || vh <= 0) return;
        final Runnable apply = () -> {
            int side = Math.min(box.getWidth(), box.getHeight());
            // Before layout the measured size is 0, so the explicit layout-params size is used; if
            // that is also not positive (MATCH_PARENT is -1), nothing is applied.
            if (side <= 0) {
                side = Math.max(box.getLayoutParams().width, box.getLayoutParams().height);
            }
            if (side <= 0) return;
            int w;
            int h;
            if (vw >= vh) {
                h = side;
                w = Math.round(side * (vw / (float) vh));
            } else {
                w = side;
                h = Math.round(side * (vh / (float) vw));
            }
            video.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
        };
        // If the box has not been laid out yet, the work is posted so it runs after layout.
        if (box.getWidth() > 0) apply.run();
        else box.post(apply);
    }

    private static void applyOvalClip(View v) {
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline is computed from the view's current size, so the oval follows size
                // changes.
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        v.setClipToOutline(true);
    }

    /**
     * isPlaying can throw in some player states, so any failure counts as not playing.
     */
    private boolean isPlaying() {
        try {
            return player != null && prepared && player.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Ignored until the player is prepared. Pausing also stops the tick and draws one last
     * progress frame, so the ring and time freeze at the paused position.
     */
    private void togglePause() {
        if (player == null || !prepared) return;
        try {
            if (player.isPlaying()) {
                player.pause();
                userPaused = true;
                pauseIcon.setVisibility(View.VISIBLE);
                stopTick();
                updateProgressUi();
            } else {
                player.start();
                userPaused = false;
                pauseIcon.setVisibility(View.GONE);
                startTick();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reschedules itself every 100 ms while playing; once playback stops it makes one final update
     * and stops posting.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateProgressUi();
            if (isPlaying()) main.postDelayed(this, 100);
        }
    };

    private void startTick() {
        // Removing first keeps at most one tick chain queued, even if startTick runs repeatedly.
        main.removeCallbacks(tick);
        main.post(tick);
    }

    private void stopTick() {
        main.removeCallbacks(tick);
    }

    /**
     * Shows ring progress as position divided by duration, clamped to 0..1, and the remaining time
     * rounded to the nearest second. For example, with a duration of 10000 ms and a position of
     * 3400 ms, p = 0.34 and remain = (10000 - 3400 + 500) / 1000 = 7. With an unknown duration it
     * shows 0 progress and 0 seconds.
     */
    private void updateProgressUi() {
        if (player == null || !prepared) return;
        int total = durationMs;
        // The duration may not be known at prepare time, so it is retried until positive.
        if (total <= 0) {
            try {
                total = Math.max(0, player.getDuration());
                durationMs = total;
            } catch (Exception ignored) {
            }
        }
        int cur = 0;
        try {
            cur = Math.max(0, player.getCurrentPosition());
        } catch (Exception ignored) {
        }
        float p = total > 0 ? Math.min(1f, cur / (float) total) : 0f;
        if (ring != null) ring.setProgress(p);
        if (timeView != null) {
            int remain = 0;
            if (total > 0) remain = Math.max(0, (total - cur + 500) / 1000);
            timeView.setText(ChatActivity.formatDuration(remain));
        }
    }

    /**
     * Stops the tick, then stops and releases the player and releases the Surface. Each step is
     * guarded so one failure does not skip the rest. A second call finds both null and only clears
     * the tick and the prepared flag.
     */
    private void releasePlayer() {
        stopTick();
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
        prepared = false;
        if (surface != null) {
            try {
                surface.release();
            } catch (Exception ignored) {
            }
            surface = null;
        }
    }

    @Override
    protected void onPause() {
        // Leaving the foreground stops the tick and pauses a prepared player.
        stopTick();
        if (player != null && prepared) {
            try {
                player.pause();
            } catch (Exception ignored) {
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back plays on what onPause paused, unless the user had paused it.
        if (player != null && prepared && !userPaused) {
            try {
                player.start();
            } catch (Exception ignored) {
            }
            startTick();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the player in case the surface callback never did.
        releasePlayer();
        super.onDestroy();
    }
}
