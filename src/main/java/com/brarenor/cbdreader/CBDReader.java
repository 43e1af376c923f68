/*
 * Holds app-wide state for the reader: the book being read, a database helper, an analytics
 * tracker and a static application context set in onCreate. Static helpers build the media folder
 * path, which depends on that context once external storage is unmounted. Logging out runs
 * unRegister, which empties the database on a worker thread and then calls finishUnregister on the
 * UI thread to wipe the preferences and open the login screen.
 */
package com.brarenor.cbdreader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.brarenor.cbdreader.Activities.LoginController;
import com.brarenor.cbdreader.Model.Book;
import com.brarenor.cbdreader.Model.DatabaseHelper;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import java.io.File;

public class CBDReader extends Application {

    public Book currentBook;
    public GoogleAnalyticsTracker tracker;
    /**
     * Set only in onCreate, so getAppContext and the internal-storage branch of getMediaDirectory
     * return or use null before the application has been created.
     */
    private static Context context;
    public DatabaseHelper dbh;

    /**
     * Called when the application is starting, before any other application objects have been created.
     */
    @Override
    public void onCreate() {
        currentBook = null;
        dbh = (DatabaseHelper) OpenHelperManager.getHelper(this);
        CBDReader.context = getApplicationContext();
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession("UA-000000-0", 120, this);
        super.onCreate();
    }

    public GoogleAnalyticsTracker getSharedTracker() {
        // Rebuilds the tracker with the same session arguments as onCreate if it was cleared
        // through the public field.
        if (tracker == null) {
            tracker = GoogleAnalyticsTracker.getInstance();
            tracker.startNewSession("UA-000000-0", 120, this);
        }
        // Custom variable slot 1 is rewritten on every call, so each caller gets the device type
        // attached.
        tracker.setCustomVar(1, "deviceType", getDeviceType());
        return tracker;
    }

    /**
     * Getters and Setters for the Current Book and the Database
     */

    public Book getCurrentBook() {
        return currentBook;
    }

    public void setCurrentBook(Book book) {
        currentBook = book;
    }

    public DatabaseHelper getDatabaseHelper() {
        return this.dbh;
    }

    public void setDatabaseHelper(DatabaseHelper databaseHelper) {
        this.dbh = databaseHelper;
    }

    public static Context getAppContext() {
        return CBDReader.context;
    }

    public static String getMediaDirectory() {
        String bookDir = File.separator + "CBDReader" + File.separator + "Media";
        String mediaDirectory;
        // With external storage mounted the path is that directory plus /CBDReader/Media;
        // otherwise the same suffix goes under the app's private files directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mediaDirectory = Environment.getExternalStorageDirectory() + bookDir;
        } else {
            mediaDirectory = getAppContext().getFilesDir().getAbsolutePath() + bookDir;
        }
        return mediaDirectory;
    }

    public String getDeviceType() {
        String deviceType = "Phone";
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        // Width and height in inches are squared and summed for the diagonal; e.g. 1080x1920 at
        // 480 dpi gives 2.25 and 4, so sqrt(5.06+16) is about 4.59, which stays Phone.
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        double screenInches = Math.sqrt(x+y);
        if (screenInches > 6) {
            deviceType = "Tablet";
        }
        return deviceType;
    }

    public void unRegister(final Activity activity, View view) {
        final DatabaseHelper databaseHelper = (DatabaseHelper) OpenHelperManager.getHelper(this);
        Toast.makeText(getApplicationContext(),"Logging Out...",Toast.LENGTH_LONG).show();
        // Class names are compared, so only an exact SwipyRefreshLayout shows the spinner;
        // subclasses and other views are left alone.
        if (view.getClass().toString().equals(SwipyRefreshLayout.class.toString())) {
            ((SwipyRefreshLayout)view).setRefreshing(true);
        }
        // Truncation runs off the UI thread; the preference wipe and navigation are posted back to
        // the activity's UI thread once it ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                databaseHelper.truncate();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishUnregister();
                    }
                });
            }
        }).start();
    }

    public void finishUnregister() {
        SharedPreferences sharedPreferences = getSharedPreferences("CBDReader", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();

        SharedPreferences fontPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor fontPrefEditor = fontPrefs.edit();
        fontPrefEditor.clear();
        fontPrefEditor.commit();

        Intent i = new Intent(this, LoginController.class);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}
