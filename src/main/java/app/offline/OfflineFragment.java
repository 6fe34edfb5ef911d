/*
 * Lets an offline driver go back online. The button posts a service-status request with the stored
 * access token. Only an answer whose service object reports status active stores "molestar" as
 * "online" and puts RideFragment in the content area. Any other answer, and any network or HTTP
 * error, only shows a short snackbar and leaves this screen in place.
 */
package app.offline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.snackbar.Snackbar;
import com.pririrex.vipc.Helper.XuberApplication;
import com.pririrex.vipc.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.ride.RideFragment;
import app.util.ApiUrls;
import app.util.Prefs;

/**
 * The screen shown while the driver is offline; its one button takes the driver online again and
 * back to the home screen.
 */
public class OfflineFragment extends Fragment {

    View rootView;
    Button goOnlineButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because showMessage anchors its snackbar on this view.
        rootView = inflater.inflate(R.layout.fragment_offline, container, false);
        goOnlineButton = rootView.findViewById(R.id.go_online);
        goOnlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setServiceActive();
            }
        });
        return rootView;
    }

    /**
     * Asks the server to make the provider active, as EsperaFragment.setServiceActive does, then
     * opens the home screen.
     */
    public void setServiceActive() {
        JSONObject parametros = new JSONObject();
        try {
            // JSONObject.put only throws for a null name or a non-finite number, so with these
            // string values the catch is never reached.
            parametros.put("service_status", "active");
            parametros.put("aceptaterminos", "S");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XuberApplication.getInstance().addToRequestQueue(new JsonObjectRequest(Request.Method.POST, ApiUrls.SERVICE_STATUS, parametros, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject service = response.optJSONObject("service");
                // optJSONObject gives null when "service" is missing or is not an object, and that
                // case falls to the error message. The status check ignores case, so "Active"
                // passes as well.
                if (service != null && service.optString("status").equalsIgnoreCase("active")) {
                    Prefs.put(getActivity(), "molestar", "online");
                    // Replaces the fragment in R.id.content with a new home screen.
                    getParentFragmentManager().beginTransaction().replace(R.id.content, new RideFragment()).commit();
                } else {
                    showMessage(getString(R.string.something_went_wrong));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showMessage(getString(R.string.something_went_wrong));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("X-Requested-With", "XMLHttpRequest");
                // Volley builds the headers as the request is sent, not when it is queued, so the
                // token is read at that moment.
                params.put("Authorization", "Bearer " + Prefs.get(getActivity(), "access_token"));
                return params;
            }
        });
    }

    public void showMessage(String message) {
        if (rootView != null) {
            Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show();
        }
    }
}
