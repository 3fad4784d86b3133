package net.nortavan.logpush;

import org.json.JSONObject;

/** Receives the custom_field of an opened push. */
interface CustomFieldHandler {
    void handleCustomField(JSONObject customField);
}
