/*
 * Shows one part of an ebook at a time in a WebView whose pages lie side by side horizontally, and
 * turns pages by scrolling the view by about one screen width in physical pixels. Loading a part
 * builds HTML on a background thread from template files, book CSS filtered by regex, and the
 * part's content, decrypted when flagged. The page script then reports through
 * CBDReaderJavaScriptHandler the page count and an element-to-page mapping, after which updatePage
 * reads launchedFrom to choose the first page shown. Taps, flings and the seek bar move through
 * pages and parts, while bookmarks, notes and the current position are saved through Book and sent
 * to a web service on worker threads.
 */
package com.brarenor.cbdreader.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarenor.cbdreader.CBDReader;
import com.brarenor.cbdreader.Helper.BlockTEADecryptor;
import com.brarenor.cbdreader.Helper.CBDReaderTracking;
import com.brarenor.cbdreader.Helper.CBDReaderWebRequestType;
import com.brarenor.cbdreader.Helper.CBDWebServiceRequest;
import com.brarenor.cbdreader.Helper.EbookImages;
import com.brarenor.cbdreader.Helper.EbookRegex;
import com.brarenor.cbdreader.Helper.MenuListAdapter;
import com.brarenor.cbdreader.Helper.ProcessIntentRequestType;
import com.brarenor.cbdreader.Helper.StringEncoder;
import com.brarenor.cbdreader.Helper.Utilities;
import com.brarenor.cbdreader.Model.Book;
import com.brarenor.cbdreader.Model.Note;
import com.brarenor.cbdreader.Model.Part;
import com.brarenor.cbdreader.Model.Position;
import com.brarenor.cbdreader.R;
import com.brarenor.cbdreader.Views.CBDReaderProgressBar;
import com.brarenor.cbdreader.Views.CBDReaderWebView;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the bookmark, note, buy and navigator buttons and as the seek
 * bar listener, where each 100 steps of seek bar progress stand for one part.
 */
public class ReadingController extends CBDReaderController implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {


	/**
	 * Markers in template.html and template.css that prepareBook swaps for the book content, the
	 * filtered CSS, the background colour, the column width and the page height.
	 */
	private static final String CONTENT_PLACE_HOLDER = "%@ebookcontent";
	private static final String CSS_PLACE_HOLDER = "%@ebookcss";
	private static final String BODY_BG_COLOR = "%@bodycolor";
	private static final String COLWIDTH_PLACE_HOLDER = "%@colwidth";
	private static final String PAGEHEIGHT_PLACE_HOLDER = "%@pageheight";
	private static final String TEMPLATE_CSS = "template.css";
	private static final String TEMPLATE_HTML = "template.html";
	/**
	 * Shared by every instance and filled once by compileEbookRegexPatterns, keyed by EbookRegex
	 * constant name; prepareCSS and prepareContent expect it filled, which onCreate does before
	 * onResume starts any load.
	 */
	private static Map<String, Pattern> compiledEbookPatterns = null;
	/**
	 * Key in the "CBDReader" preferences holding the time in milliseconds at which the current
	 * position was last sent; checkLastModified compares against it.
	 */
	static String CDM_LAST_MODIFIED = "lastModified";
	/**
	 * One minute in milliseconds: 1000 × 60 = 60000.
	 */
	static long CDM_DURATION_TO_UPDATE_CURRENT_POSITION = (1000 * 60);

	// UI 
	private CBDReaderWebView eBookPageWebView;
	private TextView partTitle;
	private ListView menuList;
	private ImageButton menuButton;
	private ImageView bookMarkImageView;
	private ImageView noteImageView;
	private ImageView bibleNavigatorImageView;
	private ImageView buyNowImageView;
	private LinearLayout readingViewBackground;
	private SeekBar seekBar;
	private CBDReaderProgressBar partProgressBar;
	private CBDReaderProgressBar pageProgressBar;
	/**
	 * One-based part number the seek bar points at, set only for parts already loaded locally, and
	 * used by onStopTrackingTouch.
	 */
	private int seekBarProgress;
	private DrawerLayout drawerLayout;
	/**
	 * When true, tap and fling directions are swapped, so the left third of the screen moves
	 * forward.
	 */
	private boolean leftClickEnabled = false;
	private boolean progressBarEnabled = false;
	/**
	 * sharedPreferences is the "CBDReader" file holding overlay, tap direction, progress bar,
	 * image, timing and device token settings; prefs is the default store holding the display
	 * settings that loadPreferences applies.
	 */
	private SharedPreferences sharedPreferences;
	/**
	 * Kept in a field so onDestroy can unregister the same listener instance.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener;
	private SharedPreferences prefs;

	// ebook config
	private boolean isTwoPgView = false;
	private boolean isHiRes = false;
	private boolean isSample = false;
	/**
	 * Set by prepareContent; onPageFinished uses it to choose the temporary image directory over
	 * the book's own image directory.
	 */
	private boolean isContentEncrypted = false;

	// e-book data 
	private String eContent;
	/**
	 * Filtered book CSS, built once by prepareCSS and reused for every part; it is carried over a
	 * configuration change by onRetainNonConfigurationInstance.
	 */
	private String eBookCSS;
	/**
	 * Content carried over a configuration change; prepareBook consumes it once and clears it.
	 */
	private String savedEbookContent = null;
	/**
	 * Horizontal scroll offset in pixels of the page now shown; the pagination methods change it
	 * step by step and jumpToPage recomputes it outright.
	 */
	private int currentScrollPlacement;
	/**
	 * True from startSpinner to stopSpinner; while true, loadPart, taps, flings and the bookmark
	 * button do nothing.
	 */
	private boolean isPageLoading;
	/**
	 * Element number the next pagination opens at for bookmark, note and search launches; -1 for a
	 * search means the first page.
	 */
	private int elementToLoad;
	/**
	 * Written from the JavaScript bridge by setTextForNthElement and read on the UI thread by
	 * createNewPosition, hence volatile.
	 */
	private volatile String newSnippet;
	/**
	 * Page count of the loaded part, reported by startJavaScriptChain; it sizes the bookmark
	 * arrays.
	 */
	private int numberOfPages;
	/**
	 * One-based numbers of the part and page on screen.
	 */
	private int currentPart;
	private int currentPage;
	private Position currentPosition;
	private Book readingBook;
	/**
	 * Element id to open at after a table of contents, navigator or link load; null or empty means
	 * page one.
	 */
	private String elementNumId;
	/**
	 * Why the current load started; updatePage reads it to pick the first page, and
	 * updateReadingView resets it to NONE.
	 */
	private ProcessIntentRequestType launchedFrom;

	// e-book positioning data 
	private Map<Integer, Integer> positionForPage;
	/**
	 * positionForPage maps each one-based element number to its page and pageForTopLvlPosition
	 * maps each page to the smallest element number on it; both are rebuilt by
	 * createPositionPageLookup after every pagination.
	 */
	private Map<Integer, Integer> pageForTopLvlPosition;
	/**
	 * Indexed by page minus one and rebuilt by retrieveBookmarks after each pagination;
	 * bookmarkedPositions holds the Position behind each true entry.
	 */
	private Boolean[] bookmarks;
	private Position[] bookmarkedPositions;

	// calculated device configurations 
	private int screenWidth, pageHeight, totalWidth, colPadding, columnWidth, scrollInterval;
	/**
	 * Pixels per density-independent pixel, read from the display metrics.
	 */
	private float density;
	/**
	 * Fraction of a pixel per page that the integer scrollInterval drops; jumpToPage and the
	 * pagination methods add it back so scroll offsets keep pace with the real page width.
	 */
	private double offByAmt = 0;
	private GestureDetector gestures;

