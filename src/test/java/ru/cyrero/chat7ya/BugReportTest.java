/*
 * Checks BugReports end to end: offer or askManual shows a dialog, its positive button sends or
 * queues the report, and a queued report goes out when a later screen resumes with a network.
 * Before offering, the tests reset the static showing flag by reflection, because an open dialog
 * left by an earlier test keeps it up. Reports are read back from the server's "bug_reports" area
 * as a copy taken under the store lock.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class BugReportTest extends AppTest {

    private List<JSONObject> reports() {
        synchronized (server.store) {
            // A copy, so it can be inspected after the lock is released.
            return new ArrayList<>(server.store.<List<JSONObject>>area("bug_reports", ArrayList::new));
        }
    }

    @Test public void queuedReportReachesServerWhenNetworkReturns() throws Exception {
        login("anna", "anna-pass-1");
        ActionLog.tap("album_add_photo");
        MainActivity a = start(MainActivity.class, new Intent());
        String up = ApiClient.apiBase;
        // A ServerSocket on port 0 takes a free port and closes at the end of the block, so the
        // API base points at a port nothing listens on and sending fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            ApiClient.apiBase = "http://127.0.0.1:" + closed.getLocalPort();
        }
        // a dialog an earlier test left open keeps BugReports' one-at-a-time flag up
        java.lang.reflect.Field showing = BugReports.class.getDeclaredField("showing");
        showing.setAccessible(true);
        showing.set(null, false);
        // no network: the report the user sends stays queued
        BugReports.offer(a, "file_upload_failed");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The queue is kept in SharedPreferences under BugReports.PREFS and KEY_QUEUE and contains
        // the report's reason.
        String queue = app.getSharedPreferences(BugReports.PREFS, Context.MODE_PRIVATE)
                .getString(BugReports.KEY_QUEUE, "");
        assertTrue(queue, queue.contains("file_upload_failed"));
        assertTrue(reports().isEmpty());

        // the network is back: the next screen resumed sends it, with the action log
        ApiClient.apiBase = up;
        // Both the real API base and a network with INTERNET are needed before the next resumed
        // screen sends the queue.
        online();
        // This screen is built directly, not through start, so only its resume matters here.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> reports().size() == 1);
        JSONObject r = reports().get(0);
        assertEquals("file_upload_failed", r.getString("reason"));
        // The action logged before the failure is sent with the report.
        assertTrue(r.getJSONArray("log").toString().contains("album_add_photo"));
        assertEquals(server.userId("anna"), r.getInt("user_id"));
    }

    /** A dialog an earlier test left open keeps BugReports' one-at-a-time flag up. */
    private static void noDialogOpen() throws Exception {
        java.lang.reflect.Field showing = BugReports.class.getDeclaredField("showing");
        showing.setAccessible(true);
        showing.set(null, false);
    }

    private static void send() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test public void aReportSentWhileTheQueueIsSendingGoesToo() throws Exception {
        login("anna", "anna-pass-1");
        online();
        MainActivity a = start(MainActivity.class, new Intent());
        noDialogOpen();
        settle();
        // Both reports must arrive, with the manual one second, even though it was sent while the
        // first was still waiting for the server.
        synchronized (server.store) { // the server is slow: the first report waits for it
            BugReports.offer(a, "file_upload_failed");
            send();
            settle();
            BugReports.askManual(a);
            send();
            settle();
        }
        waitFor(() -> reports().size() == 2);
        assertEquals("manual", reports().get(1).getString("reason"));
    }

    @Test public void aDialogLeftOnAClosedScreenDoesNotStopTheNext() throws Exception {
        login("anna", "anna-pass-1");
        noDialogOpen();
        ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class).setup();
        BugReports.askManual(turned.get());
        AlertDialog left = (AlertDialog) ShadowDialog.getLatestDialog();
        // the screen is rotated away while its dialog is still open
        turned.pause().stop().destroy();
        settle();
        BugReports.askManual(start(MainActivity.class, new Intent()));
        // A new dialog appears, so the dialog left on the destroyed screen no longer blocks
        // askManual.
        assertNotSame(left, ShadowDialog.getLatestDialog());
    }
}
