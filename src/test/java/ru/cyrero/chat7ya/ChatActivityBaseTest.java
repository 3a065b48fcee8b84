package ru.cyrero.chat7ya;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stub.server.ChatServer;

/** Чат против стенда сервера: Анна (1) вошла, Борис (2) пишет ей через API. */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatActivityBaseTest {
    ChatServer s;
    Context app;
    String boris;
    ActivityController<ChatActivity> ctl;

    @Before public void startServer() throws Exception {
        s = ChatServer.start(0);
        ApiClient.apiBase = s.base();
        WsHub.baseOverride = s.wsBase();
        MediaFlags.urlChat = s.base() + "/chat";
        app = RuntimeEnvironment.getApplication();
        new SessionPrefs(app).saveSession(s.tokenFor(1), 1, "anna");
        boris = s.tokenFor(2);
    }

    @After public void stopServer() {
        if (ctl != null) ctl.pause().stop().destroy();
        WsHub.resetForTests();
        s.stop();
    }

    ChatActivity open(String kind, int id) {
        Intent i = new Intent(app, ChatActivity.class).putExtra("kind", kind).putExtra("id", id).putExtra("title", "Чат");
        ctl = Robolectric.buildActivity(ChatActivity.class, i).setup();
        ChatActivity a = ctl.get();
        waitFor(() -> a.loadedOnce);
        return a;
    }

    void online() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Крутит главный поток, пока условие не выполнится (до 5 с). */
    boolean waitFor(BooleanSupplier c) {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    /** Сообщение на сервере по тексту, или null. */
    JSONObject stored(String content) {
        synchronized (s.store) {
            for (JSONObject m : s.store.messages) if (content.equals(m.optString("content"))) return m;
        }
        return null;
    }
}
