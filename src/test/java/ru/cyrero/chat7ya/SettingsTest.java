/*
 * Drives SettingsActivity, opened as a tab, and checks what each choice leaves behind: the
 * recreated screen and its colours, the key AppTheme keeps, local preferences, and the values the
 * server stores. Each test signs in as anna first. The token from that sign-in lets the test read
 * the server's copy of the settings directly through ApiClient.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import androidx.appcompat.app.AlertDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTest {
    private String token;

    @Before public void signIn() throws Exception {
        // Kept so tests can query /me endpoints as the same user the screen acts for.
        token = login("anna", "anna-pass-1").getToken();
    }


    private ActivityController<SettingsActivity> open() {
        Intent i = new Intent(app, SettingsActivity.class)
                .putExtra("as_tab", true);
        return Robolectric.buildActivity(SettingsActivity.class, i).setup();
    }

    @Test public void choosingAThemeRecreatesTheScreenInItAndReachesTheServer() throws Exception {
        ActivityController<SettingsActivity> c = open();
        SettingsActivity before = c.get();
        // The theme row opens a picker dialog, and the test takes that dialog as the latest one
        // shown.
        before.findViewById(R.id.settings_root).findViewWithTag("settings_theme").performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.getWindow().getDecorView().findViewWithTag("theme_sea").performClick();
        // Runs the recreation that picking a theme posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        SettingsActivity after = c.get();
        // The controller now returns the new instance, so before and after are different objects.
        assertNotSame(before, after);
        assertEquals(0xFF0B1628, AppTheme.bg(after));
        assertNotNull(after.findViewById(R.id.settings_root).findViewWithTag("bottom_tabs"));
        // The server save finishes later, so the test polls the stored prefs; any request failure
        // counts as not yet.
        waitFor(() -> {
            try { return "sea".equals(new ApiClient().getMePrefs(token).optString("theme")); }
            catch (Exception e) { return false; }
        });
    }

    /**
     * Robolectric's default graphics give a typeface made from a font file its weight (400, 700)
     * as its style, where a device gives 0-3, and AppTheme.applyFonts fails on it: this gives the
     * style as a device does, so a theme with its own font («Газета») opens here.
     */
    @Implements(Typeface.class)
    public static class DeviceTypeface extends ShadowLegacyTypeface {
        @Implementation @Override protected int getStyle() {
            int s = super.getStyle();
            // Device styles 0–3 pass through unchanged, while weights are mapped: 700 gives BOLD
            // and 400 gives NORMAL, because anything from 600 up counts as bold.
            return s < 4 ? s : s >= 600 ? Typeface.BOLD : Typeface.NORMAL;
        }
    }

    /**
     * The typeface shadow applies only to this test.
     */
    @Config(shadows = DeviceTypeface.class)
    @Test public void aRowInPaperHasThePapersSurfaceNotTheDarkOne() {
        // The choice is stored before opening, so the very first create already uses PAPER.
        AppTheme.setChoice(app, AppTheme.PAPER);
        SettingsActivity a = open().get();
        GradientDrawable bg = (GradientDrawable)
                a.findViewById(R.id.settings_root).findViewWithTag("settings_theme").getBackground();
        // The row's background is a GradientDrawable, and its fill colour is compared.
        assertEquals(0xFFF6EFDF, bg.getColor().getDefaultColor());
    }

    @Test public void largeTextChangesTheKeyAppThemeKeeps() {
        ActivityController<SettingsActivity> c = open();
        // The key's suffix reflects the text size: ":N" before and ":L" after the large-text
        // option.
        assertTrue(AppTheme.key(c.get()).endsWith(":N"));
        c.get().findViewById(R.id.settings_font_large).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppTheme.key(c.get()).endsWith(":L"));
        assertTrue(UiPrefs.isLargeText(c.get()));
    }

    /** The views showing exactly this text under root. */
    private static ArrayList<View> withText(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        // Matches are added in tree order, so get(0) below is the first one found from root.
        return out;
    }

    private JSONObject quickReplies() {
        synchronized (server.store) {
            // Entry 1 of the quick_replies area, read under the same store lock the server uses.
            return server.store.<Map<Integer, JSONObject>>area("quick_replies", HashMap::new).get(1);
        }
    }

    @Test public void quickRepliesSwitchedOffStayOffAfterTheListIsEdited() throws Exception {
        QuickReplies.forget(app); // static state of earlier tests
        // Switched on at the server first, so the screen loads with the switch checked.
        new ApiClient().callJson(token, "PUT", "/me/quick-replies", new JSONObject().put("enabled", true));
        SettingsActivity a = open().get();
        View root = a.findViewById(R.id.settings_root);
        Switch on = (Switch) withText(root, "Показывать над полем ввода").get(0);
        waitFor(on::isChecked);
        on.performClick();
        // Unchecking must reach the server as enabled=false before the list is edited.
        waitFor(() -> !quickReplies().optBoolean("enabled"));

        ((View) withText(root, "Мои быстрые ответы").get(0).getParent()).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        View form = d.getWindow().getDecorView();
        withText(form, "+ Добавить ответ").get(0).performClick();
        ArrayList<View> inputs = new ArrayList<>();
        // Touchables come in tree order, so the last EditText is the row just added.
        for (View v : form.getTouchables()) if (v instanceof EditText) inputs.add(v);
        ((EditText) inputs.get(inputs.size() - 1)).setText("Скоро буду");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !d.isShowing());
        assertTrue(quickReplies().getJSONArray("items").toString().contains("Скоро буду"));
        // Saving the edited list must not turn the feature back on, either on the server or on the
        // switch.
        assertFalse(quickReplies().optBoolean("enabled"));
        assertFalse(on.isChecked());
    }
}
