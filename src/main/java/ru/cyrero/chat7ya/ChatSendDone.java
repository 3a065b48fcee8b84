package ru.cyrero.chat7ya;

/**
 * Runnable holding twelve values fixed at construction, including a Throwable that may be null.
 */
public final class ChatSendDone implements Runnable {
    public final ChatActivity chat;
    public final PendingSends.Item item;
    public final Throwable err;
    public final boolean authFail;
    public final boolean withFile;
    public final boolean ok;
    public final int code;
    public final ApiClient.MessageDto sent;
    public final int attempt;
    public final String reason;
    public final String note;
    public final boolean hard;
    public final boolean online;

    public ChatSendDone(ChatActivity chat, PendingSends.Item item, boolean ok, int code, ApiClient.MessageDto sent, int attempt, String reason, String note, boolean hard, boolean online, Throwable err, boolean authFail, boolean withFile) {
        this.chat = chat;
        this.item = item;
        this.ok = ok;
        this.code = code;
        this.sent = sent;
        this.attempt = attempt;
        this.reason = reason;
        this.note = note;
        this.hard = hard;
        this.online = online;
        this.err = err;
        this.authFail = authFail;
        this.withFile = withFile;
    }

    public final void run() {
        // The Throwable sits between online and authFail; the four booleans after the Strings are
        // easy to swap unnoticed.
        ChatActivity.onSendDone(chat, item, ok, code, sent, attempt, reason, note, hard, online, err, authFail, withFile);
    }
}
