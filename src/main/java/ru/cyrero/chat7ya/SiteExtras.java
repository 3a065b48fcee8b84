package ru.cyrero.chat7ya;
// SKELETON (base commit): compiles only; its owner replaces it with the real class.
final class SiteExtras {
    private SiteExtras() {}
    interface ApiCall { org.json.JSONObject run(ApiClient api, String token) throws Exception; }
    interface Ok { void done(org.json.JSONObject r); }
    static void call(android.app.Activity a, ApiCall fn, Ok ok, String failText) {}
    static void toast(android.content.Context c, String text) {}
    static void showDayStatusDialog(android.app.Activity a, String current, Runnable done) {}
}
