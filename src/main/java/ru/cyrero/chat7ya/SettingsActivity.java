package ru.cyrero.chat7ya;
// SKELETON (base commit): compiles only; its owner replaces it with the real class.
public class SettingsActivity extends androidx.appcompat.app.AppCompatActivity {
    static void clearProfileCache(android.content.Context c) {}
}
