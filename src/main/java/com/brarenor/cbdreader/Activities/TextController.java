/*
 * Lets the user choose the reading font, text size, night mode and justification, and shows a live
 * preview in a WebView sample. Settings are read from the default shared preferences in onCreate,
 * which also builds the sample page from an HTML template. onResume then syncs the seek bar and
 * font list to those values. Each control handler updates its field, restyles the sample through a
 * javascript URL and sets a matching updated flag. onPause writes back only the flagged settings.
 */
package com.brarenor.cbdreader.Activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.brarenor.cbdreader.R;

public class TextController extends CBDReaderController implements AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener
{
	/**
	 * Keys used by loadPreferences and savePreferences for the four settings.
	 */
	public final static String STORED_FONT_SIZE = "storedfontsize";
	public final static String NIGHT_MODE = "isnightmode";
	public final static String LEFT_JUSTIFIED = "isleftjustified";
	public final static String TYPE_FACE = "fonttype";
	/**
	 * CSS percentage for the sample text: 100 by default, and changed by the seek bar in steps of
	 * 20.
	 */
	int fontSize;
	String typeFace;
	boolean nightMode;
	boolean justifiedLeft;
	/**
	 * These updated flags are set by the handlers and cleared in onResume and after each save, so
	 * a pause writes only settings changed since the screen resumed.
	 */
	boolean fontSizeUpdated;
	boolean nightModeUpdated;
	boolean justifiedLeftUpdated;
	boolean typeFaceUpdated;
	
	int dayModeImg = R.drawable.day_night_mode_day, nightModeImg = R.drawable.day_night_mode_night, leftJustifiedImg = R.drawable.text_align_button_left,
		justifiedImg = R.drawable.text_align_button_justified;
	
	WebView mWebView;
	ListView mListView;
	SeekBar mSeekBar;
	ImageView nightModeButton;
	ImageView justificationButton;
	ArrayAdapter<CharSequence> mAdapter;
	SharedPreferences prefs;

