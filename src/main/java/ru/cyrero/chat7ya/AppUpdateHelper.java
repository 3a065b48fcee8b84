package ru.cyrero.chat7ya;
// SKELETON (base commit): compiles only; its owner replaces it with the real class.
final class AppUpdateHelper {
    AppUpdateHelper(MainActivity a) {}
    void checkAndRefreshUi(android.webkit.WebView w) {}
    void startUpdate(android.webkit.WebView w) {}
    void shutdown() {}
}
