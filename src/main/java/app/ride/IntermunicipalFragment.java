/*
 * Shows an intermunicipal page inside a WebView. When the view is created, it shows a blocking
 * loading dialog and POSTs to the summary endpoint with the stored bearer token. The token from
 * the answer, together with the "id" preference, goes into the page URL that the WebView then
 * loads with JavaScript enabled. Errors close the dialog and become snackbars by status code, a
 * 401 logs out, and timeouts restart the whole request. The host activity and context are captured
 * in onAttach and used by bindViews, logout and the page URL.
 */
package app.ride;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.snackbar.Snackbar;
import com.pririrex.vipc.Activity.BeginScreen;
import com.pririrex.vipc.Activity.MainActivity;
import com.pririrex.vipc.Helper.XuberApplication;
import com.pririrex.vipc.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.util.LoadingDialog;
import app.util.Prefs;
import app.util.SessionManager;

public class IntermunicipalFragment extends Fragment implements View.OnClickListener {

    View rootView;
    SessionManager session;
    Boolean loggedIn;
    ImageView backArrow;
    /**
     * context and activity are set in onAttach, before onCreateView runs, and are read by
     * bindViews, logout, the headers and the page load.
     */
    Context context;
    WebView webView;
    String token;
    Activity activity;
    // Timeouts of the summary request on this screen so far; the request is reissued up to twice.
    int timeouts;

    private void setClickListeners() {
        backArrow.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_intermunicipal, container, false);
        // Binding needs the activity from onAttach for SessionManager. The request starts only
        // after the views exist, because its success callback writes to webView.
        bindViews(rootView);
        setClickListeners();
        loadSummary();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Stores the False string under "loggedIn", opens BeginScreen with CLEAR_TOP and finishes the
     * captured activity; reached from a 401.
     */
    public void logout() {
        Prefs.put(activity, "loggedIn",
                getString(R.string.False));
        Intent i = new Intent(activity, BeginScreen.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        activity.finish();
    }

    public void showSnackbar(String message) {
        Snackbar.make(requireView(), message, Snackbar.LENGTH_SHORT)
                .setAction("Action", null).show();
    }

    public void bindViews(View view) {
        session = new SessionManager(activity);
        backArrow = view.findViewById(R.id.backArrow);
        loggedIn = session.isLoggedIn();
        webView = view.findViewById(R.id.webview);
    }

    public void loadSummary() {
        // Not cancelable, so the driver waits until a callback dismisses it. Each call, including
        // a timeout restart, shows a fresh dialog.
        LoadingDialog dialog = new LoadingDialog(getActivity());
        dialog.setCancelable(false);
        dialog.show();

        // POST with an empty JSON object as body; only the token field of the answer is used.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://service.example/api/provider/summary", new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                dialog.dismiss();
                // optString gives an empty string when the answer has no token, and the URL then
                // ends with token=.
                token = response.optString("token");

                // JavaScript is enabled and a plain WebViewClient is set, so the page and the
                // links in it load inside this WebView instead of an outside browser.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient());
                // Example: an id preference of 42 and a token abc give
                // intermunicipal.php?id=42&token=abc; both values are inserted as they are.
                webView.loadUrl("https://www.service.example/componentes/intermunicipal.php?id=" + Prefs.get(context, "id") + "&" + "token=" + token);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The dialog is dismissed first, so every error branch leaves it closed. An answer
                // that arrives after the driver has left the screen goes no further.
                dialog.dismiss();
                if (!isAdded()) {
                    return;
                }
                NetworkResponse response = error.networkResponse;

                if (response != null && response.data != null) {
                    try {
                        // Parsing happens before the switch, so a non-JSON body of any status
                        // shows something_went_wrong.
                        JSONObject errorObj = new JSONObject(new String(response.data));
                        switch (response.statusCode) {
                            case 405:
                            case 500:
                            case 400: {
                                try {
                                    showSnackbar(errorObj.optString("message"));
                                } catch (Exception e) {
                                    showSnackbar(getString(R.string.something_went_wrong));
                                    e.printStackTrace();
                                }
                            }
                            break;
                            // A rejected token ends the session through logout.
                            case 401: {
                                logout();
                            }
                            break;
                            case 422: {
                                // 422 bodies go through the shared extractor; a null or empty
                                // result falls back to the generic please-try-again text.
                                String messageString = XuberApplication.extractErrorMessage(new String(response.data));
                                if (messageString == null || messageString.isEmpty()) {
                                    showSnackbar(getString(R.string.please_try_again));
                                } else {
                                    showSnackbar(messageString);
                                }
                            }
                            break;
                            case 503: {
                                showSnackbar(getString(R.string.server_down));
                            }
                            break;

                            default: {
                                showSnackbar(getString(R.string.please_try_again));
                            }
                        }
                    } catch (Exception e) {
                        showSnackbar(getString(R.string.something_went_wrong));
                        e.printStackTrace();
                    }
                } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
                    showSnackbar(getString(R.string.oops_connect_your_internet));
                } else if (error instanceof TimeoutError) {
                    // A timeout restarts the request with a new loading dialog, twice at most; the
                    // third one asks the driver to try again.
                    if (++timeouts < 3) {
                        loadSummary();
                    } else {
                        showSnackbar(getString(R.string.please_try_again));
                    }
                }
            }
        }) {
            //This is for Headers If You Needed
            @Override
            public Map<String, String> getHeaders() {
                // Built when the queue sends the request, so the access_token current at that
                // moment is used.
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Requested-With", "XMLHttpRequest");
                params.put("Authorization", "Bearer " + Prefs.get(getContext(), "access_token"));
                Log.e("", "Access_Token");
                return params;
            }
        };
        XuberApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onClick(View v) {
        // Every click first pops the parent manager's back stack. Only backArrow is registered
        // here, so the switch has a single case.
        getParentFragmentManager().popBackStack();
        Fragment fragment = null;
        fragment = new Fragment();
        Bundle bundle = new Bundle();
        bundle.putString("toolbar", "true");
        switch (v.getId()) {
            case R.id.backArrow: {
                // Returns to MainActivity, clearing activities above it, with no transition, and
                // finishes the host.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
                getActivity().finish();
            }
            break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * AndroidX's onAttach(Context) calls this overload when the host is an activity, so both
     * fields are set by the time the views are built.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