	/**
	 * Wires up views and listeners and reads settings and any content retained over a
	 * configuration change; the first content load happens later, in onResume through
	 * processIntentRequest.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reading_view);
		sharedPreferences = this.getSharedPreferences("CBDReader", MODE_PRIVATE);
		readingBook = Book.getCurrentBook(this);
		eBookPageWebView = (CBDReaderWebView) findViewById(R.id.cbdrederWebView01);
		eBookPageWebView.setWebViewClient(new CBDReaderWebClient());

		// Exposes the handler to page script as window.cbdReaderJSHandler, the name paginateResult
		// uses when it calls back into getHTML.
		eBookPageWebView.addJavascriptInterface(new CBDReaderJavaScriptHandler(), "cbdReaderJSHandler");
		boolean showOverlay = sharedPreferences.getBoolean("overlay", true);
		doOverlayLogic(showOverlay);

		
		// All paging gestures come through here; the WebView's own scrolling is suppressed so the
		// scroll offset stays under this class's control.
		eBookPageWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				WebView.HitTestResult hitResult = eBookPageWebView.getHitTestResult();
                // Consumes the event when the gesture detector handles it or when it is a move,
                // which keeps the WebView from scrolling itself, but not when the finger is on a
                // link, so link touches still reach the WebView.
                return (gestures.onTouchEvent(event) || event.getAction() == MotionEvent.ACTION_MOVE) && (hitResult == null || hitResult.getType() != WebView.HitTestResult.SRC_ANCHOR_TYPE);

            }
		});

		eBookPageWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				// consume long clicks; long presses on links are handled by the gesture listener
				return true;
			}
		});

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// Each part gets 100 steps: a book of 12 parts has a maximum of 1200, and loadPart sets
		// part 3 to 299, which onProgressChanged reads back as part 3.
		seekBar.setMax((readingBook.numberOfParts) * 100);
		seekBar.setSecondaryProgress(10);
		seekBar.setOnSeekBarChangeListener(this);
		partTitle = (TextView) findViewById(R.id.partTitleTextView);
		leftClickEnabled = sharedPreferences.getBoolean("left_click_enabled", false);
		progressBarEnabled = sharedPreferences.getBoolean("progress_bar_enabled", true);
		pageProgressBar = (CBDReaderProgressBar) findViewById(R.id.pageProgressBar);
		partProgressBar = (CBDReaderProgressBar) findViewById(R.id.bookProgressBar);
		if(!progressBarEnabled){
			partProgressBar.setVisibility(CBDReaderProgressBar.INVISIBLE);
			pageProgressBar.setVisibility(CBDReaderProgressBar.INVISIBLE);
		}else{
			partProgressBar.setVisibility(CBDReaderProgressBar.VISIBLE);
			pageProgressBar.setVisibility(CBDReaderProgressBar.VISIBLE);
		}
		readingViewBackground = (LinearLayout) findViewById(R.id.readingViewBackground);

		bookMarkImageView = (ImageView) findViewById(R.id.bookmarkThisPage);
		bookMarkImageView.setOnClickListener(this);

		buyNowImageView = (ImageView) findViewById(R.id.buyNowButton);
		buyNowImageView.setOnClickListener(this);
		// Books bought in full hide the buy button; samples hide the navigator, as do books whose
		// Bible book list is null or empty.
		if (readingBook.purchaseType.equals("full")) {
			buyNowImageView.setVisibility(View.GONE);
		}

		bibleNavigatorImageView = (ImageView) findViewById(R.id.bibleNavigatorButton);
		bibleNavigatorImageView.setOnClickListener(this);
		if (readingBook.purchaseType.equals("sample")) {
			bibleNavigatorImageView.setVisibility(View.GONE);
		} else if (readingBook.getBibleBooks() == null) {
			bibleNavigatorImageView.setVisibility(View.GONE);
		} else if (readingBook.getBibleBooks().isEmpty()) {
			bibleNavigatorImageView.setVisibility(View.GONE);
		}

		noteImageView = (ImageView) findViewById(R.id.note_button);
		noteImageView.setOnClickListener(this);
		
		// Part 1, page 1 until a load sets the real position.
		currentPage = 1;
		currentPart = 1;

		// Must run before any load, since prepareBook and setContentProperty use the page height
		// and column width computed here.
		setDeviceValues();
		gestures = new GestureDetector(this, new CBDReaderTouchListener());
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// On a change to the default preferences, reapplies that one setting and resends the
		// layout values to the page's setContentProperty.
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				loadPreferences(key, prefs);
				eBookPageWebView.loadUrl("javascript:setContentProperty(" + pageHeight + "," + columnWidth + "," + colPadding + "," + isTwoPgView + "," + isHiRes + "," + isSample + ");", ReadingController.this);
			}
		};
		prefs.registerOnSharedPreferenceChangeListener(listener);

		// Compiled once per process; later instances reuse the static map.
		if (compiledEbookPatterns == null) {
			compileEbookRegexPatterns();
		}
		// Index 0 holds the CSS and index 1 the content, in the order
		// onRetainNonConfigurationInstance stores them.
		@SuppressWarnings("unchecked")
		ArrayList<String> savedContent = (ArrayList<String>) getLastNonConfigurationInstance();
		if (savedContent != null && savedContent.size() > 0) {
			eBookCSS = savedContent.get(0);
			savedEbookContent = savedContent.get(1);
		}
		// On first launch, records now as the last send time, so checkLastModified waits a full
		// minute before sending the position.
		if (sharedPreferences.getLong(CDM_LAST_MODIFIED, -1) == -1) {
			Time now = new Time();
			now.setToNow();
			long lastModified = now.toMillis(false);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong(CDM_LAST_MODIFIED, lastModified);
			editor.commit();
		}
		setupDrawerMenu();
	}

	/**
	 * Reapplies settings that may have changed in other screens, then loads according to the
	 * intent; since processIntentRequest resets the intent to NONE, a later resume reloads from
	 * the saved current position.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loadPreferences(null, prefs);
		leftClickEnabled = sharedPreferences.getBoolean("left_click_enabled", false);
		progressBarEnabled = sharedPreferences.getBoolean("progress_bar_enabled", true);
		if(!progressBarEnabled){
			partProgressBar.setVisibility(CBDReaderProgressBar.INVISIBLE);
			pageProgressBar.setVisibility(CBDReaderProgressBar.INVISIBLE);
		}else{
			partProgressBar.setVisibility(CBDReaderProgressBar.VISIBLE);
			pageProgressBar.setVisibility(CBDReaderProgressBar.VISIBLE);
		}
		processIntentRequest();
	}

	/**
	 * Replaces the stored intent so the next onResume acts on the new request.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	/**
	 * Keeps the built CSS and content across a configuration change so they need not be rebuilt.
	 */
	@Override public Object onRetainNonConfigurationInstance() {
		ArrayList<String> savedContent = new ArrayList<String>();
		savedContent.add(0, eBookCSS);
		savedContent.add(1, eContent);
		return savedContent;
	}

	/**
	 * Saves the position locally at once and sends it to the server on a worker thread, then
	 * deletes the temporary image directory used for encrypted content.
	 */
	protected void onPause() {
		super.onPause();
		updateCurrentPosition();

		new Thread(new Runnable() {
			public void run() {
				executeUpdateCurrentPositionRequest();
			}
		}).start();

		EbookImages.deleteTempDirectoryForEncryptedImages();
	}

	protected  void onStop() {
		super.onStop();
	}

