/*
 * Prefixes each log tag with one of two fixed strings so that library traces and messages meant
 * for the app can be filtered apart; every method forwards to the matching android.util.Log level.
 */
package net.nortavan.logpush;

import android.util.Log;

/** Logger.lib traces the library itself; Logger.user reports what the app should see. */
final class Logger {
    static final Logger lib = new Logger("LogPush.lib.");
    static final Logger user = new Logger("LogPush.");

    private final String prefix;

    private Logger(String prefix) {
        this.prefix = prefix;
    }

    void v(String tag, String msg) {
        Log.v(prefix + tag, msg);
    }

    void d(String tag, String msg) {
        Log.d(prefix + tag, msg);
    }

    void i(String tag, String msg) {
        Log.i(prefix + tag, msg);
    }

    void i(String tag, String msg, Throwable tr) {
        Log.i(prefix + tag, msg, tr);
    }

    void w(String tag, String msg) {
        Log.w(prefix + tag, msg);
    }

    void e(String tag, Throwable tr) {
        // The throwable's toString becomes the message, and the throwable itself is passed too so
        // that its stack trace is logged.
        Log.e(prefix + tag, tr.toString(), tr);
    }
}
