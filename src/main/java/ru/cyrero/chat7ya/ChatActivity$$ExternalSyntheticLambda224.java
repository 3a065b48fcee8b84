package ru.cyrero.chat7ya;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

/**
 * Click listener for a dialog with a text field, a list and a radio button.
 */
public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda224 implements View.OnClickListener {
    public final /* synthetic */ ChatActivity f$0;
    public final /* synthetic */ EditText f$1;
    /**
     * The list reference is kept as-is, so items changed before the click are what the handler
     * sees.
     */
    public final /* synthetic */ List f$2;
    public final /* synthetic */ RadioButton f$3;
    public final /* synthetic */ AlertDialog f$4;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda224(ChatActivity chatActivity, EditText editText, List list, RadioButton radioButton, AlertDialog alertDialog) {
        this.f$0 = chatActivity;
        this.f$1 = editText;
        this.f$2 = list;
        this.f$3 = radioButton;
        this.f$4 = alertDialog;
    }

    public final void onClick(View view) {
        ChatActivity.$r8$lambda$v0YlGFrPY8jJ4xTLLJ_cn2Z9asY(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
