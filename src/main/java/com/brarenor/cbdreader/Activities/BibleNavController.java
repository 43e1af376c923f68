package com.brarenor.cbdreader.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.brarenor.cbdreader.Helper.BibleNavAdapter;
import com.brarenor.cbdreader.Helper.BibleNavViewLevel;
import com.brarenor.cbdreader.Helper.BibleNavViewType;
import com.brarenor.cbdreader.Helper.ProcessIntentRequestType;
import com.brarenor.cbdreader.Helper.StringEncoder;
import com.brarenor.cbdreader.Model.BibleBook;
import com.brarenor.cbdreader.Model.BibleChapter;
import com.brarenor.cbdreader.Model.BibleVerse;
import com.brarenor.cbdreader.Model.Book;
import com.brarenor.cbdreader.R;
import com.brarenor.cbdreader.Views.CBDReaderGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BibleNavController extends Activity implements View.OnClickListener
{	
	/**
	 * The view level, book position and chapter position are stored per book by appending "-" plus
	 * the bookId. The view type and column count are shared by all books.
	 */
	private static final String PREF_BIBLENAV_BOOK_POSITION = "bibleNavBookPosition";
	private static final String PREF_BIBLENAV_CHAPTER_POSITION = "bibleNavAdapterPosition";
	private static final String PREF_BIBLENAV_VIEW_LVL = "bibleNavViewLevel";
	private static final String PREF_BIBLENAV_VIEWTYPE = "bibleNavViewType";
	private static final String PREF_BIBLENAV_GRID_NUM_COL = "bibleNavGridNumCol";
	/**
	 * -1 marks "nothing selected". The adapters receive it as the highlighted position, and the
	 * setSelection calls are skipped when it is set.
	 */
	private static final int RESET_ADAPTER_POSITION = -1;
	private static final int GRIDVIEW_MIN_NUM_COL = 3;
	private static final int GRIDVIEW_MAX_NUM_COL = 7;
	
	private ViewSwitcher switcher;
	private ListView bibleNavListView;
	private BibleNavAdapter<?> bibleNavAdapter, bibleNavAdapter2;
	private CBDReaderGridView bibleNavGridView, bibleNavGridView2;
	
	private int gridViewNumCol, adapterBookPosition, adapterChapterPosition;
	private BibleNavViewType currentViewType;
	private BibleNavViewLevel currentViewLevel;
	private BibleBook currentBibleBook;
	private BibleChapter currentBibleChapter;
	private BibleVerse currentBibleVerse;
		
	@Override
    protected void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        setContentView(R.layout.biblenav);
        
        SharedPreferences sharedPrefs = this.getSharedPreferences("CBDReader", Context.MODE_PRIVATE);
        currentViewLevel = BibleNavViewLevel.getEnum(sharedPrefs.getString(PREF_BIBLENAV_VIEW_LVL + "-" + Book.getCurrentBook(this).bookId, BibleNavViewLevel.BOOKS.name()));
        adapterBookPosition = sharedPrefs.getInt(PREF_BIBLENAV_BOOK_POSITION + "-" + Book.getCurrentBook(this).bookId, RESET_ADAPTER_POSITION);
        adapterChapterPosition = sharedPrefs.getInt(PREF_BIBLENAV_CHAPTER_POSITION + "-" + Book.getCurrentBook(this).bookId, RESET_ADAPTER_POSITION);
		currentViewType = BibleNavViewType.getEnum(sharedPrefs.getString(PREF_BIBLENAV_VIEWTYPE, BibleNavViewType.GRID.name()));
        gridViewNumCol = sharedPrefs.getInt(PREF_BIBLENAV_GRID_NUM_COL, 4);
        
        // A stored position of -1 (or no stored value) falls back to the first book.
        if(adapterBookPosition < 0)
        	currentBibleBook = Book.getCurrentBook(this).getBibleBooks().get(0);
        else
        	currentBibleBook = Book.getCurrentBook(this).getBibleBooks().get(adapterBookPosition);
        
		// Linking the ViewSwitcher from the XML views
		switcher = (ViewSwitcher) findViewById(R.id.bibleNavSwitcher);
		
		// Linking the ListView from the layout
        bibleNavListView = (ListView) findViewById(R.id.bibleNavList);
        
        setListViewAdapter();
        
        // Processes the ListView item that is clicked by the end user 
        bibleNavListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	public void onItemClick(AdapterView<?> a, View v, int position, long id)
        	{
        		processOnItemClick(bibleNavListView, bibleNavAdapter, position, BibleNavViewType.LIST);
        	}
        });
        
        // Linking the GridView from the layout
        bibleNavGridView = (CBDReaderGridView) findViewById(R.id.bibleNavGrid);
        bibleNavGridView.setExpanded(true);
        
        // Linking the GridView from the layout for the New Testament list of books
        bibleNavGridView2 = (CBDReaderGridView) findViewById(R.id.bibleNavGridNewTest);
        bibleNavGridView2.setExpanded(true);
        
        setGridViewAdapter(gridViewNumCol);
                
        // Processes the GridView item that is clicked by the end user 
        bibleNavGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	public void onItemClick(AdapterView<?> a, View v, int position, long id)
        	{
        		processOnItemClick(bibleNavGridView, bibleNavAdapter, position, BibleNavViewType.GRID);
        	}
        });
        
        // Processes the New Testament GridView item that is clicked by the end user 
        bibleNavGridView2.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	public void onItemClick(AdapterView<?> a, View v, int position, long id)
        	{
        		processOnItemClick(bibleNavGridView2, bibleNavAdapter2, position, BibleNavViewType.GRID);
        	}
        });
        
        // setDisplayedChild only picks the child. updateViewState then builds the adapters for
        // that child and saves the state.
        if (BibleNavViewType.LIST.equals(currentViewType))
        {
        	switcher.setDisplayedChild(BibleNavViewType.LIST.getXmlPosition());
        	updateViewState(switcher);
        }
        else if (BibleNavViewType.GRID.equals(currentViewType))
        {
        	switcher.setDisplayedChild(BibleNavViewType.GRID.getXmlPosition());
        	updateViewState(switcher);
        }            
    }
		
	@Override
	public void onClick(View viewClicked)
	{
		switch(viewClicked.getId())
		{
    		case R.id.viewMore:
    			int gridColToBeSet = gridViewNumCol + 1;
    			updateGridView(gridColToBeSet);
    			// This persists gridViewNumCol after updateGridView has clamped it, rather than
    			// the requested value.
    			updateSharedPreferences(currentViewType, currentViewLevel, adapterBookPosition, adapterChapterPosition, gridViewNumCol);
    	        break;
    			
    		case R.id.viewLess:
    			gridColToBeSet = gridViewNumCol - 1;
    	        updateGridView(gridColToBeSet);
    	        updateSharedPreferences(currentViewType, currentViewLevel, adapterBookPosition, adapterChapterPosition, gridViewNumCol);
    	        break;
    	
    		case R.id.viewType:
    			switcher.showNext();
    	        updateViewState(switcher);
    	        break;
		}
	}
	
	/**
	 * Overriding this method so that we can allow the back button to navigate back a level 
	 * or to the current book however many times they need to back out of the BibleNav view. 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean eventConsumed = true;
		// Back at the chapter level is consumed here and returns to the book level with both
		// positions reset. Every other key, and back at the book level, goes to the default
		// handling, which leaves the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && BibleNavViewLevel.CHAPTERS.equals(currentViewLevel))
		{
			if (BibleNavViewType.GRID.equals(currentViewType))
			{
				// The grid view at book level needs both testament grids rebuilt, each with no
				// highlighted book.
				bibleNavAdapter = new BibleNavAdapter<BibleBook>(this, getCurrentBibleBookData("OLD TESTAMENT"), BibleNavViewType.GRID, RESET_ADAPTER_POSITION);
				bibleNavAdapter2 = new BibleNavAdapter<BibleBook>(this, getCurrentBibleBookData("NEW TESTAMENT"), BibleNavViewType.GRID, RESET_ADAPTER_POSITION);
				bibleNavGridView.setAdapter(bibleNavAdapter);
				bibleNavGridView2.setAdapter(bibleNavAdapter2);
				currentViewType = BibleNavViewType.GRID;
			}			
			else
			{
				bibleNavAdapter = new BibleNavAdapter<BibleBook>(this, getCurrentBibleBookData(), currentViewType, RESET_ADAPTER_POSITION);
				bibleNavListView.setAdapter(bibleNavAdapter);
				currentViewType = BibleNavViewType.LIST;
			}
			
			currentViewLevel = BibleNavViewLevel.BOOKS;
			updateBibleNavSubHeading(currentViewLevel);
			adapterBookPosition = RESET_ADAPTER_POSITION;
			adapterChapterPosition = RESET_ADAPTER_POSITION;
			updateSharedPreferences(currentViewType, currentViewLevel, adapterBookPosition, adapterChapterPosition, gridViewNumCol);
			updateViewState(switcher);
		}
		else
		{
			eventConsumed = super.onKeyDown(keyCode, event);
		}
		
		return eventConsumed;
	}
	
	private void setListViewAdapter()
	{
		if (BibleNavViewLevel.BOOKS.equals(currentViewLevel))
		{
			bibleNavAdapter = new BibleNavAdapter<BibleBook>(this, getCurrentBibleBookData(), BibleNavViewType.LIST, adapterBookPosition);
			updateBibleNavSubHeading(currentViewLevel);
		}
		else
		{
			bibleNavAdapter = new BibleNavAdapter<BibleChapter>(this, getCurrentBibleBookChapterData(currentBibleBook), BibleNavViewType.LIST, adapterChapterPosition);
			// At the chapter level, the first chapter is made current even when a saved chapter
			// position is highlighted.
			currentBibleChapter = getCurrentBibleBookChapterData(currentBibleBook).get(0);
			updateBibleNavSubHeading(currentBibleBook.label);
		}
		bibleNavListView.setAdapter(bibleNavAdapter);
		// Selected after setAdapter, which resets the selection.
		if (!BibleNavViewLevel.BOOKS.equals(currentViewLevel) && adapterChapterPosition > RESET_ADAPTER_POSITION)
			bibleNavListView.setSelection(adapterChapterPosition);
	}
	
	private void setGridViewAdapter(int gridCol)
	{
		if (BibleNavViewLevel.BOOKS.equals(currentViewLevel))
		{
			if (isInOldTestament(adapterBookPosition))
			{				
				bibleNavAdapter = new BibleNavAdapter<BibleBook>(this, getCurrentBibleBookData("OLD TESTAMENT"), BibleNavViewType.GRID, adapterBookPosition);
				bibleNavAdapter2 = new BibleNavAdapter<BibleBook>(this, getCurrentBibleBookData("NEW TESTAMENT"), BibleNavViewType.GRID, RESET_ADAPTER_POSITION);
			}
			else
			{
				int newTestBookPos = convertBookPositionToNewTestament(adapterBookPosition);
				bibleNavAdapter = new BibleNavAdapter<BibleBook>(this, getCurrentBibleBookData("OLD TESTAMENT"), BibleNavViewType.GRID, RESET_ADAPTER_POSITION);
				bibleNavAdapter2 = new BibleNavAdapter<BibleBook>(this, getCurrentBibleBookData("NEW TESTAMENT"), BibleNavViewType.GRID, newTestBookPos);
			}
			updateBibleNavSubHeading(currentViewLevel);
			bibleNavGridView2.setNumColumns(gridViewNumCol);
			bibleNavGridView2.setAdapter(bibleNavAdapter2);
		}
		else
		{
			bibleNavAdapter = new BibleNavAdapter<BibleChapter>(this, getCurrentBibleBookChapterData(currentBibleBook), BibleNavViewType.GRID, adapterChapterPosition);
			currentBibleChapter = getCurrentBibleBookChapterData(currentBibleBook).get(0);
			updateBibleNavSubHeading(currentBibleBook.label);
		}
		bibleNavGridView.setNumColumns(gridViewNumCol);
		bibleNavGridView.setAdapter(bibleNavAdapter);
		// Selected after setAdapter, which resets the selection.
		if (!BibleNavViewLevel.BOOKS.equals(currentViewLevel) && adapterChapterPosition > RESET_ADAPTER_POSITION)
			bibleNavGridView.setSelection(adapterChapterPosition);
	}
	
	/**
	 * Provided an XML view, this method updates the current buttons that Biblenav uses
	 */
	private void updateViewState(ViewSwitcher currentView)
	{
		TextView oldTv, newTv;
		final ImageView viewSwitchButton, viewMoreButton, viewLessButton;
		
		oldTv = (TextView) findViewById(R.id.oldTestament);
		newTv = (TextView) findViewById(R.id.newTestament);
		
		viewSwitchButton = (ImageView) findViewById(R.id.viewType);
        // Listeners are reattached on every call. Setting one again replaces the previous one, so
        // repeated calls do not stack handlers.
        viewSwitchButton.setOnClickListener(this);
        
        viewMoreButton = (ImageView) findViewById(R.id.viewMore);
        viewMoreButton.setOnClickListener(this);
        
        viewLessButton = (ImageView) findViewById(R.id.viewLess);
		viewLessButton.setOnClickListener(this);
		
		if (currentView.getDisplayedChild() == BibleNavViewType.LIST.getXmlPosition())
		{
			viewSwitchButton.setImageResource(R.drawable.grid_view);
			viewMoreButton.setVisibility(View.INVISIBLE);
			viewLessButton.setVisibility(View.INVISIBLE);
			currentViewType = BibleNavViewType.LIST;
			setListViewAdapter();
		}
		else if(currentView.getDisplayedChild() == BibleNavViewType.GRID.getXmlPosition())
		{
			viewSwitchButton.setImageResource(R.drawable.list_view);
			viewMoreButton.setVisibility(View.VISIBLE);
			viewLessButton.setVisibility(View.VISIBLE);
			// The testament headings and the New Testament grid are shown only at the book level.
			// At the chapter level, the single grid holds the chapters.
			if (BibleNavViewLevel.BOOKS.equals(currentViewLevel))
			{
				oldTv.setVisibility(View.VISIBLE);
				newTv.setVisibility(View.VISIBLE);
				bibleNavGridView2.setVisibility(View.VISIBLE);
			}
			else
			{
				oldTv.setVisibility(View.GONE);
				newTv.setVisibility(View.GONE);
				bibleNavGridView2.setVisibility(View.GONE);
			}
			currentViewType = BibleNavViewType.GRID;
			setGridViewAdapter(gridViewNumCol);
			// This must run after setGridViewAdapter, because only then do the newly built
			// adapters receive the item sizes. Running it first would size the adapters that are
			// about to be replaced.
			updateGridView(gridViewNumCol);
		}
		updateSharedPreferences(currentViewType, currentViewLevel, adapterBookPosition, adapterChapterPosition, gridViewNumCol);
	}
	
	/**
	 * Updates any shared preferences that are utilized by the BibleNavController
	 * 
	 * @param viewType
	 * @param viewLevel
	 * @param bookPosition
	 * @param chapterPosition
	 * @param gridNumCol
	 */
	private void updateSharedPreferences(BibleNavViewType viewType, BibleNavViewLevel viewLevel, int bookPosition, int chapterPosition, int gridNumCol)
	{
		// Each value is written in its own editor and committed synchronously. The per-book keys
		// use the book that is current at the time of the call.
		SharedPreferences settings = this.getSharedPreferences("CBDReader", Context.MODE_PRIVATE);
		settings.edit().putString(PREF_BIBLENAV_VIEWTYPE, viewType.name()).commit();
		settings.edit().putInt(PREF_BIBLENAV_GRID_NUM_COL, gridNumCol).commit();
		settings.edit().putString(PREF_BIBLENAV_VIEW_LVL + "-" + Book.getCurrentBook(this).bookId, viewLevel.name()).commit();
		settings.edit().putInt(PREF_BIBLENAV_BOOK_POSITION + "-" + Book.getCurrentBook(this).bookId, bookPosition).commit();
		settings.edit().putInt(PREF_BIBLENAV_CHAPTER_POSITION + "-" + Book.getCurrentBook(this).bookId, chapterPosition).commit();
	}
	
	/**
	 * Updates the value for the viewport number of columns of images.
	 * @param gridNumColToSet
	 */
	private void updateGridView(int gridNumColToSet)
	{
		// Callers pass only the current count plus or minus one, so one decrement is enough to
		// hold the maximum: at 7 columns, viewMore passes 8, which becomes 7 again.
		if (gridNumColToSet > GRIDVIEW_MAX_NUM_COL)
			gridNumColToSet--;
		
		if (gridNumColToSet < GRIDVIEW_MIN_NUM_COL) // This statement allows us to always display a minimum number of column images
			gridViewNumCol = GRIDVIEW_MIN_NUM_COL;
		else
			gridViewNumCol = gridNumColToSet;
		
		bibleNavGridView.setNumColumns(gridViewNumCol);
		bibleNavGridView2.setNumColumns(gridViewNumCol);
		
		int imageSize = calculateImageSize(gridViewNumCol); // Calculates the image size for the given number of columns
		// Worked example with a 1080 px wide screen, 8 px bottom padding and 4 columns. The image
		// size is (1080 - 8*2*4) / 4 = 254, and the height is 254 + 4*2 = 262.
		int heightAndWidth = imageSize + (gridViewNumCol * 2); // Creates space between the images being displayed
		bibleNavAdapter.layoutParamWidth = imageSize; bibleNavAdapter.layoutParamHeight = heightAndWidth;
		bibleNavAdapter.notifyDataSetChanged(); // refreshes the old testament adapter views
		if (bibleNavAdapter2 != null)
		{
			bibleNavAdapter2.layoutParamWidth = imageSize; bibleNavAdapter2.layoutParamHeight = heightAndWidth;
			bibleNavAdapter2.notifyDataSetChanged(); // refreshes the new testament adapter views
		}
	}
	
	/**
	 * Calculates and returns the appropriate size for the images/icons calculated based on the number of images
	 * that need to be fit in the current screen dimensions.
	 * 
	 * @param numOfGridCol	The viewport indicating the number of columns to be shown in the GridView.
	 * @return	The size of the icon images.
	 */
	private int calculateImageSize(int numOfGridCol)
	{		
		DisplayMetrics dm = getResources().getDisplayMetrics(); // Retrieves the screen metrics from the Android device
		int totalAvailWidth = dm.widthPixels;
		// Bottom padding is used as the spacing on each side of every column, so each column costs
		// twice that padding. numOfGridCol is never below GRIDVIEW_MIN_NUM_COL here, so the
		// division cannot be by zero.
		int totalPaddingPx = bibleNavGridView.getPaddingBottom() * 2 * numOfGridCol;
		
		return (totalAvailWidth - totalPaddingPx) / numOfGridCol;
	}
	
	private void processOnItemClick(AbsListView currentView, BibleNavAdapter<?> currentAdapter, int position, BibleNavViewType currentViewType)
	{
		if (BibleNavViewLevel.BOOKS.equals(currentViewLevel))
		{
			/*
    		 * Retrieve the adapter position of the book image and subtract 1 from it then
    		 * save it to the shared preferences so that when the user navigates back to 
    		 * this view again, the screen is still positioned on current book position.
    		 *  
    		 */
    		int pos = ((BibleBook)currentAdapter.getItem(position)).sortOrder - 1;
			currentBibleBook = ((BibleBook)currentAdapter.getItem(position));
			updateBibleNavSubHeading(currentBibleBook.label);
			adapterBookPosition = pos;
			
			// A book with chapters switches this same view to the chapter level. A book without
			// chapters opens the reader directly at the book's own url, with chapter position 0
			// saved.
			if (currentBibleBook != null && currentBibleBook.chapterCount > 0)
			{
				// Change the adapter and make a request to update the new view framework
				bibleNavAdapter = new BibleNavAdapter<BibleChapter>(this, getCurrentBibleBookChapterData(currentBibleBook), this.currentViewType, RESET_ADAPTER_POSITION);
				currentView.setAdapter(bibleNavAdapter);
				// The first chapter becomes current before the user picks one.
				currentBibleChapter = (BibleChapter) bibleNavAdapter.getItem(0);
				// The chapter grid is scrolled back to the top so it does not keep the scroll
				// offset of the longer book grid.
				ScrollView sv = (ScrollView)findViewById(R.id.bibleNavGridScrollView);
				if (sv != null)
					sv.scrollTo(0, 0);
				adapterChapterPosition = RESET_ADAPTER_POSITION;
				currentViewLevel = BibleNavViewLevel.CHAPTERS;
				// This rebuilds the adapters for the new CHAPTERS level, hides the testament
				// headers and second grid in grid view, and persists the state.
				updateViewState(switcher);
			}
			else
			{
				updateSharedPreferences(this.currentViewType, currentViewLevel, adapterBookPosition, 0, gridViewNumCol);
				launchReadingView(getCurrentBibleBookData().get(pos).url);
			}
		}
		else if (BibleNavViewLevel.CHAPTERS.equals(currentViewLevel))
		{
			currentBibleChapter = (BibleChapter)currentAdapter.getItem(position);
			updateBibleNavSubHeading(currentBibleBook.label);
			// Chapter lists are not split, so the adapter position is stored directly as the
			// chapter position.
			adapterChapterPosition = position;
			updateSharedPreferences(this.currentViewType, currentViewLevel, adapterBookPosition, adapterChapterPosition, gridViewNumCol);
			launchReadingView(currentBibleChapter.url);
		}
		else if (BibleNavViewLevel.VERSES.equals(currentViewLevel))
		{
			
		}
	}
	
	/**
	 * Given the position of the selected book, this Iterate over the current list of Bible books in the book to determine what testament
	 * this book exists in. If a null or empty list was given, then this method returns false. 
	 * 
	 * @return True if this book exists in the Old Testament.
	 */
	private boolean isInOldTestament(int bookPosition)
	{
		boolean result = false;
		if ((getCurrentBibleBookData() != null) && (!getCurrentBibleBookData().isEmpty()))
		{
			for (BibleBook bb : getCurrentBibleBookData())
			{
				// Only positions before the "Mat" book count as Old Testament.
				// RESET_ADAPTER_POSITION (-1) is below any such index, so a fresh start takes the
				// Old Testament branch and builds both grids with no highlighted book.
				if ("Mat".equalsIgnoreCase(bb.abbreviation))
					if (bookPosition < (bb.sortOrder - 1))
					{
						result = true;
						break;
					}
			}
		}
		return result;
	}
	
	/**
	 * Maps an index in the full book list to the index of the same book within the "NEW TESTAMENT"
	 * list by matching abbreviations. It returns RESET_ADAPTER_POSITION when no abbreviation
	 * matches.
	 */
	private int convertBookPositionToNewTestament(int bookPosition)
	{
		int newTestamentPosition = RESET_ADAPTER_POSITION;
		if ((getCurrentBibleBookData() != null) && (!getCurrentBibleBookData().isEmpty()))
		{
			String bookAbbrTitle = getCurrentBibleBookData().get(bookPosition).abbreviation;
			if ((getCurrentBibleBookData("NEW TESTAMENT") != null) && (!getCurrentBibleBookData("NEW TESTAMENT").isEmpty()))
			{
				int count = 0;
				for (BibleBook bb : getCurrentBibleBookData("NEW TESTAMENT"))
				{
					if (bookAbbrTitle.equalsIgnoreCase(bb.abbreviation))
					{
						newTestamentPosition = count;
						break;
					}
					count++;
				}
			}
		}
		return newTestamentPosition;
	}
	
	/**
	 * Updates the sub heading with the given title, falling back to the current view level name when the title is empty
	 */
	private void updateBibleNavSubHeading(String viewTitle)
	{
		TextView bibleNavSubHeading = (TextView)findViewById(R.id.viewTitle);
		// An empty or null title shows the current level name instead.
		if (viewTitle == null || viewTitle.equalsIgnoreCase(""))
			updateBibleNavSubHeading(currentViewLevel);
		else
			bibleNavSubHeading.setText(viewTitle);
	}
	
	private void updateBibleNavSubHeading(BibleNavViewLevel viewLevel)
	{
		int textSize = viewLevel.name().length();
		// Turns the enum name into a title, for example CHAPTERS into "Chapters".
		String viewLevelName = viewLevel.name().substring(0, 1).toUpperCase().concat(viewLevel.name().substring(1, textSize).toLowerCase());
		TextView bibleNavSubHeading = (TextView)findViewById(R.id.viewTitle);
		bibleNavSubHeading.setText(viewLevelName);
	}
	
	private void launchReadingView(String goToPage)
	{
		// Create an intent to launch the Reading Activity
		Intent readingView = new Intent(this, ReadingController.class);
		
		// A url such as "a.html#v3" is split into "a.html", which is passed through
		// StringEncoder.decode, and "v3", which is sent as element_id. When the url is null or
		// empty, no url extras are added, but "from" is always set.
		if (goToPage != null && !goToPage.equalsIgnoreCase(""))
		{
			// Split the url from the element id to begin loading at
			String[] urlTokens = goToPage.split("#");
			
			// Append the extra id of url with the url address 
			readingView.putExtra("url", StringEncoder.decode(urlTokens[0]));
			
			if(urlTokens.length > 1)
			{
				readingView.putExtra("element_id", urlTokens[1]);
			}
		}
		
    	// Append the extra id of from with value of biblenav so that it can be processed by the ReadingController
		readingView.putExtra("from", ProcessIntentRequestType.BIBLENAV);
		
		// Then start the Activity and finish the BibleNavController activity
		startActivity(readingView.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    	finish();
	}
	
	/**
	 * Returns a new list each call, so callers can change it without touching the book's own list.
	 */
	private ArrayList<BibleBook> getCurrentBibleBookData()
    {
    	ArrayList<BibleBook> bibleData = new ArrayList<BibleBook>();
    	Iterator<BibleBook> it = Book.getCurrentBook(this).getBibleBooks().iterator();
    	while (it.hasNext())
    	{
    		BibleBook book = it.next();
    		bibleData.add(book);
    	}
    	return bibleData;
    }
	
	private ArrayList<BibleBook> getCurrentBibleBookData(String bookSection)
    {
    	Map<String, ArrayList<BibleBook>> bookMap = new HashMap<String, ArrayList<BibleBook>>();
    	ArrayList<BibleBook> bibleData = new ArrayList<BibleBook>();
    	Iterator<BibleBook> it = Book.getCurrentBook(this).getBibleBooks().iterator();
    	
    	String key = "OLD TESTAMENT";
    	while (it.hasNext())
    	{
    		BibleBook book = it.next();
    		// The key switches before the book is added, so the book abbreviated "Mat" opens the
    		// "NEW TESTAMENT" list. isInOldTestament uses the same boundary.
    		if ("Mat".equals(book.abbreviation))
    			key = "NEW TESTAMENT";
    		
    		if (!bookMap.containsKey(key))
    			bookMap.put(key, new ArrayList<BibleBook>());
    		
    		bookMap.get(key).add(book);
    	}
    	
    	// A null section returns an empty list. An unknown section name returns null from the map.
    	if (bookSection != null)
    		bibleData = bookMap.get(bookSection);
    	
    	return bibleData;
    }
	
	private ArrayList<BibleChapter> getCurrentBibleBookChapterData(BibleBook bibleBook)
	{
		ArrayList<BibleChapter> bibleData = new ArrayList<BibleChapter>();
		if (bibleBook != null)
		{
			Iterator<BibleChapter> it = bibleBook.getBibleChapters(this).iterator();
			while(it.hasNext())
			{
				BibleChapter chapter = it.next();
				bibleData.add(chapter);
			}
		}
		return bibleData;
	}
	
	private ArrayList<BibleVerse> getCurrentBibleBookVerseData(BibleChapter bibleChapter)
	{
		ArrayList<BibleVerse> bibleData = new ArrayList<BibleVerse>();
		if (bibleChapter != null)
		{
			Iterator<BibleVerse> it = bibleChapter.getBibleVerses().iterator();
			while(it.hasNext())
			{
				BibleVerse verse = it.next();
				bibleData.add(verse);
			}
		}
		return bibleData;
	}
}
