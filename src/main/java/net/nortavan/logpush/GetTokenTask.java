package net.nortavan.logpush;

/** Registers the device for the settings' application id and stores the token the server answers. */
final class GetTokenTask implements RichHandler.RetryableTask {
    private static final String TAG = GetTokenTask.class.getSimpleName();
    private final Settings settings;

    GetTokenTask(Settings settings) {
        this.settings = settings;
    }

    @Override
    public void run() throws Exception {
        String applicationId = settings.getApplicationId();
        String token = settings.post("devices", "application_id", applicationId, "platform", "android")
                .getString("token");
        new TokenStore(settings.getContext()).saveToken(token, applicationId);
        Logger.lib.i(TAG, "Token stored for " + applicationId);
    }
}
