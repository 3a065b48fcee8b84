package ru.cyrero.chat7ya;
// SKELETON (base commit): compiles only; its owner replaces it with the real class.

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import java.util.List;

public class ChatActivity extends androidx.appcompat.app.AppCompatActivity {
    static java.util.Date parseServerTime(String s) { return null; }
    static String thumbUrl(String fileUrl) { return fileUrl; }
    static String formatDuration(int seconds) { return ""; }

    static void $r8$lambda$7cGdI7z3REbFK2kcKYnIh3_H6WU(ChatActivity a, String[] items, ApiClient.GroupDto g, ApiClient.UserDto u, boolean b, int i, DialogInterface d, int which) {}
    static void $r8$lambda$mLHY2DNFowyTr0dXHguxDg1WvwE(ChatActivity a, int[] sel, EditText e1, EditText e2, androidx.appcompat.app.AlertDialog dlg, View v) {}
    static void $r8$lambda$RY_fxd6pqeDlCuuJQOUC0bdU6w4(ChatActivity a, boolean b1, boolean b2, PendingSends.Item item, String s, int i1, boolean b3, int i2) {}
    static void $r8$lambda$gGDaLpHR5n3E37YUCzCF8oUlt3M(ChatActivity a, PendingSends.Item item, boolean b1, int i1, ApiClient.MessageDto m, int i2, String s1, String s2, boolean b2, boolean b3, Throwable t, boolean b4, boolean b5) {}
    static void $r8$lambda$v0YlGFrPY8jJ4xTLLJ_cn2Z9asY(ChatActivity a, EditText q, List opts, RadioButton rb, androidx.appcompat.app.AlertDialog dlg, View v) {}
    static void $r8$lambda$peahtD4ZqaVL7kKK2GZEQ_nxnUI(ChatActivity a, String s1, boolean b, String s2, ImageView iv, TextView tv, String s3, View v) {}
    static void $r8$lambda$LWoYNS2Mam760odr7AyJq8oTh8A(ChatActivity a, int i1, int i2, String s1, String s2, int i3, int i4, int i5) {}
    static void $r8$lambda$w4QJWVDDzdKeACfvNnHt3RnDnY4(ChatActivity a, String s1, String s2, int i1, int i2, boolean b1, int i3, int i4, boolean b2) {}
    static void $r8$lambda$eehqxH9hV6_66MRE3NrXJvx1KQA(ChatActivity a, int i1, boolean b1, List l, int i2, boolean b2) {}
    static void $r8$lambda$B_xloMM8IfMWKinEMIrHXJvNy2I(ChatActivity a, List l, boolean b, String s1, String s2, Integer before, int i) {}
}
