package net.nortavan.logpush;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the device token in the library's own SharedPreferences, with the application id it was
 * issued for.
 */
final class TokenStore {
    private static final String PREFS_NAME = "logpush";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_APPLICATION_ID = "application_id";

    private final SharedPreferences prefs;

    TokenStore(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    String loadToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    /** True only when a token is stored and it was issued for the settings' application id. */
    boolean existsToken(Settings settings) {
        return loadToken() != null
                && settings.getApplicationId().equals(prefs.getString(KEY_APPLICATION_ID, null));
    }

    void saveToken(String token, String applicationId) {
        prefs.edit().putString(KEY_TOKEN, token).putString(KEY_APPLICATION_ID, applicationId).commit();
    }
}
