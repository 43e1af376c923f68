/*
 * Shows and edits the reader's settings kept in the private "CBDReader" preferences file: the
 * stored email and three On/Off buttons for images, progress bar and left click. onCreate reads
 * each flag with its default and paints the matching button. Every click goes through onClick to a
 * toggle method that re-reads the flag, inverts it, commits it and repaints the button. The
 * unregister button empties the database on a worker thread while a spinner turns, then clears
 * both preference files, finishes parent activities and opens the login screen.
 */
package com.brarenor.cbdreader.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.brarenor.cbdreader.CBDReader;
import com.brarenor.cbdreader.Model.DatabaseHelper;
import com.brarenor.cbdreader.R;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class PreferencesController extends Activity implements View.OnClickListener {

	CBDReader application;
	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shared_prefs_view);

        // Access shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences("CBDReader", Context.MODE_PRIVATE);
        application = (CBDReader) getApplication();
        
        // Missing keys fall back to these defaults (images and progress bar on, left click off).
        // The toggle methods use the same defaults, so the label shown here matches the value they
        // invert.
        String emailAddress = sharedPreferences.getString("email", null);
		boolean imagesEnabled = sharedPreferences.getBoolean("images_enabled", true);
		boolean progressBarEnabled = sharedPreferences.getBoolean("progress_bar_enabled", true);
		boolean leftClickEnabled = sharedPreferences.getBoolean("left_click_enabled", false);
        
        
        /*Unregister button*/
        Button unRegisterButton = (Button) findViewById(R.id.unregister_button);
        unRegisterButton.setOnClickListener(this);
        
        /* EMail label */
        TextView emailLabel = (TextView) findViewById(R.id.email_label);
    	emailLabel.setText(emailAddress);
    	
        /*Background Images enabled button*/
        Button buttonToggle = (Button) findViewById(R.id.images_enabled_button);
		buttonToggle.setOnClickListener(this);
      
        // "On" always pairs with custom_button and "Off" with red_button; each toggle method
        // repeats this pairing, so keep them in step.
        if (imagesEnabled) {
			buttonToggle.setText("On");
			buttonToggle.setBackgroundResource(R.drawable.custom_button);
		} else {
			buttonToggle.setText("Off");
			buttonToggle.setBackgroundResource(R.drawable.red_button);
		}
        
        /*Progress bar enabled button*/
        Button buttonToggle2 = (Button) findViewById(R.id.progress_bar_enabled_button);
		buttonToggle2.setOnClickListener(this);
    
		if (progressBarEnabled) {
			buttonToggle2.setText("On");
			buttonToggle2.setBackgroundResource(R.drawable.custom_button);
		} else {
			buttonToggle2.setText("Off");
			buttonToggle2.setBackgroundResource(R.drawable.red_button);
		}
		
		  /*Left click enabled button*/
		 Button buttonToggle3 = (Button) findViewById(R.id.left_click_enabled_button);
		 buttonToggle3.setOnClickListener(this);
	    
		 if (leftClickEnabled) {
			 buttonToggle3.setText("On");
			 buttonToggle3.setBackgroundResource(R.drawable.custom_button);
		 } else {
			 buttonToggle3.setText("Off");
			 buttonToggle3.setBackgroundResource(R.drawable.red_button);
		}
		
    }
	
	public void onClick(View v) {
		// All four buttons share this listener, so the view id picks the action; any other id is
		// ignored.
		switch(v.getId()){
			case R.id.unregister_button:
				unRegister();
				break;
			case R.id.images_enabled_button:
				toggleImagesEnabled();
				break;
			case R.id.progress_bar_enabled_button:
				toggleProgressBarEnabled();
				break;
			case R.id.left_click_enabled_button:
				toggleLeftClickEnabled();
				break;
		}

	}
	
	/**
	 * The truncate runs off the UI thread so the spinner can keep turning. finishUnregister is
	 * posted back to the UI thread because it touches views and starts an activity. The helper is
	 * final so the anonymous Runnable can capture it.
	 */
	public void unRegister() {
		
		final DatabaseHelper databaseHelper = (DatabaseHelper)OpenHelperManager.getHelper(this);
		startSpinner();
		new Thread(new Runnable () {
			public void run() {
				databaseHelper.truncate();
				
				runOnUiThread(new Runnable() {
				public void run() {
					finishUnregister();
				}
			});
		}}).start();
		
	}
	
	/**
	 * Runs only after truncate has returned, so preferences are wiped after the stored data. Both
	 * the "CBDReader" file and the default preferences file holding the font settings are cleared
	 * with commit, which writes synchronously before the login screen opens.
	 */
	public void finishUnregister() {
		
		stopSpinner();
		SharedPreferences sharedPreferences = getSharedPreferences("CBDReader", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		// Clear all of the shared preferences
		editor.clear();
		editor.commit();
		
		// Clear the shared font preferences
		SharedPreferences fontPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor fontPrefEditor = fontPrefs.edit();  
		fontPrefEditor.clear();
		fontPrefEditor.commit();
		
		// Close all parent activities
		closeAllBelowActivities(this);

		// Take the user back to login
		Intent i = new Intent(PreferencesController.this, LoginController.class);
		// With CLEAR_TOP, if a login activity is already in the task, the activities above it are
		// finished and it is brought forward.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PreferencesController.this.startActivity(i);
		
	}
	
	/**
	 * Walks the getParent chain, finishing each parent in turn. When the chain runs out, below
	 * becomes null, so the next pass calls getParent on null. The resulting NullPointerException
	 * is what clears flag and ends the loop. Example: with parents P1 and P2, the passes finish
	 * P1, then P2, and the third pass throws.
	 */
	public static void closeAllBelowActivities(Activity current) {
		
		boolean flag = true;

		/* Return if no parents */
		Activity below = current.getParent();
		if (below == null) { return; }
		
		do {

			// Get Next Parent
			Activity temp = below;
			try {
				below = temp.getParent();
				temp.finish(); // Kill Parent
			}
	
			// No Parents Left
			catch(Exception e) {
				flag = false;
			}
		}
		while(flag);
	}
	
	/**
	 * Decides from the stored value rather than the button label, so the button ends up showing
	 * what was just saved. Example: stored true (or absent, default true) becomes false, is
	 * committed, and the button shows Off with red_button.
	 */
	public void toggleImagesEnabled() {
		
		// Retrieve shared preferences
		SharedPreferences sharedPreferences = getSharedPreferences("CBDReader", Context.MODE_PRIVATE);
		Button buttonToggle = (Button) findViewById(R.id.images_enabled_button);

        String buttonText;
        boolean imagesEnabled = sharedPreferences.getBoolean("images_enabled", true);
        
        if (imagesEnabled) {
        	imagesEnabled = false;
        	buttonText = "Off";
        	buttonToggle.setBackgroundResource(R.drawable.red_button);
        	
        } else {
        	imagesEnabled = true;
        	buttonText = "On";
        	buttonToggle.setBackgroundResource(R.drawable.custom_button);
        }
        
        // Update Shared Prefs and Text
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("images_enabled", imagesEnabled);
        editor.commit();
        buttonToggle.setText(buttonText);
		
	}
	
	/**
	 * Same invert, commit and repaint sequence as toggleImagesEnabled, for the progress bar flag
	 * with default true.
	 */
	public void toggleProgressBarEnabled() {
		
		// Retrieve shared preferences
		SharedPreferences sharedPreferences = getSharedPreferences("CBDReader", Context.MODE_PRIVATE);
		Button buttonToggle2 = (Button) findViewById(R.id.progress_bar_enabled_button);


        String buttonText2;
        boolean progressBarEnabled = sharedPreferences.getBoolean("progress_bar_enabled", true);
        
        if (progressBarEnabled) {
        	progressBarEnabled = false;
        	buttonText2 = "Off";
        	buttonToggle2.setBackgroundResource(R.drawable.red_button);
        	
        } else {
        	progressBarEnabled = true;
        	buttonText2 = "On";
        	buttonToggle2.setBackgroundResource(R.drawable.custom_button);
        }
        
        // Update Shared Prefs and Text
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("progress_bar_enabled", progressBarEnabled);
        editor.commit();
        buttonToggle2.setText(buttonText2);
		
	}
	
	/**
	 * Same sequence for left click, but the default is false, matching onCreate, so a missing key
	 * is first written as true.
	 */
	public void toggleLeftClickEnabled() {
		
		// Retrieve shared preferences
		SharedPreferences sharedPreferences = getSharedPreferences("CBDReader", Context.MODE_PRIVATE);
		Button buttonToggle3 = (Button) findViewById(R.id.left_click_enabled_button);


        String buttonText3;
        boolean leftClickEnabled = sharedPreferences.getBoolean("left_click_enabled", false);
        
        if (leftClickEnabled) {
        	leftClickEnabled = false;
        	buttonText3 = "Off";
        	buttonToggle3.setBackgroundResource(R.drawable.red_button);
        	
        } else {
        	leftClickEnabled = true;
        	buttonText3 = "On";
        	buttonToggle3.setBackgroundResource(R.drawable.custom_button);
        }
        
        // Update Shared Prefs and Text
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("left_click_enabled", leftClickEnabled);
        editor.commit();
        buttonToggle3.setText(buttonText3);
		
	}
	
	
    /**
     * Turns the spinner view a full turn around its own centre (pivot at 0.5 of its width and
     * height) every 1200 ms at constant speed. The rotation repeats until stopSpinner clears it.
     * Must be called on the UI thread, since it touches views.
     */
    public void startSpinner() {
    	
    	RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
    	rotation.setDuration(1200);
    	rotation.setInterpolator(new LinearInterpolator());
    	rotation.setRepeatMode(Animation.RESTART);
    	rotation.setRepeatCount(Animation.INFINITE);
    	findViewById(R.id.spinner).setVisibility(View.VISIBLE);
    	findViewById(R.id.spinner).startAnimation(rotation);
    	
    }
    
    /**
     * Clearing the animation stops the infinite rotation; INVISIBLE keeps the view's space in the
     * layout.
     */
    public void stopSpinner() {
		findViewById(R.id.spinner).clearAnimation();
		findViewById(R.id.spinner).setVisibility(View.INVISIBLE);
	}
    
	
}
