package ru.cyrero.chat7ya;
// SKELETON (base commit): compiles only; its owner replaces it with the real class.
public class ProfileActivity extends androidx.appcompat.app.AppCompatActivity {
    static byte[] shrinkImage(byte[] bytes, String mime, int maxSide, int maxBytes) throws Exception { return null; }
}
