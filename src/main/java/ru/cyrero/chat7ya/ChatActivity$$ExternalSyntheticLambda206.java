package ru.cyrero.chat7ya;

/**
 * Runnable holding twelve values fixed at construction, including a Throwable that may be null.
 */
public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda206 implements Runnable {
    public final /* synthetic */ ChatActivity f$0;
    public final /* synthetic */ PendingSends.Item f$1;
    /**
     * Fields are declared out of numeric order; this has no effect, since only the argument order
     * in run matters.
     */
    public final /* synthetic */ Throwable f$10;
    public final /* synthetic */ boolean f$11;
    public final /* synthetic */ boolean f$12;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ ApiClient.MessageDto f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ boolean f$8;
    public final /* synthetic */ boolean f$9;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda206(ChatActivity chatActivity, PendingSends.Item item, boolean z, int i, ApiClient.MessageDto messageDto, int i2, String str, String str2, boolean z2, boolean z3, Throwable th, boolean z4, boolean z5) {
        this.f$0 = chatActivity;
        this.f$1 = item;
        this.f$2 = z;
        this.f$3 = i;
        this.f$4 = messageDto;
        this.f$5 = i2;
        this.f$6 = str;
        this.f$7 = str2;
        this.f$8 = z2;
        this.f$9 = z3;
        this.f$10 = th;
        this.f$11 = z4;
        this.f$12 = z5;
    }

    public final void run() {
        // Arguments go strictly f$0 through f$12, so the Throwable sits between f$9 and f$11; the
        // four booleans after the Strings are easy to swap unnoticed.
        ChatActivity.$r8$lambda$gGDaLpHR5n3E37YUCzCF8oUlt3M(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12);
    }
}
