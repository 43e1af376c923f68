/*
 * Tests the app's start: the manifest's launch intent must name LoginController, which shows the
 * login form until an email is stored in preferences and then starts LibraryController and
 * finishes. A second test writes a database at schema version 3 and checks that DatabaseHelper
 * brings it up to date when it opens it.
 */
package com.brarenor.cbdreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.brarenor.cbdreader.Activities.LibraryController;
import com.brarenor.cbdreader.Activities.LoginController;
import com.brarenor.cbdreader.Model.DatabaseHelper;

import java.io.File;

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

        // With an email stored, a second login screen forwards at once to the library and finishes
        // itself.
        prefs.edit().putString("email", EMAIL).commit();
        LoginController again = Robolectric.buildActivity(LoginController.class, launch).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LibraryController.class.getName(), next.getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void aVersionThreeDatabaseGainsTheOrderColumnWhenOpened() {
        // The helper is closed first so the file can be deleted and rewritten underneath it.
        File file = app.getDatabasePath(DatabaseHelper.dbFilePath(app) + app.getDatabaseHelper().dbName());
        app.getDatabaseHelper().close();
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // This old table has no webOrderId column, and version 3 marks it as older than the
        // helper's schema.
        old.execSQL("CREATE TABLE `book` (`bookId` VARCHAR PRIMARY KEY, `title` VARCHAR)");
        old.setVersion(3);
        old.close();
        DatabaseHelper upgraded = new DatabaseHelper(app);
        // The UPDATE throws if the column was not added, so it serves as the test's assertion.
        upgraded.getWritableDatabase().execSQL("UPDATE `book` SET webOrderId = 'W200001'");
        upgraded.close();
    }
}
