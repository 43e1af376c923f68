/*
 * Checks that logging out from the library drawer and unregistering from the settings screen both
 * wipe stored state and send the user to the login screen. It also checks that the settings
 * toggles flip both their labels and the stored preferences. Both tests start from openLibrary,
 * which signs in and waits for the first sync, so the database and preferences are full before the
 * wipe is checked.
 */
package com.brarenor.cbdreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brarenor.cbdreader.Activities.LibraryController;
import com.brarenor.cbdreader.Activities.LoginController;
import com.brarenor.cbdreader.Activities.PreferencesController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** GUIDE jobs 7 (logout and unregister) and 8 (settings screen). */
public class AccountTest extends AppTestCase {

    /**
     * Checks the four signs of a logout: the intent targets LoginController, the named preferences
     * are empty, the default preferences are empty, and no book rows remain.
     */
    private void assertLoggedOut(Intent login) throws Exception {
        assertEquals(LoginController.class.getName(), login.getComponent().getClassName());
        assertTrue(prefs.getAll().isEmpty());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
        assertEquals(0, app.getDatabaseHelper().getBookDao().countOf());
    }

    @Test
    public void drawerLogoutEmptiesTheDatabaseAndPreferencesAndShowsLogin() throws Exception {
        LibraryController library = openLibrary().get();
        // Puts a value in the default preferences, so the later check proves that this file is
        // cleared too and not only the named one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("storedfontsize", 140).commit();

        shadowOf((ListView) library.findViewById(R.id.library_menu_list)).clickFirstItemContainingText("Logout");
        assertEquals("Logging Out...", ShadowToast.getTextOfLatestToast());
        // The logout finishes off the main thread, so the test polls until an activity start has
        // been recorded.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertLoggedOut(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void settingsShowTheEmailFlipTheTogglesAndUnregister() throws Exception {
        openLibrary();
        PreferencesController settings = Robolectric.buildActivity(PreferencesController.class).setup().get();
        assertEquals(EMAIL, ((TextView) settings.findViewById(R.id.email_label)).getText().toString());

        Button images = (Button) settings.findViewById(R.id.images_enabled_button);
        Button progress = (Button) settings.findViewById(R.id.progress_bar_enabled_button);
        Button leftClick = (Button) settings.findViewById(R.id.left_click_enabled_button);
        // The starting labels match the defaults that the preference checks below use: images on,
        // left click off.
        assertEquals("On", images.getText().toString());
        assertEquals("Off", leftClick.getText().toString());
        images.performClick();
        progress.performClick();
        leftClick.performClick();
        assertEquals("Off", images.getText().toString());
        assertEquals("Off", progress.getText().toString());
        assertEquals("On", leftClick.getText().toString());
        assertFalse(prefs.getBoolean("images_enabled", true));
        assertFalse(prefs.getBoolean("progress_bar_enabled", true));
        assertTrue(prefs.getBoolean("left_click_enabled", false));
        // A second click turns it back on, so each button toggles rather than setting a fixed
        // value.
        images.performClick();
        assertEquals("On", images.getText().toString());
        assertTrue(prefs.getBoolean("images_enabled", false));

        settings.findViewById(R.id.unregister_button).performClick();
        waitUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent login = shadowOf(settings).getNextStartedActivity();
        // Masks the flags so that only FLAG_ACTIVITY_CLEAR_TOP is tested, whatever other flags are
        // set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertLoggedOut(login);
    }
}
