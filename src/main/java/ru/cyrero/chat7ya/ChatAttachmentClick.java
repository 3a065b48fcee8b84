package ru.cyrero.chat7ya;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Click listener passing three Strings, a boolean and two views to ChatActivity.
 */
public final class ChatAttachmentClick implements View.OnClickListener {
    public final ChatActivity chat;
    public final String url;
    public final boolean mine;
    public final String name;
    public final ImageView icon;
    public final TextView label;
    public final String kind;

    public ChatAttachmentClick(ChatActivity chat, String url, boolean mine, String name, ImageView icon, TextView label, String kind) {
        this.chat = chat;
        this.url = url;
        this.mine = mine;
        this.name = name;
        this.icon = icon;
        this.label = label;
        this.kind = kind;
    }

    public final void onClick(View v) {
        // url, name and kind are all Strings; reordering them compiles but sends each value to the
        // wrong parameter.
        ChatActivity.onAttachmentClick(chat, url, mine, name, icon, label, kind, v);
    }
}
