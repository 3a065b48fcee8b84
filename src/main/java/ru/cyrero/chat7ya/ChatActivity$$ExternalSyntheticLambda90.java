package ru.cyrero.chat7ya;

import java.util.List;

/**
 * Runnable carrying a list, two Strings and two integer values fixed at construction.
 */
public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda90 implements Runnable {
    public final /* synthetic */ ChatActivity f$0;
    public final /* synthetic */ List f$1;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    /**
     * Boxed Integer may be null; it is passed through as-is, so nothing is unboxed here.
     */
    public final /* synthetic */ Integer f$5;
    public final /* synthetic */ int f$6;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda90(ChatActivity chatActivity, List list, boolean z, String str, String str2, Integer num, int i) {
        this.f$0 = chatActivity;
        this.f$1 = list;
        this.f$2 = z;
        this.f$3 = str;
        this.f$4 = str2;
        this.f$5 = num;
        this.f$6 = i;
    }

    public final void run() {
        ChatActivity.$r8$lambda$B_xloMM8IfMWKinEMIrHXJvNy2I(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
