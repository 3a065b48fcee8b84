package ru.cyrero.chat7ya;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Button click listener tied to one dialog and its two text fields.
 */
public final class ChatGroupSaveClick implements View.OnClickListener {
    public final ChatActivity chat;
    /**
     * Only the array reference is stored, so writes to its elements made before or during the
     * click are visible on both sides.
     */
    public final int[] adminsOnly;
    public final EditText name;
    public final EditText about;
    public final AlertDialog d;

    public ChatGroupSaveClick(ChatActivity chat, int[] adminsOnly, EditText name, EditText about, AlertDialog d) {
        this.chat = chat;
        this.adminsOnly = adminsOnly;
        this.name = name;
        this.about = about;
        this.d = d;
    }

    public final void onClick(View v) {
        ChatActivity.onGroupSave(chat, adminsOnly, name, about, d, v);
    }
}
