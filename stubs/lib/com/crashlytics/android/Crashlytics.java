// Stand-in for Crashlytics (not on Maven Central): log writes the message to the device log
// instead of attaching it to a crash report.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String msg) {
        Log.e("Crashlytics", msg);
    }
}
