/*
 * Checks the WebView shell MainActivity under Robolectric. It covers which URL is loaded from the
 * launch extras, and how the WebViewClient splits links between the page, other apps and being
 * dropped. It also checks that the JavaScript bridge answers only while the own site is shown,
 * that file chooser results reach the page, and that a denied notification permission leads to the
 * app's notification settings. Each test builds a fresh activity with setup(), so creation through
 * resume has run, then reads state through shadows of the WebView and the activity.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs the activity through create, start and resume, so the first load and the
     * permission request have already happened.
     */
    private static MainActivity start(Intent i) {
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    private static WebView web(MainActivity a) { return a.findViewById(R.id.webview); }

    @Test public void opensOwnSiteDeepLinkAndRefusesForeign() {
        // A relative openUrl is resolved against the own site, an absolute URL on a foreign host
        // falls back to the plain chat page, and an "open" extra becomes the open query parameter
        // with its colon percent-encoded.
        MainActivity a = start(new Intent().putExtra("openUrl", "/chat?open=user:5"));
        assertEquals("https://messenger.example/chat?open=user:5", shadowOf(web(a)).getLastLoadedUrl());
        a = start(new Intent().putExtra("openUrl", "https://evil.example/chat?open=user:5"));
        assertEquals("https://messenger.example/chat", shadowOf(web(a)).getLastLoadedUrl());
        a = start(new Intent().putExtra("open", "group:3"));
        assertEquals("https://messenger.example/chat?open=group%3A3", shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test public void aDeepLinkTheSiteSendsToItsLoginPageIsNotLoadedAgain() {
        MainActivity a = start(new Intent().putExtra("openUrl", "/settings"));
        WebView wv = web(a);
        String login = "https://messenger.example/login";
        // Once the page reports it finished on the login page, the pending deep link must not be
        // loaded again: after two seconds of looper time the last loaded URL is still the login
        // page.
        wv.loadUrl(login);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, login);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(login, shadowOf(wv).getLastLoadedUrl());
    }

    @Test public void outsideLinksGoToOtherAppsAndForeignPagesAreStopped() {
        MainActivity a = start(new Intent());
        WebView wv = web(a);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        ShadowActivity sa = shadowOf(a);
        // Activities started during setup are cleared, so each getNextStartedActivity below pairs
        // with one override call.
        sa.clearNextStartedActivities();
        // False means the WebView loads an own-site URL itself; a tel: link goes to another app
        // with the same Uri as its data.
        assertFalse(client.shouldOverrideUrlLoading(wv, "https://messenger.example/chat?x=1"));
        assertTrue(client.shouldOverrideUrlLoading(wv, "tel:+79001234567"));
        assertEquals(Uri.parse("tel:+79001234567"), sa.getNextStartedActivity().getData());
        // A host that only begins with the own host's name counts as foreign and is handed to a
        // browsable intent; a javascript: URL is swallowed and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(wv, "https://messenger.example.evil.example/"));
        Intent browser = sa.getNextStartedActivity();
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(client.shouldOverrideUrlLoading(wv, "javascript:alert(1)"));
        assertNull(sa.getNextStartedActivity());
        // Plain http on the own host is not followed as given; the WebView loads the https form
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(wv, "http://messenger.example/chat?open=user:2"));
        assertEquals("https://messenger.example/chat?open=user:2", shadowOf(wv).getLastLoadedUrl());

        // a redirect that slipped past: stopped and back to the own site
        client.onPageStarted(wv, "https://evil.example/", null);
        // Calling onPageStarted with a foreign page is enough to send the view back to the own
        // site.
        assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith("https://messenger.example/"));
    }

    @Test public void bridgeServesOnlyOwnSiteAndFileChooserAnswersPage() {
        MainActivity a = start(new Intent());
        WebView wv = web(a);
        MainActivity.AndroidBridge bridge =
                (MainActivity.AndroidBridge) shadowOf(wv).getJavascriptInterface("AndroidBridge");
        // The bridge judges by the page last reported to onPageStarted: the token is non-empty on
        // the own site and empty after a foreign page starts.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, "https://messenger.example/chat", null);
        assertFalse(bridge.getFcmToken().isEmpty());
        shadowOf(wv).getWebViewClient().onPageStarted(wv, "https://evil.example/", null);
        assertEquals("", bridge.getFcmToken());

        // A one-element array lets the lambda store the result that the chooser callback delivers.
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        // True means the chrome client kept the callback and started the params' intent for a
        // result; receiveResult then feeds the picked Uri back through onActivityResult.
        assertTrue(shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, cb, new Params(pick)));
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://docs/1");
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, got[0]);
    }

    @Test public void deniedNotificationsOpenAppSettings() {
        MainActivity a = start(new Intent());
        // Launch alone makes the activity ask for POST_NOTIFICATIONS.
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, req.requestedPermissions[0]);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, next.getAction());
    }

    /**
     * Minimal params that declare single-file open of any type and return the given intent from
     * createIntent, so the test knows which intent the chooser starts.
     */
    private static final class Params extends WebChromeClient.FileChooserParams {
        private final Intent intent;
        Params(Intent intent) { this.intent = intent; }
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return intent; }
    }
}
