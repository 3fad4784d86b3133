package net.nortavan.logpush;

import java.util.Date;
import java.util.regex.Pattern;

/**
 * Checks tag names before they reach the subclass: 1 to 64 letters, digits or '_'. A bad name is
 * reported to the app's log and the tag is dropped.
 */
abstract class LogPushBase extends LogPush {
    private static final String TAG = LogPushBase.class.getSimpleName();
    private static final Pattern TAG_NAME = Pattern.compile("[A-Za-z0-9_]{1,64}");

    protected abstract LogPush setVerifiedTag(String name, String value);

    protected abstract LogPush setVerifiedTag(String name, Date value);

    protected abstract LogPush deleteVerifiedTag(String name);

    private static boolean isValidName(String name) {
        if (TAG_NAME.matcher(name).matches()) {
            return true;
        }
        Logger.user.w(TAG, "Invalid tag name, dropped: \"" + name + "\"");
        return false;
    }

    @Override
    public LogPush setTag(String name) {
        return setTag(name, "");
    }

    @Override
    public LogPush setTag(String name, int value) {
        return setTag(name, Integer.toString(value));
    }

    /** A null value deletes the tag. */
    @Override
    public LogPush setTag(String name, String value) {
        if (!isValidName(name)) {
            return this;
        }
        return value == null ? deleteVerifiedTag(name) : setVerifiedTag(name, value);
    }

    @Override
    public LogPush setTag(String name, Date value) {
        if (!isValidName(name)) {
            return this;
        }
        return setVerifiedTag(name, value);
    }
}
