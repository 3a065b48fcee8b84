package ru.cyrero.chat7ya;

/**
 * Runnable whose arguments are fixed when it is built; running it later uses those values, not
 * current ones.
 */
public final class ChatSendStart implements Runnable {
    public final ChatActivity chat;
    public final boolean online;
    public final boolean showRow;
    public final PendingSends.Item item;
    public final String quote;
    public final int replyTo;
    public final boolean scroll;
    public final int attempt;

    public ChatSendStart(ChatActivity chat, boolean online, boolean showRow, PendingSends.Item item, String quote, int replyTo, boolean scroll, int attempt) {
        this.chat = chat;
        this.online = online;
        this.showRow = showRow;
        this.item = item;
        this.quote = quote;
        this.replyTo = replyTo;
        this.scroll = scroll;
        this.attempt = attempt;
    }

    public final void run() {
        // Three booleans and two ints share types, so type checking cannot catch a reordering;
        // keep this order matched to the target's parameters.
        ChatActivity.onSendStart(chat, online, showRow, item, quote, replyTo, scroll, attempt);
    }
}
