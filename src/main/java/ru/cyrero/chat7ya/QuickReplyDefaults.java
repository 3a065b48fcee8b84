package ru.cyrero.chat7ya;

/**
 * Стандартные быстрые ответы — пока пользователь не задал свои (QuickReplies) и по кнопке
 * «Вернуть стандартные». Не больше QuickReplies.MAX_ITEMS, каждый короче QuickReplies.MAX_LEN.
 */
final class QuickReplyDefaults {

    static final String[] CHIPS = {"Да", "Нет", "Хорошо", "Спасибо!", "Не знаю", "Перезвоню позже"};

    private QuickReplyDefaults() {}
}
