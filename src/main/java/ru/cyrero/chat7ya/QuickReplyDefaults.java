package ru.cyrero.chat7ya;

/**
 * Стандартные быстрые ответы — пока пользователь не задал свои (Qr2) и по кнопке
 * «Вернуть стандартные». Не больше Qr2.MAX_ITEMS, каждый короче Qr2.MAX_LEN.
 */
final class Qr1 {

    static final String[] CHIPS = {"Да", "Нет", "Хорошо", "Спасибо!", "Не знаю", "Перезвоню позже"};

    private Qr1() {}
}
