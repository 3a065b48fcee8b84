/*
 * Checks ProfileActivity against the stub server. Editing the name saves it and shows it in
 * SettingsActivity. A picked avatar is shrunk to a JPEG of fixed side and byte limit before
 * upload, and shrinkImage returns null when the picture is kept as is. A child sees a locked name
 * and text about its parents while other fields still save. Each test signs in as the seeded adult
 * first, and me() reads that user's record from the store under its lock.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import stub.server.Store;

public class ProfileTest extends AppTest {
    private int uid;

    @Before public void signIn() throws Exception {
        uid = login("anna", "anna-pass-1").getUserId();
    }


    private JSONObject me() {
        synchronized (server.store) { return server.store.users.get(uid); }
    }

    @Test public void editingTheNameShowsInSettings() throws Exception {
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        EditText first = p.findViewById(android.R.id.content).findViewWithTag("profile_first");
        // The edit waits until the loaded name is shown, so it is made after the profile has
        // filled the field.
        waitFor(() -> "Анна".equals(first.getText().toString()));
        first.setText("Аня");
        p.findViewById(android.R.id.content).findViewWithTag("profile_save").performClick();
        waitFor(() -> "Аня".equals(me().optString("first_name")));

        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView name = s.findViewById(R.id.settings_profile_name);
        // Settings shows first and last name joined by a space.
        waitFor(() -> "Аня Соколова".equals(name.getText().toString()));
    }

    @Test public void anAvatarUploadSendsAShrunkJpeg() throws Exception {
        // A wide picture encoded as lossless PNG, so the upload has to decode it, scale it and
        // re-encode it.
        Bitmap big = Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888);
        big.eraseColor(0xFF336699);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        big.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://photos/1");
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The bytes are registered for this Uri, so the activity's content resolver returns the
        // PNG when it opens the picked Uri.
        shadowOf(p.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));

        p.findViewById(android.R.id.content).findViewWithTag("profile_photo").performClick();
        ShadowActivity sa = shadowOf(p);
        Intent pick = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The pick result goes through the activity's result handling, which triggers the upload
        // that ends with avatar_url set.
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        waitFor(() -> me().has("avatar_url"));
        Store.StoredFile f;
        synchronized (server.store) { f = server.store.files.get(me().getString("avatar_url")); }
        assertEquals("image/jpeg", f.mime);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decoding bounds only reads the JPEG's size without building a bitmap.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(f.data, 0, f.data.length, o);
        assertEquals(0xFF, f.data[0] & 0xFF); // JPEG's start-of-image mark
        assertEquals(0xD8, f.data[1] & 0xFF);
        // Width is the longer side of the source, so it must equal AVATAR_SIDE, and the whole file
        // must fit within AVATAR_BYTES.
        assertEquals(ProfileActivity.AVATAR_SIDE, o.outWidth);
        assertTrue(f.data.length <= ProfileActivity.AVATAR_BYTES);
    }

    @Test public void shrinkImageKeepsSmallPicturesAndGifs() throws Exception {
        Bitmap small = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        small.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 200×100 PNG within a 2048 side and 500 KB returns null, meaning the original is kept;
        // a GIF returns null even with limits (50, 10) it exceeds.
        assertNull(ProfileActivity.shrinkImage(png.toByteArray(), "image/png", 2048, 500 * 1024));
        assertNull(ProfileActivity.shrinkImage(png.toByteArray(), "image/gif", 50, 10));
    }

    @Test public void aChildSeesWhoIsInChargeAndCannotRenameThemselves() throws Exception {
        synchronized (server.store) {
            // Child user 9 and its password are planted straight in the store, so it can log in
            // through the normal API.
            server.store.users.put(9, new JSONObject().put("id", 9).put("username", "misha")
                    .put("first_name", "Миша").put("is_child", true));
            server.store.passwords.put(9, "misha-pass-9");
        }
        SessionPrefs kid = login("misha", "misha-pass-9");
        // KidMode.save with the /me reply stores the child flags before the profile is created.
        KidMode.save(app, new ApiClient().getMe(kid.getToken()));
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        View root = p.findViewById(android.R.id.content);
        EditText first = root.findViewWithTag("profile_first");
        waitFor(() -> "Миша".equals(first.getText().toString()));
        // The name field is disabled and the child info text is shown, yet a changed city still
        // reaches the store on save.
        assertFalse(first.isEnabled());
        assertTrue(ShownText.of(root).contains(KidMode.childInfoText(p)));

        ((EditText) root.findViewWithTag("profile_city")).setText("Омск");
        root.findViewWithTag("profile_save").performClick();
        waitFor(() -> { synchronized (server.store) { return "Омск".equals(server.store.users.get(9).optString("city")); } });
    }

    @Test public void aChildsProfileShowsItsParentsNames() throws Exception {
        synchronized (server.store) {
            // The child gets two parents, the logged-in user and user 2, and the profile lists
            // both names in that order.
            int kid = server.store.nextId("users");
            server.store.users.put(kid, new JSONObject().put("id", kid).put("username", "masha").put("first_name", "Маша")
                    .put("is_child", true).put("parent_ids", new org.json.JSONArray().put(uid).put(2)));
            server.store.passwords.put(kid, "masha-pass");
        }
        login("masha", "masha-pass");
        // Флаги ребёнка приходят с /me, как при открытии «Ещё».
        Robolectric.buildActivity(MoreActivity.class).setup();
        // The profile is built only after KidMode reports a child, so it reads the flags at
        // creation.
        waitFor(() -> KidMode.isChild(app));
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertTrue(ShownText.of(p.findViewById(android.R.id.content))
                .contains("Родители: Анна Соколова, Борис Соколов. Писать можно тем, кого они разрешили."));
    }
}
