/*
 * Stand-in for the analytics library's tracker (not served by any registry here): only the members
 * AnalyticsTracker calls. It keeps the screen name and logs each hit instead of sending it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {this.screenName = screenName;}

    public void send(Map<String, String> hit) {Log.d("Analytics", screenName + " " + hit);}
}
