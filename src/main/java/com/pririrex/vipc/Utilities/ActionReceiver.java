/*
 * Clears the stored incoming-request info and sets the updated flag before sending. It then sends
 * the driver's answer to the trip named by the servicio extra, using the token extra as bearer
 * token. Any action other than aceptar, a null action included, goes out as DELETE. Success and
 * failure both end in answered, so the stored state moves on either way.
 */
package com.pririrex.vipc.Utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.pririrex.vipc.Helper.XuberApplication;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

import app.util.Prefs;

/**
 * Receives the ACEPTAR ("aceptar") and RECHAZAR ("rechazar") actions of LocationTracking's
 * incoming-request notification, with the request id in "servicio" and the access token in
 * "token". Accepting sends POST and rejecting DELETE to the trip, as RideFragment.respondToTrip
 * does; the service's next poll then clears the notification, the tone and the vibration.
 */
public class ActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        final String action = intent.getAction();
        String taxiID = intent.getStringExtra("servicio");
        final String token = intent.getStringExtra("token");

        Prefs.put(appContext, "servicioentranteinfo", "");
        Prefs.put(appContext, "actualizado_request1", "S");
        // XuberApplication's queue rewrites this host to the configured server.
        String url = "https://service.example/api/provider/trip/" + taxiID;
        int requestMethod;
        if ("aceptar".equals(action)) {
            requestMethod = Request.Method.POST;
        } else {
            requestMethod = Request.Method.DELETE;
        }
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(requestMethod, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        answered(appContext, action);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The error is logged under the erroraceptar tag whatever the action was.
                Log.e("erroraceptar", "Error " + volleyError.toString());
                // A failed answer resets the same state as a successful one.
                answered(appContext, action);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };

        // Cancels every queued request with the default tag, so pending requests from other
        // screens that used the default tag are dropped too before this answer is queued.
        XuberApplication.getInstance().cancelPendingRequests(XuberApplication.class.getSimpleName());
        XuberApplication.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    /** After either answer the service polls afresh; after an accept, at once. */
    static void answered(Context appContext, String action) {
        if ("aceptar".equals(action)) {
            // Only an accept resets these two values; a reject just sets the flag below.
            Prefs.put(appContext, "ultimaejecucion", "0");
            Prefs.put(appContext, "tiempochecks1", "0");
        }
        Prefs.put(appContext, "actualizado_request1", "S");
    }
}
