/*
 * Runs the push library's background work on one worker thread. start() creates that thread and
 * its handler, schedules a repeating flush and, later, a one-off SendFeatureTask. A flush posts a
 * GetTokenTask when no token is stored, or a SendTagTask otherwise. Tag writes and deletes are
 * queued as tasks against the local database rather than done on the caller's thread. Incoming
 * push messages post an open task when a token is present and pass any custom JSON to a
 * user-supplied handler. start() must run before anything that posts to the handler, since the
 * handler is only created there.
 */
package net.nortavan.logpush;

import android.content.Intent;
import android.os.HandlerThread;
import android.os.Process;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class LogPushWithSettings extends LogPushBase {
    public static final long FLUSH_INTERVAL = TimeUnit.MINUTES.toMillis(1);
    public static final long FLUSH_INITIAL_DELAY = TimeUnit.SECONDS.toMillis(3);
    /**
     * Ten seconds in total: the three-second initial flush delay plus seven, so this task is
     * queued to run after the first flush is due.
     */
    public static final long SEND_FEATURE_DELAY = FLUSH_INITIAL_DELAY + TimeUnit.SECONDS.toMillis(7);

    private static final String TAG = LogPushWithSettings.class.getSimpleName();
    private final Settings settings;
    private final HandlerThread handlerThread;
    private RichHandler handler;
    private CustomFieldHandler customFieldHandler;
    private final LPDbAdapter dbAdapter;
    private final TokenStore tokenStore;

    public void setCustomFieldHandler(CustomFieldHandler customFieldHandler) {
        this.customFieldHandler = customFieldHandler;
    }

    LogPushWithSettings(Settings settings) {
        this.settings = settings;
        this.handlerThread = new HandlerThread("LogPush-Worker", Process.THREAD_PRIORITY_LESS_FAVORABLE);
        this.dbAdapter = new LPDbAdapter(settings.getContext());
        this.tokenStore = new TokenStore(settings.getContext());
    }

    void start() {
        handlerThread.start();
        // The handler is bound to the worker's looper, so every task posted through it runs on
        // that single thread.
        this.handler = new RichHandler(handlerThread.getLooper());
        handler.postPeriodically(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        }, FLUSH_INTERVAL, FLUSH_INITIAL_DELAY);
        handler.postRetryableTask(new SendFeatureTask(settings), SEND_FEATURE_DELAY);
    }

    void stop() {
        // Quitting the looper discards queued tasks, and anything posted afterwards is not run.
        handlerThread.quit();
    }

    /**
     * The open task needs the stored device token; without one the message is only logged, but its
     * custom field is still handled either way.
     */
    synchronized void handleMessage(LPMessage message) {
        String token = tokenStore.loadToken();
        if (token == null) {
            Logger.lib.w(TAG, "LPMessage comes before storing token: " + message);
        } else {
            SendOpenTask task = new SendOpenTask(settings, token, message.getPushToken());
            handler.postRetryableTask(task);
        }
        JSONObject customField = message.getCustomField();
        if (customFieldHandler != null && customField != null) {
            try {
                customFieldHandler.handleCustomField(customField);
            } catch (RuntimeException e) {
                Logger.user.e(TAG, e);
            }
        }
    }

    void handleMessageInIntent(Intent intent) {
        LPMessage message = LPMessage.parse(intent);
        if (message != null) {
            handleMessage(message);
        }
    }


    @Override
    protected LogPush setVerifiedTag(String name, String value) {
        handler.postRetryableTask(new SaveTagTask(dbAdapter, name, value));
        return this;
    }

    @Override
    protected LogPush setVerifiedTag(String name, Date value) {
        handler.postRetryableTask(new SaveTagTask(dbAdapter, name, value));
        return this;
    }

    @Override
    protected LogPush deleteVerifiedTag(String name) {
        handler.postRetryableTask(new SaveDeleteTagTask(dbAdapter, name));
        return this;
    }

    @Override
    public LogPush flush() {
        // Tags cannot be sent without a stored token, so this flush requests one instead.
        if (!tokenStore.existsToken(settings)) {
            Logger.lib.d(TAG, "No token found. Starting GetTokenTask instead.");
            handler.postRetryableTask(new GetTokenTask(settings));
        } else {
            String token = tokenStore.loadToken();
            SendTagTask task = new SendTagTask(settings, token, dbAdapter);
            // Uses a plain post, unlike the other tasks here, so it is not wrapped as retryable.
            handler.post(task);
        }
        return this;
    }

    @Override
    public String getToken() {
        // The token is loaded only after existsToken confirms it; otherwise null is returned.
        return tokenStore.existsToken(settings) ? tokenStore.loadToken() : null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        Logger.lib.v(TAG, "onNewIntent() called");
        handleMessageInIntent(intent);
    }
}
