package ru.cyrero.chat7ya;
// SKELETON (base commit): compiles only; its owner replaces it with the real class.
final class PinsSync {
    private PinsSync() {}
    static void push(android.content.Context app, String kind, int id, boolean pinned, Runnable onFail) {}
}
