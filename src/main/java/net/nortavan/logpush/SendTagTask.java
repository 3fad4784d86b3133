/*
 * Loads every pending row from LPDbAdapter as one JSON array, posts it in a single tags field and
 * then deletes each sent row by name. As a plain Runnable it handles its own failures and is not
 * retried.
 */
package net.nortavan.logpush;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Sends every pending tag change with the token and removes those the server took. On failure
 * they stay for the next flush.
 */
final class SendTagTask implements Runnable {
    private static final String TAG = SendTagTask.class.getSimpleName();
    private final Settings settings;
    private final String token;
    private final LPDbAdapter db;

    SendTagTask(Settings settings, String token, LPDbAdapter db) {
        this.settings = settings;
        this.token = token;
        this.db = db;
    }

    @Override
    public void run() {
        try {
            JSONArray tags = db.loadPendingTags();
            // An empty table sends nothing, so a flush with no changes makes no request.
            if (tags.length() == 0) {
                return;
            }
            settings.post("tags", "token", token, "tags", tags.toString());
            // Rows are removed only after post returns without throwing, so an HTTP error leaves
            // every change stored.
            for (int i = 0; i < tags.length(); i++) {
                db.removeTag(tags.getJSONObject(i).getString("name"));
            }
            Logger.lib.d(TAG, "Sent " + tags.length() + " tag changes");
        } catch (IOException | JSONException e) {
            Logger.lib.w(TAG, "Tags not sent, kept for the next flush: " + e);
        }
    }
}
