package ru.cyrero.chat7ya;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Main activity. Hosts a WebView with the chat site. Behavior:
 *
 *  - Loads START_URL on launch (or the openUrl/open deep link / push tap).
 *    All navigation within the own site stays inside the WebView.
 *  - Outward http(s) URLs open in the system browser,
 *    tel:/mailto:/sms:/smsto:/geo: open the matching apps.
 *  - File uploads work through WebChromeClient.onShowFileChooser.
 */
public class MainActivity extends AppCompatActivity {

    private static final String START_URL = "https://messenger.example/chat";
    private WebView webView;
    private boolean pageReady;
    private static final String ALLOWED_HOST = "messenger.example";

    /** Schemes handed over to other apps. */
    private static final Set<String> OUTSIDE_SCHEMES = new HashSet<>(Arrays.asList(
        "tel", "mailto", "sms", "smsto", "geo"
    ));

    private static final String TAG = "7yaMain";
    private static final String PREFS = "7ya_prefs";
    private static final String PREF_FCM_TOKEN = "fcm_token";

    /** Last known FCM token, passed to the page once it is ready. */
    private String pendingFcmToken;

    /** No-op: the token is obtained by fetchFcmToken() and passed on by tryRegisterFcmWithPage(). */
    public static void storePendingFcmToken(String token) {
    }

    /** Deep link and push text waiting for the page to become ready. */
    private String pendingDeepLinkUrl;
    /** Deep link the app last loaded: once a page finishes it counts as opened, wherever a redirect took it. */
    private String loadedDeepLinkUrl;
    private String pendingPushTitle;
    private String pendingPushBody;

    /** The live activity, used to deliver incoming pushes. */
    private static WeakReference<MainActivity> aliveRef;

    // Intent extras
    public static final String EXTRA_OPEN_URL = "openUrl";
    public static final String EXTRA_OPEN_QUERY = "open";
    public static final String EXTRA_PUSH_TITLE = "push_title";
    public static final String EXTRA_PUSH_BODY = "push_body";

    private ValueCallback<Uri[]> filePathCallback;
    private AppUpdateHelper appUpdateHelper;

