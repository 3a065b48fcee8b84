package ru.cyrero.chat7ya;
// SKELETON (base commit): compiles only; its owner replaces it with the real class.
abstract class BaseScreen extends androidx.appcompat.app.AppCompatActivity {
    protected SessionPrefs session;
    protected ApiClient api;
    protected android.widget.LinearLayout content;
    protected boolean requireSession() { return false; }
    protected void setupScreen(String title) {}
}
