/*
 * Turns the push payload carried in an Intent or Bundle into an immutable value with a required
 * push token, optional message text and an optional custom JSON object. The Intent overload only
 * unwraps the extras and defers to the Bundle overload, which reads a JSON string under the
 * "logpush" key and returns null for any missing or unusable input instead of throwing.
 */
package net.nortavan.logpush;

import android.content.Intent;
import android.os.Bundle;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import org.json.JSONException;
import org.json.JSONObject;

@EqualsAndHashCode
@ToString
final class LPMessage {
    private static final String TAG = LPMessage.class.getSimpleName();
    @Getter private final String message;
    @Getter @NonNull private final String pushToken;
    @Getter private final JSONObject customField;

    public LPMessage(String message, @NonNull String pushToken, JSONObject customField) {
        // Rejects a null token up front so every constructed message has one; message and
        // customField may stay null.
        if (pushToken == null) throw new NullPointerException("pushToken");
        this.message = message;
        this.pushToken = pushToken;
        this.customField = customField;
    }


    static LPMessage parse(Bundle bundle) {
        if (bundle == null) {
            Logger.lib.v(TAG, "parse() bundle is null");
            return null;
        }

        String logpushJson = bundle.getString("logpush");
        if (logpushJson == null) {
            Logger.lib.v(TAG, "parse() logpush is null");
            return null;
        }

        try {
            JSONObject json = new JSONObject(logpushJson);
            // A missing push_token makes getString throw, and the outer catch then turns it into a
            // null result.
            String pushToken = json.getString("push_token");

            // message and custom_field are optional: each has its own try, so a missing or
            // mistyped value only logs and leaves the field null.
            String message = null;
            try {
                message = json.getString("message");
            } catch (JSONException e) {
                Logger.lib.v(TAG, "Failed to get message: " + json.toString());
            }

            JSONObject customField = null;
            try {
                customField = json.getJSONObject("custom_field");
            } catch (JSONException e) {
                Logger.lib.v(TAG, "Failed to parse custom_field: " + json.toString());
            }

            if (pushToken != null) {
                LPMessage lpMessage = new LPMessage(message, pushToken, customField);
                Logger.lib.v(TAG, "parsed: " + lpMessage);
                return lpMessage;
            }
        } catch (JSONException e) {
            Logger.lib.i(TAG, "logpush key has an invalid JSON: " + logpushJson, e);
            e.printStackTrace();
        }

        return null;
    }

    static LPMessage parse(Intent intent) {
        if (intent == null) {
            Logger.lib.v(TAG, "parse() intent is null");
            return null;
        }
        // getExtras can be null when the Intent has no extras, and the Bundle overload treats that
        // as no message.
        return parse(intent.getExtras());
    }
}
