package com.brarenor.cbdreader.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.brarenor.cbdreader.Helper.Utilities;
import com.brarenor.cbdreader.R;

/**
 *         Activity requiring the user to update the application.
 */
public class UpdateAppController extends CBDReaderController {

  /**
   * Update URL from the launching intent, substituted into the instructions page.
   */
  public String downloadURL;
  public WebView webView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.update_app_view);

    // The intent must carry extras with a "downloadURL" string. getExtras() returns null when no
    // extras were put.
    Intent intent = getIntent();

    // Grab the update URL passed in the intent extras under "downloadURL".
    downloadURL = intent.getExtras().getString("downloadURL");

    webView = (WebView) findViewById(R.id.install_instructions);

    initializeWebView();

  }

  /**
   * Refuse to update.
   *
   * @param v The view from which this event originated from.
   */
  public void noThanksPressed(View v) {

    // Declining only closes this screen.
    finish();
  }

  /**
   * Called when the update button is pressed.
   *
   * @param v The view from which this event originated from.
   */
  public void updateAppPressed(View v) {
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadURL)));
  }

  private void initializeWebView() {

    webView.getSettings().setJavaScriptEnabled(true);

    String document = Utilities.getContent("install_instructions.html");
    // Unlike replaceFirst, replace substitutes every occurrence literally, with no regex.
    document = document.replace("%@downloadURL", downloadURL);

    webView.loadDataWithBaseURL(null, document, "text/html", "UTF-8", null);
  }

}
