/*
 * Keeps itself in a static field from onCreate on, so any code can reach the single Volley queue
 * through getInstance; the queue is built on first use. Requests carry tags, by default the
 * class's simple name, so callers can cancel them as a group. extractErrorMessage turns a
 * validation error body into one line for display.
 */
package com.pririrex.vipc.Helper;

import android.app.Application;
import android.text.TextUtils;

import androidx.work.Configuration;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.pririrex.vipc.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The application: holds the one Volley queue every screen sends its requests through, and
 * configures WorkManager.
 */
public class XuberApplication extends Application implements Configuration.Provider {

    public static final String TAG = XuberApplication.class.getSimpleName();

    private static XuberApplication instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized XuberApplication getInstance() {
        // Null until the application's onCreate has run.
        return instance;
    }

    /**
     * Requests to the code's placeholder hosts (https://<name>.example/) go to the backend that the
     * server_url setting names.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            final String server = getString(R.string.server_url);
            requestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    // Only the scheme and a host ending in .example are replaced, so
                    // api/provider/login on such a host becomes server_url followed by
                    // api/provider/login. server_url therefore needs its trailing slash. It must
                    // also contain no $ or backslash, which replaceFirst reads as group references
                    // and escapes. Other URLs pass through unchanged.
                    return originalUrl.replaceFirst("^https?://[^/]+\\.example/", server);
                }
            }));
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // A null or empty tag falls back to TAG.
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(request);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        addToRequestQueue(request, TAG);
    }

    public void cancelPendingRequests(Object tag) {
        // Before the first request the queue does not exist, so there is nothing to cancel.
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    /**
     * The first validation message of a 422 answer ({"field": ["message", ...], ...}), or "".
     */
    public static String extractErrorMessage(String json) {
        try {
            JSONObject body = new JSONObject(json);
            Iterator<String> keys = body.keys();
            while (keys.hasNext()) {
                Object value = body.get(keys.next());
                if (value instanceof JSONArray) {
                    // For example, {"email":["taken","short"]} gives "taken". An empty array makes
                    // getString throw, which ends the search and returns "".
                    return ((JSONArray) value).getString(0);
                }
                if (value instanceof String) {
                    return (String) value;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
