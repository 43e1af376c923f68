/*
 * Drives the login screen under Robolectric. Each test builds a fresh LoginController, fills its
 * two fields, clicks the button and then polls until the screen either starts the next activity or
 * shows a toast. A successful login is checked through the shared preferences the screen writes. A
 * failed one is checked through the toast text, the lack of a started activity and untouched
 * preferences. The offline case repeats the same steps after the shadow ConnectivityManager's
 * active network is cleared.
 */
package com.brarenor.cbdreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brarenor.cbdreader.Activities.LibraryController;
import com.brarenor.cbdreader.Activities.LoginController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestCase {

    private LoginController typeAndPressLogin(String email, String password) {
        // setup() runs the activity through create, start and resume, so the views exist before
        // the fields are filled. The login button is found by position, as child 2 of login_pane,
        // so reordering that layout breaks every test here.
        LoginController login = Robolectric.buildActivity(LoginController.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ((ViewGroup) login.findViewById(R.id.login_pane)).getChildAt(2).performClick();
        return login;
    }

    @Test
    public void typedPasswordLogsInSavesTheTokensAndOpensTheLibrary() {
        // The password is sent lowercased and Base64 encoded with crypt=1; the service checks it.
        LoginController login = typeAndPressLogin(EMAIL, PASSWORD);
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // returns it.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(LibraryController.class.getName(), next.getComponent().getClassName());
        assertEquals(EMAIL, prefs.getString("email", null));
        // Only the prefixes of the two stored tokens are fixed; the rest of each value is not
        // checked.
        assertTrue(prefs.getString("deviceToken", "").startsWith("dt"));
        assertTrue(prefs.getString("sessionToken", "").startsWith("st"));
        assertTrue(prefs.contains("timeAtLogin"));
    }

    @Test
    public void wrongPasswordAndNoNetworkShowTheirMessagesAndStay() {
        LoginController login = typeAndPressLogin(EMAIL, "not-the-password");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("doesn't appear to match an account"));
        // A null next activity shows that the refused password kept the user on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(prefs.contains("email"));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, the second attempt runs with no connection at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The earlier toast is cleared so that the wait below cannot be met by the wrong-password
        // message.
        ShadowToast.reset();
        LoginController offline = typeAndPressLogin(EMAIL, PASSWORD);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You are not connected to the internet. Please connect and try again", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(offline).getNextStartedActivity());
        // Finding the email field shows that the login layout is still the one on screen.
        assertNotNull(offline.findViewById(R.id.login_email));
    }
}
