package ru.cyrero.chat7ya;
// SKELETON (base commit): compiles only; its owner replaces it with the real class.
final class ChatStore {
    private ChatStore() {}
    static String readExtra(android.content.Context c, int userId, String key) { return null; }
    static void writeExtra(android.content.Context c, int userId, String key, String value) {}
    static void notifyChanged() {}
    static void clearListUnread(android.content.Context c, int userId, String kind, int id) {}
    static void clearAll(android.content.Context c) {}
    static void deleteTree(java.io.File f) {}
}
