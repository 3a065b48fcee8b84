package ru.cyrero.chat7ya;

/**
 * Runnable carrying five ints and two Strings fixed at construction.
 */
public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda26 implements Runnable {
    public final /* synthetic */ ChatActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ int f$6;
    public final /* synthetic */ int f$7;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda26(ChatActivity chatActivity, int i, int i2, String str, String str2, int i3, int i4, int i5) {
        this.f$0 = chatActivity;
        this.f$1 = i;
        this.f$2 = i2;
        this.f$3 = str;
        this.f$4 = str2;
        this.f$5 = i3;
        this.f$6 = i4;
        this.f$7 = i5;
    }

    public final void run() {
        // Five int parameters share one type, so only this exact order f$1 through f$7 keeps each
        // value in its intended slot.
        ChatActivity.$r8$lambda$LWoYNS2Mam760odr7AyJq8oTh8A(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
