// Stand-in for Google Analytics' Tracker (play-services-analytics, not on Maven Central).
// send logs each hit with the tracker's app and screen name; nothing leaves the device.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String appName;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", hit.get("&t") + " tid=" + trackingId + " app=" + appName + " screen=" + screenName);
    }
}
