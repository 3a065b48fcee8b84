package ru.cyrero.chat7ya;

import java.util.List;

/**
 * Runnable carrying two ints, two booleans and a list fixed at construction.
 */
public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda51 implements Runnable {
    public final /* synthetic */ ChatActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ List f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ boolean f$5;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda51(ChatActivity chatActivity, int i, boolean z, List list, int i2, boolean z2) {
        this.f$0 = chatActivity;
        this.f$1 = i;
        this.f$2 = z;
        this.f$3 = list;
        this.f$4 = i2;
        this.f$5 = z2;
    }

    public final void run() {
        // Only the List reference is held, so later changes to its contents show up when this
        // runs.
        ChatActivity.$r8$lambda$eehqxH9hV6_66MRE3NrXJvx1KQA(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
