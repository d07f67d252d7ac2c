package com.prisafen.torolynxbarcode.util;

import android.util.Log;

import com.google.android.gms.analytics.f;
import com.google.android.gms.analytics.h;

public class AnalyticsTracker {

    private static h tracker;

    /**
     * The call is always logged, but only sent when a tracker is set.
     */
    public static void trackScreen(String name){
        Log.d("Analytics", "Screen - " + name);
        if (tracker != null){
            tracker.a(name);
            tracker.a(new f.a_2().a());
        }
    }

    public static void trackEvent(String category, String action, String label, Long value){
        Log.d("Analytics", category + " - " + action + " - " + label + " - " + value);
        if (tracker != null){
            // A null value builds the event without a value field.
            if (value == null)
                tracker.a(new f.b_2()
                        .a(category)
                        .b(action)
                        .c(label)
                        .a());
            else
                tracker.a(new f.b_2()
                        .a(category)
                        .b(action)
                        .c(label)
                        .a(value)
                        .a());
        }
    }
}
