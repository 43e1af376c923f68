/*
 * Searches the current book through a web service request and shows the hits grouped by book part
 * in an expandable list. A button tap or the Enter key cleans the query and starts a worker thread
 * that sends the request. The reply arrives in didHearBackFromWebServiceRequest, which builds
 * parallel group and child lists and hands them to the adapter on the UI thread. searchInProgress
 * is shared between threads and blocks opening hits while a search runs. The lists survive
 * configuration changes through onRetainNonConfigurationInstance.
 */
package com.brarenor.cbdreader.Activities;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.brarenor.cbdreader.Helper.CBDReaderWebRequestType;
import com.brarenor.cbdreader.Helper.CBDWebServiceRequest;
import com.brarenor.cbdreader.Helper.CBDWebServiceRequestInterface;
import com.brarenor.cbdreader.Helper.NetworkAvailability;
import com.brarenor.cbdreader.Helper.ProcessIntentRequestType;
import com.brarenor.cbdreader.Helper.SearchAdapter;
import com.brarenor.cbdreader.Helper.StringEncoder;
import com.brarenor.cbdreader.Model.Book;
import com.brarenor.cbdreader.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchController extends ExpandableListActivity implements CBDWebServiceRequestInterface {

	
    /**
     * resultsGroup and resultsChildren are parallel lists: entry n of the children holds the hits
     * for part n of the group. Both stay null until a search finishes or retained state is
     * restored.
     */
    ArrayList<String> resultsGroup;
    ArrayList<JSONArray> resultsChildren;
    JSONArray searchResults;

    private Book book;
    private SearchAdapter searchAdapter;

    private SharedPreferences preferences;
    /**
     * Set on the worker thread and read on the UI thread; while it is true, tapping a hit only
     * shows a toast.
     */
    private boolean searchInProgress = false;
    private Button search_button;
    private EditText search_text;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Non-null only when the activity is recreated after a configuration change. It is the map
        // built in onRetainNonConfigurationInstance, so earlier results reappear without a new
        // request.
        HashMap<Object, Object> stateData = 
        	(HashMap<Object, Object>) getLastNonConfigurationInstance();

        if (stateData != null) {
            resultsGroup = (ArrayList<String>) stateData.get("group");
            resultsChildren = (ArrayList<JSONArray>) stateData.get("children");
            
        }

        setContentView(R.layout.search_view);
        
        book = Book.getCurrentBook(this);
    	preferences = getSharedPreferences("CBDReader", Context.MODE_PRIVATE);
    	
    	search_button = (Button) findViewById(R.id.search_button);
    	search_text = (EditText) findViewById(R.id.search_text);
        
    	// On a fresh start both lists passed here are null; later results replace them through
    	// updateResults.
    	searchAdapter = new SearchAdapter(SearchController.this, resultsGroup, resultsChildren);
        setListAdapter(searchAdapter);
        
        /* Sets listener for when someone clicks on the search button */
        search_button.setOnClickListener(new View.OnClickListener() {  
            
            public void onClick(View view) {  
       
               getSearchResults(search_text.getText().toString());
            }  
        });  
        
        getExpandableListView().setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
        	  @Override
        	  public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,int childPosition, long id) {
        		// Returning true reports the click as handled; false leaves it to the list's
        		// default handling.
        		boolean flag = false;  
            	 
        		if(!searchInProgress)
        		{  
        			JSONObject searchHit = searchAdapter.getChild(groupPosition, childPosition);
                    launchReadingView(searchHit);
                    flag = true;
        		}else{
        			
        			Toast.makeText(getApplicationContext(), "Search in Progress", Toast.LENGTH_SHORT).show(); 
        		}
        		
        		return flag;
        	  	}
        	});
        
        search_text.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN triggers, so one Enter press does not also search on key up.
                // Returning false lets the EditText handle the key as usual too.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER))) {
                	getSearchResults(search_text.getText().toString());
                }
                return false;
            }
        });

    }
    
	@Override
	public HashMap<Object, Object> onRetainNonConfigurationInstance() {
		
		HashMap<Object, Object> stateData = new HashMap<Object, Object>();
        stateData.put("group", resultsGroup);
        stateData.put("children", resultsChildren);
        return stateData;
	}
	
    /**
     * Trims the text, then removes every /, *, &, % and | character; for example " a/b* " becomes
     * "ab". Offline or empty input only shows a toast. Otherwise the request is started on a new
     * thread rather than the UI thread.
     */
    private void getSearchResults(String editTextParam) {

    	String edittext = editTextParam.trim();
    	edittext = edittext.replaceAll("\\/", "");
    	edittext = edittext.replaceAll("\\*", "");
    	edittext = edittext.replaceAll("\\&", "");
    	edittext = edittext.replaceAll("\\%", "");
    	edittext = edittext.replaceAll("\\|", "");

        if (!NetworkAvailability.isConnected(this)) {
        	Toast.makeText(getApplicationContext(), "Sorry, must be online to perform search", Toast.LENGTH_SHORT).show();
        	
        } else if (edittext.trim().equals("")) {
        	Toast.makeText(getApplicationContext(), "Please enter search text", Toast.LENGTH_SHORT).show();
        	
        } else {
        	
        	new Thread(new Runnable() {
				
				public void run() {
					executeSearchWebServiceRequest();
					
				 }
			}).start();
        }
        
        
    }

    /**
     * Expands every group so all hits show without tapping. It must run after updateResults so the
     * group count is current.
     */
    private void expandGroups() {
        		
        for (int i = 0; i < searchAdapter.getGroupCount(); i++) {
        	getExpandableListView().expandGroup(i);
        }
        
    }

    /**
     * Runs on the worker thread, so the spinner is started through runOnUiThread. Reads the
     * field's text again and URL-encodes it. Sends bookId, the encoded text and the stored device
     * token (or "none") in this array order, with this activity as the callback that receives the
     * reply.
     */
    private void executeSearchWebServiceRequest() {
    	searchInProgress = true;
    	String searchText = search_text.getText().toString();
    	runOnUiThread(new Runnable() {
    	public void run() {
    		SearchController.this.startSpinner();
    		
    	}});
    	searchText = URLEncoder.encode(searchText);
    	
        CBDWebServiceRequest wsr = new CBDWebServiceRequest(CBDReaderWebRequestType.SEARCH, this);
        String deviceToken = preferences.getString("deviceToken", "none");
        wsr.requiredArguments = new String[] { book.bookId, searchText, deviceToken };
        wsr.execute();
    	
    }

    /**
     * Buckets hits by their decoded item_sort_order, keeping parts in the order they were first
     * seen. Example: h1 in part A, h2 in B and h3 in A give group [A, B] and children [[h1, h3],
     * [h2]]. If parsing fails partway, the hits grouped so far are still shown.
     */
    private void processSearchWebServiceRequest(JSONObject results) {
    	
    	ArrayList<String> group = new ArrayList<String>();
    	ArrayList<JSONArray> children = new ArrayList<JSONArray>();
    	JSONObject result;
    	String partId;
    	JSONArray currentJSONArray; 
        
        try {
    		
        	JSONArray jsonArray = results.getJSONArray("results");
			
			/* Loop through search results */
			for (int i = 0; i < jsonArray.length(); i++) {
				result = jsonArray.getJSONObject(i);
				partId = result.getString("item_sort_order");
				
				if (partId != null) {
					partId = StringEncoder.decode(partId);
							
					// Group hits by part, adding to the part's array if it has been seen
					if (group.contains(partId)) {
						currentJSONArray = children.get(group.indexOf(partId));
						currentJSONArray.put(result);
					} else {
						group.add(partId);
						currentJSONArray = new JSONArray();
						currentJSONArray.put(result);
						children.add(currentJSONArray);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}   	
    	
        // The new lists replace the fields before the UI update is posted, so the posted Runnable
        // reads them. searchInProgress is cleared right after posting, possibly before the adapter
        // has been updated.
        resultsChildren = children;
        resultsGroup = group;
    			      
        runOnUiThread(new Runnable() {
        	public void run() {
        		searchAdapter.updateResults(resultsGroup, resultsChildren);
        		expandGroups();
        		SearchController.this.stopSpinner();
        	}
        });
        searchInProgress = false;
    }

    /**
     * Opens the reading screen at the hit: the decoded part goes in as url, and element_number
     * gives the position inside it. An extra is skipped when its key was missing. SINGLE_TOP and
     * REORDER_TO_FRONT bring an existing reading activity forward instead of stacking a new one.
     */
    protected void launchReadingView(JSONObject searchHit) {
    	String url = null;
    	String elementNumber = null;
    	try {
			url = searchHit.getString("item_sort_order");
			elementNumber = searchHit.getString("element_number");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent i = new Intent(this, ReadingController.class);
		if (url != null){
			i.putExtra("url", StringEncoder.decode(url));
		}
		if (elementNumber != null) {
			i.putExtra("element_number", elementNumber);
		}
		i.putExtra("from", ProcessIntentRequestType.SEARCH);
		
		startActivity(i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    /**
     * A non-null error means the request failed and is shown as a toast. A reply whose num_results
     * is zero or less ends the search with a toast. If num_results is missing, the exception is
     * only printed and neither branch runs, so nothing here clears searchInProgress or stops the
     * spinner.
     */
    public void didHearBackFromWebServiceRequest(JSONObject response, CBDReaderWebRequestType requestType, final String error) {
        Boolean isRequestSuccessful = false;
        if (error==null) {
	        try {
				if (response.getInt("num_results") > 0) {
					isRequestSuccessful = true;
				} else {
					searchInProgress = false;
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), "No search results found!", Toast.LENGTH_SHORT).show(); 
							SearchController.this.stopSpinner();
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        
            if (isRequestSuccessful) {
                processSearchWebServiceRequest(response);
            }
        } else {
        	searchInProgress = false;
        	runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show(); 
					SearchController.this.stopSpinner();
					
				}
			});
        }
    }
    
    /**
     * One centred turn per 1200 ms at constant speed on search_spinner, repeated until stopSpinner
     * clears it.
     */
    public void startSpinner() {
    	
    	RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
    	rotation.setDuration(1200);
    	rotation.setInterpolator(new LinearInterpolator());
    	rotation.setRepeatMode(Animation.RESTART);
    	rotation.setRepeatCount(Animation.INFINITE);
    	findViewById(R.id.search_spinner).setVisibility(View.VISIBLE);
    	findViewById(R.id.search_spinner).startAnimation(rotation);
    	
    }
    
    public void stopSpinner() {
		findViewById(R.id.search_spinner).clearAnimation();
		findViewById(R.id.search_spinner).setVisibility(View.INVISIBLE);
	}
}
