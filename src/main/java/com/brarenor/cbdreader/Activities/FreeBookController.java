/*
 * Lists demo books fetched from the web service and adds a tapped one to the user's library.
 * Fetching and adding run off the UI thread, and every reply arrives in
 * didHearBackFromWebServiceRequest, which posts any UI change to the UI thread. When an add fails
 * with an invalid session, a password prompt is shown. Its result leads to a login whose new
 * session token is saved, and then the add is retried for the same bookClicked. bookClicked
 * therefore has to stay set from the tap until the add succeeds.
 */
package com.brarenor.cbdreader.Activities;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarenor.cbdreader.CBDReader;
import com.brarenor.cbdreader.Helper.AlertPrompt;
import com.brarenor.cbdreader.Helper.CBDReaderWebRequestType;
import com.brarenor.cbdreader.Helper.CBDWebServiceRequest;
import com.brarenor.cbdreader.Helper.CBDWebServiceRequestInterface;
import com.brarenor.cbdreader.Helper.FreeBookAdapter;
import com.brarenor.cbdreader.Model.Book;
import com.brarenor.cbdreader.R;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeBookController extends ListActivity implements CBDWebServiceRequestInterface{
	private ArrayList<Book> freeBooks;
	private FreeBookAdapter freeBookAdapter;
	private Book bookClicked;
	private CBDReader application;
	private SharedPreferences preferences;
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.free_book_view);
		
		preferences = getSharedPreferences("CBDReader", MODE_PRIVATE);
		application = (CBDReader) this.getApplication();
		
		// The spinner starts hidden and is shown only while a fetch is running.
		findViewById(R.id.spinner).setVisibility(View.INVISIBLE);
		
		freeBooks = new ArrayList<Book>();
		freeBookAdapter = new FreeBookAdapter(this, freeBooks);
		setListAdapter(freeBookAdapter);
		
		// A non-empty list handed over from the previous instance replaces freeBooks and skips the
		// network fetch; otherwise the list is fetched.
		ArrayList<Book> savedData = (ArrayList<Book>) getLastNonConfigurationInstance();
		
		if (savedData != null && savedData.size() > 0){  
			freeBooks = savedData;  
		}  
		else{
			getFreeEbooks();
		}
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// The tapped book is kept in a field because the add request, a possible login
				// retry and the success handler all read it later.
				bookClicked = freeBooks.get(position);
				new GetFreeEbookWebServiceRequest().execute();
			}
		});
	}
	public void getFreeEbooks(){
		Thread webServiceThread = new Thread(new Runnable() { 
		    public void run() { 
		    	executeGetFreeBooksWebServiceRequest();
	        }
		}); 
		
		webServiceThread.start(); 
	}
	public void executeAddFreeBookWebServiceRequest(){
		String deviceToken = preferences.getString("deviceToken","none");
		// The session token may be null when the user has not logged in, and it is then sent as
		// the "s" parameter.
		String sessionToken = preferences.getString("sessionToken",null);
		
		CBDWebServiceRequest request = new CBDWebServiceRequest(
				CBDReaderWebRequestType.ADD_DEMO_EBOOK, this);
		
		request.requiredArguments = new String[] {bookClicked.sku, deviceToken};
		request.parameters.put("s", sessionToken);
		
		try {
			request.execute();
		} catch (Exception e) {
		}
	}
	public void processAddFreeBookWebserviceRequest(){
		try {
			application.dbh.getBookDao().create(bookClicked);
		} catch (SQLException e) {
		}
		// bookClicked is only cleared after the toast has read its title.
		freeBooks.remove(bookClicked);
		freeBookAdapter.updateBooks(freeBooks);
		freeBookAdapter.notifyDataSetChanged();
		Toast.makeText(getApplicationContext(),bookClicked.title + " has been added to your library.",Toast.LENGTH_LONG).show();
		bookClicked = null;
	}
	public void executeGetFreeBooksWebServiceRequest(){
		String deviceToken = preferences.getString("deviceToken","none");
		CBDWebServiceRequest request = new CBDWebServiceRequest(
				CBDReaderWebRequestType.GET_DEMO_EBOOKS, this);
		// This method runs on the worker thread, so the spinner and title changes are posted to
		// the UI thread before the request goes out.
		runOnUiThread(new Runnable() { 
		    public void run() { 
		    	FreeBookController.this.startSpinner();
		    	findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);
				TextView libraryTitle = (TextView)findViewById(R.id.library_title);
				libraryTitle.setText("Fetching Free eBooks...");
	        }
		});
		
		try {
			request.requiredArguments = new String[] {deviceToken};
			request.execute();
		} catch (Exception e) {
		}
	}
	public void processGetFreeBooksWebServiceRequest(JSONObject response){
		
		JSONArray bookData = null;
		try {
			bookData = response.getJSONArray("results");
		} catch (JSONException e1) {
		}
		// Each element is loaded into a new Book, and one that fails to parse is still added as
		// far as it was loaded.
		for(int i = 0; i < bookData.length() ; i ++){
			Book book = new Book();
			try {
				book.load((JSONObject) bookData.get(i));
				// The accessibility message and description are set to null on each book after it
				// is loaded.
				book.accessibilityMessage = null;
				book.bookDescription = null;
			} catch (JSONException e) {
				
			}
			freeBooks.add(book);
		}
		// freeBooks is filled on the calling thread, and the adapter is then refreshed on the UI
		// thread.
		runOnUiThread(new Runnable() { 
		    public void run() { 
		    	FreeBookController.this.stopSpinner();
		    	TextView ebooksTitle = (TextView) FreeBookController.this.findViewById(R.id.library_title);
		    	ebooksTitle.setText("Demo eBooks");
		    	FreeBookController.this.freeBookAdapter.updateBooks(freeBooks);
				FreeBookController.this.freeBookAdapter.notifyDataSetChanged();
	        }
		});
		
		
	}
	public void executeLoginWebServiceRequest(String password){
		if(password == null){
			// A missing password is sent as an empty string, together with the email saved in
			// preferences.
			password = "";
		}
		
		CBDWebServiceRequest request = new CBDWebServiceRequest(
				CBDReaderWebRequestType.LOGIN, this);
		// set parameters
		request.parameters.put("email",
				preferences.getString("email", null));
		request.parameters.put("password", password);

		request.execute();
	}
	public void processLoginWebServiceRequest(JSONObject responseJSON){
		
		// If the reply has no session_token, the token already stored is written back unchanged.
		String sessionToken = preferences.getString("sessionToken", null);
		try{
			sessionToken = responseJSON.getString("session_token");
		}
		catch(Exception e){}
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("sessionToken", sessionToken);
		// commit writes the token synchronously, so the add retried next reads the new value from
		// preferences.
		editor.commit();
		
		executeAddFreeBookWebServiceRequest();
	}
	
	@Override
	public void didHearBackFromWebServiceRequest(JSONObject responseData,
			CBDReaderWebRequestType requestType, String error) {
		Boolean isRequestSuccessful = false;
		
		// A reply counts as a success only when there is no transport error, the body is present
		// and its "status" field equals "success".
		if(null == error){
			try {
				if(null != responseData && !responseData.isNull("status")
						&& responseData.getString("status").equals("success")){
					isRequestSuccessful = true;
				}
			} catch (JSONException e1) {
			}
			
			if(requestType == CBDReaderWebRequestType.GET_DEMO_EBOOKS){
				if(isRequestSuccessful){
					processGetFreeBooksWebServiceRequest(responseData);
				}
				else{
					// On a failed fetch the spinner stops and the title is reset, and an error
					// message is shown in place of the list.
					runOnUiThread(new Runnable() { 
					    public void run() { 
					    	FreeBookController.this.stopSpinner();
					    	TextView ebooksTitle = (TextView) FreeBookController.this.findViewById(R.id.library_title);
					    	ebooksTitle.setText("Demo eBooks");
					    	TextView message = (TextView) FreeBookController.this.findViewById(R.id.no_demos_message);
							message.setText("There was an error fetching demo eBooks. Please try again later.");
					    	FreeBookController.this.freeBookAdapter.notifyDataSetChanged();
				        }
					});
				}
			}
			else if(requestType == CBDReaderWebRequestType.LOGIN){
				if(isRequestSuccessful){
					processLoginWebServiceRequest(responseData);
				}
				else{
					// A failed login shows the password prompt again.
					launchAlertPrompt("Password incorrect, try again");
				}
			}
			else if(requestType == CBDReaderWebRequestType.ADD_DEMO_EBOOK){
				if(isRequestSuccessful){
					// The add is sent from a background task; the list and the toast change on the
					// UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							processAddFreeBookWebserviceRequest();
						}
					});
				}
				else{
					try {
						// Only the "Invalid session token" message leads to a password prompt; any
						// other message shows a toast, and a reply without "message" throws and
						// shows nothing.
						if(responseData.get("message").equals("Invalid session token")){
							launchAlertPrompt("Enter Bookstore Password");
						}
						else{
							runOnUiThread(new Runnable() { 
							    public void run() { 
									Toast.makeText(getApplicationContext(),"There was a problem adding this free eBook to your library. Please try again.",Toast.LENGTH_LONG).show();
								}
							});
						}
					} catch (JSONException e) {
					}
				}
			}
		}
		else{
			// Any transport error shows the same generic toast, whatever the request type.
			runOnUiThread(new Runnable() { 
			    public void run() { 
			    	Toast.makeText(getApplicationContext(),"Sorry, something went wrong. Please try again later.",Toast.LENGTH_LONG).show();
		        }
			});
		}
	}
	/**
	 * Moves the add request off the UI thread when a book is tapped.
	 */
	class GetFreeEbookWebServiceRequest extends AsyncTask<Void,Void,Void>{

		@Override
		protected Void doInBackground(Void... params) {
			executeAddFreeBookWebServiceRequest();
			return null;
		}
	}
	public void launchAlertPrompt(String value){
		Intent alert = new Intent(FreeBookController.this, AlertPrompt.class);
		// A colon is appended to the label, and request code 1 ties the prompt's result to the
		// case below.
		alert.putExtra("value", value+":");
		startActivityForResult(alert, 1);
	}
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		switch (requestCode) {
		case 1:
			try {
				String password = data.getStringExtra("value");
				int alertResult = data.getIntExtra("buttonType", 0);
				// Only buttonType 1 starts a login; a missing value reads as 0, and a null data
				// intent throws and is caught, so nothing happens.
				if (alertResult == 1) {
					FreeBookController.this.executeLoginWebServiceRequest(password);
				}
			} catch (Exception e) {
			}
			break;
		}
	}
	public void startSpinner(){
		// Rotates the spinner about its own center, one full turn every 1200 ms, until stopSpinner
		// clears the animation.
		RotateAnimation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		spin.setDuration(1200);  
		spin.setInterpolator(new LinearInterpolator());  
		spin.setRepeatMode(Animation.RESTART);  
		spin.setRepeatCount(Animation.INFINITE);
		findViewById(R.id.spinner).setVisibility(View.VISIBLE);
		findViewById(R.id.spinner).startAnimation(spin);  
	}
	
	public void stopSpinner(){
		findViewById(R.id.spinner).clearAnimation();
		findViewById(R.id.spinner).setVisibility(View.INVISIBLE);
	}
	public void shopPressed(View v){
		// Opens the store page in whatever app handles the VIEW intent for that address.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bookstore.example/ebooks?event=EBAND"));
		startActivity(intent);
	}
	public void backToLibrary(View v){
		// Starts the library screen without finishing this one.
		Intent library = new Intent(FreeBookController.this, LibraryController.class);
		startActivity(library);
    }
}
