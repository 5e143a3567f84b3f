/*
 * Fetches an oEmbed JSON document over HTTP on the calling thread and extracts its thumbnail URL.
 * Every failure returns "" instead of throwing: an empty URL, a non-200 status, a network error or
 * bad JSON. Callers therefore test for an empty result.
 */
package se.garvera.play.network;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking oEmbed lookup (Vimeo): reads the thumbnail URL from the JSON answer. Call it off the
 * main thread.
 */
public class OembedClient {

    private static final String TAG = "OembedClient";
    /**
     * Used for both the connect timeout and the read timeout, each bounding one wait.
     */
    private static final int TIMEOUT_MS = 10000;

    private final Context context;

    public OembedClient(Context context) {
        this.context = context;
    }

    /**
     * Returns the "thumbnail_url" of the oEmbed answer at oembedUrl, or "" when it cannot be read.
     */
    public String fetchThumbnailUrl(String oembedUrl) {
        if (oembedUrl == null || oembedUrl.isEmpty()) {
            return "";
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(oembedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, which JSON parsing does not need.
                    body.append(line);
                }
            } finally {
                reader.close();
            }
            // optString with "" covers a missing key; a body that is not a JSON object throws and
            // ends in the catch below.
            return new JSONObject(body.toString()).optString("thumbnail_url", "");
        } catch (Exception e) {
            Log.d(TAG, "oEmbed lookup failed: " + e.getMessage());
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
