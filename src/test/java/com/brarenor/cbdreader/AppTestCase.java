package com.brarenor.cbdreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test against a fresh web service stand-in (stubs/ebook_service.py) on a free port,
 * with CBDWebServiceRequest pointed at it, and a fresh database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String EMAIL = "reader@example.com";
    protected static final String PASSWORD = "Twelve-Stones";

    protected CBDReader app;
    protected SharedPreferences prefs;
    private Process service;
    protected String serviceAddress;

    @Before
    public void startService() throws Exception {
        service = new ProcessBuilder("python3", "stubs/ebook_service.py", "0")
                .redirectError(ProcessBuilder.Redirect.appendTo(new File("target/service.log"))).start();
        String line = new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
        serviceAddress = line.substring(line.indexOf("127.0.0.1"));
        System.setProperty("cbd.scheme", "http");
        System.setProperty("cbd.host", serviceAddress);
        app = (CBDReader) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("CBDReader", Context.MODE_PRIVATE);
    }

    @After
    public void stopService() {
        service.destroy();
        OpenHelperManager.setHelper(null);
    }

    /** Logs in at the service and stores what LoginController stores, as after a login. */
    protected JSONObject signIn() throws Exception {
        JSONObject login = call("user/login", "email=" + EMAIL + "&password=" + PASSWORD);
        prefs.edit().putString("email", EMAIL).putString("sessionToken", login.getString("session_token"))
                .putString("deviceToken", login.getString("device_token"))
                .putLong("timeAtLogin", loginTime()).commit();
        return login;
    }

    /** Clicks the first shown view under root whose text is exactly text. */
    public static void clickText(View root, String text) {
        View view = findText(root, text);
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        view.performClick();
    }

    public static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Now on the app's clock, as LoginController stores it. */
    protected static long loginTime() {
        Time now = new Time();
        now.setToNow();
        return now.toMillis(true);
    }

    /** A call to the service as the app makes it, for setting up or checking its state. */
    protected JSONObject call(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + serviceAddress + "/ws/public/ereader/" + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            return new JSONObject(reader.readLine());
        }
    }

    /** Runs the main looper until the condition holds, while the app's own threads work. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
