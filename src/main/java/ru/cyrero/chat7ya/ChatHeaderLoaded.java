package ru.cyrero.chat7ya;

/**
 * Runnable carrying two Strings, four ints and two booleans fixed at construction.
 */
public final class ChatHeaderLoaded implements Runnable {
    public final ChatActivity chat;
    public final String title;
    public final String pinnedText;
    public final int pinnedId;
    public final int members;
    public final boolean canWrite;
    public final int ownerId;
    public final int gen;
    public final boolean admin;

    public ChatHeaderLoaded(ChatActivity chat, String title, String pinnedText, int pinnedId, int members, boolean canWrite, int ownerId, int gen, boolean admin) {
        this.chat = chat;
        this.title = title;
        this.pinnedText = pinnedText;
        this.pinnedId = pinnedId;
        this.members = members;
        this.canWrite = canWrite;
        this.ownerId = ownerId;
        this.gen = gen;
        this.admin = admin;
    }

    public final void run() {
        // Same-typed neighbours (title/pinnedText, pinnedId/members, ownerId/gen) can be swapped
        // without any type error; keep this order matched to the target.
        ChatActivity.onHeaderLoaded(chat, title, pinnedText, pinnedId, members, canWrite, ownerId, gen, admin);
    }
}
