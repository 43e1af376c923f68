/*
 * Thin wrappers over a GoogleAnalyticsTracker. They prefix page views with a fixed path, read
 * event fields from a map and set custom variable slot 1.
 */
package com.brarenor.cbdreader.Helper;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;

public class CBDReaderTracking {
	
	static public String path = "/cbdreader/android/";
	
	public static void trackPageView(GoogleAnalyticsTracker tracker, String page, ArrayList<String> customPath) {

		// With page "library" and customPath ["a", "b"], this yields
		// "/cbdreader/android/library/a/b"; a null customPath adds nothing.
		String trackingPage = path + page;
		
		if(customPath != null) {
			for(String p : customPath) {
				trackingPage += "/" + p;
			}
				
		}
			
		tracker.trackPageView(trackingPage);
	}
	
	public static void trackEvent(GoogleAnalyticsTracker tracker,HashMap<String,String> values){		
		tracker.trackEvent(
		values.get("category"),  // Category
		values.get("action"),  // Action
		values.get("label"),  // Label
		0);		       // Value
	}
	
	public static void setCustomVariables(GoogleAnalyticsTracker tracker,HashMap<String,String> values){
		tracker.setCustomVar(1, values.get("name"), values.get("value"));
	}
		
}
