package ru.cyrero.chat7ya;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Click listener passing three Strings, a boolean and two views to ChatActivity.
 */
public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda241 implements View.OnClickListener {
    public final /* synthetic */ ChatActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ ImageView f$4;
    public final /* synthetic */ TextView f$5;
    public final /* synthetic */ String f$6;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda241(ChatActivity chatActivity, String str, boolean z, String str2, ImageView imageView, TextView textView, String str3) {
        this.f$0 = chatActivity;
        this.f$1 = str;
        this.f$2 = z;
        this.f$3 = str2;
        this.f$4 = imageView;
        this.f$5 = textView;
        this.f$6 = str3;
    }

    public final void onClick(View view) {
        // f$1, f$3 and f$6 are all Strings; reordering them compiles but sends each value to the
        // wrong parameter.
        ChatActivity.$r8$lambda$peahtD4ZqaVL7kKK2GZEQ_nxnUI(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, view);
    }
}
