/*
 * Shows the current book's table of contents as a list topped by header rows: the cover with title
 * and author, an optional description and a "Table Of Contents" label. The headers take the first
 * list positions, so headerOffset records how many there are and the click listener subtracts it
 * to find the entry. Tapping a link-enabled entry opens the reading screen at that entry's url and
 * closes this screen.
 */
package com.brarenor.cbdreader.Activities;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarenor.cbdreader.Helper.ImageHelper;
import com.brarenor.cbdreader.Helper.ProcessIntentRequestType;
import com.brarenor.cbdreader.Helper.StringEncoder;
import com.brarenor.cbdreader.Helper.TableOfContentsListAdapter;
import com.brarenor.cbdreader.Model.Book;
import com.brarenor.cbdreader.Model.TocElement;
import com.brarenor.cbdreader.R;

import java.util.ArrayList;

public class TableOfContentsController extends ListActivity {

	private ArrayList<TocElement> tocElements;
	private TableOfContentsListAdapter tocAdapter;
	private Book book;
	/**
	 * Number of header rows added above the entries: 2 without a description, 3 with one.
	 */
	private int headerOffset = 0;
	
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	book = Book.getCurrentBook(this);
        tocElements = book.tocElements();
        tocAdapter = new TableOfContentsListAdapter(this, tocElements);
        setUpTableOfContentsView();
   
        ArrayList<String> pageViewData = new ArrayList<String>();
        pageViewData.add(0, book.sku);
        pageViewData.add(1, book.purchaseType);
        pageViewData.add(2, book.pricingType);
    }
    
    
	private void setUpTableOfContentsView() {

    	// Inflate and get the ListView
        setContentView(R.layout.tableofcontents_view);
        ListView listView = getListView();
        
        //retrieve book cover
        byte[] coverBlob = book.coverImage;
        // coverImage must not be null, or reading its length throws. The decoded bitmap is passed
        // to ImageHelper with 8 for its corners.
        Bitmap bookCoverBitmap = BitmapFactory.decodeByteArray(coverBlob, 0, coverBlob.length);
        bookCoverBitmap = ImageHelper.getRoundedCornerBitmap(bookCoverBitmap, 8);
        ImageView bookCover = new ImageView(this);
        bookCover.setImageBitmap(bookCoverBitmap);
        
        // Set up title and author strings
        String titleAndAuthor = book.title + "\n" + book.author;
        TextView bookName = new TextView(this);
        bookName.setText(titleAndAuthor);
        bookName.setPadding(20, 0, 20, 0);
        
        // Prepare header view
        LinearLayout coverAndName = new LinearLayout(this);
        coverAndName.setPadding(35, 35, 10, 10);
        coverAndName.addView(bookCover);
        coverAndName.addView(bookName);
        coverAndName.setBackgroundColor(0xffd3d3d3);
        
        // Add header to listView
        listView.addHeaderView(coverAndName);
        int offset = 1;
        
        // Prepare header view for book description
        if (book.bookDescription != null && book.bookDescription.length() > 2) {
        	LinearLayout bookLayout = new LinearLayout(this);
        	bookLayout.setPadding(5, 5, 5, 5);
            String bookDesc = book.bookDescription;
            TextView bookDescription = new TextView(this);
            bookDescription.setText(bookDesc);
            bookDescription.setPadding(5, 5, 5, 5);
            bookDescription.setBackgroundColor(Color.WHITE);
       
            // Add headers to bookView
            bookLayout.addView(bookDescription);
           	bookLayout.setBackgroundColor(0xffd3d3d3);
            
            // Add header to listView
            listView.addHeaderView(bookLayout);
            offset++;
        }
        
        // Table of contents header
        TextView tocHeader = new TextView(this);
        tocHeader.setPadding(5, 0, 0, 5);
        tocHeader.setText("Table Of Contents");
        tocHeader.setTypeface(tocHeader.getTypeface(), Typeface.BOLD);
        tocHeader.setBackgroundColor(0xffd3d3d3);
        
        // Add header to listView
        listView.addHeaderView(tocHeader);
        offset++;
        
        // Set divider steps
        listView.setDivider(new ColorDrawable(0xffd3d3d3));
        listView.setDividerHeight(1);
        headerOffset = offset;
        
        // Set adapter for listView
        setListAdapter(tocAdapter);
        
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {

				// ListView positions count the headers first. Example with a description:
				// headerOffset is 3, so a tap at position 3 picks entry 0, while taps at 0 to 2
				// land on headers and are ignored. Entries whose isLinkEnabled is 0 or less do
				// nothing.
				if (position - headerOffset >= 0) {
					TocElement tocElementSelection = tocAdapter.getItem(position-headerOffset);
					if (tocElementSelection.isLinkEnabled > 0) {
						launchReadingView(book, tocElementSelection);
					}
				}
			}
		});
	
        // Scrolls so the first entry, not the cover, sits at the top.
        listView.setSelection(headerOffset);
    }

    /**
     * Splits the url at "#": "ch1.html#s2" sends the decoded "ch1.html" as url and "s2" as
     * element_id. Without "#", only url is sent. finish() removes this screen once the reading
     * screen has been started.
     */
    protected void launchReadingView(Book bookSelection, TocElement tocElementSelection) {
    	String urlString = tocElementSelection.url;
    	String[] urlTokens = urlString.split("#");
        Intent i = new Intent(this, ReadingController.class);
        
        i.putExtra("url", StringEncoder.decode(urlTokens[0]));
        i.putExtra("from", ProcessIntentRequestType.TOC);
		if (urlTokens.length > 1) {
			i.putExtra("element_id", urlTokens[1]);
		}
		startActivity(i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		finish();
    }

}
