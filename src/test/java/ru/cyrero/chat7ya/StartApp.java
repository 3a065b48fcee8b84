package ru.cyrero.chat7ya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import stub.server.ChatServer;

/**
 * The start command (README): starts the stand-in server, points the app at it, launches the
 * manifest's launcher activity as a device would, prints the texts on screen and draws it to
 * target/start-NAME.png. With -Duser and -Dpassword it logs in through the form and shows the next
 * screen the same way. Not a test: surefire leaves it out unless named with -Dtest=StartApp.
 * The graphics come from the command line (-Drobolectric.graphicsMode=NATIVE draws the picture;
 * the native runtime has no Linux Arm library, so there it runs without and prints the texts only).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        ChatServer server = ChatServer.start(0);
        try {
            ApiClient.apiBase = server.base();
            WsHub.baseOverride = server.wsBase();
            MediaFlags.urlChat = server.base() + "/chat";
            AppTest.allowPatch();
            Application app = org.robolectric.RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity a = show(launch);
            String user = System.getProperty("user"), password = System.getProperty("password");
            if (user == null || password == null || user.isEmpty()) return;
            ((EditText) a.findViewById(R.id.login_username)).setText(user);
            ((EditText) a.findViewById(R.id.login_password)).setText(password);
            a.findViewById(R.id.login_button).performClick();
            Intent next = null;
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(app).getNextStartedActivity();
            }
            if (next == null) {
                System.out.println("== no screen opened; the form shows:");
                print(a.getWindow().getDecorView());
                return;
            }
            show(next);
        } finally {
            server.stop();
        }
    }

    private static Activity show(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        // Let the screen's first loads arrive before it is printed and drawn.
        for (int i = 0; i < 20; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        View root = a.getWindow().getDecorView();
        System.out.println("== " + cls.getSimpleName());
        print(root);
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) return a;
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2160);
        Bitmap bmp = Bitmap.createBitmap(1080, 2160, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/start-" + cls.getSimpleName() + ".png");
        try (FileOutputStream f = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("== drawn to " + out.getPath());
        return a;
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) System.out.println(s);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
