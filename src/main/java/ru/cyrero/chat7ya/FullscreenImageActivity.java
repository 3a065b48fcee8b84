/*
 * Shows one image, or a swipeable gallery of images, full screen, with a fading bar of counter,
 * arrows, save and close controls. Two zoom views take turns: `image` is the visible page, and
 * `imageAlt` holds the neighbour that a drag or arrow tap slides in; finishPage then swaps the two
 * references. Each binding stores a fresh generation number in the view's tag, and load callbacks
 * that no longer match it are dropped. While a page animation runs, pageBusy is set and input on
 * both views is locked, so taps, drags and arrows are ignored.
 */
package ru.cyrero.chat7ya;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;

public class FullscreenImageActivity extends AppCompatActivity {

    /**
     * EXTRA_URL is required; the list extras are used only when EXTRA_URLS has more than one
     * entry.
     */
    public static final String EXTRA_URL = "image_url";
    public static final String EXTRA_NAME = "image_name";
    public static final String EXTRA_THUMB = "image_thumb";
    public static final String EXTRA_URLS = "image_urls";
    public static final String EXTRA_NAMES = "image_names";
    public static final String EXTRA_THUMBS = "image_thumbs";
    public static final String EXTRA_INDEX = "image_index";

    /**
     * Duration in milliseconds of both the page slide and the snap-back.
     */
    private static final int PAGE_MS = 260;

    private ZoomImageView image;
    private ZoomImageView imageAlt;
    private ProgressBar progress;
    private TextView save;
    private TextView prevBtn, nextBtn, count;
    private View chrome;

    private ArrayList<String> urls    = new ArrayList<>();
    private ArrayList<String> names   = new ArrayList<>();
    private ArrayList<String> thumbs = new ArrayList<>();
    private int index;

    /**
     * True once the full-size bitmap is on the front view; a thumbnail that arrives later checks
     * this so it never covers the full picture.
     */
    boolean fullShown;

    private boolean chromeVisible = true;

    /**
     * Increments on every bind and clearIncoming; the value lands in a view's tag and sameGen
     * compares against it.
     */
    private int showGen;

    private boolean pageBusy;
    /**
     * incomingIndex -1 with incomingDir 0 means no neighbour is prepared; dir +1 means the next
     * page, entering from the right, and -1 the previous one, from the left.
     */
    private int incomingIndex = -1, incomingDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppTheme.apply(this);
        super.onCreate(savedInstanceState);

        // Bars are painted black and their icons kept light so they stay visible against the black
        // viewer.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        getWindow().setStatusBarColor(0xFF000000);
        getWindow().setNavigationBarColor(0xFF000000);
        WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (ic != null) ic.setAppearanceLightStatusBars(false);
        setContentView(R.layout.activity_fullscreen_image);

        image = findViewById(R.id.fullscreen_image);
        imageAlt = findViewById(R.id.fullscreen_image_alt);
        progress = findViewById(R.id.fullscreen_progress);
        save    = findViewById(R.id.fullscreen_save);
        View close = findViewById(R.id.fullscreen_close);
        prevBtn = findViewById(R.id.fullscreen_prev);
        nextBtn = findViewById(R.id.fullscreen_next);
        count   = findViewById(R.id.fullscreen_count);
        chrome  = findViewById(R.id.fullscreen_chrome);

        String url = getIntent() != null ? getIntent().getStringExtra(EXTRA_URL) : null;
        if (url == null || url.isEmpty()) { finish(); return; }

        ArrayList<String> u = getIntent().getStringArrayListExtra(EXTRA_URLS);
        ArrayList<String> n = getIntent().getStringArrayListExtra(EXTRA_NAMES);
        ArrayList<String> t = getIntent().getStringArrayListExtra(EXTRA_THUMBS);
        // A one-entry list falls through to the else branch, which builds a single-item list from
        // the singular extras.
        if (u != null && u.size() > 1) {
            urls = u;
            names = n != null ? n : new ArrayList<String>();
            thumbs = t != null ? t : new ArrayList<String>();
            index = getIntent().getIntExtra(EXTRA_INDEX, 0);
            // An out-of-range index falls back to the URL's position in the list, or 0 if absent:
            // for example, index 7 with three URLs and the URL at position 1 gives 1.
            if (index < 0 || index >= urls.size()) index = Math.max(0, urls.indexOf(url));
        } else {
            urls.add(url);
            names.add(getIntent().getStringExtra(EXTRA_NAME));
            thumbs.add(getIntent().getStringExtra(EXTRA_THUMB));
            index = 0;
        }

