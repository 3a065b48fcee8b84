package ru.cyrero.chat7ya;
// SKELETON (base commit): compiles only; its owner replaces it with the real class.
final class MainThreadGuard {
    private MainThreadGuard() {}
    static void install(android.content.Context c) {}
    static void check(String tag) {}
}
