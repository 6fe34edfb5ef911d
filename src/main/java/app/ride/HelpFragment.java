/*
 * Shows the help screen. On creation it binds the header and three contact icons, registers itself
 * as their click listener and asks the server for the support phone and email with a
 * bearer-authenticated GET. The success listener only stores those two values in fields. The mail
 * button reads the email from there, while the phone and web buttons read their values from Prefs.
 * Calling takes two steps: the phone button requests CALL_PHONE with code 1, and
 * onRequestPermissionsResult places the call. Failed requests become snackbars chosen by status
 * code, a 401 logs the driver out, and timeouts reissue the request.
 */
package app.ride;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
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

import app.util.Prefs;

public class HelpFragment extends Fragment implements View.OnClickListener {

    /**
     * Bound in bindViews and registered in setClickListeners; onClick tells the four apart by view
     * id.
     */
    ImageView backArrow, mailIcon, webIcon, phoneIcon;
    TextView titleText;
    /**
     * whatsappUrl is rebuilt on each web click. contactEmail stays null until a help response
     * arrives. contactPhone is replaced by the Prefs value whenever the phone button is pressed,
     * so the number dialled comes from there.
     */
    String whatsappUrl, contactPhone, contactEmail;
    // Timeouts of the help request on this screen so far; the request is reissued up to twice.
    int timeouts;

    /**
     * Must run after bindViews, because the four fields are null until then.
     */
    private void setClickListeners() {
        backArrow.setOnClickListener(this);
        mailIcon.setOnClickListener(this);
        webIcon.setOnClickListener(this);
        phoneIcon.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_help, container, false);
        // Views are bound before listeners are set, and the request is started last. Its callbacks
        // arrive later on the main thread, after this view has been returned.
        bindViews(v);
        setClickListeners();
        loadHelp();
        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Code 1 is the CALL_PHONE request made from the phone button. An interrupted request
        // delivers no results and dials nothing.
        switch (requestCode) {
            case 1: {
                // A grant dials contactPhone as last set by the phone button; for example, a
                // stored 3001234567 becomes tel:3001234567.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + contactPhone));
                    // ACTION_CALL needs CALL_PHONE at the moment it is started, so the grant is
                    // checked once more before the call is started.
                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED) {
                        startActivity(intent);
                    }
                } else if (grantResults.length > 0) {
                    // On denial the driver is told; the phone button asks again.
                    showSnackbar(getString(R.string.call_permission_denied));
                }

                break;
            }

            default: {
                // Codes other than 1 are handed to the base Fragment.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Ends the session by storing the False string resource under "loggedIn". It then opens
     * BeginScreen with CLEAR_TOP and finishes the host activity so back does not return here.
     * Reached from a 401.
     */
    public void logout() {
        Prefs.put(getContext(), "loggedIn",
                getString(R.string.False));
        Intent i = new Intent(getContext(), BeginScreen.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        getActivity().finish();
    }

    /**
     * requireView throws when the fragment has no view, so this is meant only for callers that run
     * while the view exists.
     */
    public void showSnackbar(String message) {
        Snackbar.make(requireView(), message, Snackbar.LENGTH_SHORT)
                .setAction("Action", null).show();
    }

    public void bindViews(View v) {
        backArrow = v.findViewById(R.id.backArrow);
        phoneIcon = v.findViewById(R.id.img_phone);
        webIcon = v.findViewById(R.id.img_web);
        mailIcon = v.findViewById(R.id.img_mail);
        titleText = v.findViewById(R.id.title_txt);
        // The title is the app name and the help string joined by one space.
        titleText.setText(getString(R.string.app_name) + " " + getString(R.string.help));
    }

    public void loadHelp() {
        // Shown on every call, including each reissue after a timeout.
        Toast.makeText(getActivity(), "cargando información, por favor espere...", Toast.LENGTH_SHORT).show();

        // GET with an empty JSON object as body; the listener reads only contact_number and
        // contact_email from the answer.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://service.example/api/provider/help", new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                // optString yields an empty string for a missing key, so after any successful
                // answer neither field is null, though either may be empty.
                contactPhone = response.optString("contact_number");
                contactEmail = response.optString("contact_email");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An answer that arrives after the driver has left the help screen is dropped.
                if (!isAdded()) {
                    return;
                }
                // A response that carries a body is dispatched by status code; without one, the
                // error's class decides.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    try {
                        // The body is parsed as JSON before the status is looked at. So a non-JSON
                        // body, such as an HTML page sent with a 503, lands in the outer catch and
                        // shows something_went_wrong instead of server_down.
                        JSONObject errorObj = new JSONObject(new String(response.data));
                        switch (response.statusCode) {
                            case 405:
                            case 500:
                            case 400: {
                                try {
                                    // Shows the server's message field; optString gives empty text
                                    // when the body has none.
                                    showSnackbar(errorObj.optString("message"));
                                } catch (Exception e) {
                                    showSnackbar(getString(R.string.something_went_wrong));
                                    e.printStackTrace();
                                }
                            }
                            break;
                            case 401: {
                                // A rejected token ends the session and leaves the screen.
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
                    // A timeout reissues the whole request, with its toast, twice at most; the
                    // third one asks the driver to try again.
                    if (++timeouts < 3) {
                        loadHelp();
                    } else {
                        showSnackbar(getString(R.string.please_try_again));
                    }
                }
            }
        }) {
            //This is for Headers If You Needed
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built when the queue sends the request, so the access_token stored
                // at that moment is used.
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Requested-With", "XMLHttpRequest");
                params.put("Authorization", "Bearer " + Prefs.get(getContext(), "access_token"));
                Log.e("", "Access_Token");
                return params;
            }
        };
        // Queued on the application-wide queue; the callbacks run only after this method has
        // returned.
        XuberApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backArrow: {
                // Back returns to MainActivity, clearing any activities above it, with no
                // transition animation, and finishes the host.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
                getActivity().finish();
            }
            break;
            case R.id.img_mail: {
                // Until the help response has arrived there is no address: the help is asked for
                // again and no mail is composed.
                if (contactEmail == null) {
                    loadHelp();
                    break;
                }
                final String email = contactEmail;
                // ACTION_SEND through a chooser, addressed to the one help email, with a subject
                // of app name, a dash, then the help string, plus a fixed greeting.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + "-" + getString(R.string.help));
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Hola VIP");
                startActivity(Intent.createChooser(emailIntent, "Send Email"));
            }
            break;
            case R.id.img_phone: {
                // The number is read from the preference "l" on each press, replacing whatever the
                // help response stored.
                contactPhone = Prefs.get(getContext(), "l");

                // Only a non-null value that is neither empty nor the text "null" (in any case)
                // goes on to the permission request.
                if (contactPhone != null &&
                        !contactPhone.equalsIgnoreCase("null") &&
                        !contactPhone.equalsIgnoreCase("") &&
                        contactPhone.length() > 0) {
                    // Request code 1 ties the answer to the matching case in
                    // onRequestPermissionsResult, where the call itself is placed.
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
                } else {
                    // Without a number, a non-cancelable dialog apologises; only its ok button
                    // closes it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.app_name)).setIcon(R.mipmap.ic_launcher).setMessage(getString(R.string.sorry_for_inconvinent)).setCancelable(false)
                            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    builder.create().show();
                }
            }
            break;
            case R.id.img_web: {
                // The value under "w" is appended as it stands to the WhatsApp send link, which is
                // opened with ACTION_VIEW.
                whatsappUrl = "https://api.whatsapp.com/send?phone=" + Prefs.get(getContext(), "w");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(whatsappUrl)));
            }
            break;

            default:
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
