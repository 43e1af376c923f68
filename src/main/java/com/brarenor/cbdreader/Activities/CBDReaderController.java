/*
 * Base activity for the reading-related screens. It picks the options menu by screen size and
 * opens the search, bookmarks, settings, contents or text screen from it, each without a history
 * entry. It can also read an asset file into one string and show an image overlay on large
 * screens. isTablet both answers the size question and stores screenWidth and pageHeight, which
 * doOverlayLogic then reads to choose between a landscape and a portrait image.
 */
package com.brarenor.cbdreader.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brarenor.cbdreader.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CBDReaderController extends Activity {
	
	private RelativeLayout overlayBackground;
	private SharedPreferences sharedPreferences;
	private int screenWidth;
	private int pageHeight;
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if(isTablet()){
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.reading_view_tablet_menu, menu);
		}
		else{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.reading_view_menu, menu);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
		switch(item.getItemId()){
		
		case R.id.search_menu_item:
			// NO_HISTORY keeps the opened screen off the back stack once the user leaves it.
			startActivity(new Intent(this, SearchController.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
			break;
		case R.id.bookmarks_menu_item:
			startActivity(new Intent(this, BookmarksController.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
			break;
		case R.id.settings_menu_item:
			startActivity(new Intent(this, PreferencesController.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
			break;
		case R.id.contents_menu_item:
			startActivity(new Intent(this, TableOfContentsController.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
			break;
		case R.id.text_menu_item:
			startActivity(new Intent(this, TextController.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
			break;
		case R.id.display_overlay:
			doOverlayLogic(true);
			break;
		default:
			break;
		}
		// The superclass result is returned even for items handled above.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		return super.onPrepareOptionsMenu(menu);
	}
	
	public String getAssetsContent(String fileName){
		// Lines are appended without separators, so "a\nb" becomes "ab".
		StringBuilder fileContent = new StringBuilder("");
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(
					new InputStreamReader(getAssets().open(fileName)));

			String line = null;
			while ((line = reader.readLine()) != null) {
				fileContent.append(line);
			}
		} catch (IOException e) {
			// On a read failure, whatever was read so far is returned, which is an empty string if
			// opening failed.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
		} finally {
			closeStream(reader);
		}

		return fileContent.toString();
	}
	public void closeStream(BufferedReader stream){
		// A null reader is skipped, and close failures are ignored so the finally block never
		// throws.
		if(stream != null){
			try{
				stream.close();
			}
			catch(IOException e){
				
			}
			
		}
	}
	public boolean isKindleFire() {
		boolean isKindleFire = false;
		// Both checks are case-insensitive substring matches on the build's manufacturer and model
		// strings.
		if (Build.MANUFACTURER.toLowerCase().indexOf("amazon") != -1
				&& Build.MODEL.toLowerCase().indexOf("kindle") != -1) {
			isKindleFire = true;
		}
		return isKindleFire;
	}
	
	public boolean isTablet(){
		
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		 
		int pageOffset = 55;

		// Width is converted from pixels to density-independent units by dividing by density, and
		// it follows the current orientation.
		screenWidth = (int) (this.getResources().getDisplayMetrics().widthPixels / density);
		
		if(screenWidth >= 800 && density == 1.0f){
			pageOffset = 105;
		}
		else{
			pageOffset = 55;
		}

		if(isKindleFire()){
			pageOffset = 90;
		}

		// For example, a 1280x800 pixel screen at density 1.0 gives width 1280 and offset 105, so
		// pageHeight is 800 - 105 = 695 and the diagonal is about 1457, which is over 900. A
		// 480x800 screen at density 1.5 gives width 320 and height 533 - 55 = 478, a diagonal of
		// about 575, so it returns false.
		pageHeight = (int) (this.getResources().getDisplayMetrics().heightPixels / density - pageOffset);

		double diagonal = Math.hypot(pageHeight, screenWidth);
		return diagonal > 900;
		
	}
	
	public void doOverlayLogic(boolean showOverlay){
		// isTablet runs here first, which refreshes screenWidth and pageHeight before the image
		// choice below; the layout must hold overlayBackground and overlayImage.
		if(showOverlay && isTablet()){
			overlayBackground = (RelativeLayout) findViewById(R.id.overlayBackground);
			overlayBackground.setOnTouchListener(new RelativeLayout.OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The first touch hides the overlay, and returning false lets the touch go on
					// to other handlers.
					v.setVisibility(View.GONE);
					return false;
				}
				
			});

			int image;
			// Width greater than pageHeight picks the landscape image, and equal or smaller values
			// pick the portrait image.
			if(screenWidth>pageHeight){
				image = R.drawable.ebooks_android_landscape;
			}
			else{
				image = R.drawable.ebooks_android_portrait;
			}

			ImageView overlayImage = (ImageView) findViewById(R.id.overlayImage);

			overlayImage.setBackgroundDrawable(this.getResources().getDrawable(image));

			overlayBackground.setGravity(Gravity.CENTER);
			overlayBackground.setVisibility(View.VISIBLE);
			sharedPreferences = this.getSharedPreferences("CBDReader",
					Activity.MODE_PRIVATE);
			// The stored "overlay" flag is set to false once the overlay has been shown.
			sharedPreferences.edit().putBoolean("overlay", false).apply();
		}
	}
}
