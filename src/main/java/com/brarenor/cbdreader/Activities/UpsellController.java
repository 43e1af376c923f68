package com.brarenor.cbdreader.Activities;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarenor.cbdreader.Helper.CBDReaderWebRequestType;
import com.brarenor.cbdreader.Helper.CBDWebServiceRequest;
import com.brarenor.cbdreader.Helper.CBDWebServiceRequestInterface;
import com.brarenor.cbdreader.Helper.ImageHelper;
import com.brarenor.cbdreader.Helper.NetworkAvailability;
import com.brarenor.cbdreader.Helper.UpsellAdapter;
import com.brarenor.cbdreader.Model.Book;
import com.brarenor.cbdreader.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists books related to the current one, fetched from the web service on a background thread.
 * Each row opens that book's detail page.
 */
public class UpsellController extends ListActivity implements CBDWebServiceRequestInterface
{

  // Variable Declarations
  private Book currentBook;

  /**
   * Null until a response arrives. It is assigned on the response path and read on the UI thread
   * and in the item click handler.
   */
  private JSONArray books;

  private UpsellAdapter upsellAdapter;

  private SharedPreferences preferences;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.upsell_view);

    // The device token sent with the request is read from this file.
    preferences = getSharedPreferences("CBDReader", MODE_PRIVATE);

    currentBook = Book.getCurrentBook(this);

    // Create the adapter, and create the header of the listView.
    upsellAdapter = new UpsellAdapter(this, books);
    createHeader();

    // The buy button and tappable header appear only for sample copies.
    checkForSample();

    // Set the adapter.
    setListAdapter(upsellAdapter);

    // If possible, download the content of the list (if not connected,
    // the list will simply be empty.)
    if (NetworkAvailability.isConnected(this))
    {

      // Set the onClickListener.
      getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        // When a list item is pressed, open the book's detail page.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          try
          {
            JSONObject book = (JSONObject) books.get(position);
            // The "&event=EBAND" suffix is appended as-is, which assumes the detail URL already
            // has a query string.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(book.getString("detail_page_url") + "&event=EBAND"));
            startActivity(i);
          } catch (JSONException e)
          {
            e.printStackTrace();
          }

        }
      });

      // Start downloading the appropriate content.
      Thread thread = new Thread(new Runnable()
      {
        // startSpinner is posted to the UI thread, before the request starts.
        @Override
        public void run()
        {
          // Start the spinner, immediately!
          runOnUiThread(new Runnable()
          {
            public void run()
            {
              startSpinner();
            }
          });

          // The result comes back through didHearBackFromWebServiceRequest.
          executeGetRelatedBooksWebServiceRequest();

        }
      });
      thread.start();

    }

  }

  // Create the header with the specified content (Separate from onCreate for
  // easy readability)
  private void createHeader()
  {
    // Grab the cover for the current book.
    byte[] image = currentBook.coverImage;
    // decodeByteArray returns null when the bytes are not a decodable image.
    Bitmap sizedBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);

    // Create a rounded corner bitmap
    Bitmap roundedCornerBitmap = ImageHelper.getRoundedCornerBitmap(sizedBitmap, 8);

    // grab the imageView from the header and assign the bitmap to it.
    ImageView bookCover = (ImageView) findViewById(R.id.upsell_book_cover);
    bookCover.setImageBitmap(roundedCornerBitmap);

    // Grab the author of the current book.
    String author = currentBook.author;

    // Grab the title of the current book.
    String bookTitle = currentBook.title;

    // Grab the TextView objects from the header for the author, and book
    // title.
    TextView title = (TextView) findViewById(R.id.upsell_book_title);
    TextView authorTextView = (TextView) findViewById(R.id.upsell_book_author);

    // Assign the fetched values to the TextViews.
    authorTextView.setText(author);
    title.setText(bookTitle);
  }

  private void checkForSample()
  {
    // Exact, case-sensitive match on "sample".
    if (currentBook.purchaseType.equals("sample"))
    {
      ImageView buyButton = (ImageView) findViewById(R.id.upsell_buy_button);
      buyButton.setVisibility(View.VISIBLE);
      RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.upsell_header);
      headerLayout.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(currentBook.detailPageURL));
          startActivity(i);
        }
      });
    }


  }

  private void emptyList()
  {
    Button b = (Button) findViewById(R.id.Buy_Button);
    b.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View view)
      {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bookstore.example/ebooks"));
        startActivity(i);
      }
    });
  }


  // Update the content on the UI thread.
  private void processGetRelatedBooksWebServiceRequest(JSONObject response)
  {

    try
    {
      // A zero count clears the upsell text and wires the fallback store button. The list is still
      // updated below.
      int relatedBookCount = response.getInt("prod_auth_count");
      if (relatedBookCount == 0)
      {
        runOnUiThread(new Runnable()
        {
          public void run()
          {
            TextView textView = (TextView) findViewById(R.id.upsell_text);
            textView.setText("");
            emptyList();
          }
        });
      }
    } catch (JSONException e1)
    {
      e1.printStackTrace();
    }

    // Grab the array of books.
    JSONArray bookData = null;

    try
    {
      // If this key is missing, bookData stays null and null is passed to the adapter.
      bookData = response.getJSONArray("prod_auth_products");
    } catch (JSONException e)
    {
      e.printStackTrace();
    }


    // Assigned off the UI thread. The adapter reads it inside the posted runnable.
    books = bookData;

    // update the list view.
    runOnUiThread(new Runnable()
    {

      @Override
      public void run()
      {
        stopSpinner();
        upsellAdapter.updateBooks(books);
      }

    });
  }

  // Execute the web service request to grab the upsell data.
  private void executeGetRelatedBooksWebServiceRequest()
  {
    // Instantiate the object, and set our selfs to the delegate.
    CBDWebServiceRequest wsr = new CBDWebServiceRequest(CBDReaderWebRequestType.GET_RELATED_BOOKS, this);

    // Grab the device token from the preferences.
    String deviceToken = preferences.getString("deviceToken", "none");

    // Assign the required arguments.
    wsr.requiredArguments = new String[]{currentBook.sku, deviceToken, currentBook.purchaseType};

    // Execute request.
    wsr.execute();
  }

  // Callback of the web service request interface. Generic callback.
  @Override
  public void didHearBackFromWebServiceRequest(JSONObject response, CBDReaderWebRequestType requestType, String error)
  {
    // UI changes made from this callback are posted through runOnUiThread.
    if (error == null)
    {
      if (requestType == CBDReaderWebRequestType.GET_RELATED_BOOKS)
      {
        processGetRelatedBooksWebServiceRequest(response);
      }
    } else
    // There was an error. Display it.
    {
      // Copied to a final local so the anonymous Runnable can capture it.
      final String errorMessage = error;
      runOnUiThread(new Runnable()
      {
        public void run()
        {
          Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
      });
    }
  }

  public void startSpinner()
  {
    // Begin the animation for a spinner. This will also fade the spinner onto
    // the window. Begin the rotation animation.
    Animation rotation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, .5f,
      Animation.RELATIVE_TO_SELF, .5f);
    // One turn every 1200 ms at constant speed, repeating until stopSpinner calls clearAnimation.
    rotation.setDuration(1200);
    rotation.setInterpolator(new LinearInterpolator());
    rotation.setRepeatMode(Animation.RESTART);
    rotation.setRepeatCount(Animation.INFINITE);

    // Begin the rotation.
    findViewById(R.id.spinner).setVisibility(View.VISIBLE);
    findViewById(R.id.spinner_container).setVisibility(View.VISIBLE);
    findViewById(R.id.spinner_container)
      .startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
    findViewById(R.id.spinner).startAnimation(rotation);

  }

  public void stopSpinner()
  {

    findViewById(R.id.spinner).clearAnimation();
    findViewById(R.id.spinner_container)
      .startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
    // The fade-out starts, then visibility is set to GONE right away.
    findViewById(R.id.spinner_container).setVisibility(View.GONE);
    findViewById(R.id.spinner).setVisibility(View.GONE);


  }
}
