package ru.cyrero.chat7ya;
// SKELETON (base commit): compiles only; its owner replaces it with the real class.
final class Qr1 {
    private Qr1() {}
    static final String[] CHIPS = {};
}
