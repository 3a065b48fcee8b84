package ru.cyrero.chat7ya;
// SKELETON (base commit): compiles only; its owner replaces it with the real class.
final class MediaAuth {
    private MediaAuth() {}
    static void init(android.content.Context c) {}
    static void apply(java.net.HttpURLConnection conn, String url) {}
    static java.util.Map<String, String> headers(String url) { return new java.util.HashMap<>(); }
    static boolean isOurServer(String url) { return false; }
}
