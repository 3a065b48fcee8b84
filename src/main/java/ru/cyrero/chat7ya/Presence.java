package ru.cyrero.chat7ya;
// SKELETON (base commit): compiles only; its owner replaces it with the real class.
final class Presence {
    private Presence() {}
    static boolean isOnline(int userId) { return false; }
    static void addListener(Runnable r) {}
    static void removeListener(Runnable r) {}
    static void activityStarted(android.app.Activity a) {}
    static void activityStopped() {}
}
