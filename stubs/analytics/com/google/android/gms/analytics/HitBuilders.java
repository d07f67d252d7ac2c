/*
 * Stand-in for the analytics library's hit builders (not served by any registry here): only the
 * members AnalyticsTracker calls. Each builder collects its fields into the map a tracker sends.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /** Builds a screen view hit. */
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("type", "screenview");
            return hit;
        }
    }

    /** Builds an event hit: category, action, label and an optional value. */
    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public EventBuilder() {hit.put("type", "event");}

        public EventBuilder setCategory(String category) {hit.put("category", category); return this;}

        public EventBuilder setAction(String action) {hit.put("action", action); return this;}

        public EventBuilder setLabel(String label) {hit.put("label", label); return this;}

        public EventBuilder setValue(long value) {hit.put("value", String.valueOf(value)); return this;}

        public Map<String, String> build() {return new HashMap<String, String>(hit);}
    }
}
