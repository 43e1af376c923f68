/*
 * Shows the user's ebook library as a list, keeps it in step with a web service, and downloads
 * books part by part into the local database. buildLibrary reloads the list from the database
 * through Library, and getLibraryData starts a sync on a worker thread. Every request is built
 * with this activity as its listener, and didHearBackFromWebServiceRequest sends each response to
 * the matching process method by request type. A download requests one part at a time: each stored
 * part triggers the next request, and the first part also starts the metadata, CSS, bookmark,
 * position and repeated-image requests. The downloadInProgress and syncInProgress flags,
 * bookBeingDownloaded and the books list are shared between worker threads and the UI thread, and
 * all view changes are posted with runOnUiThread.
 */
package com.brarenor.cbdreader.Activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brarenor.cbdreader.CBDReader;
import com.brarenor.cbdreader.Helper.AlertPrompt;
import com.brarenor.cbdreader.Helper.CBDReaderWebRequestType;
import com.brarenor.cbdreader.Helper.CBDWebServiceRequest;
import com.brarenor.cbdreader.Helper.CBDWebServiceRequestInterface;
import com.brarenor.cbdreader.Helper.EbookImages;
import com.brarenor.cbdreader.Helper.LibraryListAdapter;
import com.brarenor.cbdreader.Helper.MenuListAdapter;
import com.brarenor.cbdreader.Helper.ProcessIntentRequestType;
import com.brarenor.cbdreader.Helper.StringEncoder;
import com.brarenor.cbdreader.Model.BibleBook;
import com.brarenor.cbdreader.Model.BibleChapter;
import com.brarenor.cbdreader.Model.Book;
import com.brarenor.cbdreader.Model.Library;
import com.brarenor.cbdreader.Model.Note;
import com.brarenor.cbdreader.Model.Part;
import com.brarenor.cbdreader.Model.Position;
import com.brarenor.cbdreader.Model.TocElement;
import com.brarenor.cbdreader.R;
import com.j256.ormlite.dao.Dao;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every CBDWebServiceRequest here is constructed with this activity, which receives the result
 * through the CBDWebServiceRequestInterface callback.
 */
public class LibraryController extends ListActivity implements CBDWebServiceRequestInterface {
    
    // sets up static var
    static Long ELAPSEDTIME;
    /**
     * Sort column names passed to Library.fetchBooks through SORT_OPTIONS and compared in
     * sortByType to choose a comparator.
     */
    private static String SORT_AUTHOR = "author";
    private static String SORT_TITLE  = "title";
    private static String SORT_DATE   = "lastAccessed";
    /**
     * Maps the sort labels shown in the drawer's sort dialog to the column names above; the sort
     * field holds a label, so every lookup goes through this map.
     */
    private static final Map<String, String> SORT_OPTIONS = createMap();
    /**
     * UPDATE asks the server only for changes, while FULL asks for the whole library, or its next
     * page when progressive loading is on.
     */
    static CBDReaderWebRequestType UPDATE = CBDReaderWebRequestType.GET_UPDATE;
    static CBDReaderWebRequestType FULL   = CBDReaderWebRequestType.GET_LIBRARY;
    /**
     * Twenty minutes in milliseconds (1,200,000), the session lifetime checked before each part
     * request.
     */
    static long SESSION_TIMEOUT = (20 * 60 * 1000);
    /**
     * A response whose status equals this string marks the user as blocked;
     * didHearBackFromWebServiceRequest then shows the server message and unregisters the user.
     */
    static String CDM_STATUS = "blocked";
    
    // sets up instance vars
    private CBDReader application;
    /**
     * In-memory list shared with libraryAdapter; list positions from taps and context menus index
     * into it, so it must match what the adapter shows.
     */
    private ArrayList<Book> books;
    private LibraryListAdapter libraryAdapter;
    /**
     * Stores deviceToken, sessionToken, timeAtLogin, email, lastupdate, currentBookId and the
     * update-check counter showedUpdatedPage.
     */
    private SharedPreferences prefs;
    /**
     * Progress bar of the downloading row, fetched from the adapter on the UI thread after each
     * part and cleared when a download ends.
     */
    private ProgressBar progressBar;
    private ImageButton menuButton;
    private DrawerLayout drawerLayout;
    private ListView menuList;
    /**
     * The one book currently downloading, or null; the part, CSS, bookmark and position handlers
     * all write into it.
     */
    private Book bookBeingDownloaded;
    private Library library;
    private Dao<Part,Integer> partDao;
    private Dao<Position,Integer> positionDao;
    private Dao<Note,Integer> noteDao;
    /**
     * Set by downloadBook and cleared by cancelDownload or bookFinishedDownloading; while true,
     * taps, new syncs and the swipe refresh are blocked.
     */
    private Boolean downloadInProgress = false;
    /**
     * Set when a library request starts and cleared by processGetLibraryWebServiceRequest or
     * cancelSync; while true, taps and further syncs are refused.
     */
    private Boolean syncInProgress    = false;
    /**
     * Starts at the loaded part count and grows by 100/numberOfParts per stored part.
     */
    private int progressStatus        = 0;
    /**
     * True only while the last part has been stored but no CSS has arrived yet, so the next CSS
     * response must finish the download.
     */
    private Boolean retryCSS = false;
    private SwipyRefreshLayout mSwipyRefreshLayout = null;
    /**
     * Turns on paged FULL requests, the load-more footer and the bottom pull gesture.
     */
    private boolean IS_PROGRESSIVE_LIBRARY_LOADING_ENABLED = true;
    /**
     * Total book count reported by the server in total_records; setupLoadMoreBooks compares it
     * against the listed books.
     */
    private int totalRecords;
    /**
     * Page size sent as records_per_page and used as the threshold for showing the footer.
     */
    private int recordsPerPage = 25;
    /**
     * Tracks whether the load-more footer is attached, so it is added at most once.
     */
    private boolean hasFooter = false;
    private TextView loadMoreEbooks;
    /**
     * Label of the current sort, one of the SORT_OPTIONS keys; the default shows the most recently
     * accessed books first.
     */
    private String sort = "Date";
    /**
     * Label of the current filter; "All Books" shows everything, and any other choice shows only
     * downloaded books.
     */
    private String show = "All Books";
    
    /**
     * Wrapping the map as unmodifiable keeps the label-to-column table fixed after class setup.
     */
    private static Map<String, String> createMap() {
        Map<String, String> result = new HashMap<String, String>();
        result.put("Author", SORT_AUTHOR);
        result.put("Title", SORT_TITLE);
        result.put("Date", SORT_DATE);
        return Collections.unmodifiableMap(result);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.library_view);
        
        /*
         * sets up starting activity and data structures select
         * user's arrangement of books (default arrangement is by
         * recent access date) builds library from database launch GetLibrary request to
         * CBD Webservice
         */
        prefs = getSharedPreferences("CBDReader",Context.MODE_PRIVATE);
        // Library reads and merges books in the database for this activity.
        library = new Library(this);
        
