/*
 * Stand-in for the Google Analytics for Android tracker, an analytics service that can't be had
 * here. It keeps the session's custom variables and writes each page view and event, with them,
 * to the log under the tag "GoogleAnalyticsTracker" instead of sending it anywhere.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class GoogleAnalyticsTracker {

    private static final String TAG = "GoogleAnalyticsTracker";
    private static GoogleAnalyticsTracker instance;

    private final Map<Integer, String> customVars = new TreeMap<Integer, String>();
    private String accountId;

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker();
        }
        return instance;
    }

    /**
     * dispatchPeriod and context are ignored here, while the real tracker uses dispatchPeriod to
     * send stored hits on a timer.
     */
    public synchronized void startNewSession(String accountId, int dispatchPeriod, Context context) {
        this.accountId = accountId;
        customVars.clear();
    }

    public synchronized boolean setCustomVar(int index, String name, String value) {
        customVars.put(index, name + "=" + value);
        return true;
    }

    public synchronized void trackPageView(String page) {
        Log.i(TAG, accountId + " pageview " + page + " " + customVars.values());
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        Log.i(TAG, accountId + " event " + category + "/" + action + "/" + label + "/" + value + " " + customVars.values());
    }
}
