/*
 * Stand-in for the analytics library's hit builders (not served by any registry here): only the
 * members AnalyticsTracker calls. Each builder collects its fields into the map a tracker sends.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class f {

    /** Builds a screen view hit. */
    public static class a_2 {
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("type", "screenview");
            return hit;
        }
    }

    /** Builds an event hit: category, action, label and an optional value. */
    public static class b_2 {
        private final Map<String, String> hit = new HashMap<String, String>();

        public b_2() {hit.put("type", "event");}

        public b_2 a(String category) {hit.put("category", category); return this;}

        public b_2 b(String action) {hit.put("action", action); return this;}

        public b_2 c(String label) {hit.put("label", label); return this;}

        public b_2 a(long value) {hit.put("value", String.valueOf(value)); return this;}

        public Map<String, String> a() {return new HashMap<String, String>(hit);}
    }
}
