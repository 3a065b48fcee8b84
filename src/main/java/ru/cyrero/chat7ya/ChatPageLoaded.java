package ru.cyrero.chat7ya;

import java.util.List;

/**
 * Runnable carrying two ints, two booleans and a list fixed at construction.
 */
public final class ChatPageLoaded implements Runnable {
    public final ChatActivity chat;
    public final int gen;
    public final boolean older;
    public final List<ApiClient.MessageDto> list;
    public final int lastRead;
    public final boolean hasMore;

    public ChatPageLoaded(ChatActivity chat, int gen, boolean older, List<ApiClient.MessageDto> list, int lastRead, boolean hasMore) {
        this.chat = chat;
        this.gen = gen;
        this.older = older;
        this.list = list;
        this.lastRead = lastRead;
        this.hasMore = hasMore;
    }

    public final void run() {
        // Only the List reference is held, so later changes to its contents show up when this
        // runs.
        ChatActivity.onPageLoaded(chat, gen, older, list, lastRead, hasMore);
    }
}
