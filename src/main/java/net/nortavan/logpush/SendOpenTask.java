/*
 * Posts the device token and push token to the opens path and ignores the reply; a failed post
 * throws, so a RichHandler running it tries again.
 */
package net.nortavan.logpush;

/** Reports that the push with this push_token was opened. */
final class SendOpenTask implements RichHandler.RetryableTask {
    private final Settings settings;
    private final String token;
    private final String pushToken;

    SendOpenTask(Settings settings, String token, String pushToken) {
        this.settings = settings;
        this.token = token;
        this.pushToken = pushToken;
    }

    @Override
    public void run() throws Exception {
        settings.post("opens", "token", token, "push_token", pushToken);
    }
}
