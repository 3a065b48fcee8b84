package ru.cyrero.chat7ya;
// SKELETON (base commit): compiles only; its owner replaces it with the real class.
public class ChatListActivity extends androidx.appcompat.app.AppCompatActivity {
    static final java.util.Map<Integer, String> GROUP_AV = new java.util.concurrent.ConcurrentHashMap<>();
    static final class Pins {
        final java.util.List<Integer> users = new java.util.ArrayList<>();
        final java.util.List<Integer> groups = new java.util.ArrayList<>();
        static Pins parse(String json) { return new Pins(); }
        int userIndex(int id) { return users.indexOf(id); }
        int groupIndex(int id) { return groups.indexOf(id); }
        String toJson() { return "{}"; }
    }
    static boolean isChatMutedForSession(android.content.Context c, String kind, int id) { return false; }
    static java.util.Map<String, Boolean> parseMutedMap(String json) { return new java.util.HashMap<>(); }
    static String muteKey(String kind, int id) { return kind + ":" + id; }
    static void forgetNames() {}
    void refreshFromTab() {}
}
