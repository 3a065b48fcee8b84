package ru.cyrero.chat7ya;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

/**
 * Click listener for a dialog with a text field, a list and a radio button.
 */
public final class ChatPollCreateClick implements View.OnClickListener {
    public final ChatActivity chat;
    public final EditText question;
    /**
     * The list reference is kept as-is, so items changed before the click are what the handler
     * sees.
     */
    public final List<EditText> options;
    public final RadioButton multi;
    public final AlertDialog d;

    public ChatPollCreateClick(ChatActivity chat, EditText question, List<EditText> options, RadioButton multi, AlertDialog d) {
        this.chat = chat;
        this.question = question;
        this.options = options;
        this.multi = multi;
        this.d = d;
    }

    public final void onClick(View v) {
        ChatActivity.onPollCreate(chat, question, options, multi, d, v);
    }
}
