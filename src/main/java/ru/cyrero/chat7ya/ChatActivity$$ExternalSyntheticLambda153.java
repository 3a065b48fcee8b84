package ru.cyrero.chat7ya;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Button click listener tied to one dialog and its two text fields.
 */
public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda153 implements View.OnClickListener {
    public final /* synthetic */ ChatActivity f$0;
    /**
     * Only the array reference is stored, so writes to its elements made before or during the
     * click are visible on both sides.
     */
    public final /* synthetic */ int[] f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ AlertDialog f$4;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda153(ChatActivity chatActivity, int[] iArr, EditText editText, EditText editText2, AlertDialog alertDialog) {
        this.f$0 = chatActivity;
        this.f$1 = iArr;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = alertDialog;
    }

    public final void onClick(View view) {
        ChatActivity.$r8$lambda$mLHY2DNFowyTr0dXHguxDg1WvwE(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
