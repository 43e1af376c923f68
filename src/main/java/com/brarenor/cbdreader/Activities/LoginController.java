/*
 * Shows a login screen, or skips it when an email is already stored in the "CBDReader"
 * preferences, and otherwise sends the typed credentials to a web service and stores the tokens it
 * returns. loginPressed reads the fields on a worker thread and builds a LOGIN request whose
 * replies come back through didHearBackFromWebServiceRequest. A successful reply is saved to the
 * preferences before the library screen is opened on the UI thread. Every failure path closes the
 * shared progress dialog and shows a toast on the UI thread.
 */
package com.brarenor.cbdreader.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.brarenor.cbdreader.CBDReader;
import com.brarenor.cbdreader.Helper.CBDReaderWebRequestType;
import com.brarenor.cbdreader.Helper.CBDWebServiceRequest;
import com.brarenor.cbdreader.Helper.CBDWebServiceRequestInterface;
import com.brarenor.cbdreader.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginController extends Activity implements CBDWebServiceRequestInterface {

    //Constants
    private static int LANDSCAPE = 1;

    //saved locally for user, as persistent data, and retrieved for each execution sequence
    private SharedPreferences preferences;
    /**
     * The display and its rotation are read once in onCreate and passed to setupLoginView.
     */
    private Display display;
    private int orientation;
    CBDReader application;
    private int screenWidth, screenHeight;
    /**
     * The dialog is created only by loginPressed, so it is null until a login is attempted.
     */
    private ProgressDialog dialog;



    /*
    Method implementations of Activity class
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("CBDReader", MODE_PRIVATE);

        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        orientation = display.getRotation();

        application = (CBDReader) getApplication();

        // Logged-in users never get the login layout, so the view lookups below run only in the
        // else branch; this screen then finishes, leaving no empty screen below the library.
        if(isUserLoggedIn()) {
            launchLibrary();
            finish();
        }
        else {
            setupLoginView(orientation);
            final EditText loginEmail = (EditText) findViewById(R.id.login_email);
            loginEmail.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    //swallow the enter key
                    if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        return true;
                    }

                    return false;
                }
            });
            final EditText loginPassword = (EditText) findViewById(R.id.login_password);
            loginPassword.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    //swallow the enter key
                    if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        return true;
                    }

                    return false;
                }
            });
        }
    }



    /*
    Method implementations
     */
    public void loginPressed(View v) {
        // The dialog opens on the UI thread before the worker starts, so it is already showing
        // when the network call begins.
        dialog = ProgressDialog.show(this, "", "Logging in. Please wait...", true);
        Thread processThread = new Thread (new Runnable() {
            @Override
            public void run() {
                String email = ((EditText) findViewById(R.id.login_email)).getText().toString();
                // The password is lowercased before encoding, so "Secret" and "secret" produce the
                // same value.
                String password = ((EditText) findViewById(R.id.login_password)).getText().toString().toLowerCase();
                // URL_SAFE Base64 writes '-' and '_' where standard Base64 writes '+' and '/'.
                password = Base64.encodeToString(password.getBytes(), Base64.URL_SAFE);
                executeLoginWebServiceRequest(email, password);
            }
        });
        processThread.start();
    }

    /**
     * The presence of a stored email is the only test; stored tokens and the login time are not
     * checked here.
     */
    private Boolean isUserLoggedIn() {
        Boolean isLoggedIn = false;

        String email = preferences.getString("email", null);

        if (email != null) {
            isLoggedIn = true;
        }

        return isLoggedIn;
    }

    private void setupLoginView(int orientation) {
        setContentView(R.layout.login_view);

        // The lower pane gets screenHeight / 1.9 of the height; on a 1920-pixel-tall screen that
        // is (int) 1010.5 = 1010 pixels.
        double screenDivision = 1.90;
        if(orientation == LANDSCAPE) {
            screenDivision = 1.9;
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        screenHeight = getResources().getDisplayMetrics().heightPixels;
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        // The pane and the background wrapper get the same size, but only the pane is aligned to
        // the bottom.
        findViewById(R.id.login_pane).setLayoutParams(new FrameLayout.LayoutParams(screenWidth, (int) (screenHeight / screenDivision), Gravity.BOTTOM));
        findViewById(R.id.login_bg_wrapper).setLayoutParams(new FrameLayout.LayoutParams(screenWidth, (int) (screenHeight / screenDivision)));

        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.cbdreader_logo);
        ImageView logoView = (ImageView) findViewById(R.id.login_bg_image);

        //don't bother about shrinking the image if the screen width is going to be larger than the logo image width
        if(screenWidth < logo.getWidth()) {
            //Shrink image so that it will be smaller than the screen width
            int newHeight = (int) (logo.getHeight() * ((screenWidth - 5) / (double) screenWidth));
            logo = Bitmap.createScaledBitmap(logo, screenWidth-5, newHeight, true);
        }
        else if(screenHeight/screenDivision-25 < logo.getHeight()) {
            //Shrink image so that it will be smaller than the screen height
            int newWidth = (int) (logo.getWidth() * (((screenHeight/screenDivision)-25) / (screenHeight/screenDivision)));
            logo = Bitmap.createScaledBitmap(logo, newWidth, (int) ((screenHeight/screenDivision)-100), true);
        }

        logoView.setImageBitmap(logo);

        Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        findViewById(R.id.login_pane).startAnimation(slide);
    }

    /**
     * The library is started on every call, and the dialog is closed if it exists and is showing.
     * This covers the skip-login path, where no dialog exists.
     */
    private void launchLibrary() {
        Intent library = new Intent(this, LibraryController.class);
        startActivity(library);
        if(dialog != null) {
            if(dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }



    /*
    Web Service Methods
     */
    public void executeLoginWebServiceRequest(String email, String password) {
        // This activity is passed as the listener, so the reply reaches
        // didHearBackFromWebServiceRequest.
        CBDWebServiceRequest request = new CBDWebServiceRequest(CBDReaderWebRequestType.LOGIN, this);

        try {
            request.parameters.put("email", email);
            request.parameters.put("password", password);
            // "crypt" is always sent as "1", together with the encoded password.
            request.parameters.put("crypt", "1");

            request.execute();
        } catch (Exception e) {
        }
    }

    public void processLoginWebServiceRequest(JSONObject responseJSON) throws JSONException {
        // Any status other than "success" follows the failure branch. If the "status" key is
        // missing, a JSONException propagates to the caller.
        if(((String) responseJSON.get("status")).equals("success")) {
            String deviceToken = responseJSON.getString("device_token");
            String sessionToken = responseJSON.getString("session_token");
            String email = responseJSON.getString("email");

            //persist locally
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("email", email);
            editor.putString("sessionToken", sessionToken);
            editor.putString("deviceToken", deviceToken);

            Time now = new Time();
            now.setToNow();
            // The login time is stored as epoch milliseconds. The true argument makes toMillis
            // ignore daylight-saving flags.
            long timeAtLogin = now.toMillis(true);
            editor.putLong("timeAtLogin", timeAtLogin);

            // commit writes synchronously, so the preferences are on disk before the library
            // starts.
            editor.commit();

            // The reply may arrive off the UI thread, so the screen switch is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    launchLibrary();
                }
            });
        }
        else { //failure
            if(dialog.isShowing()) {
                dialog.dismiss();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showError("The email/password combination you entered doesn't appear to match an account at Brarenor.com. " +
                                    "If you forgot your password, or need to create an account, please visit Brarenor.com.");
                }
            });
        }
    }

    public void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }



    /*
    Method implementations to satisfy CBDWebServiceRequestInterface implements clause
     */
    @Override
    public void didHearBackFromWebServiceRequest(JSONObject response, CBDReaderWebRequestType requestType, final String error) {
        // With no error, only LOGIN replies are handled. Other request types are ignored.
        if(error == null) {
            if (requestType == CBDReaderWebRequestType.LOGIN) {
                try {
                    processLoginWebServiceRequest(response);
                } catch (JSONException e) {
                }
            }
        }
        else {
            if(dialog.isShowing()) {
                dialog.dismiss();
            }
            // The error text from the request is shown as is, in a long toast.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showError(error);
                }
            });
        }
    }
}
