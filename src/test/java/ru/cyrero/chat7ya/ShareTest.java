/*
 * Tests ShareActivity as a share-sheet target. It lists the chats in a dialog, and after a pick it
 * finishes and starts ChatActivity. The intent it starts carries the chat's kind, id and title,
 * plus the shared text or file URIs. A share with only blank text ends at once with a toast.
 * Dialog lookup comes from SideScreensTest, and every test signs in as anna first.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends SideScreensTest {

    @Before public void signIn() throws Exception { login("anna", "anna-pass-1"); }

    /** As the system's share sheet starts it; the user picks the chat at that place in the list. */
    private Intent share(Intent in, int pick) {
        // The share sheet's intent is pointed at ShareActivity, as the system would resolve it.
        ShareActivity a = start(ShareActivity.class, in.setClass(app, ShareActivity.class));
        waitFor(() -> dialog() != null && dialog().getListView().getCount() == 3);   // Борис, Вера, 👥 Семья
        // The same value is passed as both position and id.
        dialog().getListView().performItemClick(null, pick, pick);
        assertTrue(a.isFinishing());
        // The intent ShareActivity started, which is what the assertions inspect.
        return nextStarted();
    }

    @Test public void textAndFilesReachTheChosenChat() {
        Intent chat = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "  Смотри рецепт "), 2);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("group", chat.getStringExtra("kind"));
        assertEquals(1, chat.getIntExtra("id", 0));
        assertEquals("Семья", chat.getStringExtra("title"));
        assertEquals("Смотри рецепт", chat.getStringExtra("share_text"));

        ArrayList<Uri> files = new ArrayList<>(Arrays.asList(Uri.parse("content://gallery/1"), Uri.parse("content://gallery/2")));
        chat = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files), 0);
        assertEquals("user", chat.getStringExtra("kind"));
        assertEquals(2, chat.getIntExtra("id", 0));
        assertEquals(files, chat.getParcelableArrayListExtra("share_uris"));
        // One clip item per URI, together with the read-grant flag, lets the chat read the
        // gallery's content URIs.
        assertEquals(2, chat.getClipData().getItemCount());
        assertTrue((chat.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNull(chat.getStringExtra("share_text"));

        // The chat opened so sends both files to Борис.
        online();
        // Each URI yields two bytes, so the chat has something to upload.
        for (Uri f : files) shadowOf(app.getContentResolver()).registerInputStream(f, new ByteArrayInputStream(new byte[]{1, 2}));
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, chat).setup();
        // Counts on the server's side: two messages to user 2 that each carry a file.
        waitFor(() -> filesTo(2) == 2);
        // Ends the chat's lifecycle before the test ends.
        c.pause().stop().destroy();
    }

    private int filesTo(int peer) {
        synchronized (server.store) {
            return (int) server.store.messages.stream()
                    .filter(m -> m.optInt("receiver_id") == peer && m.has("file_url")).count();
        }
    }

    @Test public void nothingToShareEndsAtOnce() {
        ShareActivity a = start(ShareActivity.class, new Intent(app, ShareActivity.class)
                .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "  "));
        assertTrue(a.isFinishing());
        assertEquals("Нечего отправить", ShadowToast.getTextOfLatestToast());
    }
}
