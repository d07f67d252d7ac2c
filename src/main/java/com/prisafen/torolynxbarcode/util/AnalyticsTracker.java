/*
 * Logs each screen view and event to the debug log under the Analytics tag. Only when the static
 * tracker field holds a Tracker does it also send the same data as a Google Analytics hit. Both
 * methods share that one field and can be called in any order.
 */
package com.prisafen.torolynxbarcode.util;

import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {

    private static Tracker tracker;

    public static void trackScreen(String name){
        Log.d("Analytics", "Screen - " + name);
        if (tracker != null){
            tracker.setScreenName(name);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public static void trackEvent(String category, String action, String label, Long value){
        Log.d("Analytics", category + " - " + action + " - " + label + " - " + value);
        if (tracker != null){
            // A null value builds the event with no value set; otherwise the Long is passed to
            // setValue.
            if (value == null)
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build());
            else
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .build());
        }
    }
}