    /**
     * Launchers are registered as field initializers because registerForActivityResult must be
     * called before the activity is started.
     */
    private final ActivityResultLauncher<Intent> fileChooserLauncher =
        registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // results stays null on cancel or an empty result, which the page reads as no file
                // chosen.
                Uri[] results = null;
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Intent data = result.getData();
                    if (data.getClipData() != null) {
                        int count = data.getClipData().getItemCount();
                        results = new Uri[count];
                        for (int i = 0; i < count; i++) {
                            results[i] = data.getClipData().getItemAt(i).getUri();
                        }
                    } else if (data.getData() != null) {
                        results = new Uri[]{data.getData()};
                    }
                }
                // Cleared after one answer so that a second result cannot answer the same callback
                // again.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(results);
                    filePathCallback = null;
                }
            });

    private final ActivityResultLauncher<String> notifPermissionLauncher =
        registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                Log.d(TAG, "POST_NOTIFICATIONS granted=" + granted);
                runOnUiThread(() -> {
                    refreshWebNotifUi();
                    // On denial the app's notification settings open, where notifications can
                    // still be switched on.
                    if (granted) {
                        fetchFcmToken();
                        tryRegisterFcmWithPage();
                    } else {
                        openAppNotificationSettings();
                    }
                });
            });

    /** Rate limit for opening blocked pages in the system browser. */
    private long lastGuardBrowserMs = -10_000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppTheme.apply(this);
        super.onCreate(savedInstanceState);

        // Static reference for onIncomingPush. It is weak so a finished activity is not kept
        // alive; onDestroy clears it only if no newer instance has replaced it.
        aliveRef = new WeakReference<>(this);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        // Light status bar icons.
        AppTheme.applyBars(this);
        WindowInsetsControllerCompat insetsController =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (insetsController != null) {
            insetsController.setAppearanceLightStatusBars(false);
        }
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);

        // In-place update check will run once the page is ready (see onPageFinished).
        appUpdateHelper = new AppUpdateHelper(this);

        NotificationHelper.ensureChannel(this);
        requestNotifPermissionIfNeeded();

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, true);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        String ua = ws.getUserAgentString();
        if (ua == null) {
            ua = "";
        }
        // The contains check keeps the marker from being appended twice.
        if (!ua.contains("7yaApp/")) {
            ws.setUserAgentString(ua + " 7yaApp/1.0");
        }

        webView.addJavascriptInterface(new AndroidBridge(), "AndroidBridge");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUri(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUri(Uri.parse(url));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Set at start, before the guard, so AndroidBridge stops serving as soon as a
                // foreign page begins loading, not only once it has finished.
                bridgePageUrl = url;
                // pageReady is false for every navigation in progress; the injection helpers that
                // check it return early until onPageFinished.
                pageReady = false;
                // Второй рубеж: shouldOverrideUrlLoading ловит не все переходы (редиректы,
                // JS-навигации). Если страница оказалась не нашим сайтом — останавливаем её
                // и возвращаем на последнюю нашу страницу или /chat. about:blank пропускаем.
                guardPageStart(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                bridgePageUrl = url;
                // pageReady also becomes true for a foreign page; tryRegisterFcmWithPage re-checks
                // isOwnSiteUrl before sending the token.
                pageReady = true;
                // Чужой странице ничего не внедряем.
                if (!isOwnSiteUrl(url)) return;
                // Adapts the site to the native shell (notifications go through AndroidBridge).
                view.evaluateJavascript(nativeShellInjectJs(), null);
                view.postDelayed(MainActivity.this::refreshWebNotifUi, 400);
                view.postDelayed(() -> {
                    if (appUpdateHelper != null) {
                        appUpdateHelper.checkAndRefreshUi(webView);
                    }
                }, 600);
                // The 300 ms pass clears pendingDeepLinkUrl, so the 1200 ms pass opens a link only
                // if one was queued in between, for example by onIncomingPush.
                view.postDelayed(MainActivity.this::consumePendingDeepLinkIfAny, 300);
                // Second pass, later, also paints a pending push text into the open chat.
                view.postDelayed(() -> {
                    consumePendingDeepLinkIfAny();
                    // Push text is still set here only when no deep link consumed it, such as a
                    // push that carries text but no address; the page currently shown is the
                    // target.
                    if (pendingPushBody != null) {
                        String targetUrl = webView != null ? webView.getUrl() : null;
                        if (targetUrl == null) {
                            targetUrl = START_URL;
                        }
                        injectOpenFromPush(targetUrl, pendingPushTitle, pendingPushBody);
                        pendingPushTitle = null;
                        pendingPushBody = null;
                    }
                }, 1200);
                // Pass the FCM token to the page now and retry later,
                // since getToken() may not have finished yet.
                tryRegisterFcmWithPage();
                view.postDelayed(MainActivity.this::tryRegisterFcmWithPage, 1500);
                view.postDelayed(MainActivity.this::tryRegisterFcmWithPage, 5000);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // Each file-chooser callback must be answered exactly once; an earlier unanswered
                // one gets null (nothing chosen) before it is replaced.
                if (MainActivity.this.filePathCallback != null) {
                    MainActivity.this.filePathCallback.onReceiveValue(null);
                }
                MainActivity.this.filePathCallback = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                try {
                    fileChooserLauncher.launch(intent);
                } catch (Exception e) {
                    // Returning false tells WebView the chooser was not shown, so the callback is
                    // dropped here rather than answered.
                    MainActivity.this.filePathCallback = null;
                    return false;
                }
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Grants all requested resources to own-site origins; other origins are denied.
                Uri origin = request.getOrigin();
                runOnUiThread(() -> {
                    // grant and deny run on the UI thread; an origin that passes isOwnSiteUrl gets
                    // every requested resource at once.
                    if (origin != null && isOwnSiteUrl(origin.toString())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                });
            }
        });

        fetchFcmToken();

        // On restore the WebView state comes back and the intent's deep link is kept
        // as pending; on a fresh launch the deep link (or START_URL) is loaded directly.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
            handleDeepLinkIntent(getIntent(), false);
        } else {
            Intent intent = getIntent();
            pendingPushTitle = resolvePushTitle(intent);
            pendingPushBody = resolvePushBody(intent);
            String deepLink = resolveDeepLinkUrl(intent);
            if (deepLink != null) {
                pendingDeepLinkUrl = deepLink;
                loadedDeepLinkUrl = deepLink;
                // The link is also left pending, so after it loads, onPageFinished opens the chat
                // through the page functions and paints any push text.
                webView.loadUrl(deepLink);
            } else {
                webView.loadUrl(START_URL);
            }
        }
    }

    /** Requests POST_NOTIFICATIONS (API 33+) if not yet granted. */
    private void requestNotifPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Gets the FCM token from Firebase, stores it and passes it to the page. */
    private void fetchFcmToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "FCM getToken failed", task.getException());
                        return;
                    }
                    String token = task.getResult();
                    if (token == null || token.isEmpty()) return;
                    pendingFcmToken = token;
                    getSharedPreferences(PREFS, MODE_PRIVATE)
                            .edit().putString(PREF_FCM_TOKEN, token).apply();
                    runOnUiThread(this::tryRegisterFcmWithPage);
                });
    }

    /** Hands the FCM token to the page's window.__7yaPostFcm, if the own site is loaded. */
    private void tryRegisterFcmWithPage() {
        // Called from page finish, the 1500/5000 ms retries, resume, the permission result and the
        // bridge; each call simply posts the token again.
        if (webView == null || !pageReady) return;
        String currentUrl = webView.getUrl();
        if (!isOwnSiteUrl(currentUrl)) return;
        String token = pendingFcmToken;
        // Falls back to the token saved by fetchFcmToken, so a token from an earlier run is sent
        // before this run's getToken() completes.
        if (token == null || token.isEmpty()) {
            token = getSharedPreferences(PREFS, MODE_PRIVATE).getString(PREF_FCM_TOKEN, null);
        }
        if (token == null || token.isEmpty()) return;
        pendingFcmToken = token;
        // The token goes into a single-quoted JS literal. Backslashes are escaped first so the
        // backslash added before a quote is not doubled: a'b becomes a\'b.
        String safe = token.replace("\\", "\\\\").replace("'", "\\'");
        webView.evaluateJavascript(
            "(function(){try{if(typeof window.__7yaPostFcm==='function'){window.__7yaPostFcm('" + safe + "');}}catch(e){}})();",
            null);
    }

    /** Resolves the push/deeplink intent (openUrl / url / open). */
    private String resolveDeepLinkUrl(Intent intent) {
        if (intent == null) return null;
        String openUrl = intent.getStringExtra(EXTRA_OPEN_URL);
        if (openUrl == null || openUrl.isEmpty()) {
            openUrl = intent.getStringExtra("url");
        }
        if (openUrl != null && !openUrl.isEmpty()) {
            if (openUrl.startsWith("/")) {
                // Only own-site addresses are accepted; anything else gives null.
                return ownSiteOrNull("https://" + ALLOWED_HOST + openUrl);
            }
            return ownSiteOrNull(openUrl);
        }
        String openQuery = intent.getStringExtra(EXTRA_OPEN_QUERY);
        if (openQuery == null || openQuery.isEmpty()) {
            openQuery = intent.getStringExtra("open");
        }
        // An open query becomes a START_URL parameter encoded with Uri.encode: "user:5" gives
        // START_URL + "?open=user%3A5".
        if (openQuery != null && !openQuery.isEmpty()) {
            if (openQuery.startsWith("user:") || openQuery.startsWith("group:")) {
                return START_URL + "?open=" + Uri.encode(openQuery);
            }
            return START_URL + "?open=" + Uri.encode(openQuery);
        }
        return null;
    }

    private void handleDeepLinkIntent(Intent intent, boolean loadNow) {
        String url = resolveDeepLinkUrl(intent);
        String title = resolvePushTitle(intent);
        String body = resolvePushBody(intent);
        // Push text is overwritten only when the new intent carries some, so earlier pending text
        // survives an intent without it. When no URL resolves, only the text is kept.
        if (title != null) pendingPushTitle = title;
        if (body != null) pendingPushBody = body;
        if (url == null || webView == null) return;
        // onNewIntent opens at once; the restore path in onCreate only queues the link for
        // onPageFinished.
        if (loadNow) {
            openDeepLink(url, pendingPushTitle, pendingPushBody);
        } else {
            pendingDeepLinkUrl = url;
        }
    }

    private String resolvePushTitle(Intent intent) {
        if (intent == null) return null;
        String title = intent.getStringExtra(EXTRA_PUSH_TITLE);
        if (title == null || title.isEmpty()) title = intent.getStringExtra("title");
        return (title != null && !title.isEmpty()) ? title : null;
    }

    private String resolvePushBody(Intent intent) {
        if (intent == null) return null;
        String body = intent.getStringExtra(EXTRA_PUSH_BODY);
        if (body == null || body.isEmpty()) body = intent.getStringExtra("body");
        return (body != null && !body.isEmpty()) ? body : null;
    }

    private void openDeepLink(String url, String title, String body) {
        if (webView == null || url == null || url.isEmpty()) return;
        // Anything but an own-site address falls back to START_URL.
        if (!isOwnSiteUrl(url)) url = START_URL;
        if (title != null) pendingPushTitle = title;
        if (body != null) pendingPushBody = body;
        // If the chat page is ready, the chat opens through page functions and pending state is
        // cleared. Otherwise the URL is queued and loaded, and consumePendingDeepLinkIfAny calls
        // this again after the page finishes.
        String currentUrl = webView.getUrl();
        // If the chat page is already loaded, open the chat in place instead of reloading.
        boolean sameHost = pageReady
                && currentUrl != null
                && currentUrl.contains(ALLOWED_HOST)
                && currentUrl.contains("/chat");
        if (sameHost) {
            pendingDeepLinkUrl = null;
            loadedDeepLinkUrl = null;
            injectOpenFromPush(url, pendingPushTitle, pendingPushBody);
            pendingPushTitle = null;
            pendingPushBody = null;
            return;
        }
        // A link already on screen, or already loaded and sent elsewhere (a login page), counts as
        // opened: loading it again would queue it for ever.
        if (pageReady && (url.equals(currentUrl) || url.equals(loadedDeepLinkUrl))) {
            pendingDeepLinkUrl = null;
            loadedDeepLinkUrl = null;
            return;
        }
        pendingDeepLinkUrl = url;
        loadedDeepLinkUrl = url;
        webView.loadUrl(url);
    }

    /** JS single-quoted string escape for evaluateJavascript. */
    private static String jsEscape(String s) {
        if (s == null) return "";
        // Backslashes go first for the same reason as in tryRegisterFcmWithPage. "\r" is dropped
        // and a newline becomes the two characters \n, so "a\r\nb" becomes a\nb in the literal.
        // Null gives an empty literal.
        return s.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "")
                .replace("\"", "\\\"");
    }

    /** Opens the chat from a push through the page's own handlers. */
    private void injectOpenFromPush(String url, String title, String body) {
        if (webView == null) return;
        // A URL that is not own-site is replaced with START_URL, even when the caller has already
        // normalized it.
        String safeUrl = jsEscape(isOwnSiteUrl(url) ? url : START_URL);
        String safeTitle = jsEscape(title);
        String safeBody = jsEscape(body);
        webView.evaluateJavascript(
                "(function(){try{"
                        + "var href='" + safeUrl + "';var title='" + safeTitle + "';var body='" + safeBody + "';"
                        + "var parsed=null;"
                        + "if(typeof parseOpenFromUrl==='function')parsed=parseOpenFromUrl(href);"
                        + "if(parsed&&typeof queueOpenChat==='function'){"
                        + "  queueOpenChat(parsed.kind,parsed.id);"
                        + "  try{if(typeof tryConsumePendingOpenChat==='function')tryConsumePendingOpenChat();}catch(e){}"
                        + "  try{if(typeof switchMobileTab==='function')switchMobileTab('chats');}catch(e){}"
                        + "}else if(typeof handleNotificationOpenPayload==='function'){"
                        + "  handleNotificationOpenPayload({url:href,title:title,body:body});"
                        + "}"
                        // Paints the push text into the open chat, then reloads the messages.
                        + "var paint=function(){"
                        + "  try{"
                        + "    if(body&&typeof addMessageToChat==='function'&&parsed){"
                        + "      var peer=parseInt(parsed.id,10);"
                        + "      var openOk=(currentChatUserId==peer);"
                        + "      if(openOk){"
                        + "        var sid=(parsed.kind==='user')?peer:(0);"
                        + "        var tmpId='push-'+Date.now();"
                        + "        if(!document.querySelector('[data-message-id=\"'+tmpId+'\"]')){"
                        + "          addMessageToChat({id:tmpId,sender_id:sid,content:body,timestamp:new Date().toISOString()});"
                        + "          var box=document.getElementById('messages');"
                        + "          if(box)box.scrollTop=box.scrollHeight;"
                        + "        }"
                        + "      }"
                        + "    }"
                        + "    try{if(typeof connectWebSocket==='function')connectWebSocket();}catch(e){}"
                        + "    if(parsed&&parsed.kind==='group'&&typeof loadGroupMessages==='function'){"
                        + "      loadGroupMessages(parseInt(parsed.id,10));"
                        + "    }else if(typeof loadMessages==='function'&&currentChatUserId){"
                        + "      loadMessages();"
                        + "    }"
                        + "  }catch(e){}"
                        + "};"
                        + "setTimeout(paint,80);"
                        + "setTimeout(paint,400);"
                        + "setTimeout(paint,1200);"
                        + "}catch(e){}})();",
                null);
    }

    /** Delivers an incoming push to the live activity, or keeps it pending until the page is ready. */
    public static void onIncomingPush(String title, String body, String openUrl) {
        // May be called from outside the activity and off the UI thread; with no live activity the
        // push is dropped here.
        MainActivity activity = aliveRef != null ? aliveRef.get() : null;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (activity.webView != null && activity.pageReady) {
                // Normalized as in resolveDeepLinkUrl: empty gives START_URL, "/x" gets the own
                // host, and "user:7" becomes START_URL + "?open=user%3A7". injectOpenFromPush
                // still replaces a foreign URL with START_URL.
                String targetUrl = openUrl;
                if (targetUrl == null || targetUrl.isEmpty()) {
                    targetUrl = START_URL;
                } else if (targetUrl.startsWith("/")) {
                    targetUrl = "https://" + ALLOWED_HOST + targetUrl;
                } else if (targetUrl.startsWith("user:") || targetUrl.startsWith("group:")) {
                    targetUrl = START_URL + "?open=" + Uri.encode(targetUrl);
                }
                activity.injectOpenFromPush(targetUrl, title, body);
                return;
            }
            // Page not ready yet: keep it for onPageFinished.
            if (openUrl != null) {
                // Anything not starting with "http" is treated as a relative path or an open
                // query, and a foreign absolute URL becomes null. A null openUrl leaves an earlier
                // pending link untouched, while title and body below are always overwritten, even
                // with null.
                String safeTarget = openUrl;
                if (!safeTarget.startsWith("http")) {
                    if (safeTarget.startsWith("/")) {
                        safeTarget = "https://" + ALLOWED_HOST + safeTarget;
                    } else {
                        safeTarget = START_URL + "?open=" + Uri.encode(safeTarget);
                    }
                }
                // Only own-site addresses are kept.
                activity.pendingDeepLinkUrl = ownSiteOrNull(safeTarget);
            }
            activity.pendingPushTitle = title;
            activity.pendingPushBody = body;
        });
    }

    private void refreshChatAfterResume() {
        // Re-runs the page's connect and load functions, each only if the page defines it.
        if (webView == null || !pageReady) return;
        String js = "(function(){try{"
                + "if(typeof connectWebSocket==='function')connectWebSocket();"
                + "if(currentChatType==='group'&&currentChatUserId&&typeof loadGroupMessages==='function'){"
                + "  loadGroupMessages(currentChatUserId);"
                + "}else if(currentChatUserId&&typeof loadMessages==='function'){"
                + "  loadMessages();"
                + "}"
                + "}catch(e){}})();";
        webView.evaluateJavascript(js, null);
    }

    private void consumePendingDeepLinkIfAny() {
        if (pendingDeepLinkUrl == null || webView == null || !pageReady) return;
        String url = pendingDeepLinkUrl;
        // Cleared before the call because openDeepLink queues the URL again when it has to load a
        // page.
        pendingDeepLinkUrl = null;
        openDeepLink(url, pendingPushTitle, pendingPushBody);
        pendingPushTitle = null;
        pendingPushBody = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleDeepLinkIntent(intent, true);
    }

    /** @return true if the URL is not loaded in the WebView. */
    private boolean handleUri(Uri uri) {
        if (uri == null) return true;
        String url = uri.toString();
        // Own-site pages stay in the WebView.
        if (isOwnSiteUrl(url)) {
            return false;
        }

        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.US) : "";
        // Plain http to the own host is upgraded to https.
        if (scheme.equals("http") && ALLOWED_HOST.equalsIgnoreCase(uri.getHost())) {
            String httpsUrl = "https" + url.substring(4);
            if (isOwnSiteUrl(httpsUrl) && webView != null) {
                webView.loadUrl(httpsUrl);
            }
            return true;
        }
        if (scheme.equals("http") || scheme.equals("https")) {
            // Outward links open in the system browser.
            try {
                Intent view = new Intent(Intent.ACTION_VIEW, uri);
                view.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(view);
            } catch (Exception ignored) { }
            return true;
        }
        // Only the listed schemes are handed over; a missing handler app is ignored.
        if (OUTSIDE_SCHEMES.contains(scheme)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception ignored) { }
        }
        // Any other scheme (javascript:, file:, content:, data:, ...) is blocked.
        return true;
    }

    /**
     * Accepts only https URLs on the own host: no userinfo, no port, no control
     * characters or backslashes, and only '/', '?' or '#' (or nothing) right after the host.
     */
    static boolean isOwnSiteUrl(String url) {
        if (url == null) return false;
        String origin = "https://" + ALLOWED_HOST;
        if (url.length() < origin.length()
            || !url.regionMatches(true, 0, origin, 0, origin.length())) {
            return false;
        }
        // Label boundary: the host followed by ".other.tld" is another domain.
        if (url.length() > origin.length()
            && "/?#".indexOf(url.charAt(origin.length())) < 0) {
            return false;
        }
        // Control characters and backslashes are refused anywhere in the string, so the prefix
        // test above and the Uri parse below both read the same plain URL.
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c < 0x20 || c == 0x7F || c == '\\') return false;
        }
        // The parsed scheme, host, userinfo and port must agree with the raw prefix test too; a
        // parse exception counts as foreign.
        try {
            Uri u = Uri.parse(url);
            return "https".equalsIgnoreCase(u.getScheme())
                && ALLOWED_HOST.equalsIgnoreCase(u.getHost())
                && u.getUserInfo() == null
                && u.getPort() == -1;
        } catch (Exception e) {
            return false;
        }
    }

    /** Returns the URL if it is an own-site address, otherwise null. */
    static String ownSiteOrNull(String url) {
        if (isOwnSiteUrl(url)) return url;
        if (url != null) Log.w(TAG, "ignored a non-messenger.example address from outside");
        return null;
    }

    /**
     * Stops any page that is not on the own site as it starts loading.
     *
     *  - own-site pages and about:blank pass;
     *  - http:// on the own host is reloaded over https;
     *  - other http(s) pages open in the system browser (at most once per 3 s);
     *  - the WebView then returns to the last own-site page in history, or START_URL.
     * @return true if the page was stopped.
     */
    boolean guardPageStart(WebView view, String url) {
        if (isOwnSiteUrl(url)) return false;
        // about:blank passes only as the exact string, in any case; "about:blank#x" is stopped.
        if (url != null && url.regionMatches(true, 0, "about:blank", 0, "about:blank".length())
                && url.length() == "about:blank".length()) {
            return false;
        }
        try {
            view.stopLoading();
        } catch (Exception ignored) { }
        Uri uri = null;
        try {
            uri = url != null ? Uri.parse(url) : null;
        } catch (Exception ignored) { }
        String scheme = (uri != null && uri.getScheme() != null)
            ? uri.getScheme().toLowerCase(Locale.US) : "";
        // Only plain http to ALLOWED_HOST is reloaded over https. A result with a port or userinfo
        // still fails isOwnSiteUrl and falls back to START_URL.
        if (scheme.equals("http") && uri != null && ALLOWED_HOST.equalsIgnoreCase(uri.getHost())) {
            String httpsUrl = "https" + url.substring(4);
            view.loadUrl(isOwnSiteUrl(httpsUrl) ? httpsUrl : START_URL);
            return true;
        }
        // lastGuardBrowserMs starts at -10000, so the first stopped page always opens the browser:
        // with elapsedRealtime 1000, 1000 - (-10000) = 11000 > 3000. Pages stopped within 3 s of
        // that are blocked but not reopened, so a redirect chain gives at most one browser launch
        // per 3 s.
        long now = SystemClock.elapsedRealtime();
        if ((scheme.equals("http") || scheme.equals("https"))
            && now - lastGuardBrowserMs > 3000) {
            lastGuardBrowserMs = now;
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(browserIntent);
            } catch (Exception ignored) { }
        }
        Log.w(TAG, "stopped a non-messenger.example page in the WebView");
        String back = null;
        try {
            // Walks back from the current entry and takes the newest own-site page, so blocked
            // entries are skipped; an exception or no match falls back to START_URL.
            WebBackForwardList history = view.copyBackForwardList();
            for (int i = history.getCurrentIndex(); i >= 0; i--) {
                String h = history.getItemAtIndex(i).getUrl();
                if (isOwnSiteUrl(h)) {
                    back = h;
                    break;
                }
            }
        } catch (Exception ignored) { }
        view.loadUrl(back != null ? back : START_URL);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Android back goes through WebView history first, then closes activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) webView.saveState(outState);
    }

    @Override
    protected void onPause() {
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
        tryRegisterFcmWithPage();
        refreshWebNotifUi();
        refreshChatAfterResume();
        // On the first resume the page is not ready yet; onPageFinished runs the update check
        // instead.
        if (appUpdateHelper != null && pageReady) {
            appUpdateHelper.checkAndRefreshUi(webView);
        }
    }

    /**
     * Script that adapts the site to the native shell: marks the app as native/standalone,
     * sends the FCM token to the server, and routes the notification settings UI and
     * permission requests through AndroidBridge.
     */
    private String nativeShellInjectJs() {
        // showOnboardingStepB is replaced only if the page already defines it.
        return "(function(){try{"
                + "window._7yaNativeApp=1;"
                + "window.isStandalonePwa=function(){return true;};"
                + "window.__7yaPostFcm=function(fcmToken){"
                + "  try{"
                + "    var jwt=localStorage.getItem('token')||localStorage.getItem('access_token')||'';"
                + "    if(!jwt||!fcmToken)return;"
                + "    fetch('/push/fcm-subscribe',{"
                + "      method:'POST',"
                + "      headers:{'Content-Type':'application/json','Authorization':'Bearer '+jwt},"
                + "      body:JSON.stringify({token:fcmToken})"
                + "    }).catch(function(){});"
                + "  }catch(e){}"
                + "};"
                // Shows the Android notification state («включены» / «выключены» with a «Разрешить» button).
                + "window.refreshNotifSettingsUi=function(){"
                + "  try{"
                + "    var st=document.getElementById('settings-notif-status');"
                + "    var nbtn=document.getElementById('settings-notif-allow');"
                + "    if(!st)return;"
                + "    var on=false;"
                + "    try{on=!!AndroidBridge.areNotificationsEnabled();}catch(e){}"
                + "    if(on){st.textContent='включены'; if(nbtn)nbtn.style.display='none';}"
                + "    else{st.textContent='выключены'; if(nbtn){nbtn.style.display=''; nbtn.textContent='Разрешить';}}"
                + "    var help=document.querySelector('#panel-settings .settings-row-btn-muted');"
                + "    if(help)help.style.display='none';"
                + "  }catch(e){}"
                + "};"
                // Permission requests go to the native side.
                + "window.requestNotifPermission=function(){"
                + "  try{AndroidBridge.requestNotifications();}catch(e){}"
                + "  return Promise.resolve('native');"
                + "};"
                // Onboarding step B: mark done, close the modal and ask for notifications natively.
                + "if(typeof window.showOnboardingStepB==='function'){"
                + "  window.showOnboardingStepB=function(){"
                + "    try{localStorage.setItem('onboarding_v1_done','1');}catch(e){}"
                + "    try{if(typeof closeAppModal==='function')closeAppModal('onboard-modal');}catch(e){}"
                + "    try{AndroidBridge.requestNotifications();}catch(e){}"
                + "  };"
                + "}"
                + "try{window.refreshNotifSettingsUi();}catch(e){}"
                + "}catch(e){}})();";
    }

    /** Pulls notification state into the WebView UI. */
    private void refreshWebNotifUi() {
        if (webView == null || !pageReady) return;
        webView.evaluateJavascript(
                "(function(){try{if(typeof window.refreshNotifSettingsUi==='function')window.refreshNotifSettingsUi();}catch(e){}})();",
                null);
    }

    private boolean notificationsEnabledNow() {
        // On API 33+ a missing runtime permission means off, whatever NotificationManagerCompat
        // reports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        try {
            return NotificationManagerCompat.from(this).areNotificationsEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    private void openAppNotificationSettings() {
        try {
            Intent intent = new Intent();
            // API 26+ has a per-app notification screen; older versions open the app details page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
            }
            startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "openAppNotificationSettings failed", e);
        }
    }

    @Override
    protected void onDestroy() {
        if (aliveRef != null && aliveRef.get() == this) aliveRef = null;
        if (appUpdateHelper != null) {
            appUpdateHelper.shutdown();
            appUpdateHelper = null;
        }
        if (webView != null) {
            webView.destroy();
            // With webView null, the callbacks still posted from onPageFinished return early.
            webView = null;
        }
        super.onDestroy();
    }

    /** URL of the page currently loading/loaded (set in onPageStarted/onPageFinished).
     * The JS bridge only serves own-site pages. */
    private volatile String bridgePageUrl = null;

    /**
     * bridgePageUrl is read instead of webView.getUrl() because bridge methods run off the UI
     * thread, where WebView methods must not be called; the field is volatile for the same reason.
     */
    private boolean bridgeAllowed() {
        return isOwnSiteUrl(bridgePageUrl);
    }

    /** JS bridge для веб-страниц чата.
     *
     * @JavascriptInterface-методы вызываются не из UI-потока, поэтому всё,
     * что трогает WebView и UI, обёрнуто в runOnUiThread().
     */
    public class AndroidBridge {
        @JavascriptInterface
        public String getFcmToken() {
            if (!bridgeAllowed()) return ""; // не-наш сайт не должен получать FCM-токен
            // Returns the in-memory token, then the saved one, then "" if none was ever fetched.
            if (pendingFcmToken != null) return pendingFcmToken;
            return getSharedPreferences(PREFS, MODE_PRIVATE).getString(PREF_FCM_TOKEN, "");
        }

        @JavascriptInterface
        public boolean areNotificationsEnabled() {
            if (!bridgeAllowed()) return false;
            return notificationsEnabledNow();
        }

        @JavascriptInterface
        public void requestNotifications() {
            if (!bridgeAllowed()) return;
            runOnUiThread(() -> {
                // Order: if already enabled, only refresh and re-send the token. On API 33+
                // without the permission, show the system dialog. Otherwise (permission granted
                // but notifications switched off, or an older API) open the app's notification
                // settings.
                if (notificationsEnabledNow()) {
                    refreshWebNotifUi();
                    fetchFcmToken();
                    tryRegisterFcmWithPage();
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                        notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        return;
                    }
                }
                openAppNotificationSettings();
            });
        }

        @JavascriptInterface
        public void registerPush(String tokenJwt) {
            if (!bridgeAllowed()) return;
            // The JWT is not used, only its length is logged; the token goes out through the
            // page's own __7yaPostFcm.
            Log.d(TAG, "AndroidBridge.registerPush called, jwtLen=" + (tokenJwt == null ? 0 : tokenJwt.length()));
            runOnUiThread(MainActivity.this::tryRegisterFcmWithPage);
        }

        @JavascriptInterface
        public void postFcmToken(String ignoredToken) {
            if (!bridgeAllowed()) return;
            runOnUiThread(MainActivity.this::tryRegisterFcmWithPage);
        }

        /** Starts the app update from the page. */
        @JavascriptInterface
        public void startAppUpdate() {
            if (!bridgeAllowed()) return;
            runOnUiThread(() -> {
                if (appUpdateHelper != null) {
                    appUpdateHelper.startUpdate(webView);
                }
            });
        }
    }
}
