/*
 * Checks that an update reported by the fake update manager reaches MainActivity's web page, and
 * that the page's AndroidBridge.startAppUpdate call drives the flexible flow. The fake is injected
 * through AppUpdateHelper.managerForTests before the activity is built, and the @After hook clears
 * it so later tests see no fake. The first bridge call asks for confirmation; after the fake
 * download completes, the second call installs.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @After public void reset() { AppUpdateHelper.managerForTests = null; }

    @Test public void availableUpdateReachesThePageAndStartsItsFlow() {
        FakeAppUpdateManager fake = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        // 42 is the version the page's state must report.
        fake.setUpdateAvailable(42);
        AppUpdateHelper.managerForTests = fake;
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        WebView wv = c.get().findViewById(R.id.webview);
        // the page finishes loading: 600 ms later the state goes into it
        shadowOf(wv).getWebViewClient().onPageFinished(wv, wv.getUrl());
        // 650 ms covers the 600 ms delay before the state is evaluated into the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        String js = shadowOf(wv).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("available:true,version:42") && js.contains("downloaded:false"));

        MainActivity.AndroidBridge bridge =
                (MainActivity.AndroidBridge) shadowOf(wv).getJavascriptInterface("AndroidBridge");
        // With nothing downloaded yet, this call shows the fake's confirmation dialog.
        bridge.startAppUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fake.isConfirmationDialogVisible());

        // the flexible download ends: the page hears of it, and the next call installs
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        fake.downloadCompletes();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("downloaded:true"));
        // Once the download is done, the same call starts the install, seen as the fake's splash
        // screen.
        bridge.startAppUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fake.isInstallSplashScreenVisible());
        // This class does not extend AppTest, so the test destroys its own screen.
        c.pause().stop().destroy();
    }
}
