package com.brarenor.cbdreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brarenor.cbdreader.Activities.LibraryController;
import com.brarenor.cbdreader.Activities.LoginController;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {

    @Test
    public void launcherShowsLoginFormUntilAnEmailIsSaved() throws Exception {
        assertTrue(app.getDatabaseHelper().getBookDao().isTableExists());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginController.class.getName(), launch.getComponent().getClassName());

        LoginController login = Robolectric.buildActivity(LoginController.class, launch).setup().get();
        assertTrue(login.findViewById(R.id.login_email).isShown());
        assertTrue(login.findViewById(R.id.login_password).isShown());
        assertNull(shadowOf(login).getNextStartedActivity());

        prefs.edit().putString("email", EMAIL).commit();
        LoginController again = Robolectric.buildActivity(LoginController.class, launch).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LibraryController.class.getName(), next.getComponent().getClassName());
    }
}