	/**
	 * Saves the position again and unregisters the preference listener so it no longer touches
	 * this activity's views.
	 */
	protected void onDestroy() {
		super.onDestroy();
		updateCurrentPosition();
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Sends a create position web service request for the current 'current' position.
	 */
	public void executeUpdateCurrentPositionRequest() {
		// The device token comes from the "CBDReader" file, with "none" when it is absent.
		SharedPreferences prefs = getSharedPreferences("CBDReader", MODE_PRIVATE);
		String deviceToken = prefs.getString("deviceToken", "none");
		CBDWebServiceRequest updatePosition = new CBDWebServiceRequest(CBDReaderWebRequestType.CREATE_POSITION, ReadingController.this);
		// Arguments go in the order book id, part id as stored in the position, element number,
		// device token; the timestamp below is in whole seconds.
		updatePosition.requiredArguments = new String[]{readingBook.bookId, currentPosition.partId, String.valueOf(currentPosition.elementNumber), deviceToken};
		updatePosition.parameters.put("position_type", "current");
		updatePosition.parameters.put("item_title", currentPosition.partTitle);
		updatePosition.parameters.put("snippet", currentPosition.snippet);
		long epoch = System.currentTimeMillis() / 1000;
		updatePosition.parameters.put("timestamp", "" + epoch);
		updatePosition.isPendingWebServiceRequestEnabled = true;
		updatePosition.book = readingBook;
		updatePosition.execute();
	}

	/** Retrieves the screen metrics of the current device for calculating the ebook page layout.
	 */
	private void setDeviceValues() {
		// Diagonal size in inches from pixels over dots per inch on each axis: 1080×1920 pixels at
		// 420 dpi gives about 2.57 and 4.57 inches, a diagonal near 5.2.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		double diagonalWidth = Math.sqrt(x + y);
		density = dm.density;
		// Height in density-independent pixels kept outside the page: 55 by default, 105 on
		// screens at least 800 wide at density 1, and 90 when the device check below holds, which
		// is applied last.
		int pageOffset = 55;
		// Width in density-independent pixels: 1080 pixels at density 2.625 gives 411.4, truncated
		// to 411.
		screenWidth = (int) ((getResources().getDisplayMetrics().widthPixels) / density);
		if (screenWidth >= 800 && density == 1) {
			pageOffset = 105;
		}
		if (isKindleFire()) {
			pageOffset = 90;
		}
		// For example 1920 pixels at density 2.625 is 731.4, minus 55 gives 676.
		pageHeight = (int) ((getResources().getDisplayMetrics().heightPixels) / density - pageOffset);
		colPadding = 15;
		// Landscape screens over 18 inches diagonal get a column half the width; otherwise the
		// column fills the width less padding on both sides, e.g. 411 − 2 × 15 = 381.
		if (diagonalWidth > 18 && (getResources().getDisplayMetrics().heightPixels < getResources().getDisplayMetrics().widthPixels)) {
			isTwoPgView = false;
			columnWidth = (screenWidth / 2) - (colPadding * 2);
		} else {
			isTwoPgView = false;
			columnWidth = screenWidth - (colPadding * 2);
		}
		// Must follow the width calculation, since the scroll step derives from screenWidth.
		calculateScrollInterval(screenWidth, density);
	}

	/**
	 * A null key applies every display setting, as after a page load or resume; a named key
	 * applies only that setting. Styles go to the element with id cbd--part and to the document
	 * body, and night mode also recolours the native background and the part title.
	 */
	public void loadPreferences(String key, SharedPreferences prefs) {
		if (key == null) {
			eBookPageWebView.loadUrl("javascript: document.getElementById('cbd--part').style.fontFamily='" + prefs.getString("fonttype", "normal") + "';", ReadingController.this);
			eBookPageWebView.loadUrl("javascript: document.getElementById('cbd--part').style.fontSize='100%';", ReadingController.this);
			eBookPageWebView.loadUrl("javascript: document.getElementById('cbd--part').style.fontSize='" + prefs.getInt("storedfontsize", 100) + "%';", ReadingController.this);
			if (prefs.getBoolean("isnightmode", false)) {
				eBookPageWebView.loadUrl("javascript: document.body.style.background='#000000';", ReadingController.this);
				eBookPageWebView.loadUrl("javascript: document.body.style.color='#ffffff';", ReadingController.this);
				readingViewBackground.setBackgroundResource(android.R.color.black);
				partTitle.setTextColor(Color.WHITE);
			} else {
				eBookPageWebView.loadUrl("javascript: document.body.style.background='#ffffff';", ReadingController.this);
				eBookPageWebView.loadUrl("javascript: document.body.style.color='#000000';", ReadingController.this);
				readingViewBackground.setBackgroundResource(android.R.color.white);
				partTitle.setTextColor(Color.BLACK);
			}
			if (prefs.getBoolean("isleftjustified", false)) {
				eBookPageWebView.loadUrl("javascript: document.getElementById('cbd--part').style.textAlign='left';", ReadingController.this);
			} else {
				eBookPageWebView.loadUrl("javascript: document.getElementById('cbd--part').style.textAlign='justify';", ReadingController.this);
			}
		} else {
			// just update relevant preference
			if (key.equals("isnightmode")) {
				if (prefs.getBoolean("isnightmode", false)) {
					eBookPageWebView.loadUrl("javascript: document.body.style.background='#000000';", ReadingController.this);
					eBookPageWebView.loadUrl("javascript: document.body.style.color='#ffffff';", ReadingController.this);
					readingViewBackground.setBackgroundResource(android.R.color.black);
					partTitle.setTextColor(Color.WHITE);
				} else {
					eBookPageWebView.loadUrl("javascript: document.body.style.background='#ffffff';", ReadingController.this);
					eBookPageWebView.loadUrl("javascript: document.body.style.color='#000000';", ReadingController.this);
					readingViewBackground.setBackgroundResource(android.R.color.white);
					partTitle.setTextColor(Color.BLACK);
				}
			}
			if (key.equals("isleftjustified")) {
				if (prefs.getBoolean("isleftjustified", false)) {
					eBookPageWebView.loadUrl("javascript: document.getElementById('cbd--part').style.textAlign='left';", ReadingController.this);
				} else {
					eBookPageWebView.loadUrl("javascript: document.getElementById('cbd--part').style.textAlign='justify';", ReadingController.this);
				}
			}
			if (key.equals("storedfontsize")) {
				eBookPageWebView.loadUrl("javascript: document.getElementById('cbd--part').style.fontSize='100%';", ReadingController.this);
				eBookPageWebView.loadUrl("javascript: document.getElementById('cbd--part').style.fontSize='" + prefs.getInt("storedfontsize", 100) + "%';", ReadingController.this);
			}
			if (key.equals("fonttype")) {
				eBookPageWebView.loadUrl("javascript: document.getElementById('cbd--part').style.fontFamily='" + prefs.getString("fonttype", "normal") + "';", ReadingController.this);
			}
		}
	}

	/**
	 * Returns the full HTML for a part: template CSS with column width, page height and background
	 * filled in, followed by the cached book CSS, plus the part content, all placed into
	 * template.html. Runs on the loader thread started by loadPart.
	 */
	private String prepareBook(Book book, int part) {
		if (eBookCSS == null) {
			prepareCSS();
		}
		// prepare custom CSS
		String bgColor;
		// Background colour follows night mode, matching what loadPreferences applies after the
		// page loads.
		if (prefs.getBoolean("isnightmode", false)) {
			bgColor = "#000000";
		} else {
			bgColor = "#ffffff";
		}
		String templateCSS = Utilities.getContent(TEMPLATE_CSS);
		templateCSS = templateCSS.replace(COLWIDTH_PLACE_HOLDER, columnWidth + "px").replace(BODY_BG_COLOR, bgColor);
		templateCSS = templateCSS.replace(PAGEHEIGHT_PLACE_HOLDER, pageHeight + "px");
		// Template rules come first, so book rules of equal specificity override them.
		String finalCSS = templateCSS + eBookCSS;

		// prepare custom ebook content
		if (savedEbookContent != null) {
			// Content retained over a configuration change is used once, then cleared so the next
			// load prepares content anew.
			eContent = savedEbookContent;
			savedEbookContent = null;
		}
		// Callers clear eContent before each load, so a new part is prepared from the book here.
		if (eContent == null) {
			prepareContent(book, part);
		}

		// prepare custom HTML template
		String html = Utilities.getContent(TEMPLATE_HTML);
		try {
			html = html.replace(CSS_PLACE_HOLDER, finalCSS);
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		// If eContent is still null, replace throws NullPointerException, which is caught, and the
		// content placeholder stays in the page.
		try {
			html = html.replace(CONTENT_PLACE_HOLDER, eContent);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
		}
		return html;
	}

	/**
	 * Rewrites the book's stylesheet so it applies only inside #cbd--part and keeps only
	 * whitelisted declarations, with margins and indents reduced to a few em values; the result is
	 * cached in eBookCSS.
	 */
	private void prepareCSS() {
		// Regex-ing css
		String eBookCss = readingBook.css;
		// Comments, body rules and imports are removed first, with an empty replacement.
		String replacement = "";
		eBookCss = matchAndReplace(eBookCss, EbookRegex.SINGLE_COMMENTS.name(), replacement);
		eBookCss = matchAndReplace(eBookCss, EbookRegex.BLOCK_COMMENTS.name(), replacement);
		eBookCss = matchAndReplace(eBookCss, EbookRegex.BODY.name(), replacement);
		eBookCss = matchAndReplace(eBookCss, EbookRegex.IMPORTS.name(), replacement);
		// The first rule, each rule after a closing brace and each selector after a comma get a
		// "#cbd--part " prefix, scoping book styles to the part container.
		Matcher matcher = compiledEbookPatterns.get(EbookRegex.VERY_FIRST_RULE.name()).matcher(eBookCss);
		if (matcher.find()) {
			eBookCss = matcher.replaceAll("#cbd--part " + matcher.group(1));
		}
		// These three replacements put each closing brace, opening brace and declaration on a line
		// of its own, so the loop below sees one declaration per line.
		replacement = "\n}";
		eBookCss = matchAndReplace(eBookCss, EbookRegex.WHITESPACE_AFTER_RULE.name(), replacement);
		replacement = "{\n";
		eBookCss = matchAndReplace(eBookCss, EbookRegex.WHITESPACE_BEFORE_RULE.name(), replacement);
		replacement = ";\n";
		eBookCss = matchAndReplace(eBookCss, EbookRegex.WHITESPACE_AFTER_ATTR_VALUE.name(), replacement);
		matcher = compiledEbookPatterns.get(EbookRegex.BETWEEN_RULES.name()).matcher(eBookCss);
		if (matcher.find()) {
			eBookCss = matcher.replaceAll("}\n#cbd--part $1");
		}
		matcher = compiledEbookPatterns.get(EbookRegex.MULTIPLE_RULES.name()).matcher(eBookCss);
		if (matcher.find()) {
			eBookCss = matcher.replaceAll(", #cbd--part $1");
		}

		// process the stylesheet line by line
		String[] cssLines = compiledEbookPatterns.get(EbookRegex.NEWLINE.name()).split(eBookCss);
		String finalCSS = "";
		// whitelist important eBook styles
		for (String line : cssLines) {
			if (!compiledEbookPatterns.get(EbookRegex.ALLOWED_EBOOK_STYLES.name()).matcher(line).find()) {
				continue;
			}
			String finalCssLine = "";
            // Two-value margins: the captured value is scaled, px and pt divided by 16 and percent
            // by 100; above 0.5 the line becomes 1.5em top and bottom, otherwise it is dropped.
            // For example 24 with unit px gives 1.5, so the value becomes ": 1.5em 0;".
            if (compiledEbookPatterns.get(EbookRegex.MARGIN_TWO_VALUE.name()).matcher(line).find()) {
                matcher = compiledEbookPatterns.get(EbookRegex.MARGIN_ONE_VALUE.name()).matcher(line);
                float margin = 0;
                if (matcher.find()) {
                    margin = Float.parseFloat(matcher.replaceAll(matcher.group(1)));
                }
                matcher = compiledEbookPatterns.get(EbookRegex.MARGIN_ONE_UNIT.name()).matcher(line);
                String marginUnit = "";
                if (matcher.find()) {
                    marginUnit = matcher.replaceAll(matcher.group(1));
                }
                if (compiledEbookPatterns.get(EbookRegex.PX.name()).matcher(marginUnit).find() || compiledEbookPatterns.get(EbookRegex.PT.name()).matcher(marginUnit).find()) {
                    margin /= 16;
                }
                if (compiledEbookPatterns.get(EbookRegex.PERCENT.name()).matcher(marginUnit).find()) {
                    margin /= 100;
                }
                if (margin > 0.5) {
                    matcher = compiledEbookPatterns.get(EbookRegex.ATTR_VALUE_REPLACE.name()).matcher(line);
                    finalCssLine = matcher.replaceAll(": 1.5em 0;");
                }
            } else if (compiledEbookPatterns.get(EbookRegex.MARGIN_FOUR_VALUE.name()).matcher(line).find()) {
                // Four-value margins: top comes from the MARGIN_ONE captures and bottom from the
                // MARGIN_THREE ones, each scaled as above, and whichever exceeds 0.5 is kept as
                // 1.5em. For example top 10px gives 0.625 and bottom 4pt gives 0.25, so the value
                // becomes ": 1.5em 0 0 0;".
                matcher = compiledEbookPatterns.get(EbookRegex.MARGIN_ONE_VALUE.name()).matcher(line);
                float marginTop = 0;
                if (matcher.find()) {
                    marginTop = Float.parseFloat(matcher.replaceAll(matcher.group(1)));
                }
                matcher = compiledEbookPatterns.get(EbookRegex.MARGIN_ONE_UNIT.name()).matcher(line);
                String marginTopUnit = "";
                if (matcher.find()) {
                    marginTopUnit = matcher.replaceAll(matcher.group(1));
                }
                if (compiledEbookPatterns.get(EbookRegex.PX.name()).matcher(marginTopUnit).find() || compiledEbookPatterns.get(EbookRegex.PT.name()).matcher(marginTopUnit).find()) {
                    marginTop /= 16;
                }
                if (compiledEbookPatterns.get(EbookRegex.PERCENT.name()).matcher(marginTopUnit).find()) {
                    marginTop /= 100;
                }

                matcher = compiledEbookPatterns.get(EbookRegex.MARGIN_THREE_VALUE.name()).matcher(line);
                float marginBottom = 0;
                if (matcher.find()) {
                    marginBottom = Float.parseFloat(matcher.replaceAll(matcher.group(1)));
                }
                matcher = compiledEbookPatterns.get(EbookRegex.MARGIN_THREE_UNIT.name()).matcher(line);
                String marginBottomUnit = "";
                if (matcher.find()) {
                    marginBottomUnit = matcher.replaceAll(matcher.group(1));
                }
                if (compiledEbookPatterns.get(EbookRegex.PX.name()).matcher(marginBottomUnit).find() || compiledEbookPatterns.get(EbookRegex.PT.name()).matcher(marginBottomUnit).find()) {
                    marginBottom /= 16;
                }
                if (compiledEbookPatterns.get(EbookRegex.PERCENT.name()).matcher(marginBottomUnit).find()) {
                    marginBottom /= 100;
                }
                if (marginTop > 0.5 && marginBottom > 0.5) {
                    matcher = compiledEbookPatterns.get(EbookRegex.ATTR_VALUE_REPLACE.name()).matcher(line);
                    finalCssLine = matcher.replaceAll(": 1.5em 0;");
                } else if (marginTop > 0.5) {
                    matcher = compiledEbookPatterns.get(EbookRegex.ATTR_VALUE_REPLACE.name()).matcher(line);
                    finalCssLine = matcher.replaceAll(": 1.5em 0 0 0;");
                } else if (marginBottom > 0.5) {
                    matcher = compiledEbookPatterns.get(EbookRegex.ATTR_VALUE_REPLACE.name()).matcher(line);
                    finalCssLine = matcher.replaceAll(": 0 0 1.5em 0;");
                }
            } else if (compiledEbookPatterns.get(EbookRegex.MARGIN_TOP_BOTTOM.name()).matcher(line).find()) {
                // A single top or bottom margin above 0.5 after scaling becomes 1.5em; smaller
                // ones drop the line.
                matcher = compiledEbookPatterns.get(EbookRegex.MARGIN_ONE_VALUE.name()).matcher(line);
                float margin = 0;
                if (matcher.find()) {
                    String marginStr = matcher.replaceAll(matcher.group(1));
                    // A value with two dots has its first dot removed before parsing, so "1.5.2"
                    // becomes "15.2".
                    if (marginStr.matches(".*\\.[0-9]+\\..*")) {
                        marginStr = marginStr.replaceFirst("\\.", "");
                    }
                    margin = Float.parseFloat(marginStr);
                }
                matcher = compiledEbookPatterns.get(EbookRegex.MARGIN_ONE_UNIT.name()).matcher(line);
                String marginUnit = "";
                if (matcher.find()) {
                    marginUnit = matcher.replaceAll(matcher.group(1));
                }
                if (compiledEbookPatterns.get(EbookRegex.PX.name()).matcher(marginUnit).find() || compiledEbookPatterns.get(EbookRegex.PT.name()).matcher(marginUnit).find()) {
                    margin /= 16;
                }
                if (compiledEbookPatterns.get(EbookRegex.PERCENT.name()).matcher(marginUnit).find()) {
                    margin /= 100;
                }
                if (margin > 0.5) {
                    matcher = compiledEbookPatterns.get(EbookRegex.ATTR_VALUE_REPLACE.name()).matcher(line);
                    finalCssLine = matcher.replaceAll(": 1.5em;");
                }
            } else if (!compiledEbookPatterns.get(EbookRegex.MARGIN.name()).matcher(line).find() || compiledEbookPatterns.get(EbookRegex.CBD_PART.name()).matcher(line).find()) {
                // other margin lines outside of #cbd--part are dropped
                if (compiledEbookPatterns.get(EbookRegex.TEXT_INDENT.name()).matcher(line).find()) {
                    // A text indent is kept as 1em only when its scaled value is at least 1.0,
                    // e.g. 16px gives exactly 1.0; smaller indents drop the line.
                    matcher = compiledEbookPatterns.get(EbookRegex.MARGIN_ONE_VALUE.name()).matcher(line);
                    float margin = 0;
                    if (matcher.find()) {
                        margin = Float.parseFloat(matcher.replaceAll(matcher.group(1)));
                    }
                    matcher = compiledEbookPatterns.get(EbookRegex.MARGIN_ONE_UNIT.name()).matcher(line);
                    String marginUnit = "";
                    if (matcher.find()) {
                        marginUnit = matcher.replaceAll(matcher.group(1));
                    }
                    if (compiledEbookPatterns.get(EbookRegex.PX.name()).matcher(marginUnit).find() || compiledEbookPatterns.get(EbookRegex.PT.name()).matcher(marginUnit).find()) {
                        margin /= 16;
                    }
                    if (compiledEbookPatterns.get(EbookRegex.PERCENT.name()).matcher(marginUnit).find()) {
                        margin /= 100;
                    }
                    if (margin >= 1.0) {
                        matcher = compiledEbookPatterns.get(EbookRegex.ATTR_VALUE_REPLACE.name()).matcher(line);
                        finalCssLine = matcher.replaceAll(": 1em;");
                    }
                } else {
                    // Any other whitelisted line is kept unchanged.
                    finalCssLine = line;
                }
            }

			// Lines are joined without separators; the newlines split out above are not put back.
			finalCSS += finalCssLine;
		}

		// strip the #cbd--part rule itself
		matcher = compiledEbookPatterns.get(EbookRegex.CBD_PART_RULE.name()).matcher(finalCSS);
		finalCSS = matcher.replaceAll("");

		String bgColor;
		if (prefs.getBoolean("isnightmode", false)) {
			bgColor = "#000000";
		} else {
			bgColor = "#ffffff";
		}
		String css = Utilities.getContent(TEMPLATE_CSS);
		css = css.replace(COLWIDTH_PLACE_HOLDER, columnWidth + "px");
		css = css.replace(BODY_BG_COLOR, bgColor);
		css.replace(PAGEHEIGHT_PLACE_HOLDER, pageHeight + "px");
		// Only the filtered book rules are cached; prepareBook adds fresh template CSS on each
		// load.
		eBookCSS = finalCSS;
	}

	/**
	 * Builds eContent for one part from the book's part record, decrypting it with the part's
	 * cipher key when encrypted equals 1, then removing style, svg and script markup, javascript
	 * hrefs and line breaks, and optionally images.
	 */
	private void prepareContent(Book book, int part) {
		Part partToLoad = book.part(part);
		String content = partToLoad.content;
		// The flag set here later selects the image directory in onPageFinished.
		if (partToLoad.encrypted == 1) {
			BlockTEADecryptor decryptor = new BlockTEADecryptor(partToLoad.cipherKey);
			content = decryptor.decrypt(content);
			isContentEncrypted = true;
		}else{
			isContentEncrypted = false;
		}

		Matcher matcher;

		content = compiledEbookPatterns.get(EbookRegex.STYLE_TAG_SINGLE_QUOTE.name()).matcher(content).replaceAll("");
		content = compiledEbookPatterns.get(EbookRegex.STYLE_TAG_DOUBLE_QUOTE.name()).matcher(content).replaceAll("");
		// A matching cover image is wrapped in full-size table and table-cell divs so it sits
		// vertically centred.
		matcher = compiledEbookPatterns.get(EbookRegex.IMAGE_TAG_CBD_COVER.name()).matcher(content);
		if(matcher.find()){
			content = matcher.replaceAll("<div style=\"position:absolute;top:0;display:table;height:100%;width:100%;\"><div style=\"width:100%h;height:100%;display:table-cell;vertical-align:middle;\">" + matcher.group(1) + "</div></div>");
		}
		content = compiledEbookPatterns.get(EbookRegex.NEWLINE.name()).matcher(content).replaceAll("");
		content = compiledEbookPatterns.get(EbookRegex.RETURN.name()).matcher(content).replaceAll("");
		content = compiledEbookPatterns.get(EbookRegex.SVG_TAG.name()).matcher(content).replaceAll("" );
		content = compiledEbookPatterns.get(EbookRegex.SCRIPT_TAG.name()).matcher(content).replaceAll("");
		content = compiledEbookPatterns.get(EbookRegex.JAVASCRIPT_HREF.name()).matcher(content).replaceAll("");
		// Text matched by this pattern is replaced with href, so those anchors become links that
		// onLoadResource handles.
		content = compiledEbookPatterns.get(EbookRegex.INTERNAL_CBD_CUSTOM_ATTR_ANCHOR.name()).matcher(content).replaceAll("href");

		// With images turned off in the "CBDReader" file, each image tag becomes a faded,
		// struck-through notice.
		boolean imagesEnabled = sharedPreferences.getBoolean("images_enabled", true);
		if (!imagesEnabled) {
			content = compiledEbookPatterns.get(EbookRegex.IMAGE_TAG.name()).matcher(content).replaceAll("<div style='font-style:italic;text-align:center;opacity:0.5;text-decoration:line-through;'>images are off</div>");
		}
		eContent = content;
	}

	/**
	 * Looks up a compiled pattern by EbookRegex name and replaces every match; an unknown name
	 * gives a null pattern and a NullPointerException.
	 */
	private String matchAndReplace(String original, String regexPattern, String replacement) {
		Matcher matcher = compiledEbookPatterns.get(regexPattern).matcher(original);
		return matcher.replaceAll(replacement);
	}

	/**
	 * Compiles every EbookRegex constant, with its flags when it has any, into the static map
	 * keyed by constant name.
	 */
	private void compileEbookRegexPatterns() {
		compiledEbookPatterns = new HashMap<String, Pattern>();
		Pattern compiledPattern;
		for (EbookRegex regex : EbookRegex.values()) {
			if (regex.getPatternFlag() != null) {
				compiledPattern = Pattern.compile(regex.getEbookRegex(), regex.getPatternFlag());
			} else {
				compiledPattern = Pattern.compile(regex.getEbookRegex());
			}
			compiledEbookPatterns.put(regex.name(), compiledPattern);
		}
	}

	/**
	 * Determines what type of intent request we are dealing with and loads / 
	 * paginates accordingly.
	 */
	private void processIntentRequest() {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The "from" extra says which screen opened the reader and picks the load path; updatePage
		// later reads the same value to pick the page.
		launchedFrom = (ProcessIntentRequestType) extras.getSerializable("from");
		switch (launchedFrom) {
		case LIBRARY:
			load(readingBook);
			break;
		case BIBLENAV:
		case TOC:
			// The table of contents and navigator send the part number as a string in "url", plus
			// an optional "element_id"; without one the part opens at page one.
			if (extras != null) {
				if (extras.getString("url") != null) {
					int partId = Integer.parseInt(extras.getString("url"));
					if(extras.getString("element_id") != null){
						load(readingBook, partId, extras.getString("element_id"));
					}else{
						elementNumId = "";
						load(readingBook, partId);
					}
				}
			}
			break;
		case BOOKMARK:
			// A picked bookmark opens its part at its element and, when it carries a note, opens
			// the note editor on top; any other action resumes the saved position.
			if (extras.getInt("action") == BookmarksController.BOOKMARK_PICKED) {
				int positionId = extras.getInt("positionId");
				Position bookmark = Position.positionFromId(this, positionId);
				if (bookmark != null) {
					elementToLoad = bookmark.elementNumber;
					load(readingBook, Integer.parseInt(StringEncoder.decode(bookmark.partId)));
					if (bookmark.hasNote()) {
						Intent newIntent = new Intent(ReadingController.this, NoteController.class);
						newIntent.putExtra("bookmarkPositionId", bookmark.id);
						newIntent.putExtra("noteId", bookmark.noteId);
						newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivity(newIntent);
					}
				}
			} else {
				load(readingBook);
			}
			break;
		case NOTE:
			int positionId = extras.getInt("positionId");
			Position positionToLoad = Position.positionFromId(this, positionId);
			if (positionToLoad != null) {
				elementToLoad = positionToLoad.elementNumber;
				load(readingBook, Integer.parseInt(StringEncoder.decode(positionToLoad.partId)));
			}
			break;
		case SEARCH:
			// Search results pass the part in "url" and the element number in "element_number",
			// both as strings.
			int part = Integer.parseInt(extras.getString("url"));
			elementToLoad = Integer.parseInt(extras.getString("element_number"));
			load(readingBook, part);
			break;
		case NONE:
			load(readingBook);
			break;
		default:
			load(readingBook, 1);
			break;
		}
		// Replacing the intent with a NONE request makes the next onResume resume the saved
		// position instead of repeating this jump.
		Intent newIntent = new Intent();
		newIntent.putExtra("from", ProcessIntentRequestType.NONE);
		setIntent(newIntent);
	}

	/**
	 * Initial load.
	 * @param book
	 */
	public void load(Book book) {
		// Opens the book at its saved current position; with none saved it opens part 1 and
		// records a position for it.
		int part;
		// Clearing eContent makes prepareBook build content for the new part; every load variant
		// does this.
		eContent = null;
		Position position = book.currentPosition();
		currentPosition = position;
		if (currentPosition == null) {
			part = 1;
			updateCurrentPosition();
		} else {
			// The stored part id must decode to a decimal number, or parseInt throws.
			part = Integer.parseInt(StringEncoder.decode(currentPosition.partId));
		}
		loadPart(book, part);
	}

	/**
	 * Load by part number.
	 * @param book
	 * @param part number to load.
	 */
	public void load(Book book, int part) {
		eContent = null;
		currentPart = part;
		loadPart(book, currentPart);
	}

	/**
	 * Load by part number and element id.
	 * @param book
	 * @param part number to load
	 * @param elementId id of the element to jump to
	 */
	public void load(Book book, int part, String elementId) {
		eContent = null;
		// The element id is kept for updatePage, which asks the page script which page holds it.
		elementNumId = elementId;
		currentPart = part;
		loadPart(book, currentPart);
	}

	/**
	 * Load by position. 
	 * @param currentBook
	 * @param position
	 */
	public void load(Book currentBook, Position position) {
		eContent = null;
		currentPosition = position;
		// Loads by the part's id; loadPart's thread sets currentPart to the same value.
		loadPart(currentBook, position.part.id);
	}

	/**
	 * Load the actual part based on previous logic. Spawns a background thread that prepares
	 * the part's HTML and loads it into the web view.
	 * @param currentBook
	 * @param part
	 */
	private void loadPart(final Book currentBook, final int part) {
		// Only one load runs at a time: startSpinner sets isPageLoading and stopSpinner clears it
		// after pagination, so calls in between are ignored.
		if (!isPageLoading) {
			startSpinner();
			// Moves the seek bar to the last step of the part's range, e.g. part 4 gives 399.
			seekBar.setProgress((part * 100) - 1);
			// Preparing the HTML, including decryption and regex work, runs off the UI thread; the
			// web view then loads it and pagination continues in onPageFinished and the JavaScript
			// handler.
			new Thread(new Runnable() {
				public void run() {
					// Resets the scroll offset, since a new part starts at its left edge.
					currentScrollPlacement = 0;
					currentPart = part;
					readingBook = currentBook;
					String html = prepareBook(currentBook, part);
					// Load the book here
					eBookPageWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
					ArrayList<String> pageViewData = new ArrayList<String>();
					pageViewData.add(0, readingBook.sku);
					pageViewData.add(1, readingBook.purchaseType);
					pageViewData.add(2, readingBook.pricingType);
					// Records a page view carrying the book's SKU, purchase type and pricing type.
					CBDReaderTracking.trackPageView(((CBDReader)getApplication()).getSharedTracker(), "reading", pageViewData);
				}
			}).start();
		}
	}

	/**
	 * Runs on the UI thread after paginateResult; picks the page from launchedFrom, mapping
	 * element numbers through positionForPage, then refreshes the view. For element ids it only
	 * asks the page script via pageForID and leaves currentPage as it is; setPageToLoad is the
	 * handler method that sets the page and refreshes.
	 */
	public void updatePage() {
		switch (launchedFrom) {
		case LIBRARY:
			currentPage = findPageByElementNumber(currentPosition.elementNumber);
			updateReadingView();
			break;
		case BIBLENAV:
		case TOC:
			if (elementNumId == null || elementNumId.equalsIgnoreCase("")) {
				currentPage = 1;
				updateReadingView();
			} else {
				// The id is quoted by toJavaScriptString so any character in it stays inside the
				// string literal.
				eBookPageWebView.loadUrl("javascript:cbdReader.pageForID(" + toJavaScriptString(elementNumId) + "," + columnWidth + "," + colPadding + "," + pageHeight + "," + isTwoPgView + ");", ReadingController.this);
			}
			break;
		case BOOKMARK:
			currentPage = findPageByElementNumber(elementToLoad);
			updateReadingView();
			break;
		case NOTE:
			currentPage = findPageByElementNumber(elementToLoad);
			updateReadingView();
			break;
		case SEARCH:
			// A search with element -1 opens the part at page one; elementToLoad is set back to -1
			// afterwards.
			if(elementToLoad == -1){
				currentPage = 1;
			}else{
				currentPage = findPageByElementNumber(elementToLoad);	
			}
			elementToLoad = -1;
			updateReadingView();
			break;
		case NONE:
			if (currentPosition != null) {
				currentPage = findPageByElementNumber(currentPosition.elementNumber);
			}
			updateReadingView();
			break;
		case LINK:
			eBookPageWebView.loadUrl("javascript:cbdReader.pageForID(" + toJavaScriptString(elementNumId) + "," + columnWidth + "," + colPadding + "," + pageHeight + "," + isTwoPgView + ");", ReadingController.this);
			break;
		// Set by paginateToNext and the seek bar, so a part reached by paging forward or seeking
		// opens on its first page.
		case PREVIOUS_PART:
			currentPage = 1;
			updateReadingView();
			break;
		// Set by paginateToPrevious, so stepping back into the previous part opens it on its last
		// page.
		case NEXT_PART:
			currentPage = numberOfPages;
			updateReadingView();
			break;
		default:
			updateReadingView();
			break;
		}
	}

	/**
	 * Refreshes the UI based on the current page. 
	 */
    private void updateReadingView() {
		// Resets the launch reason so a later repagination of the same part does not repeat this
		// jump.
		launchedFrom = ProcessIntentRequestType.NONE;
		// View changes must run on the UI thread, and this method is also reached from the
		// JavaScript bridge through setPageToLoad.
		runOnUiThread(new Runnable() {
			public void run() {
				stopSpinner();
				pageProgressBar.setMax(numberOfPages);
				pageProgressBar.setProgress(0);
				partTitle.setText(readingBook.part(currentPart).title);
				pageProgressBar.setProgress(currentPage);
				jumpToPage(currentPage);
				bookMarkImageView.setImageResource(R.drawable.bookmark);
				// Bookmark and note icons follow the arrays built by retrieveBookmarks; any
				// exception while reading them is printed and the icons stay as already set.
				try{
                    if(bookmarks.length-1 >= currentPage-1){
                        if (bookmarks[currentPage - 1]) {
                            bookMarkImageView.setImageResource(R.drawable.unbookmark);
                        }
                    }
                    if (bookmarkedPositions[currentPage - 1] != null && bookmarkedPositions[currentPage - 1].hasNote()) {
                        noteImageView.setImageResource(R.drawable.edit_note);
                    } else {
                        noteImageView.setImageResource(R.drawable.add_note);
                    }
				}catch(Exception exception){
                    exception.printStackTrace();
				}
			}
		});
	}

	/**
	 * Scrolls to a specific page number by manually tweaking the scroll placement
	 * based on the implementation of column styling with Webkit.
	 * @param page number to scroll to.
	 */
	public void jumpToPage(int page) {
		// Page n sits at scrollInterval × (n − 1) plus the fraction accumulated over n pages,
		// rounded down: with scrollInterval 1078 and offByAmt 0.875, page 3 is 2156 + floor(2.625)
		// = 2158.
		currentScrollPlacement = (int) ((scrollInterval * (page - 1)) + Math.floor((offByAmt * page)));
		eBookPageWebView.scrollTo(currentScrollPlacement, 0);
		requestSnippet();
	}

	/**
	 * Asks the page for the text of the first element on the page shown. setTextForNthElement
	 * answers into newSnippet, so a bookmark made on this page later carries that text.
	 */
	private void requestSnippet() {
		eBookPageWebView.loadUrl("javascript:cbdReader.getTextForNthElement(" + findTopLevelElementNumberByPage(currentPage) + ");", this);
	}

	/**
	 * Moves one page back by scrolling, or at page 1 loads the previous part to open at its last
	 * page; at page 1 of part 1 nothing moves. Icons are then refreshed and the position may be
	 * sent to the server.
	 */
	private void paginateToPrevious() {
		bookMarkImageView.setImageResource(R.drawable.bookmark);
		if (currentPage > 1) {
			currentPage = currentPage - 1;
			int added = 0;
			// Adds one pixel when the fraction times the new page number is whole, e.g. offByAmt
			// 0.875 on page 8 gives 7.0, so the step is scrollInterval + 1.
			if ((offByAmt != 0) && (offByAmt * currentPage) == Math.floor(offByAmt * currentPage)) {
				added = 1;
			}
			currentScrollPlacement = currentScrollPlacement - (scrollInterval + added);
			eBookPageWebView.scrollTo(currentScrollPlacement, 0);
			requestSnippet();
			pageProgressBar.setProgress(pageProgressBar.getProgress() - 1);
		} else {
			if (currentPart > 1) {
				currentPart = currentPart - 1;
				eContent = null;
				// NEXT_PART makes updatePage open the previous part at its last page once it is
				// paginated.
				launchedFrom = ProcessIntentRequestType.NEXT_PART;
				load(readingBook, currentPart);
				partProgressBar.setProgress(partProgressBar.getProgress() - 1);
			}
		}
		// Right after a part load starts, these checks still read the arrays of the part being
		// left, since retrieveBookmarks runs only after the new pagination.
		if (bookmarks.length >= currentPage) {
			if (bookmarks[currentPage - 1]) {
				bookMarkImageView.setImageResource(R.drawable.unbookmark);
			}
		}
		if (bookmarkedPositions[currentPage - 1] != null && bookmarkedPositions[currentPage - 1].hasNote()) {
			noteImageView.setImageResource(R.drawable.edit_note);
		} else {
			noteImageView.setImageResource(R.drawable.add_note);
		}
		checkLastModified();
	}

	/**
	 * Mirrors paginateToPrevious forward: scrolls one page on, opens the next part at page one
	 * when the part ends, and at the end of the last part saves the position and shows the upsell
	 * screen.
	 */
	private void paginateToNext() {
		bookMarkImageView.setImageResource(R.drawable.bookmark);
		if (currentPage < numberOfPages) {
			currentPage = currentPage + 1;
			int added = 0;
			if ((offByAmt != 0) && (offByAmt * currentPage) == Math.floor(offByAmt * currentPage)) {
				added = 1;
			}
			currentScrollPlacement = currentScrollPlacement + (scrollInterval + added);
			eBookPageWebView.scrollTo(currentScrollPlacement, 0);
			requestSnippet();
			pageProgressBar.setProgress(pageProgressBar.getProgress() + 1);
		} else {
			if (currentPart < readingBook.numberOfParts) {
				currentPart = currentPart + 1;
				eContent = null;
				launchedFrom = ProcessIntentRequestType.PREVIOUS_PART;
				load(readingBook, currentPart);
				partProgressBar.setProgress(partProgressBar.getProgress() + 1);
			} else {
				updateCurrentPosition();
				startActivity(new Intent(this, UpsellController.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
			}
		}
		if (bookmarks.length >= currentPage) {
			if (bookmarks[currentPage - 1]) {
				bookMarkImageView.setImageResource(R.drawable.unbookmark);
			}
		}
		if (bookmarkedPositions[currentPage - 1] != null && bookmarkedPositions[currentPage - 1].hasNote()) {
			noteImageView.setImageResource(R.drawable.edit_note);
		} else {
			noteImageView.setImageResource(R.drawable.add_note);
		}
		checkLastModified();
	}

	/**
	 * Sends the current position to the server when enough time has passed since the last update.
	 */
	private void checkLastModified() {
		Time now = new Time();
		now.setToNow();
		long currentTime = now.toMillis(false);
		// get last modified
		long lastModified = sharedPreferences.getLong(CDM_LAST_MODIFIED, -1);
		// get diff
		if ((currentTime - lastModified) > CDM_DURATION_TO_UPDATE_CURRENT_POSITION) {
			// Sends at most about once a minute while paging: a gap of 90 seconds is 90000 ms,
			// over the 60000 limit, so the position is saved, sent on a worker thread and the new
			// time stored.
			updateCurrentPosition();
			new Thread(new Runnable() {
				public void run() {
					executeUpdateCurrentPositionRequest();
				}
			}).start();
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong(CDM_LAST_MODIFIED, currentTime);
			editor.commit();
		}
	}

	private void updateCurrentPosition() {
		// Builds a "current" position for the top element of the page shown and stores it on the
		// book.
		currentPosition = createNewPosition("current");
		readingBook.updateCurrentPosition(currentPosition);
	}

	/**
	 * Marks the page in both arrays first, so the icons and the note button see the bookmark at
	 * once, then stores it on the book and sends it on a worker thread.
	 */
	private void setBookmark() {
		final Position bookmark = createNewPosition("bookmark");
		bookmarks[currentPage - 1] = true;
		bookmarkedPositions[currentPage - 1] = bookmark;
		readingBook.createBookmark(bookmark);
		new Thread(new Runnable() {
			public void run() {
				executeSetBookmarkRequest(bookmark);
			}
		}).start();
	}

	private void removeBookmark() {
		final Position bookmark = bookmarkedPositions[currentPage - 1];
		bookmarks[currentPage - 1] = false;
		bookmarkedPositions[currentPage - 1] = null;

		// A note attached to the bookmark is deleted with it.
		if (bookmark.hasNote()) {
			removeNote(bookmark.noteId);
		}

		readingBook.deleteBookmark(bookmark);
		new Thread(new Runnable() {
			public void run() {
				executeDeleteBookmarkRequest(bookmark);
			}
		}).start();
	}

	/**
	 * Loads the note by id and deletes it through the book; SQL or parse errors are printed and
	 * the add-note icon is shown either way.
	 */
	private void removeNote(int noteId) {
		Note note = new Note();
		try {
			note.loadNoteWithNoteId(noteId, CBDReader.getAppContext(), null);
			readingBook.deleteNote(note);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		noteImageView.setImageResource(R.drawable.add_note);
	}

	/**
	 * Sends a create position web service request for the given 'bookmark' position.
	 * @param bookmark
	 */
	public void executeSetBookmarkRequest(Position bookmark) {
		SharedPreferences prefs = getSharedPreferences("CBDReader", MODE_PRIVATE);
		String deviceToken = prefs.getString("deviceToken", "none");
		CBDWebServiceRequest setBookmark = new CBDWebServiceRequest(CBDReaderWebRequestType.CREATE_POSITION, this);
		setBookmark.requiredArguments = new String[]{bookmark.bookId, bookmark.partId, String.valueOf(bookmark.elementNumber), deviceToken};
		setBookmark.parameters.put("position_type", "bookmark");
		setBookmark.parameters.put("item_title", bookmark.partTitle);
		setBookmark.parameters.put("snippet", bookmark.snippet);
		long epoch = System.currentTimeMillis() / 1000;
		setBookmark.parameters.put("timestamp", "" + epoch);
		setBookmark.book = readingBook;
		setBookmark.isPendingWebServiceRequestEnabled = true;
		setBookmark.execute();
	}

	/**
	 * Deletes the 'bookmark'. 
	 * @param bookmark
	 */
	public void executeDeleteBookmarkRequest(Position bookmark) {
		// let the server know that this bookmark has been removed
		SharedPreferences prefs = getSharedPreferences("CBDReader", MODE_PRIVATE);
		String deviceToken = prefs.getString("deviceToken", "none");
		// Removal sends the same identifying arguments as creation, with the position type but no
		// title, snippet or timestamp.
		CBDWebServiceRequest deleteBookmark = new CBDWebServiceRequest(CBDReaderWebRequestType.REMOVE_POSITION, this);
		deleteBookmark.requiredArguments = new String[]{bookmark.bookId, bookmark.partId, String.valueOf(bookmark.elementNumber), deviceToken};
		deleteBookmark.parameters.put("position_type", "bookmark");
		deleteBookmark.isPendingWebServiceRequestEnabled = true;
		deleteBookmark.book = readingBook;
		deleteBookmark.execute();
	}

	/**
	 * Get the array markup data for what page has a user bookmark and 
	 * uses it to build the UI bookmark image.
	 */
	private void retrieveBookmarks() {
		// Called after each pagination, since page numbers change with layout; every page starts
		// unmarked, then each bookmark's element is mapped to its page.
		ArrayList<Position> bookmarksForPart = readingBook.bookmarksForPart(currentPart);
		bookmarks = new Boolean[numberOfPages];
		bookmarkedPositions = new Position[numberOfPages];
		for (int i = 0; i < numberOfPages; i++) {
			bookmarkedPositions[i] = null;
			bookmarks[i] = false;
		}
		for (Position p : bookmarksForPart) {
			if (p.type.equals("bookmark")) {
				int page = findPageByElementNumber(p.elementNumber);
				// Bookmarks whose page falls outside 1 to numberOfPages are ignored; when two fall
				// on one page, the later one in the list is kept in bookmarkedPositions.
				if (page <= bookmarks.length && page > 0) {
					bookmarks[page - 1] = true;
					bookmarkedPositions[page - 1] = p;
				}
			}
		}
	}

	/**
	 * Describes the page shown by its top element, packed into a class name that Position.load
	 * receives; only bookmarks also carry the part title and the snippet.
	 */
	private Position createNewPosition(String type) {
		JSONObject positionData = new JSONObject();
		int elementNumber = findTopLevelElementNumberByPage(currentPage);
		// For example book "42", part 3 and element 17 give "cbd--position-42-" followed by the
		// encoded "3" and "-17".
		String cssClassName = "cbd--position-" + readingBook.bookId + "-" + StringEncoder.encode("" + currentPart) + "-" + elementNumber;

		// newSnippet holds the page's answer to requestSnippet, asked when this page was shown.

		try {
			positionData.put("class_name", cssClassName);
			if (type.equals("bookmark")) {
				positionData.put("item_title", readingBook.part(currentPart).title);
				positionData.put("snippet", newSnippet);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Position newPosition = new Position();
		newPosition.load(positionData, type);
		return newPosition;
	}

	/**
	 * One page scroll equals the screen width in physical pixels; the integer part goes to
	 * scrollInterval and any fraction to offByAmt. For 411 at density 2.625 the width is 1078.875,
	 * so scrollInterval is 1078 and offByAmt 0.875; at 360 and density 3 it is exactly 1080 and
	 * offByAmt keeps its earlier value.
	 */
	public void calculateScrollInterval(int screenWidth, float density) {
		scrollInterval = (int) (screenWidth * density);
		double interval = (screenWidth * density);
		if (Math.floor(interval) != interval) {
			offByAmt = interval - scrollInterval;
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buyNowButton:
			String url = "http://www.shop.example";
			// The book's detail page is opened when it has one, otherwise the default store
			// address.
			if (readingBook.detailPageURL != null) {
				url = readingBook.detailPageURL;
			}
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
			break;
		case R.id.bibleNavigatorButton:
			startActivity(new Intent(this, BibleNavController.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
			break;
		case R.id.bookmarkThisPage:
			// Toggles the page's bookmark and its icon; ignored while a part is loading.
			if (!isPageLoading) {
				if (bookmarks[currentPage - 1]) {
					bookMarkImageView.setImageResource(R.drawable.bookmark);
					removeBookmark();
				} else {
					bookMarkImageView.setImageResource(R.drawable.unbookmark);
					setBookmark();
				}
			}
			break;
		case R.id.note_button:
			Intent intent = new Intent(ReadingController.this, NoteController.class);
			// A note needs a bookmark, so the page is bookmarked first when it has none; the note
			// screen then gets that bookmark's id and any existing note id.
			if (!bookmarks[currentPage - 1]) {
				setBookmark();
			}
			Position bookmark = bookmarkedPositions[currentPage - 1];
			intent.putExtra("bookmarkPositionId", bookmark.id);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			if (bookmark.hasNote()) {
				intent.putExtra("noteId", bookmark.noteId);
			}
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Marks loading, swaps the seek bar for the progress bars, and shows a spinner that turns once
	 * every 1.2 seconds without end over a background matching night mode.
	 */
	public void startSpinner() {
		isPageLoading = true;
		findViewById(R.id.seekbar_layout).setVisibility(View.GONE);
		findViewById(R.id.progressbar_layout).setVisibility(View.VISIBLE);
		RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setDuration(1200);
		rotation.setInterpolator(new LinearInterpolator());
		rotation.setRepeatMode(Animation.RESTART);
		rotation.setRepeatCount(Animation.INFINITE);
		if (prefs.getBoolean("isnightmode", false)) {
			findViewById(R.id.spinner_container).setBackgroundColor(Color.BLACK);
		} else {
			findViewById(R.id.spinner_container).setBackgroundColor(Color.WHITE);
		}
		findViewById(R.id.spinner).setVisibility(View.VISIBLE);
		findViewById(R.id.spinner_container).setVisibility(View.VISIBLE);
		findViewById(R.id.spinner_container).startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		findViewById(R.id.spinner).startAnimation(rotation);
	}

	/**
	 * Clears the loading flag that gates taps, flings, bookmarks and loadPart, then fades the
	 * spinner out.
	 */
	public void stopSpinner() {
		isPageLoading = false;
		findViewById(R.id.spinner).clearAnimation();
		findViewById(R.id.spinner_container).startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		findViewById(R.id.spinner_container).setVisibility(View.INVISIBLE);
		findViewById(R.id.spinner).setVisibility(View.INVISIBLE);
	}

	/**
	 * Turns taps, flings and long presses on the page into paging, seek bar toggling and link
	 * handling.
	 */
	public class CBDReaderTouchListener extends GestureDetector.SimpleOnGestureListener {

		public boolean onSingleTapConfirmed(MotionEvent e) {
			return super.onSingleTapConfirmed(e);
		}
		
		/**
		 * Long presses on links are routed through the web client's link handling.
		 */
		public void onLongPress(MotionEvent e) {
			WebView.HitTestResult hitResult = eBookPageWebView.getHitTestResult();
			if(hitResult != null && hitResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE){
				// An encoded "%23" becomes "#", and a leading "###" or "about:blank###" is
				// stripped, so "about:blank###part#id" becomes "part#id".
				String url = hitResult.getExtra().replaceAll("%23", "#");

				if (url.startsWith("###") || url.startsWith("about:blank###")) {
				    url = url.replaceFirst("about:blank###", "").replaceFirst("###", "");
				}

				// A fresh client instance behaves the same, since onLoadResource works on the
				// activity's own state.
				CBDReaderWebClient client = new CBDReaderWebClient();
				client.onLoadResource(eBookPageWebView, url);
			}
		}

		/**
		 * Handles the logic for each simple touch event and moves accordingly based on users
		 * settings.
		 */
		public boolean onSingleTapUp(MotionEvent e) {
			// The screen is split into thirds of its pixel width, e.g. 1080 gives 360: the left
			// third pages back, the right third pages forward, swapped when leftClickEnabled, and
			// the middle opens the seek bar at the current part.
			int position = (int) e.getX();
			if (findViewById(R.id.seekbar_layout).getVisibility() == View.GONE && !isPageLoading) {
				if (position < (eBookPageWebView.getResources().getDisplayMetrics().widthPixels / 3)) {
					if (!leftClickEnabled) {
						paginateToPrevious();
					} else {
						paginateToNext();
					}
				} else if (position > ((eBookPageWebView.getResources().getDisplayMetrics().widthPixels / 3) * 2)) {
					if (!leftClickEnabled) {
						paginateToNext();
					} else {
						paginateToPrevious();
					}
				} else {
					seekBar.setProgress((currentPart * 100) - 1);
					findViewById(R.id.seekbar_layout).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.seek_title)).setText("Part " + currentPart);
					findViewById(R.id.progressbar_layout).setVisibility(View.GONE);
				}
			} else {
				// Any tap while the seek bar is open, or while loading, closes the seek bar and
				// shows the progress bars.
				findViewById(R.id.seekbar_layout).setVisibility(View.GONE);
				findViewById(R.id.progressbar_layout).setVisibility(View.VISIBLE);
			}
			return true;
		}

		/**
		 * Handles the logic for each flip gesture and moves accordingly based on users
		 * settings.
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (findViewById(R.id.seekbar_layout).getVisibility() == View.GONE && !isPageLoading) {
				// A positive horizontal velocity, a swipe to the right, pages back unless
				// leftClickEnabled swaps it.
				if (velocityX > 0) {
					if (!leftClickEnabled) {
						paginateToPrevious();
					} else {
						paginateToNext();
					}
				} else {
					if (!leftClickEnabled) {
						paginateToNext();
					} else {
						paginateToPrevious();
					}
				}
			} else {
				findViewById(R.id.seekbar_layout).setVisibility(View.GONE);
				findViewById(R.id.progressbar_layout).setVisibility(View.VISIBLE);
			}
			return true;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			//we don't want the webview scrolling within the page, so do nothing
			//it'll just mess up our calculations
			return true;
		}
	}

	/**
	 * Keeps navigation inside the reader: URL loads are blocked, and link targets are acted on in
	 * onLoadResource.
	 */
	public class CBDReaderWebClient extends WebViewClient {

		@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// block WebView navigation; links are handled in onLoadResource
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// Image data and local files are page resources, not links, and are let through.
			if(url.startsWith("data:image") || url.startsWith("file://")){
				return;
			}

			WebView.HitTestResult hr = view.getHitTestResult();
			// Only when the touch point is a link: targets starting with "http", which includes
			// https, open in an external browser.
			if ((url != null) && (hr.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) && url.startsWith("http")) {
				Intent externalLinkToBrowser = new Intent();
				externalLinkToBrowser.setAction(Intent.ACTION_VIEW);                
				externalLinkToBrowser.addCategory(Intent.CATEGORY_BROWSABLE); 
				Uri data = Uri.parse(url);                    
				externalLinkToBrowser.setData(data);
				startActivity(externalLinkToBrowser);
			} else if (url != null && (hr.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE)) {
				// An internal link is "<encoded part>#<element id>" or just "<encoded part>". The
				// part must decode to an integer and be at most numberOfLoadedParts, or the link
				// does nothing; so does any other link, such as "mailto:".
				try {
					// The text before '#' must be word characters only; anything else is decoded
					// whole as a part number.
					if (url.matches("^\\w+#.*$")) {
						String partId = url.substring(0, url.indexOf('#'));
						String elementNumId = url.substring(url.indexOf('#') + 1);
						int hrPart = Integer.parseInt(StringEncoder.decode(partId));
						if (hrPart <= readingBook.numberOfLoadedParts) {
							eContent = null;
							launchedFrom = ProcessIntentRequestType.LINK;
							load(readingBook, hrPart, elementNumId);
						}
					} else {
						int hrPart = Integer.parseInt(StringEncoder.decode(url));
						if (hrPart <= readingBook.numberOfLoadedParts) {
							eContent = null;
							launchedFrom = ProcessIntentRequestType.LINK;
							load(readingBook, hrPart);
						}
					}
				} catch (NumberFormatException e) { }
			}
		}

        @Override
        public void onPageFinished(WebView view, String url) {
            // Applies display settings to the new page, then passes the layout values and the
            // image directory to the page's setContentProperty.
            loadPreferences(null, prefs);

            String path;
            // Decrypted parts read images from the temporary directory, other parts from the
            // book's own image directory.
            if (isContentEncrypted) {
                path = EbookImages.getTempDirectoryForEncryptedImages();
            } else {
                path = EbookImages.getImagesDirectoryForBook(readingBook.bookId);
            }
            view.loadUrl("javascript:setContentProperty(" + pageHeight + "," + columnWidth + "," + colPadding + ","
                    + isTwoPgView + "," + isHiRes + "," + isSample + ", '" + path + "' );");
        }
	}

	/**
	 * Builds both page maps from a comma-separated list whose n-th number is the page of element
	 * n. For "1,1,2,2,3" elements 1 to 5 map to pages 1, 1, 2, 2, 3, and pages 1, 2, 3 map to
	 * their smallest elements 1, 3, 5.
	 */
	private void createPositionPageLookup(String positionPageMapping) {
		String[]  splitPositionPageMapping = positionPageMapping.split(",");
		positionForPage = new HashMap<Integer, Integer>();
		pageForTopLvlPosition = new HashMap<Integer, Integer>();
		int position = 1;
		for (int i = 0; i < splitPositionPageMapping.length; i++) {
			positionForPage.put(position, Integer.parseInt(splitPositionPageMapping[i]));
			position++;
		}
		for (Integer elemNum : positionForPage.keySet()) {
			if (!pageForTopLvlPosition.containsKey(positionForPage.get(elemNum))) {
				pageForTopLvlPosition.put(positionForPage.get(elemNum), elemNum);
			} else {
				if (pageForTopLvlPosition.get(positionForPage.get(elemNum)) > elemNum) {
					pageForTopLvlPosition.put(positionForPage.get(elemNum), elemNum);
				}
			}
		}
		int maxInt = 0;
		for (Integer key : pageForTopLvlPosition.keySet()) {
			if (maxInt < key) {
				maxInt = key;
			}
		}
		// Pages with no element of their own inherit the previous page's top element, filled in
		// ascending order, so "1,3" gives page 2 the element of page 1.
		for (int page = 1; page <= maxInt; page++) {
			if (!pageForTopLvlPosition.containsKey(page)) {
				pageForTopLvlPosition.put(page, pageForTopLvlPosition.get(page - 1));
			}
		}
	}

	/**
	 * Returns 1 when no pagination has been received yet or the element is unknown.
	 */
	public int findPageByElementNumber(int elementNumber) {
		if (positionForPage != null) {
			if (positionForPage.containsKey(elementNumber)) {
				return positionForPage.get(elementNumber);
			}
		}
		return 1;
	}

	private static String toJavaScriptString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 128 && Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		sb.append('\'');
		return sb.toString();
	}

	/**
	 * Returns 1 when no pagination is known or the page has no entry.
	 */
	public int findTopLevelElementNumberByPage(int page) {
		if (pageForTopLvlPosition != null) {
			if (pageForTopLvlPosition.containsKey(page)) {
				return pageForTopLvlPosition.get(page);
			}
		}
		return 1;
	}

	/**
	 * Methods called by page script through the "cbdReaderJSHandler" bridge, on a thread other
	 * than the UI thread; paginateResult posts its view work with runOnUiThread.
	 */
	public class CBDReaderJavaScriptHandler {

		/**
		 * Receives the part's page count as text, sizes both progress bars and asks the page to
		 * paginate across the full width.
		 */
		public void startJavaScriptChain(String numPages) {
			numberOfPages = Integer.parseInt(numPages);
			partProgressBar.setMax(readingBook.numberOfParts);
			partProgressBar.setProgress(0);
			partProgressBar.setProgress(currentPart);
			pageProgressBar.setMax(Integer.parseInt(numPages));

			// For example 10 pages of 411 gives 4110 − 30 = 4080.
			totalWidth = (screenWidth * numberOfPages) - (colPadding * 2);

            eBookPageWebView.loadUrl("javascript:cbdReader.paginateContent(" + totalWidth + "," + columnWidth + "," +
                    colPadding + "," + pageHeight + "," + isTwoPgView + ");", ReadingController.this);
		}

		/**
		 * Stores the element-to-page mapping, rebuilds bookmarks for the new page count and
		 * reveals the content, then on the UI thread picks the page, reapplies settings and stops
		 * the spinner.
		 */
		public void paginateResult(String positionPageMapping) {
			createPositionPageLookup(positionPageMapping);
			retrieveBookmarks();
			eBookPageWebView.loadUrl("javascript:cbdReader.makeContentVisible();", ReadingController.this);
			eBookPageWebView.loadUrl("javascript:window.cbdReaderJSHandler.getHTML(document.getElementsByTagName('html')[0].innerHTML)", ReadingController.this);
			runOnUiThread(new Runnable() {
				public synchronized void run() {
					updatePage();
					prefs = PreferenceManager.getDefaultSharedPreferences(ReadingController.this);
					loadPreferences(null, prefs);
					stopSpinner();
				}
			});
		}

		public void setTextForNthElement(String text) {
			newSnippet = text;
		}

		public void logValue(String key, String value) {
		}

		/**
		 * Sets the page found for an element id and refreshes the view, which posts its UI work to
		 * the UI thread.
		 */
		public void setPageToLoad(int page) {
			currentPage = page;
			updateReadingView();
		}

		public void getHTML(String sourceCode) {
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {}

	public void onStopTrackingTouch(SeekBar seekBar) {
		// Loads only parts that are already available locally. Element and page are reset, and
		// updatePage's PREVIOUS_PART case opens the new part at its first page.
		if (seekBarProgress <= readingBook.numberOfLoadedParts) {
			partProgressBar.setProgress(seekBarProgress);
			eContent = null;
			elementNumId = null;
			currentPage = 1;
			launchedFrom = ProcessIntentRequestType.PREVIOUS_PART;
			loadPart(readingBook, seekBarProgress);
		}
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress maps to parts in steps of 100: 0 to 99 is part 1 and 250 is part 3. Values past
		// the loaded parts leave the title and seekBarProgress as they were.
		if ((progress / 100) + 1 <= readingBook.numberOfLoadedParts) {
			((TextView) findViewById(R.id.seek_title)).setText("Part " + ((progress / 100) + 1));
			seekBarProgress = (progress / 100) + 1;
		}
	}

	/**
	 * Each menu entry is a two-item list of label and icon; clicks are dispatched by label, so a
	 * label in the list and in the switch must match exactly.
	 */
	public void setupDrawerMenu() {
		drawerLayout = (DrawerLayout) findViewById(R.id.reading_drawer_layout);

		menuList = (ListView) findViewById(R.id.reading_menu_list);
		ArrayList<ArrayList<Object>> menuItems = new ArrayList<ArrayList<Object>>();
		ArrayList<Object> menuItem;

		menuItem = new ArrayList<Object>();
		menuItem.add("Back to Library");
		menuItem.add(R.drawable.ic_chevron_left_white);
		menuItems.add(menuItem);

		menuItem = new ArrayList<Object>();
		menuItem.add("Table of Contents");
		menuItem.add(R.drawable.toc_icon);
		menuItems.add(menuItem);

		menuItem = new ArrayList<Object>();
		menuItem.add("Bookmarks and Notes");
		menuItem.add(R.drawable.bookmarks_icon);
		menuItems.add(menuItem);

		menuItem = new ArrayList<Object>();
		menuItem.add("Search");
		menuItem.add(R.drawable.search_icon);
		menuItems.add(menuItem);

        menuItem = new ArrayList<Object>();
        menuItem.add("Text");
        menuItem.add(R.drawable.text_icon);
        menuItems.add(menuItem);

		menuItem = new ArrayList<Object>();
		menuItem.add("Settings");
		menuItem.add(R.drawable.settings_icon);
		menuItems.add(menuItem);

		// The reading help entry is added only on tablets, and it shows the overlay again.
		if (isTablet()) {
			menuItem = new ArrayList<Object>();
			menuItem.add("Reading Help");
			menuItem.add(R.drawable.info_icon);
			menuItems.add(menuItem);
		}

		final MenuListAdapter adapter = new MenuListAdapter(this, menuItems);
		menuList.setAdapter(adapter);
		menuList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<Object> clickedMenuItem = (ArrayList) adapter.getItem(position);
				String item = (String) clickedMenuItem.get(0);
				switch (item) {
                    case "Back to Library": {
                        startActivity(new Intent(ReadingController.this, LibraryController.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                        break;
                    }
                    case "Table of Contents": {
                        startActivity(new Intent(ReadingController.this, TableOfContentsController.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                        break;
                    }
                    case "Bookmarks and Notes": {
                        startActivity(new Intent(ReadingController.this, BookmarksController.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                        break;
                    }
                    case "Search": {
                        startActivity(new Intent(ReadingController.this, SearchController.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                        break;
                    }
                    case "Text": {
                            startActivity(new Intent(ReadingController.this, TextController.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                            break;
                        }
                    case "Settings": {
                        startActivity(new Intent(ReadingController.this, PreferencesController.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                        break;
                    }
                    case "Reading Help": {
                        doOverlayLogic(true);
                        break;
                    }
				}
				// Closes the drawer after every click, including labels the switch does not know.
				drawerLayout.closeDrawer(menuList);
			}
		});

		menuButton = (ImageButton) findViewById(R.id.reading_hamburger_menu);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(menuList);
			}
		});
	}

}
