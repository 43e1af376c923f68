package com.brarenor.cbdreader;

import android.os.Bundle;

import com.facebook.react.ReactActivity;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {

    @Override
    protected void onCreate(Bundle _savedInstanceState)
    {
        // Shown before super.onCreate so the splash covers the screen while React Native starts
        // loading.
        SplashScreen.show(this);
        super.onCreate(_savedInstanceState);
    }

  /**
   * Returns the name of the main component registered from JavaScript.
   * This is used to schedule rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "Brarenor";
  }
}
