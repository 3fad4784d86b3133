package net.nortavan.logpush;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the library needs from the app: its Context and the application id it is registered with
 * on the push server.
 */
public final class Settings {
    /** The push server's HTTP API. */
    static final String API_BASE = "http://push-server.example/";

    private final Context context;
    private final String applicationId;

    public Settings(Context context, String applicationId) {
        this.context = context;
        this.applicationId = applicationId;
    }

    Context getContext() {
        return context;
    }

    String getApplicationId() {
        return applicationId;
    }

    /**
     * POSTs the name/value pairs form-encoded to API_BASE + path and returns the JSON reply. A
     * status other than 200 is thrown as an IOException.
     */
    JSONObject post(String path, String... namesAndValues) throws IOException, JSONException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (i > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(namesAndValues[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(API_BASE + path).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + path);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
