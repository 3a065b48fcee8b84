package ru.cyrero.chat7ya;

/**
 * Runnable whose arguments are fixed when it is built; running it later uses those values, not
 * current ones.
 */
public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda200 implements Runnable {
    public final /* synthetic */ ChatActivity f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ PendingSends.Item f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ boolean f$6;
    public final /* synthetic */ int f$7;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda200(ChatActivity chatActivity, boolean z, boolean z2, PendingSends.Item item, String str, int i, boolean z3, int i2) {
        this.f$0 = chatActivity;
        this.f$1 = z;
        this.f$2 = z2;
        this.f$3 = item;
        this.f$4 = str;
        this.f$5 = i;
        this.f$6 = z3;
        this.f$7 = i2;
    }

    public final void run() {
        // Three booleans and two ints share types, so type checking cannot catch a reordering;
        // keep this order matched to the target's parameters.
        ChatActivity.$r8$lambda$RY_fxd6pqeDlCuuJQOUC0bdU6w4(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
