package ru.cyrero.chat7ya;

/**
 * Какой чат сейчас открыт на экране и какой был покинут последним.
 */
final class OpenChat {

    private OpenChat() { }

    /** Ключ открытого сейчас чата или {@code null}. */
    private static volatile String key;

    /** Покинутый чат и его последнее сообщение. */
    static final class Left {
        final String kind;
        final int id;
        final ApiClient.MessageDto last;

        Left(String kind, int id, ApiClient.MessageDto last) {
            this.kind = kind;
            this.id = id;
            this.last = last;
        }
    }

    private static volatile Left left;

    static void left(String kind, int id, ApiClient.MessageDto last) {
        // Only kind is checked for null, not its value. An id of 0 or less leaves the previous
        // value in place.
        if (kind != null && id > 0) left = new Left(kind, id, last);
    }

    /**
     * Забрать и сбросить запомненный покинутый чат.
     *
     * @return покинутый чат или {@code null}, если его нет.
     */
    static Left takeLeft() {
        Left l = left;
        left = null;
        return l;
    }

    /** Ключ вида {@code kind:id}; {@code null} для неизвестного вида или id не больше нуля. */
    static String keyOf(String kind, int id) {
        if (!"user".equals(kind) && !"group".equals(kind)) return null;
        return id > 0 ? kind + ":" + id : null;
    }

    /** Чат открыт на экране. */
    static void shown(String kind, int id) {
        // An invalid chat sets key to null, so nothing counts as shown.
        key = keyOf(kind, id);
    }

    /** Чат скрыт; другой, уже открытый чат не сбрасывается. */
    static void hidden(String kind, int id) {
        String k = keyOf(kind, id);
        // A late hidden() for the old chat does not clear a chat shown after it.
        if (k != null && k.equals(key)) key = null;
    }

    /** На экране ли сейчас этот чат. */
    static boolean isShown(String kind, int id) {
        String k = keyOf(kind, id);
        // A null key never matches, so invalid chats are never reported as shown.
        return k != null && k.equals(key);
    }
}
