package ru.cyrero.chat7ya;

import android.content.DialogInterface;

/**
 * Dialog click listener that holds the values given at construction and forwards them, plus the
 * dialog and clicked index, to a static method of ChatActivity.
 */
public final class ChatMemberAction implements DialogInterface.OnClickListener {
    public final ChatActivity chat;
    public final String[] items;
    public final ApiClient.GroupDto g;
    public final ApiClient.UserDto u;
    public final boolean owner;
    public final int pos;

    public ChatMemberAction(ChatActivity chat, String[] items, ApiClient.GroupDto g, ApiClient.UserDto u, boolean owner, int pos) {
        this.chat = chat;
        this.items = items;
        this.g = g;
        this.u = u;
        this.owner = owner;
        this.pos = pos;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // The clicked index goes last, after the captured pos; both are ints, so swapping
        // them would still compile.
        ChatActivity.onMemberAction(chat, items, g, u, owner, pos, dialog, which);
    }
}
