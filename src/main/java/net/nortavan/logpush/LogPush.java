package net.nortavan.logpush;

import android.content.Intent;

import java.util.Date;

/**
 * The app's entry to the library: tags, the flush that sends them, the device token and push-open
 * intents.
 */
public abstract class LogPush {
    /** Creates the library for these settings and starts its worker. */
    public static LogPush start(Settings settings) {
        LogPushWithSettings logPush = new LogPushWithSettings(settings);
        logPush.start();
        return logPush;
    }

    public abstract LogPush setTag(String name);

    public abstract LogPush setTag(String name, String value);

    public abstract LogPush setTag(String name, int value);

    public abstract LogPush setTag(String name, Date value);

    public abstract LogPush flush();

    public abstract String getToken();

    public abstract void onNewIntent(Intent intent);
}
