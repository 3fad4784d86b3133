// Stand-in for Google Analytics' HitBuilders (play-services-analytics, not on Maven Central).
// A hit is a map of parameters; "&t" holds the hit type, as in the real library.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
