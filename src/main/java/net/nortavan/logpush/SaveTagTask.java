package net.nortavan.logpush;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Stores a tag's new value as a pending change. */
final class SaveTagTask implements RichHandler.RetryableTask {
    private final LPDbAdapter db;
    private final String name;
    private final String value;

    SaveTagTask(LPDbAdapter db, String name, String value) {
        this.db = db;
        this.name = name;
        this.value = value;
    }

    /** The date is stored as ISO 8601 text in UTC, e.g. 2024-05-01T03:00:00Z. */
    SaveTagTask(LPDbAdapter db, String name, Date value) {
        this(db, name, isoDate(value));
    }

    private static String isoDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    @Override
    public void run() {
        db.saveTag(name, value);
    }
}
