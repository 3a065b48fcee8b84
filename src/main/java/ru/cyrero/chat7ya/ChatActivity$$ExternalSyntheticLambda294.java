package ru.cyrero.chat7ya;

/**
 * Runnable carrying two Strings, four ints and two booleans fixed at construction.
 */
public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda294 implements Runnable {
    public final /* synthetic */ ChatActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ boolean f$5;
    public final /* synthetic */ int f$6;
    public final /* synthetic */ int f$7;
    public final /* synthetic */ boolean f$8;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda294(ChatActivity chatActivity, String str, String str2, int i, int i2, boolean z, int i3, int i4, boolean z2) {
        this.f$0 = chatActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = i;
        this.f$4 = i2;
        this.f$5 = z;
        this.f$6 = i3;
        this.f$7 = i4;
        this.f$8 = z2;
    }

    public final void run() {
        // Same-typed neighbours (f$1/f$2, f$3/f$4, f$6/f$7) can be swapped without any type error;
        // keep this order matched to the target.
        ChatActivity.$r8$lambda$w4QJWVDDzdKeACfvNnHt3RnDnY4(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8);
    }
}
