package ru.cyrero.chat7ya;
// SKELETON (base commit): compiles only; its owner replaces it with the real class.
final class FileOpener {
    private FileOpener() {}
    static final class HttpError extends Exception { final int code; HttpError(int code) { this.code = code; } }
    static final class TooBig extends Exception {}
    static String displayName(String url, String name) { return "file"; }
    static String safeFileName(String name) { return "file"; }
    static java.io.File download(String absUrl, java.io.File dest) throws Exception { return dest; }
    static String absolute(String url) { return url; }
    static String mimeFor(String fileName) { return "application/octet-stream"; }
    static boolean refused(int code) { return code == 401 || code == 403; }
    static String extension(String name) { return ""; }
    static void downloadAndOpen(android.app.Activity act, int msgId, String url, String name, boolean external) {}
}