        if (UiPrefs.isSimple(this) || UiPrefs.isLargeText(this)) {
            save.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f);
            ViewGroup.LayoutParams slp = save.getLayoutParams();
            slp.height = Ui.dp(this, 56f); save.setLayoutParams(slp);
            if (count != null) count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f);
            for (TextView b : new TextView[]{prevBtn, nextBtn}) if (b != null) {
                ViewGroup.LayoutParams lp = b.getLayoutParams();
                lp.width = Ui.dp(this, 56f); lp.height = Ui.dp(this, 56f);
                b.setLayoutParams(lp);
                b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36f);
            }
        }
        styleChrome();

        // Disk cache and media auth are set up before showAt starts any load.
        ImageLoader.get().initDisk(getCacheDir());
        MediaAuth.init(this);

        close.setOnClickListener(v -> finish());
        if (prevBtn != null) prevBtn.setOnClickListener(v -> slideTo(index - 1));
        if (nextBtn != null) nextBtn.setOnClickListener(v -> slideTo(index + 1));

        View.OnClickListener toggle = v -> toggleChrome();
        image.setOnClickListener(toggle);
        imageAlt.setOnClickListener(toggle);

        // Both views share one listener because, after a swap, either can be the front view.
        ZoomImageView.PageDragListener drag = new ZoomImageView.PageDragListener() {
            @Override public void onPageDrag(float dx)                                  { FullscreenImageActivity.this.onPageDrag(dx); }
            @Override public void onPageRelease(float dx, float vx, boolean cancelled)  { FullscreenImageActivity.this.onPageRelease(dx, vx, cancelled); }
        };
        image.setPageDragListener(drag);
        imageAlt.setPageDragListener(drag);

        showAt(index);
    }

    private void styleChrome() {
        if (count != null) {
            count.setBackground(ThemeChrome.viewerCapsule(this, false));
            count.setTextColor(0xFFFFFFFF);
        }
        for (TextView b : new TextView[]{prevBtn, nextBtn, findViewById(R.id.fullscreen_close)}) {
            if (b != null) {
                b.setBackground(ThemeChrome.viewerCircle(this));
                b.setTextColor(0xFFFFFFFF);
            }
        }
        save.setBackground(ThemeChrome.viewerCapsule(this, true));
        save.setTextColor(AppTheme.onAccent(this));
    }

    private void toggleChrome() {
        if (pageBusy) return;
        showChrome(!chromeVisible);
    }

    private void showChrome(boolean show) {
        if (chrome == null) return;
        // The fade-out's end action rechecks chromeVisible, so if a show is requested before it
        // runs, the chrome is not hidden.
        chrome.animate().cancel();
        chromeVisible = show;
        if (show) {
            chrome.setVisibility(View.VISIBLE);
            chrome.setAlpha(0f);
            chrome.animate().alpha(1f).setDuration(180).setListener(null).start();
        } else {
            chrome.animate().alpha(0f).setDuration(180)
                    .withEndAction(() -> { if (!chromeVisible) chrome.setVisibility(View.GONE); })
                    .start();
        }
    }

    /**
     * Returns null for a null list or out-of-range index, since names and thumbs may be shorter
     * than urls.
     */
    private String at(ArrayList<String> list, int i) {
        return (list != null && i >= 0 && i < list.size()) ? list.get(i) : null;
    }

    /**
     * Before layout the view width is 0, so the root width is used; the result is at least 1, so
     * offsets and the commit threshold never collapse to zero.
     */
    private int pageWidth() {
        int w = image.getWidth();
        if (w <= 0 && image.getRootView() != null) w = image.getRootView().getWidth();
        return Math.max(w, 1);
    }

    /**
     * Parks imageAlt one page width off-screen on the side of dir and binds neighbour index+dir
     * without the spinner; returns false at either end of the list. Example: width 1080, dir -1
     * puts it at -1080.
     */
    private boolean prepareIncoming(int dir) {
        int i = index + dir;
        if (dir == 0 || i < 0 || i >= urls.size() || imageAlt == null) return false;
        incomingDir = dir;
        incomingIndex = i;
        imageAlt.animate().cancel();
        imageAlt.reset();
        AnimatedMedia.stop(imageAlt);
        // A neighbour bound for the other side may still be on it.
        imageAlt.setImageDrawable(null);
        imageAlt.setVisibility(View.VISIBLE);
        imageAlt.setTranslationX(pageWidth() * dir);
        imageAlt.setAlpha(1f);
        bind(imageAlt, i, false);
        return true;
    }

    /**
     * A negative dx (finger moving left) means the next page. Example: dx -300, width 1080 moves
     * the front to -300 and the neighbour to 780. Past either end, the front follows the finger at
     * 28% and no neighbour is shown.
     */
    private void onPageDrag(float dx) {
        if (pageBusy || urls.size() <= 1) return;
        int dir = dx < 0 ? 1 : -1;
        int w = pageWidth();
        if (index + dir < 0 || index + dir >= urls.size()) { clearIncoming(); image.setTranslationX(dx * 0.28f); return; }
        // The neighbour is rebound only when none is prepared or the drag changes direction, not
        // on every move.
        if (incomingIndex != index + dir) prepareIncoming(dir);
        image.setTranslationX(dx);
        imageAlt.setTranslationX(dir * w + dx);
    }

    private void onPageRelease(float dx, float vx, boolean cancelled) {
        if (pageBusy || urls.size() <= 1) { image.setTranslationX(0f); return; }
        int w = pageWidth();
        // A release commits past 22% of the width, or on a fling faster than 700 in the drag's
        // direction. With width 1080 the threshold is 237.6, so dx -150 with vx -900 commits,
        // while dx -150 with vx +900 snaps back.
        int dir = dx == 0 ? 0 : (dx < 0 ? 1 : -1);
        boolean inRange = dir != 0 && index + dir >= 0 && index + dir < urls.size();
        boolean commit = !cancelled && inRange && (Math.abs(dx) > w * 0.22f
                || (Math.abs(vx) > 700f && Math.signum(vx) == Math.signum(dx)));
        if (!commit) { snapBack(); return; }
        // Covers a release in a direction no drag event has prepared yet.
        if (incomingIndex != index + dir) prepareIncoming(dir);
        settle(true);
    }

    /**
     * Moves one step toward i whatever its distance; the arrows pass index±1.
     */
    private void slideTo(int i) {
        if (pageBusy || i < 0 || i >= urls.size() || i == index) return;
        int dir = i > index ? 1 : -1;
        if (!prepareIncoming(dir)) return;
        settle(true);
    }

    /**
     * Returns the front to 0 and the neighbour to its off-screen spot; pageBusy clears in the end
     * action, or at once when no neighbour is visible.
     */
    private void snapBack() {
        pageBusy = true;
        lockInput(true);
        int w = pageWidth();
        image.animate().cancel();
        imageAlt.animate().cancel();
        image.animate().translationX(0f).setDuration(PAGE_MS).setInterpolator(new DecelerateInterpolator()).start();
        if (imageAlt.getVisibility() == View.VISIBLE && incomingDir != 0) {
            imageAlt.animate().translationX(incomingDir * w).setDuration(PAGE_MS)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(() -> { clearIncoming(); pageBusy = false; lockInput(false); }).start();
        } else { clearIncoming(); pageBusy = false; lockInput(false); }
    }

    /**
     * The front slides out opposite to dir while the neighbour slides to 0; finishPage runs when
     * the neighbour's animation ends.
     */
    private void settle(boolean commit) {
        if (!commit) { snapBack(); return; }
        pageBusy = true;
        lockInput(true);
        int w = pageWidth();
        int dir = incomingDir;
        image.animate().cancel();
        imageAlt.animate().cancel();
        image.animate().translationX(-dir * w).setDuration(PAGE_MS).setInterpolator(new DecelerateInterpolator()).start();
        imageAlt.animate().translationX(0f).setDuration(PAGE_MS).setInterpolator(new DecelerateInterpolator())
                .withEndAction(this::finishPage).start();
    }

    /**
     * incomingIndex is read before clearIncoming resets it. After the swap, the old front becomes
     * imageAlt and is cleared, and its new tag invalidates its pending loads.
     */
    private void finishPage() {
        int newIndex = incomingIndex;
        ZoomImageView tmp = image; image = imageAlt; imageAlt = tmp;
        image.setTranslationX(0f);
        imageAlt.setTranslationX(0f);
        image.reset();
        clearIncoming();
        if (newIndex >= 0 && newIndex < urls.size()) index = newIndex;

        // Load callbacks compare against the current `image` field, so a full load started for the
        // neighbour still hides the spinner and sets fullShown if it lands after the swap.
        fullShown = image.getDrawable() != null;
        progress.setVisibility(image.getDrawable() == null ? View.VISIBLE : View.GONE);
        updateChrome();
        bindSave();

        String url = urls.get(index);
        // bind plays animated media only if the view is the front when the load lands, so a page
        // that loaded while it was the neighbour is started here.
        if (AnimatedMedia.kindOfUrl(url) != null) AnimatedMedia.play(image, url);
        pageBusy = false;
        lockInput(false);
        preload(index - 1);
        preload(index + 1);
    }

    /**
     * Bumping the tag makes in-flight callbacks for imageAlt fail sameGen; the view is hidden but
     * keeps its layout slot.
     */
    private void clearIncoming() {
        incomingIndex = -1; incomingDir = 0;
        if (imageAlt == null) return;
        imageAlt.animate().cancel();
        imageAlt.setTag(++showGen);
        AnimatedMedia.stop(imageAlt);
        imageAlt.setImageDrawable(null);
        imageAlt.setVisibility(View.INVISIBLE);
        imageAlt.setTranslationX(0f);
        imageAlt.reset();
    }

    private void lockInput(boolean lock) {
        if (image != null) image.lockInput(lock);
        if (imageAlt != null) imageAlt.lockInput(lock);
    }

    /**
     * Captures the current page's URL and name; it is rebound on every page change.
     */
    private void bindSave() {
        final String url  = urls.get(index);
        final String name = at(names, index);
        save.setOnClickListener(v -> MediaSaver.save(this, url, name));
    }

    /**
     * Used for the first page only; binds straight into the front view with the spinner shown.
     */
    private void showAt(int i) {
        if (i < 0 || i >= urls.size()) return;
        index = i;
        image.animate().cancel(); image.setTranslationX(0f); image.reset();
        AnimatedMedia.stop(image);
        updateChrome();
        bindSave();
        bind(image, i, true);
        preload(i - 1);
        preload(i + 1);
    }

    /**
     * Shows a cached full bitmap, or failing that a cached thumbnail, at once, then starts the
     * async thumbnail load (skipped for animated URLs) and the full load.
     */
    private void bind(final ZoomImageView v, int i, boolean showProgress) {
        final String url = urls.get(i);
        final String thumb = at(thumbs, i);
        final int gen = ++showGen;
        v.setTag(gen);
        if (v == image) fullShown = false;
        if (showProgress) progress.setVisibility(View.VISIBLE);

        Bitmap full  = ImageLoader.get().peek(url, false);
        Bitmap small = (full == null && thumb != null && !thumb.isEmpty())
                ? ImageLoader.get().peek(thumb, true) : null;
        Bitmap instant = full != null ? full : small;
        if (instant != null) v.setImageBitmap(instant);
        if (full != null && v == image) { fullShown = true; if (showProgress) progress.setVisibility(View.GONE); }

        if (thumb != null && !thumb.isEmpty() && AnimatedMedia.kindOfUrl(url) == null) {
            ImageLoader.get().load(thumb, true, new ImageLoader.Callback() {
                @Override public void onLoaded(Bitmap b) {
                    // The thumbnail is dropped if the binding is stale, the full image is already
                    // on the front, or the view already shows anything.
                    if (!sameGen(v, gen) || isFinishing()) return;
                    if (v == image && fullShown) return;
                    if (v.getDrawable() != null) return;
                    v.setImageBitmap(b);
                }
                @Override public void onError() {}
            });
        }

        ImageLoader.get().load(url, false, new ImageLoader.Callback() {
            @Override public void onLoaded(Bitmap bitmap) {
                if (!sameGen(v, gen) || isFinishing()) return;
                if (v == image) { fullShown = true; progress.setVisibility(View.GONE); }
                v.setImageBitmap(bitmap);
                if (v == image && AnimatedMedia.kindOfUrl(url) != null) AnimatedMedia.play(v, url);
            }
            @Override public void onError() {
                if (!sameGen(v, gen) || isFinishing()) return;
                if (v == image) progress.setVisibility(View.GONE);
                // A failed full load closes the viewer only in single-image mode; in a gallery it
                // just hides the spinner.
                if (v == image && urls.size() <= 1) finish();
            }
        });
    }

    /**
     * The tag must be an Integer equal to gen; any other tag counts as stale.
     */
    private boolean sameGen(View v, int gen) {
        Object t = v.getTag();
        return (t instanceof Integer) && ((Integer) t) == gen;
    }

    /**
     * Only warms the loader's cache; both callbacks are empty.
     */
    private void preload(int i) {
        if (i < 0 || i >= urls.size()) return;
        final String u = urls.get(i);
        if (u == null || u.isEmpty()) return;
        ImageLoader.get().load(u, false, new ImageLoader.Callback() {
            @Override public void onLoaded(Bitmap b) {}
            @Override public void onError() {}
        });
    }

    /**
     * The counter is 1-based, so index 0 of 5 reads "1 / 5"; prev hides on the first page and next
     * on the last.
     */
    private void updateChrome() {
        boolean many = urls.size() > 1;
        if (count != null) {
            count.setVisibility(many ? View.VISIBLE : View.GONE);
            if (many) count.setText((index + 1) + " / " + urls.size());
        }
        if (prevBtn != null) prevBtn.setVisibility(many && index > 0 ? View.VISIBLE : View.GONE);
        if (nextBtn != null) nextBtn.setVisibility(many && index < urls.size() - 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Cancelling stops the animations before the activity is torn down; a cancelled animation does
     * not run its end action, so finishPage and snapBack's cleanup do not run after destroy.
     */
    @Override
    protected void onDestroy() {
        if (image != null) image.animate().cancel();
        if (imageAlt != null) imageAlt.animate().cancel();
        if (chrome != null) chrome.animate().cancel();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are handed to MediaSaver along with this activity.
        MediaSaver.onPermission(this, requestCode, grantResults);
    }
}
