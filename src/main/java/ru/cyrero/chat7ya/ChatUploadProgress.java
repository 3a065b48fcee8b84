package ru.cyrero.chat7ya;

/**
 * Runnable carrying five ints and two Strings fixed at construction.
 */
public final class ChatUploadProgress implements Runnable {
    public final ChatActivity chat;
    public final int pct;
    public final int gen;
    public final String pendingId;
    public final String name;
    public final int index;
    public final int count;
    public final int sizeKb;

    public ChatUploadProgress(ChatActivity chat, int pct, int gen, String pendingId, String name, int index, int count, int sizeKb) {
        this.chat = chat;
        this.pct = pct;
        this.gen = gen;
        this.pendingId = pendingId;
        this.name = name;
        this.index = index;
        this.count = count;
        this.sizeKb = sizeKb;
    }

    public final void run() {
        // Five int parameters share one type, so only this exact order keeps each
        // value in its intended slot.
        ChatActivity.onUploadProgress(chat, pct, gen, pendingId, name, index, count, sizeKb);
    }
}