        application = (CBDReader)getApplication();
        // On SQLException the three DAO fields stay null; bookmarks, positions, notes and parts
        // are all stored through them.
        try {
        	partDao = application.dbh.getPartDao();
        	positionDao = application.dbh.getPositionDao();
        	noteDao = application.dbh.getNoteDao();
        } catch (SQLException e) {}
        
        // The pull starts at the top only; setupLoadMoreBooks switches it to both directions when
        // more pages exist on the server.
        mSwipyRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyrefreshlayout);
        mSwipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
        mSwipyRefreshLayout.setColorSchemeResources(R.color.AquaGreen, R.color.AquaGreenLight,R.color.AquaGreenLighter);
        mSwipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener(){

			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				mSwipyRefreshLayout.setRefreshing(true);
				// A pull from the top asks only for changes, and a pull from the bottom fetches
				// the next page of the full library.
				if(direction == SwipyRefreshLayoutDirection.TOP) {
					getLibraryData(UPDATE);
				} else if(direction == SwipyRefreshLayoutDirection.BOTTOM) {
					getLibraryData(FULL);
				}
			}
        });
        
        
        // A list retained across a configuration change is reused, so no database reload or sync
        // runs; an empty retained list counts as no list.
        @SuppressWarnings("unchecked")
		ArrayList<Book> savedData = (ArrayList<Book>) getLastNonConfigurationInstance();
        if (savedData != null && savedData.size() > 0) 
        {
            books = savedData;
        } 
        else 
        {
            buildLibrary(false);
            // An empty local library needs the full listing, while an existing one only needs
            // changes.
            CBDReaderWebRequestType type = books.size() == 0 ? FULL : UPDATE;
            getLibraryData(type);
        }
        
        registerForContextMenu(getListView());
        
        // The adapter receives the same list object, and later rebuilds hand it the new list
        // through updateBooks.
        libraryAdapter = new LibraryListAdapter(this, books);
        setListAdapter(libraryAdapter);
        
        // prevents downloads while a download or a library sync is in progress
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
                // A download and a sync both write the book list, so taps are refused and the user
                // is told which one is running.
                if (downloadInProgress || syncInProgress) {
                	String message = downloadInProgress ? "Download in Progress" : "Library syncing";
                	Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                } else {
                    Book book = books.get(position);
                    // A book opens only when every part is stored and its version is not "0". For
                    // example, 10 parts with 10 loaded opens the reader, while 10 parts with 3
                    // loaded goes to downloadBook, which resumes at part 4.
                    if (book.numberOfParts == book.numberOfLoadedParts && !book.version.equals("0")) {
                        EbookImages.decryptImagesForBook(book.bookId);
                        launchReadingView(book);
                    } else if (book.version.equals("0")) {
                    	String message = "This book is a Preorder and not yet available.";
                    	if (book.accessibilityMessage != null) {
                    		message = book.accessibilityMessage;
                    	}
                    	Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show(); 
                    } else {
                        downloadBook(position);
                    }
                }
            }
        });
        
        // Set layout margins if its a Kindle Fire
        if (isKindleFire()) {
        	// On the matched devices the refresh layout gets a 10-pixel bottom margin, and the
        	// update check runs during start-up.
        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        	params.setMargins(0, 0, 0, 10);
        	mSwipyRefreshLayout.setLayoutParams(params);
        	checkForUpdates();
        }
        
        if (IS_PROGRESSIVE_LIBRARY_LOADING_ENABLED) {
            setupLoadMoreBooks(getListView());
        }
        
        // Sets drawerLayout and menuList, which onPrepareOptionsMenu needs, so this call has to
        // happen during creation.
        setupDrawerMenu();
    }
    
    public void onResume() {
        // While a download or sync is running, the list is left as it is, so the row of the book
        // in progress keeps its state.
        if (!downloadInProgress && !syncInProgress) {
        	buildLibrary(true);
        
            // try to refresh if it has been more than 30 min
            // since the last library update
            Long currentTime = new Date().getTime();
            // Using the current time as the default makes the elapsed time 0 when no update has
            // ever been stored, so this check alone starts no sync.
            Long updateTime = prefs.getLong("lastupdate", currentTime);
            ELAPSEDTIME = (currentTime - updateTime);
            // Thirty minutes is 1,800,000 ms; for example, a last update 31 minutes ago gives
            // 1,860,000 and starts a sync.
            if (ELAPSEDTIME > (1000 * 60 * 30)) {
            	CBDReaderWebRequestType type = books.size() == 0 ? FULL : UPDATE;
            	getLibraryData(type);
            }
            
            if (IS_PROGRESSIVE_LIBRARY_LOADING_ENABLED) {
            	setupLoadMoreBooks(getListView());
            }
        }
        
        super.onResume();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Each time the options menu is prepared, the drawer toggles between open and closed.
    	if (drawerLayout.isDrawerOpen(menuList)) {
    		drawerLayout.closeDrawer(menuList);
    	} else {
    		drawerLayout.openDrawer(menuList);
    	}
        invalidateOptionsMenu();
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Takes a column name rather than a label; any value other than the title or author column
     * falls back to sorting by date.
     */
    public void sortByType(String sort) {
        if (sort.equals(SORT_TITLE)) {
            sortBooksByTitle();
        } else if (sort.equals(SORT_AUTHOR)) {
            sortBooksByAuthor();
        } else {
            sortBooksByDate();
        }
    }
    
    /**
     * Sorts the shared list in place and ignores letter case, so the caller still has to refresh
     * the adapter.
     */
    public void sortBooksByTitle() {
        Collections.sort(books, new Comparator<Book>() {
            public int compare(Book p1, Book p2) {
                return p1.title.compareToIgnoreCase(p2.title);
            }
        });
    }
    
    public void sortBooksByAuthor() {
        Collections.sort(books, new Comparator<Book>() {
            public int compare(Book p1, Book p2) {
                return p1.author.compareToIgnoreCase(p2.author);
            }
        });
    }
    
    public void sortBooksByDate() {
        Collections.sort(books, new Comparator<Book>() {
            public int compare(Book p1, Book p2) {
                // Multiplying by -1 reverses the order, so a book opened today comes before one
                // opened last week.
                return p1.lastAccessed.compareTo(p2.lastAccessed) * -1;
            }
        });
    }
    
    /**
     * Keeps only books whose parts are all stored and whose version is not "0". If none qualify,
     * the current list stays and a toast explains why.
     */
    public void getOnlyDownloadedBooks() {
    	ArrayList<Book> temp = new ArrayList<Book>();
    	for (Book book : books) {
            if (book.numberOfLoadedParts == book.numberOfParts && !book.version.equals("0")) {
                temp.add(book);
            }
        }
    	if (temp.size() > 0) {
    		books = temp;
    	} else {
			Toast.makeText(this, "You don't have any downloaded books yet.", Toast.LENGTH_SHORT).show();
		}
    	// The footer is re-evaluated against the new list size before the adapter receives the
    	// list.
    	setupLoadMoreBooks(getListView());
    	libraryAdapter.updateBooks(books);
        libraryAdapter.notifyDataSetChanged();
    }
        
    /**
     * Runs on the worker thread started by getLibraryData. Setting syncInProgress first blocks
     * taps and further syncs until the response handler or cancelSync clears it.
     */
    public void executeGetLibraryWebServiceRequest(CBDReaderWebRequestType type) {
        syncInProgress = true;
        // "none" is sent when no device token has been stored.
        String deviceToken = prefs.getString("deviceToken","none");
        CBDWebServiceRequest request = new CBDWebServiceRequest(type,this);
    
        // start spinner on UI thread
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                startSpinner();
                // The empty-list view is hidden during a sync, and a first-time user sees the
                // syncing text in the title instead.
                findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);
                if (books != null && books.size() == 0) {
                	((TextView) findViewById(R.id.library_title)).setText("Syncing Library...");
                }
            }
        });
        
        try {
        	request.executePendingWebServiceRequests();
            // The device token is the single path argument of the library request.
            request.requiredArguments = new String[1];
            request.requiredArguments[0] = deviceToken;
            request.parameters.put("reading_mode","offline");
            request.parameters.put("client_type","mobile");
            // Paging parameters go only with FULL requests; UPDATE requests send mode=update and
            // no offset.
            if (type.equals(UPDATE)) {
            	request.parameters.put("mode","update");
            } else if (type.equals(FULL) && IS_PROGRESSIVE_LIBRARY_LOADING_ENABLED) {
            	// Paging continues from what is already listed. With 50 books shown, the request
            	// asks for records from offset 50 onward, 25 at a time (recordsPerPage).
            	request.parameters.put("offset",books.size() + "");
            	request.parameters.put("records_per_page",recordsPerPage + "");
            	request.parameters.put("paginate","1");
            }
            // Any exception while building or sending the request is swallowed, and syncInProgress
            // is then left set.
            request.execute();
        } catch(Exception e) { }
    }
    
    
    /**
     * Sent after each successful library merge that leaves books listed; its response removes
     * books the server reports as inactive.
     */
    public void executeGetInactivesWebServiceRequest() {
	    String deviceToken = prefs.getString("deviceToken","none");    
	    CBDWebServiceRequest request = new CBDWebServiceRequest(CBDReaderWebRequestType.GET_INACTIVES,this);
	    try {
	        request.requiredArguments = new String[1];
	        request.requiredArguments[0] = deviceToken;
	        request.execute();
	    } catch(Exception e) {}
	}
    
    /**
     * Sent once per download, on its own thread, after the first part arrives; it needs
     * bookBeingDownloaded and the stored session token.
     */
    public void executeGetMetadataWebserviceRequest(){
    	CBDWebServiceRequest tocRequest = new CBDWebServiceRequest(CBDReaderWebRequestType.GET_EBOOK_METADATA, this);
    	tocRequest.requiredArguments = new String[1];
    	tocRequest.requiredArguments[0] = bookBeingDownloaded.bookId;
    	tocRequest.parameters.put("s", prefs.getString("sessionToken", null));
    	tocRequest.execute();
    }
    
    /**
     * Called after the first part arrives and again after the last part if no CSS came;
     * processGetCSSWebServiceRequest stores the result on the book.
     */
    public void executeGetCSSWebserviceRequest(){
    	CBDWebServiceRequest cssRequest = new CBDWebServiceRequest(CBDReaderWebRequestType.GET_CSS_ITEM, this);
    	cssRequest.requiredArguments = new String[1];
    	cssRequest.requiredArguments[0] = bookBeingDownloaded.bookId;
    	cssRequest.parameters.put("s", prefs.getString("sessionToken", null));
    	
    	cssRequest.execute();
    }
    
    /**
     * Requests part partId of bookBeingDownloaded, logging in again first when the session is
     * older than SESSION_TIMEOUT.
     */
    public void executeGetXHTMLItemWebServiceRequest(int partId) {
        String sessionToken = prefs.getString("sessionToken",null);
        // user session -- 20 minutes
        long timeAtLogin = prefs.getLong("timeAtLogin",-1);
        
        Time now = new Time();
        now.setToNow();
        long currentTime = now.toMillis(false);
        // With no stored login time, timeAtLogin is -1 and the difference is always larger than
        // the timeout. A login 21 minutes ago gives 1,260,000 > 1,200,000, so the request waits
        // for a new login, and processLoginWebServiceRequest then requests the same next part.
        if (SESSION_TIMEOUT < (currentTime - timeAtLogin)) {
            executeLoginWebServiceRequest(null, sessionToken);
        } else {  
            CBDWebServiceRequest request = new CBDWebServiceRequest(CBDReaderWebRequestType.GET_XHTML_ITEM,this);
            // The part number is passed through StringEncoder before it becomes the second path
            // argument after the book id.
            String encodedId = StringEncoder.encode(Integer.toString(partId));
            // sets the required arguments for the request
            request.requiredArguments = new String[2];
            request.requiredArguments[0] = bookBeingDownloaded.bookId;
            request.requiredArguments[1] = encodedId;
            request.parameters.put("s", sessionToken);
            request.parameters.put("client_type", "mobile");
            request.parameters.put("is_repeated_image_suppression_enabled", "1");
            
            request.execute();
        }
    }
    
    // method for executing webservice request for the repeated images
    public void executeGetRepeatedImagesWebServiceRequest() {
    	// Sent once per download after the first part; processGetRepeatedImagesWebServiceRequest
    	// saves the returned images under the book id.
    	String sessionToken = prefs.getString("sessionToken", null);
    	CBDWebServiceRequest request = new CBDWebServiceRequest(CBDReaderWebRequestType.GET_REPEATED_IMAGES, this);
    	request.requiredArguments = new String[1];
    	request.requiredArguments[0] = bookBeingDownloaded.bookId;
    	request.parameters.put("s", sessionToken);
    	
    	request.execute();
    }
    
    /**
     * With no password, the login reuses the stored session token ("" when null); with a password
     * from the prompt, it logs in with that instead.
     */
    public void executeLoginWebServiceRequest(String password, String sessionToken) {
        CBDWebServiceRequest request = new CBDWebServiceRequest(CBDReaderWebRequestType.LOGIN,this);
        request.parameters.put("email", prefs.getString("email", null));
        if (password == null) {
        	sessionToken = sessionToken != null ? sessionToken : "";
            request.parameters.put("sessiontoken", sessionToken);
        } else {
            request.parameters.put("password",password);
        }
        request.execute();
    }
    
    /**
     * Bookmarks for bookBeingDownloaded on this device, requested once after the first part is
     * stored.
     */
    public void executeGetBookmarksWebServiceRequest() {
    	String deviceToken = prefs.getString("deviceToken", "none");
    	CBDWebServiceRequest request = new CBDWebServiceRequest(CBDReaderWebRequestType.GET_BOOKMARKS, this);
    	request.requiredArguments = new String[2];
    	request.requiredArguments[0] = bookBeingDownloaded.bookId;
    	request.requiredArguments[1] = deviceToken;
    	
    	request.execute();
    }
    
    /**
     * Current reading position for bookBeingDownloaded on this device, requested once after the
     * first part is stored.
     */
    public void executeGetCurrentPositionWebServiceRequest() {
    	String deviceToken = prefs.getString("deviceToken", "none");
    	CBDWebServiceRequest request = new CBDWebServiceRequest(CBDReaderWebRequestType.GET_CURRENT_POSITION, this);
    	request.requiredArguments = new String[2];
    	request.requiredArguments[0] = bookBeingDownloaded.bookId;
    	request.requiredArguments[1] = deviceToken;
    	
    	request.execute();
    }
    
    /**
     * Synchronized because two CSS responses can arrive on different threads, one from the first
     * part and one from the retry after the last part.
     */
    public synchronized void processGetCSSWebServiceRequest(JSONObject response){
    	String css = "";
    	try {
			// Only the content of the first item is used; if it is missing, css stays "" and the
			// book is left unchanged.
			css = ((JSONObject) response.getJSONArray("items").get(0)).getString("content");
		} catch (JSONException e) {
		}
    	if (css != null && !css.equals("") && bookBeingDownloaded != null){
    		bookBeingDownloaded.css = css;
    		// retryCSS is only set after the last part arrived without CSS. In that case the first
    		// CSS response to arrive completes the download on the UI thread, once.
    		if (retryCSS){
    			retryCSS = false;
    			runOnUiThread(new Runnable(){
    	    		public void run() {
    	    			bookFinishedDownloading();
    	    		}
    	    	});
    		}
    	}
    }
    
    /**
     * If the response has no repeated_images array, nothing is saved; errors while saving are
     * ignored.
     */
    public void processGetRepeatedImagesWebServiceRequest(JSONObject response) {
    	JSONArray imageData = null;
    	
    	try {
    		imageData = response.getJSONArray("repeated_images");
    	} catch (JSONException e) {
    		
    	}
    	
    	if (imageData != null) {
    		try {
				EbookImages.saveImages(bookBeingDownloaded.bookId, imageData, this);
			} catch (Exception e) {

			}
    	}
    }
    
    /**
     * Merges a library page or update into the database, rebuilds the list on the UI thread,
     * clears the sync flag and records the update time.
     */
    public void processGetLibraryWebServiceRequest(JSONObject response, CBDReaderWebRequestType type) {
        JSONArray bookData = null;
        boolean isProgressiveLoad = false;
        
        
        try {
        	bookData = response.getJSONArray("entries");
        	if (IS_PROGRESSIVE_LIBRARY_LOADING_ENABLED) {
        		// total_records feeds setupLoadMoreBooks, and a paginate key in the response tells
        		// the merge whether this page extends the list or is a sync.
        		totalRecords = response.getInt("total_records");
                // used to determine if this is a loadMoreBooks or a sync
        		isProgressiveLoad = response.has("paginate");
        	}
        } catch(JSONException e) {

        }

        // merge the library data
        // add new books and update existing with new data
        try {
            // If the merge throws, the sync is cancelled on the UI thread, but the rebuild below
            // still runs.
            library.mergeBooks(bookData,type, isProgressiveLoad);
        } catch(Exception e) {
            runOnUiThread(new Runnable() {
                    public void run() {
                        cancelSync();
                    }
                });
        }
        
        // rebuild library on the UI thread
        this.runOnUiThread(new Runnable() {
                public void run() {
                    // The adapter is refreshed only when no download is running; the books field
                    // is reloaded in either case.
                    buildLibrary(!downloadInProgress);
                    stopSpinner();
                    ((TextView) findViewById(R.id.library_title)).setText("Library");
                }
            });
        
        // Cleared on the worker thread right away, so new taps are accepted even before the posted
        // rebuild has run.
        syncInProgress = false;
        
        // update the lastupdate date in preferences
        SharedPreferences.Editor editor = prefs.edit();
        // onResume reads this timestamp for its 30-minute resync check.
        editor.putLong("lastupdate", new Date().getTime());
        editor.commit();
        if (books.size() > 0) {
        	executeGetInactivesWebServiceRequest();
        }
        
    }
    
    /**
     * Collects the listed books that match the server's inactive entries and removes them from the
     * list and adapter only; the database is left untouched.
     */
    public void processGetInactivesWebServiceRequest(JSONObject response) {
    	try {
    		JSONArray inactiveBooks = response.getJSONArray("entries");
    		if (inactiveBooks.length() > 0) {
    			boolean foundInactive = false;
    			final ArrayList<Book> inactiveListed = new ArrayList<Book>();
    			for (int i = 0; i < inactiveBooks.length(); i++) {
    				JSONObject entry = (JSONObject) inactiveBooks.get(i);
    				Book inactiveBook = new Book();
    				inactiveBook.load(entry);
    				// Matching uses Book.equals. Removal affects only the in-memory list and its
    				// adapter, on the UI thread.
    				if (books.contains(inactiveBook)) {
    					inactiveListed.add(inactiveBook);
    					foundInactive = true;
    				}
    			}
    			if (foundInactive) {
    				runOnUiThread(new Runnable() {
    					public void run() {
    						books.removeAll(inactiveListed);
    						libraryAdapter.updateBooks(books);
    						libraryAdapter.notifyDataSetChanged();
    					}
    				});
    		    }
    		}
    		
    	} catch (JSONException e) {}
    }
    
    
    
    /**
     * Stores one downloaded part, advances the counters and chains the next request, so parts
     * arrive strictly in order.
     */
    public void processGetHTMLWebServiceRequest(JSONObject responseJSON) {
    	// if this request is the first part we create two requests to 
    	// retrieve the book meta data and the style information concurrently with the parts requests
    	
        try {
            // Part.load fills the part from the response before it is written through partDao.
            Part item = new Part();
            item.load(responseJSON);
            // save this item in the Ormlite database
            partDao.create(item);
            
        } catch(Exception e) {
            // A part that can't be read or stored fails the download as a failed part request
            // does, so it is not counted as loaded.
            runOnUiThread(new Runnable(){
                public void run() {
                    Toast.makeText(getApplicationContext(), "There was a problem during your download. Please try again.", Toast.LENGTH_LONG).show();
                    cancelDownload();
                }
            });
            return;
        }
        
        // continues with rest of code to process importing
        if (downloadInProgress && bookBeingDownloaded != null) {
            // Integer division: with 8 parts each part adds 100/8 = 12, so eight parts add up to
            // 96.
            progressStatus += (100/bookBeingDownloaded.numberOfParts);
            bookBeingDownloaded.numberOfLoadedParts = bookBeingDownloaded.numberOfLoadedParts + 1;
            
            // only want to kick off when part 1 is downloaded
            if (bookBeingDownloaded.numberOfLoadedParts == 1) {
            	executeGetRepeatedImagesWebServiceRequest();
            	executeGetBookmarksWebServiceRequest();
                executeGetCurrentPositionWebServiceRequest();
            	Thread thread = new Thread(new Runnable(){
                    public void run() {
                    	executeGetMetadataWebserviceRequest();
                    }
                });
                thread.start();
                
            	thread = new Thread(new Runnable(){
                    public void run() {
                    	executeGetCSSWebserviceRequest();
                    }
                });
                thread.start();
            }

            // check if download is not finished
            if (bookBeingDownloaded.numberOfLoadedParts != bookBeingDownloaded.numberOfParts) {
                // creates a new thread to download the next part
                Thread thread = new Thread(new Runnable(){
                        public void run() {
                            executeGetXHTMLItemWebServiceRequest(bookBeingDownloaded.numberOfLoadedParts + 1);
                        }
                    });
                thread.start();
                try {
                    this.runOnUiThread(new Runnable() {
                            public void run() {
                                // The row's bar belongs to the UI thread, so it is fetched here.
                                progressBar = libraryAdapter.getProgressBar();
                                // The bar is set to one more than the loaded count, and the text
                                // shows the percentage: 3 of 8 loaded gives 37%.
                                progressBar.setProgress(bookBeingDownloaded.numberOfLoadedParts + 1);
                                libraryAdapter.updatePercentText(((int)(((float)bookBeingDownloaded.numberOfLoadedParts / (float)bookBeingDownloaded.numberOfParts) * 100)) + "%");
                            }
                        }); 
                } catch ( Exception e){}
            } else {
            	// The last part is stored. The download finishes only once CSS is present;
            	// otherwise CSS is requested again and retryCSS lets that response finish the
            	// download.
            	if (bookBeingDownloaded.css != null){
	            	this.runOnUiThread(new Runnable(){
		        		public void run() {
		        			bookFinishedDownloading();
		        		}
		        	});
            	}
            	else{
            		retryCSS = true;
            		executeGetCSSWebserviceRequest();
            	}
            }
        }
    }
    
    /**
     * Keeps the stored token when the response has no session_token, records the login time for
     * the session check, then requests the part that was waiting for the login.
     */
    public void processLoginWebServiceRequest(JSONObject responseJSON) {
        String sessionToken = prefs.getString("sessionToken", null);
        try{
            sessionToken = responseJSON.getString("session_token");
        }catch(Exception e){}
        
        SharedPreferences.Editor editor = prefs.edit(); 
        editor.putString("sessionToken",sessionToken);
        Time now = new Time();
        now.setToNow();
        long timeAtLogin = now.toMillis(true);
        editor.putLong("timeAtLogin",timeAtLogin);
        editor.commit();
        
        Thread thread = new Thread(new Runnable(){
            public void run() {
                executeGetXHTMLItemWebServiceRequest(bookBeingDownloaded.numberOfLoadedParts + 1);
            }
        });
        thread.start();
    }
    
    /**
     * Passes each TOC entry, and any Bible book entries, to the model's load method together with
     * the book and its DAOs; any error stops the loop and is ignored.
     */
    private void processGetEbookMetadataWebServiceRequest(JSONObject responseJSON){	
    	try{
        	Book book = bookBeingDownloaded;
        	//SAVING TOCELEMENTS
            Dao<TocElement,Integer> tocElementDao = application.dbh.getTocElementDao();
            JSONArray tocArray = new JSONArray(responseJSON.getString("toc_elements"));
            for (int i = 0; i < tocArray.length(); i++) {
                TocElement tocElement = new TocElement();
                tocElement.load(tocArray.getJSONObject(i),book, tocElementDao);
            }
            
            //SAVING BIBLEBOOKS AND BIBLECHAPTERS IF THEY EXIST
            if(!responseJSON.isNull("bible_reference_elements")){
            	Dao<BibleBook, Integer> bibleBookDao = application.dbh.getBibleBookDao();
            	Dao<BibleChapter, Integer> bibleChapterDao = null;
            	JSONArray bibleBookArray = new JSONArray(responseJSON.getJSONObject("bible_reference_elements").getString("books"));
            	for(int i = 0; i < bibleBookArray.length(); i++){
            		BibleBook bibleBook = new BibleBook();
            		// The chapter DAO is fetched only once a book with chapters appears, so
            		// earlier books without chapters receive null.
            		if (bibleBookArray.getJSONObject(i).getInt("chapter_count") > 0){
            			bibleChapterDao = application.dbh.getBibleChapterDao();
            		}
            		bibleBook.load(bibleBookArray.getJSONObject(i), book, bibleBookDao, bibleChapterDao);
            	}
            }
        } catch(Exception e){}
    }
    
    /**
     * Stores each bookmark, plus a Note when it carries a note id and text. The list is set on the
     * book only if every entry succeeds, because an exception skips that assignment.
     */
    private void processGetBookmarksWebServiceRequest(JSONObject responseJSON) {
    	ArrayList<Position> bookmarks = new ArrayList<Position>();
    	try {
    		JSONArray bookmarkData = responseJSON.getJSONArray("items");
    		for (int i = 0; i < bookmarkData.length(); i++) {
    			//PARSING BOOKMARKS AND STORING THEM IN DB
    			Position bookmark = new Position();
    			bookmark.load((JSONObject)bookmarkData.get(i),"bookmark");
    			bookmark.book = bookBeingDownloaded;
    			positionDao.create(bookmark);
    			
    			//CREATING A NOTE FOR A BOOKMARK IF NECESSARY
    			if(bookmark.noteId != 0 && ((JSONObject)bookmarkData.get(i)).has("note")){
    				String text = ((JSONObject)bookmarkData.get(i)).getString("note");
    				Note newNote = new Note();
    				newNote.load(bookmark.id, bookmark.noteId, text);
    				noteDao.create(newNote);
    			}
    			
    			//ADDING BOOKMARK TO BOOKMARK ARRAY
    			bookmarks.add(bookmark);
    		}
    		// Replaces the book's positions with the bookmarks downloaded now.
    		bookBeingDownloaded.positions = bookmarks;
    	}catch(Exception e){}
    }
    
    /**
     * Stores the server's current position through positionDao; it is not attached to the book in
     * memory, and parse or database errors are ignored.
     */
    private void processGetCurrentPositionWebServiceRequest(JSONObject responseJSON) {
    	try {
    		JSONObject currentPositionData = responseJSON.getJSONObject("item");
        	
    		//CREATING AND POPULATING THE CURRENT POSITION OBJECT
        	Position current = new Position();
    		current.load(currentPositionData,"current");
    		
    		//STORES THE CURRENT POSITION IN THE DATABASE
    		positionDao.create(current);
    	}catch(Exception e){}
    }
        
    @Override
    public void didHearBackFromWebServiceRequest(JSONObject response, CBDReaderWebRequestType requestType, final String error) {
        Boolean isRequestSuccessful = false;
        Boolean isUserBlocked = false;
        String cdmErrorMessage = "";
        
        if (error == null) {
	        try {
	            if (response != null && response.isNull("status") == false &&
	                    response.getString("status").equals("success")) {
	                isRequestSuccessful = true;
	            } else if (response != null && !response.isNull("status") && response.getString("status").equals(CDM_STATUS)) {
	            	isUserBlocked = true;
	            	cdmErrorMessage = response.getString("message");
	            }
	        } catch(JSONException e) {

	        }
	        
	        // on success process the downloaded eBook
	        if (requestType == CBDReaderWebRequestType.GET_LIBRARY || 
	                requestType == CBDReaderWebRequestType.GET_UPDATE) {
	            if (isRequestSuccessful) {
	                processGetLibraryWebServiceRequest(response, requestType);
	            } else if (isUserBlocked) {
	            	final String errorMessage = cdmErrorMessage;
	            	runOnUiThread(new Runnable(){    	
		    			public void run() {
		    				Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
		    				cancelSync();
		    				application.unRegister(LibraryController.this, mSwipyRefreshLayout);
		    			}	
		    		});
	            }
	        } else if (requestType == CBDReaderWebRequestType.GET_XHTML_ITEM) {
	            if (isRequestSuccessful) {
	                processGetHTMLWebServiceRequest(response);	
	            } else if (isUserBlocked) {
	            	final String errorMessage = cdmErrorMessage;
	            	runOnUiThread(new Runnable(){    	
		    			public void run() {
		    				Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
		    				cancelDownload();
		    				application.unRegister(LibraryController.this, mSwipyRefreshLayout);
		    			}	
		    		});
	            } else {
	            	runOnUiThread(new Runnable(){    	
		    			public void run() {
		    				Toast.makeText(getApplicationContext(), "There was a problem during your download. Please try again.", Toast.LENGTH_LONG).show();
		    				cancelDownload();
		    			}	
		    		});
	            }
	        } else if (requestType == CBDReaderWebRequestType.GET_EBOOK_METADATA){
	        	if(isRequestSuccessful){
	        		processGetEbookMetadataWebServiceRequest(response);
	        	}
	        } else if (requestType == CBDReaderWebRequestType.GET_REPEATED_IMAGES) {
	        	if (isRequestSuccessful) {
	        		processGetRepeatedImagesWebServiceRequest(response);
	        	}
	        } else if (requestType == CBDReaderWebRequestType.GET_CSS_ITEM){
	        	if(isRequestSuccessful){
	        		processGetCSSWebServiceRequest(response);
	        	}
	        } else if (requestType == CBDReaderWebRequestType.LOGIN) {
                if (isRequestSuccessful) {
                    processLoginWebServiceRequest(response);
                } else {
                    launchAlertPrompt("Enter CBD Password");
                }
            } else if (requestType == CBDReaderWebRequestType.GET_BOOKMARKS) {
            	processGetBookmarksWebServiceRequest(response);
            } else if (requestType == CBDReaderWebRequestType.GET_CURRENT_POSITION) {
            	processGetCurrentPositionWebServiceRequest(response);
            } else if (requestType == CBDReaderWebRequestType.GET_INACTIVES) {
            	processGetInactivesWebServiceRequest(response);
            }
        } else {
        	// error is final so the posted runnable can show the transport error message.
        	runOnUiThread(new Runnable(){    	
    			public void run() {
    				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
  			
    			}	
    		});

        	// A failed part request ends the download on the UI thread.
        	if (downloadInProgress && requestType == CBDReaderWebRequestType.GET_XHTML_ITEM) {
        		runOnUiThread(new Runnable(){    	
	    			public void run() {
	    				cancelDownload();
	    			}	
	    		});
            }
        	if (syncInProgress && requestType == CBDReaderWebRequestType.GET_LIBRARY || requestType == CBDReaderWebRequestType.GET_UPDATE) {
	    		runOnUiThread(new Runnable(){    	
	    			public void run() {
	    				cancelSync();
	    			}	
	    		});
            }
        }
    }
    
    /**
     * Ignored silently while a sync runs and refused with a toast during a download; otherwise the
     * request runs off the UI thread.
     */
    private void getLibraryData(final CBDReaderWebRequestType type) {
        if (!downloadInProgress && !syncInProgress) {
            if (type == FULL) {
	            Thread thread = new Thread(new Runnable(){
	                public void run() {
	                    executeGetLibraryWebServiceRequest(FULL);
	                }
	            });
	            thread.start();
            } else {
            	Thread thread = new Thread(new Runnable(){
	                public void run() {
	                    executeGetLibraryWebServiceRequest(UPDATE);
	                }
	            });
	            thread.start();
            }
        } else if (downloadInProgress) {
            Toast.makeText(getApplicationContext(), "Download in Progress.", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * View-taking overload for a layout click handler; it always asks for the full library.
     */
    public void getLibraryData(View v) {
        getLibraryData(FULL);
    }
    
    public void launchFreeBooks() {
        Intent freeBook = new Intent(this,FreeBookController.class);
        startActivity(freeBook);
    }
    
    public void launchReadingView(Book book) {
        // A book without CSS is not opened. Otherwise it becomes the application's current book,
        // and its id is saved before the reader starts.
        if (book.css != null) {
        	Intent reading = new Intent(this,ReadingController.class);
            reading.putExtra("from", ProcessIntentRequestType.LIBRARY);
            application.setCurrentBook(book);
            
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("currentBookId",book.bookId);
            editor.commit();
            
            startActivity(reading);
        } else {
        	Toast.makeText(getApplicationContext(), "There seems to be a problem with the content of this book. Please archive and download again.", Toast.LENGTH_LONG).show();
        }
    }
    
    /*
     * called when a book is pressed; blocks other library
     * touch/click events while downloading and executes the
     * getXHTMLItemWebService request for the next part
     * on its own thread
     */
    public void downloadBook(int position) {
    	// Locks the list and the swipe refresh, marks the row as downloading, and resumes from the
    	// first missing part. For example, 3 of 10 parts loaded requests part 4.
    	downloadInProgress = true;
    	mSwipyRefreshLayout.setEnabled(false);
        bookBeingDownloaded = books.get(position);
        progressStatus = bookBeingDownloaded.numberOfLoadedParts;
        books.get(position).isBeingDownloaded = true;
        libraryAdapter.updateBooks(books);
        libraryAdapter.notifyDataSetChanged();
        Thread thread = new Thread(new Runnable(){
                public void run() {
                    executeGetXHTMLItemWebServiceRequest(bookBeingDownloaded.numberOfLoadedParts + 1);
                }
            });
        thread.start();
    }
    
    /**
     * Saves the partial loaded count to the database so a later tap resumes there, and always
     * clears the current download and its bar.
     */
    public void cancelDownload() {
        if (downloadInProgress && bookBeingDownloaded != null) {
            downloadInProgress = false;
            bookBeingDownloaded.isBeingDownloaded = false;
            progressStatus = 0;
            try{
	            Dao<Book, String> bookDao = application.dbh.getBookDao();
	            bookDao.update(bookBeingDownloaded);
            } catch (SQLException e){}
        }
        bookBeingDownloaded = null;
        progressBar = null;
        
        libraryAdapter.updateBooks(books);
        libraryAdapter.notifyDataSetChanged();
    }
    
    /**
     * Clears the sync flag and stops the spinner; it does not undo any merge already done.
     */
    public void cancelSync() {
        syncInProgress = false;
        stopSpinner();
    }
    
    /*
     * reloads the books from the database in the current sort
     * order and, if asked, refreshes the list adapter
     */
    public void buildLibrary(Boolean updateAdapter) {
        try {
            books = library.fetchBooks(SORT_OPTIONS.get(sort));  
        } catch(SQLException e) { 
        }
        
        if (updateAdapter) {
        	// The footer is re-checked against the new list before the adapter receives it.
        	setupLoadMoreBooks(getListView());
        	libraryAdapter.updateBooks(books);
            libraryAdapter.notifyDataSetChanged();
        }
        // A refresh started by a pull is stopped once the list is rebuilt, posted so it runs on
        // the UI thread.
        if (mSwipyRefreshLayout.isRefreshing()) {
        	runOnUiThread(new Runnable(){   
    			public void run() {
    				mSwipyRefreshLayout.setRefreshing(false);
    			}    			
    		});
        }
    }
    
    /**
     * Request code 1 is the one onActivityResult handles, and a colon is added to the prompt text.
     */
    public void launchAlertPrompt(String message) {
        Intent alert = new Intent(this,AlertPrompt.class);
        alert.putExtra("value", message +  ":");
        startActivityForResult(alert,1);
    }
    
    /**
     * Runs on the UI thread when the last part and the CSS are both present. It marks the book as
     * just read, saves it, moves it to the top of the list and unlocks the list and the swipe
     * refresh.
     */
    public void bookFinishedDownloading() {	
    	retryCSS = false;
    	bookBeingDownloaded.isBeingDownloaded = false;
        bookBeingDownloaded.lastAccessed = new Date(System.currentTimeMillis());
        try{
	        Dao<Book, String> bookDao = application.dbh.getBookDao();
	        bookDao.update(bookBeingDownloaded);
        }catch (SQLException e){}
        
        Book top = bookBeingDownloaded;
        // Remove, then insert at index 0, so the finished book shows first until the next sorted
        // rebuild.
        books.remove(bookBeingDownloaded);
        books.add(0,top);
        bookBeingDownloaded = null;
        downloadInProgress = false;
        progressBar = null;
        
        libraryAdapter.updateBooks(books);
        libraryAdapter.notifyDataSetChanged();
        getListView().setSelection(0);
        mSwipyRefreshLayout.setEnabled(true);
    }
    
    @SuppressWarnings({ "unchecked" , "unused"})
    @Override
    public Object onRetainNonConfigurationInstance() {
        // The current list is handed to the next instance after a configuration change; onCreate
        // reuses it when it is not empty.
        return books;
    }
    
    // handles the result of the password prompt
    @SuppressWarnings("unused")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // buttonType 1 means the user confirmed the password, which retries the login; any other
       // button cancels the waiting download. Exceptions, for example from missing data, are
       // ignored.
       switch (requestCode) {
          case 1: try {
		               String password = data.getStringExtra("value");
		               int buttonType = data.getIntExtra("buttonType", 0);
		               
		               if (buttonType == 1) {
		                   executeLoginWebServiceRequest(password, null);
		               } else {
		                   cancelDownload();
		               }
	              } catch(Exception e) {
                
                  }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    // starts the spinner
    public void startSpinner() {
    	mSwipyRefreshLayout.setRefreshing(true);
    }
    
    // stops the spinner
    public void stopSpinner() {
    	mSwipyRefreshLayout.setRefreshing(false);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu row position indexes the shared books list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Book book = books.get(info.position);
        // Offers archiving of stored books when no download runs, and the stop option for the row
        // of the book being downloaded.
        if (!downloadInProgress && (book.numberOfLoadedParts == book.numberOfParts || book.numberOfLoadedParts > 0)) {
            menu.setHeaderTitle("Manage Book");
            getMenuInflater().inflate(R.menu.library_book_menu, menu);
        } else if (bookBeingDownloaded != null && book.bookId.equals(bookBeingDownloaded.bookId)) {
            menu.setHeaderTitle("Manage Download");
            getMenuInflater().inflate(R.menu.library_download_menu, menu);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.archive_book:
                // The row id is passed as the list index of the book to archive.
                deleteBookParts((int)info.id);
                return true;
            case R.id.stop_download:
                cancelDownload();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
    
    /**
     * Opens the store's ebook page in the device's browser.
     */
    public void shopPressed(View v){
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.shop.example/ebooks?event=EBAND")); 
		startActivity(i);
	}
    
    public void demoPressed(View v){
        launchFreeBooks();
    }
    
    /**
     * Resets the book to zero loaded parts and empty CSS, saves it, then reloads the list. Stored
     * parts, TOC elements and Bible books and chapters are deleted on a background thread only if
     * the save succeeded.
     */
    public void deleteBookParts(int position) {
    	final Book book = books.get(position);
    	book.numberOfLoadedParts = 0;
    	book.css = "";
    	boolean goDelete = true;
    	
    	try {
    		Dao<Book, String> bookDao = application.dbh.getBookDao();
    		bookDao.update(book);
    	} catch (SQLException e) {
    		goDelete = false;
    	} 
    	buildLibrary(true);
    	
    	if (goDelete) {
    	   final Context controller = this; 
    	   Thread thread = new Thread(new Runnable(){
	            public void run() {
	                Part.deleteParts(controller,book.bookId);
	                TocElement.deleteTOCElements(controller,book.bookId);
	                BibleBook.deleteBibleBooks(controller, book.bookId);
	                BibleChapter.deleteBibleChapters(controller,book.bookId);
	            }
	        });
	        thread.start();
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        boolean returnValue = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back sends the task to the background instead of finishing this activity.
            moveTaskToBack(true);
            break;
        default:
            returnValue = super.onKeyDown(keyCode, event);
            break;
        }
        return returnValue;
    }
    
    public boolean isKindleFire() {
		boolean isKindleFire = false;
		
		// Both build strings are lowercased, so the substring match ignores letter case.
		if (android.os.Build.MANUFACTURER.toLowerCase().contains("amazon") && android.os.Build.MODEL.toLowerCase().contains("kindle")) {
		    isKindleFire = true;
		}
		return isKindleFire;
	}
    
    /**
     * Returns the installed versionCode, or 0 if the package lookup fails; checkForUpdates treats
     * 0 as unknown.
     */
    public int getAppVersion() {
    	int versionNumber = 0;
    	try {
    	    PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    	    versionNumber = pinfo.versionCode;
    	} catch (PackageManager.NameNotFoundException e) {}
		return versionNumber;
    }
    
    public void launchUpdateController(String downloadURL) {
		Intent update = new Intent(this, UpdateAppController.class);
		update.putExtra("downloadURL", downloadURL);
		startActivity(update);
	}
	
	/**
	 * The stored counter runs the check once every 11 calls: at 0 it queries the server and sets
	 * 10, and each later call subtracts 1 until it reaches 0 again. execute returns the response
	 * directly here, and a missing or bad response leaves latestVersion equal to the installed
	 * version, so no update page opens.
	 */
	public void checkForUpdates() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			SharedPreferences.Editor editor = prefs.edit();
			if (prefs.getInt("showedUpdatedPage", 0) == 0) {
				int version = getAppVersion();
				CBDWebServiceRequest versionRequest = new CBDWebServiceRequest(CBDReaderWebRequestType.GET_LATEST_VERSION, this);
				versionRequest.requiredArguments = new String[]{"android"};
				JSONObject result = versionRequest.execute();
				int latestVersion = version;
				String downloadURL = "";
				try {
					latestVersion = result.getInt("latest_version");
					downloadURL = result.getString("download_url");
				} catch (Exception e) {}
				editor.putInt("showedUpdatedPage", 10);
				// The update page opens only when the installed version is known and differs from
				// the server's latest.
				if (isKindleFire() && version > 0 && version != latestVersion) {
					launchUpdateController(downloadURL);
				}
			} else {				
				editor.putInt("showedUpdatedPage", prefs.getInt("showedUpdatedPage", 1) - 1);
			}
			editor.commit();
		}
	}
	
	public void setupLoadMoreBooks(ListView listView) {
		
		// The load-more footer and bottom pull appear only when the server reports more than one
		// page (over recordsPerPage, 25) and more records than are listed. For example, 60 total
		// with 50 listed keeps them; 60 with 60 listed removes them.
		if (totalRecords > recordsPerPage && totalRecords > books.size()) {
			// The footer is created and attached once; tapping it asks for the next page of the
			// full library, and the bottom pull is enabled alongside it.
			if (!hasFooter) {
				mSwipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
				loadMoreEbooks = new TextView(getBaseContext());
				loadMoreEbooks.setText(R.string.loadMoreEbooks);
				loadMoreEbooks.setTextColor(getResources().getColor(R.color.AquaGreen));
				loadMoreEbooks.setPadding(0, 50, 0, 50);
				loadMoreEbooks.setGravity(Gravity.CENTER);
				loadMoreEbooks.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view){
						getLibraryData(FULL);
					}
				});
				listView.addFooterView(loadMoreEbooks);
				hasFooter = true;
			}
		} else {
			// Otherwise the pull is limited to the top again and the footer is detached.
			mSwipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
			listView.removeFooterView(loadMoreEbooks);
			hasFooter = false;
		}
	}
	
    public void setupDrawerMenu() {
    	drawerLayout = (DrawerLayout) findViewById(R.id.library_drawer_layout);
    	menuList = (ListView) findViewById(R.id.library_menu_list);
		// Each drawer entry is a list of a label and an icon resource; clicks dispatch on the
		// label, so labels must match the switch cases below.
		ArrayList<ArrayList<Object>> menuItems = new ArrayList<ArrayList<Object>>();
		
		ArrayList<Object> sortMenuItem = new ArrayList<Object>();
		sortMenuItem.add("Sort");
		sortMenuItem.add(R.drawable.sort_icon);
		menuItems.add(sortMenuItem);
		
		ArrayList<Object> showMenuItem = new ArrayList<Object>();
		showMenuItem.add("Show");
		showMenuItem.add(R.drawable.show_icon);
		menuItems.add(showMenuItem);
		
		ArrayList<Object> settingsMenuItem = new ArrayList<Object>();
    	settingsMenuItem.add("Settings");
    	settingsMenuItem.add(R.drawable.settings_icon);
    	menuItems.add(settingsMenuItem);
    	
    	ArrayList<Object> syncMenuItem = new ArrayList<Object>();
    	syncMenuItem.add("Sync Library");
    	syncMenuItem.add(R.drawable.refresh_icon);
    	menuItems.add(syncMenuItem);
    	
    	ArrayList<Object> demoMenuItem = new ArrayList<Object>();
    	demoMenuItem.add("Demo eBooks");
    	demoMenuItem.add(R.drawable.toc_icon);
    	menuItems.add(demoMenuItem);
    	
    	ArrayList<Object> logoutMenuItem = new ArrayList<Object>();
    	logoutMenuItem.add("Logout");
    	logoutMenuItem.add(R.drawable.ic_power_settings_new_white);
    	menuItems.add(logoutMenuItem);
    	
    	final MenuListAdapter adapter = new MenuListAdapter(this, menuItems);
    	menuList.setAdapter(adapter);
    	menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The first element of the entry is its label, which selects the case.
				String item = (String) ((ArrayList<Object>) adapter.getItem(position)).get(0);
				switch(item) {
				case "Sort":
					AlertDialog.Builder sortDialog = new AlertDialog.Builder(LibraryController.this);
					final List<String> sortOptions = Arrays.asList(getResources().getStringArray(R.array.sort_options));
					// The sort_options array must hold the SORT_OPTIONS keys; a choice that is not
					// a key gives a null column name to sortByType.
					int sortSelected = sortOptions.indexOf(sort);
							sortDialog.setTitle("Sort By:")
							.setSingleChoiceItems(R.array.sort_options, sortSelected, new DialogInterface.OnClickListener() {  
								public void onClick(DialogInterface dialog, int item) {
										// Sorts the current list in memory without a database
										// reload, then refreshes the adapter.
										sort = sortOptions.get(item);
										sortByType(SORT_OPTIONS.get(sort));
										libraryAdapter.updateBooks(books);
				                        libraryAdapter.notifyDataSetChanged();
										dialog.dismiss();
									}							
							})
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
									public void onClick(DialogInterface dialog, int item) {
										dialog.dismiss();
									}  
							})  
							.show();  
					break;
				case "Show":
					AlertDialog.Builder showDialog = new AlertDialog.Builder(LibraryController.this);
					final List<String> showOptions = Arrays.asList(getResources().getStringArray(R.array.show_options));
					int showSelected = showOptions.indexOf(show);
							showDialog.setTitle("Show:")
							.setSingleChoiceItems(R.array.show_options, showSelected, new DialogInterface.OnClickListener() {  
									public void onClick(DialogInterface dialog, int item) {
										show = showOptions.get(item);
					                    // "All Books" reloads the full list from the database; any
					                    // other choice filters the current list to downloaded
					                    // books.
					                    if (show.equals("All Books")) {
					                        buildLibrary(true);
					                    } else {
					                        getOnlyDownloadedBooks();
					                    }
										dialog.dismiss();
									} 
							})
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {  
									public void onClick(DialogInterface dialog, int item) {
										dialog.dismiss();
									}
							})
						    .show();
					break;
				case "Settings":
					startActivity(new Intent(LibraryController.this, 
                            PreferencesController.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
					break;
				case "Sync Library":
					// With progressive loading on, a manual sync asks only for changes; otherwise
					// it fetches the whole library.
					if (IS_PROGRESSIVE_LIBRARY_LOADING_ENABLED) {
		            	getLibraryData(UPDATE);
		            } else {
		            	getLibraryData(FULL);
		            }
					break;
				case "Demo eBooks":
					launchFreeBooks();
					break;
				case "Logout":
					application.unRegister(LibraryController.this, mSwipyRefreshLayout);
					break;
				default:
					break;
				}
				// The drawer closes after any item, including Logout.
				drawerLayout.closeDrawer(menuList);
			}
    	});
    	
    	menuButton = (ImageButton) findViewById(R.id.library_hamburger_menu);
    	// The hamburger button always opens the drawer, while onPrepareOptionsMenu toggles it.
    	menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(menuList);
			}
    	});
    }
}
