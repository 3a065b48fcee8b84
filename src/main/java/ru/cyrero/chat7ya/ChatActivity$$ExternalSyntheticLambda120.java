package ru.cyrero.chat7ya;

import android.content.DialogInterface;

/**
 * Dialog click listener that holds the values given at construction and forwards them, plus the
 * dialog and clicked index, to a static method of ChatActivity.
 */
public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda120 implements DialogInterface.OnClickListener {
    public final /* synthetic */ ChatActivity f$0;
    public final /* synthetic */ String[] f$1;
    public final /* synthetic */ ApiClient.GroupDto f$2;
    public final /* synthetic */ ApiClient.UserDto f$3;
    public final /* synthetic */ boolean f$4;
    public final /* synthetic */ int f$5;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda120(ChatActivity chatActivity, String[] strArr, ApiClient.GroupDto groupDto, ApiClient.UserDto userDto, boolean z, int i) {
        this.f$0 = chatActivity;
        this.f$1 = strArr;
        this.f$2 = groupDto;
        this.f$3 = userDto;
        this.f$4 = z;
        this.f$5 = i;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        // The clicked index i goes last, after the captured int f$5; both are ints, so swapping
        // them would still compile.
        ChatActivity.$r8$lambda$7cGdI7z3REbFK2kcKYnIh3_H6WU(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, dialogInterface, i);
    }
}
