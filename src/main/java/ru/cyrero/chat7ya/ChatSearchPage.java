package ru.cyrero.chat7ya;

import java.util.List;

/**
 * Runnable carrying a list, two Strings and two integer values fixed at construction.
 */
public final class ChatSearchPage implements Runnable {
    public final ChatActivity chat;
    public final List<ApiClient.MessageDto> list;
    public final boolean more;
    public final String q;
    public final String scope;
    /**
     * Boxed Integer may be null; it is passed through as-is, so nothing is unboxed here.
     */
    public final Integer next;
    public final int seq;

    public ChatSearchPage(ChatActivity chat, List<ApiClient.MessageDto> list, boolean more, String q, String scope, Integer next, int seq) {
        this.chat = chat;
        this.list = list;
        this.more = more;
        this.q = q;
        this.scope = scope;
        this.next = next;
        this.seq = seq;
    }

    public final void run() {
        ChatActivity.onSearchPage(chat, list, more, q, scope, next, seq);
    }
}
