/*
 * Builds a features report from the OS release, the device model, the app version name and the
 * default locale, and sends it with the token held by TokenStore.
 */
package net.nortavan.logpush;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/** Sends the device's features once; fails, and so is tried again, while there is no token. */
final class SendFeatureTask implements RichHandler.RetryableTask {
    private final Settings settings;

    SendFeatureTask(Settings settings) {
        this.settings = settings;
    }

    @Override
    public void run() throws Exception {
        Context context = settings.getContext();
        TokenStore tokenStore = new TokenStore(context);
        // A token stored for another application id counts as missing, so the report waits until
        // GetTokenTask stores a new one.
        if (!tokenStore.existsToken(settings)) {
            throw new IllegalStateException("No token yet");
        }
        String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        settings.post("features", "token", tokenStore.loadToken(), "os_version", Build.VERSION.RELEASE,
                "model", Build.MODEL, "app_version", appVersion, "locale", Locale.getDefault().toString());
    }
}