	/* (non-Javadoc)
	 * @see com.brarenor.cbdreader.Activities.CBDReaderController#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.textpreferences_view);
		
		mListView = (ListView) findViewById(R.id.fontlist);
		mWebView = (WebView) findViewById(R.id.sampletextview);
		mSeekBar = (SeekBar) findViewById(R.id.fontbar);
		nightModeButton = (ImageView) findViewById(R.id.nightmode);
		justificationButton = (ImageView) findViewById(R.id.justification);
		
		// Must run before initializeWebView and the button image choice below, because both read
		// the loaded fields.
		loadPreferences();
		initializeWebView();
		
		// The order of the font array has to match fontArrayPosition, which treats index 0 as
		// sans, index 1 as serif and anything else as index 2.
		mAdapter = ArrayAdapter.createFromResource(this, R.array.fonts, android.R.layout.simple_list_item_checked);


		
		mListView.setAdapter(mAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(this);

		mSeekBar.setOnSeekBarChangeListener(this);
		nightModeButton.setOnClickListener(this);
		justificationButton.setOnClickListener(this);
		
		if (nightMode)
			nightModeButton.setImageResource(nightModeImg);
		else
			nightModeButton.setImageResource(dayModeImg);
		
		if (justifiedLeft)
			justificationButton.setImageResource(leftJustifiedImg);
		else
			justificationButton.setImageResource(justifiedImg);
		
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// Reset here so restoring the controls below doesn't count as a user change.
		fontSizeUpdated = false;
		nightModeUpdated = false;
		justifiedLeftUpdated = false;
		typeFaceUpdated = false;
		
		
		// The sample page may still be loading at this point, so onPageFinished applies the same
		// size again.
		mWebView.loadUrl("javascript: document.getElementById('sampletext').style.fontSize='" + fontSize + "%';");
		// Inverse of the mapping in onProgressChanged: a stored 140% gives (40 / 20) + 1 = 3.
		mSeekBar.setProgress(((fontSize - 100) /20) + 1);
		int position = fontArrayPosition();
		mListView.setItemChecked(position, true);
		
	}
	
	
	@Override
	protected void onPause()
	{
		// Saved on every pause, so leaving the screen in any way keeps the changes made here.
		savePreferences();
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
	{
		if (!typeFaceUpdated)
			typeFaceUpdated = true;
		String item = (String) parent.getItemAtPosition(pos);
		
		item.toLowerCase();
		// fontArrayPosition compares this value ignoring case, so the list can restore the check
		// mark after a reload.
		typeFace = item;
		
		/** Update the webview accordingly */
		mWebView.loadUrl("javascript: document.getElementById('sampletext').style.fontFamily='" + item + "';");
	}
	
	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		/** Update the font size only if the user initiated a change */
		if (fromUser)
		{
			// The fromUser test keeps setProgress in onResume from marking the size changed.
			fontSizeUpdated = true;
			progress--;
			// Progress 1 gives 100%; progress 3 becomes 2, giving 100 + 40 = 140%; progress 0
			// would give 80%.
			int fSize = 100 + (progress * 20);
			mWebView.loadUrl("javascript: document.getElementById('sampletext').style.fontSize='" + fSize + "%';");
			fontSize = fSize;
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View button)
	{
		// Both buttons share this listener and are told apart by view id; other ids are ignored.
		int id = button.getId();
		
		switch (id)
		{
			case R.id.nightmode:
				setNightMode();
				break;
			case R.id.justification:
				setJustification();
				break;
			default:
				break;
		
		}
		
	}
	
	private void loadPreferences()
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// These defaults apply until a value has been saved for the key.
		fontSize = prefs.getInt(STORED_FONT_SIZE, 100);
		nightMode = prefs.getBoolean(NIGHT_MODE, false);
		justifiedLeft = prefs.getBoolean(LEFT_JUSTIFIED, false);
		typeFace = prefs.getString(TYPE_FACE, "sans");
	}
	
	private void savePreferences()
	{
		// All changes go into one edit, and keys whose flag is clear keep their stored values.
		SharedPreferences.Editor editor = prefs.edit();
		
		if (fontSizeUpdated)
		{
			editor.putInt(STORED_FONT_SIZE, fontSize);
			fontSizeUpdated = false;
		}
		
		if (nightModeUpdated)
		{
			editor.putBoolean(NIGHT_MODE, nightMode);
			nightModeUpdated = false;
		}
		
		if (justifiedLeftUpdated)
		{
			editor.putBoolean(LEFT_JUSTIFIED, justifiedLeft);
			justifiedLeftUpdated = false;
		}
		
		if (typeFaceUpdated)
		{
			editor.putString(TYPE_FACE, typeFace);
			typeFaceUpdated = false;
		}
		
		// commit writes synchronously before onPause continues.
		editor.commit();
		
	}
	
	private int fontArrayPosition()
	{
		// Any stored name other than sans or serif selects the third list entry.
		if (typeFace.equalsIgnoreCase("sans"))
			return 0;
		else if (typeFace.equalsIgnoreCase("serif"))
			return 1;
		else
			return 2;
	}
	
	/** Initialize the web view, and set its style appropriately. */
	private void initializeWebView()
	{
		// Needed for the javascript: URLs that later restyle the sample without reloading it.
		mWebView.getSettings().setJavaScriptEnabled(true);

		String htmlText = getAssetsContent("textsample.html");

		if (nightMode)
		{
			// replaceFirst fills only the first occurrence of each placeholder in the template.
			htmlText = htmlText.replaceFirst("%@background", "#000000");
			htmlText = htmlText.replaceFirst("%@color", "#ffffff");
		} else
		{
			htmlText = htmlText.replaceFirst("%@background", "#ffffff");
			htmlText = htmlText.replaceFirst("%@color", "#000000");
		}


		if (justifiedLeft)
		{
			htmlText = htmlText.replaceFirst("%@alignment", "left");
		} else
		{
			htmlText = htmlText.replaceFirst("%@alignment", "justify");
		}
		// Fills the font from the loaded preference, or "sans" when none has been saved.
		htmlText = htmlText.replaceFirst("%@font", typeFace);

		// Size is applied by script rather than through the template text, once the sample page
		// has loaded and its element exists.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				view.loadUrl("javascript:document.getElementById('sampletext').style.fontSize='" + fontSize + "%';");
			}
		});
		// The page is built from a string, so no base URL is given.
		mWebView.loadDataWithBaseURL(null, htmlText, "text/html", "UTF-8", null);
	}
	
	/** Toggle the webview between the night time and day time style. */
	private void setNightMode()
	{
		// The flag stays set while the screen is shown, even if two toggles restore the original
		// mode.
		if (!nightModeUpdated)
			nightModeUpdated = true;
		if (nightMode)
		{
			nightMode = false;
			// Only the sample element is restyled here; the template colours are filled in again
			// only on the next onCreate.
			mWebView.loadUrl("javascript: document.getElementById('sampletext').style.background='#ffffff';");
			mWebView.loadUrl("javascript: document.getElementById('sampletext').style.color='#000000';");
			nightModeButton.setImageResource(dayModeImg);
		} else
		{
			nightMode = true;
			mWebView.loadUrl("javascript: document.getElementById('sampletext').style.background='#000000';");
			mWebView.loadUrl("javascript: document.getElementById('sampletext').style.color='#ffffff';");
			nightModeButton.setImageResource(nightModeImg);
		}
	}
	
	/** Toggle the justification between justify and align left*/
	private void setJustification()
	{
		// Marks the setting for saving on every toggle, the same way setNightMode does.
		justifiedLeftUpdated = true;
		if (justifiedLeft)
		{
			justifiedLeft = false;
			mWebView.loadUrl("javascript: document.getElementById('sampletext').style.textAlign='justify';");
			justificationButton.setImageResource(justifiedImg);
		} else
		{
			justifiedLeft = true;
			mWebView.loadUrl("javascript: document.getElementById('sampletext').style.textAlign='left';");
			justificationButton.setImageResource(leftJustifiedImg);
		}
	}
	
}
