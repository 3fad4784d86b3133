package net.nortavan.logpush;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tag changes not yet sent: one row per name, the latest change winning. A deletion is kept
 * as a row with deleted = 1 and no value until it is sent.
 */
final class LPDbAdapter extends SQLiteOpenHelper {
    private static final String DB_NAME = "logpush.db";
    private static final int DB_VERSION = 1;

    LPDbAdapter(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tags (name TEXT PRIMARY KEY, value TEXT, deleted INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void saveTag(String name, String value) {
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO tags (name, value, deleted) VALUES (?, ?, 0)",
                new Object[] {name, value});
    }

    void saveDeletion(String name) {
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO tags (name, value, deleted) VALUES (?, NULL, 1)",
                new Object[] {name});
    }

    /** The pending changes as {name, value, deleted}; a deletion has no value. */
    JSONArray loadPendingTags() throws JSONException {
        JSONArray tags = new JSONArray();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT name, value, deleted FROM tags", null);
        try {
            while (cursor.moveToNext()) {
                JSONObject tag = new JSONObject();
                tag.put("name", cursor.getString(0));
                if (!cursor.isNull(1)) {
                    tag.put("value", cursor.getString(1));
                }
                tag.put("deleted", cursor.getInt(2) != 0);
                tags.put(tag);
            }
        } finally {
            cursor.close();
        }
        return tags;
    }

    void removeTag(String name) {
        getWritableDatabase().execSQL("DELETE FROM tags WHERE name = ?", new Object[] {name});
    }
}
