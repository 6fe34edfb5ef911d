package app.ride;

import android.content.Context;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.model.LatLng;
import com.pririrex.vipc.Helper.XuberApplication;
import com.pririrex.vipc.R;
import com.pririrex.vipc.Utilities.LocationTracking;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import logging.AppLogger;
import org.json.JSONException;
import org.json.JSONObject;
import app.util.ApiUrls;
import app.util.LoadingDialog;
import app.util.Prefs;

/**
 * Fragment for a provider's ride. It posts trip status changes and formats server timestamps.
 */
public class RideFragment extends Fragment implements View.OnClickListener, j5.e_2, j5.c_2.a_2,
        com.google.android.gms.location.q_2, com.google.android.gms.common.api.e_2.b_2,
        com.google.android.gms.common.api.e_2.c_2 {

    AppLogger analytics = new AppLogger();

    Context appContext;

    TextView statusText, distanceTravelledText, fareText2;
    EditText commentInput;
    LinearLayout headerPanel, contactLayout, buttonsLayout, alertLayout, actionLayout2;
    Button cancelButton3, actionButton;
    public ImageView avatarImage4;
    Animation animation;
    MediaPlayer alertPlayer;
    String tripStatus = " ";
    public String authToken, paymentMethod;
    String destinationAddress, latitude = "", longitude = "";
    public Handler handler;
    boolean active = false;
    public double totalDistance = 0;
    int retryCount = 0;
    boolean hasRequest = false;

    public LoadingDialog loadingDialog2;

    com.google.android.gms.common.api.e_2 apiClient;
    l5.q_2 locationClient;
    public j5.c_2 map;
    public LatLng currentLatLng2;

    /**
     * Sent as "costoservicio" with a DROPPED update.
     */
    int extraAmount = 0;

    /**
     * Calculate the distance between two locations in kilometres
     */

    public static float distanceKm(double lat1, double lon1, double lat2, double lon2) {
        // Location.distanceBetween writes the distance in metres to results[0]. For example, 1500
        // m returns 1.5.
        final float[] results = new float[5];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);

        try {
            return (results[0] / 1000);
        } catch (final Exception e) {
            return 0;
        }
    }

    /**
     * Sends a status change for the trip. ONLINE and OFFLINE post "offline" to the service-status
     * endpoint; RATE posts a rating; any other status is sent as a PATCH to the trip itself.
     */
    private void processStatus(final String status, String tripId) {
        // Cleared on every call, including calls that return early without sending anything.
        active = false;
        l1.j_2 jsonObjectRequest = null;

        // The "bio" and "bfo" checks come before every other check, so a missing start or
        // destination area blocks ARRIVED or DROPPED even when location data is also missing.
        if (status.equals("ARRIVED") && Prefs.get(appContext, "bio").equals("N")) {
            showErrorDialogRestart(appContext, "El barrio o lugar de inicio del servicio no ha sido seleccionado. Por favor elijalo de la lista.");
            return;
        }

        if (status.equals("DROPPED") && Prefs.get(appContext, "bfo").equals("N")) {
            showErrorDialogStop(appContext, "El barrio o lugar de destino del servicio no ha sido seleccionado. Por favor elijalo de la lista.");
            return;
        }

        if ((Prefs.get(appContext, "muestre").equals("S"))) {
            if ((status.equals("ARRIVED")) && (Prefs.get(appContext, "ve").equals("S"))) {
                confirmStartLocation();
                return;
            }

            if ((status.equals("DROPPED")) && (Prefs.get(appContext, "ve").equals("S"))) {
                confirmEndLocation();
                return;
            }

        }

        // This line is reached only when the confirmation branches above did not return. After it
        // runs, a later ARRIVED or DROPPED call with "ve" set to "S" goes to the confirmation step
        // instead.
        Prefs.put(appContext, "muestre", "S");

        if (latitude == null) {
            if (loadingDialog2 != null && loadingDialog2.isShowing()) {
                loadingDialog2.dismiss();
            }

            // The leading digit in each of these three messages tells which check failed: 1 for a
            // null latitude, 2 for an empty one, 3 for a retryCount of zero or less.
            showErrorDialog(appContext, "1La app se está refrescando, presiona ok para continuar.");

            return;
        }

        if (latitude.equals("")) {
            if (loadingDialog2 != null && loadingDialog2.isShowing()) {
                loadingDialog2.dismiss();
            }

            showErrorDialog(appContext, "2La app se está refrescando, presiona ok para continuar.");

            return;
        }

        // Nothing is sent until retryCount is positive, whatever the status.
        if (retryCount <= 0) {
            if (loadingDialog2 != null && loadingDialog2.isShowing()) {
                loadingDialog2.dismiss();
            }

            showErrorDialog(appContext, "3La app se está refrescando, intenta de nuevo en unos segudos por favor.");

            return;
        }


        if (status.equals("ONLINE")) {
            JSONObject request = new JSONObject();
            try {
                request.put("service_status", "offline");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonObjectRequest = new l1.j_2(1, ApiUrls.SERVICE_STATUS, request,
                    new k1.p_2.b_2() {
                        @Override
                        public void a(Object response) {
                            handleResponse((JSONObject) response);
                        }

                        public void handleResponse(JSONObject response) {
                            if (loadingDialog2 != null && loadingDialog2.isShowing()) {
                                loadingDialog2.dismiss();
                            }

                            // A null response still dismisses the dialog before returning.
                            if (response == null) return;
                            String byString = response.optJSONObject("service").optString("status");
                            if (byString.equalsIgnoreCase("offline")) {
                                Prefs.put(appContext, "molestar", "offline");
                                goOffline();
                            } else {
                                showMessage(getString(R.string.something_went_wrong));
                            }

                        }
                    },
                    new k1.p_2.a_2() {
                        @Override
                        public void a(k1.u_2 error) {
                            if (loadingDialog2 != null && loadingDialog2.isShowing()) {
                                loadingDialog2.dismiss();
                            }

                            analytics.log("Error", error.toString());
                            handleError(error);
                        }
                    }) {
                @Override
                public Map<String, String> n() {

                    Map<String, String> headers = new HashMap<>();

                    headers.put("X-Requested-With", "XMLHttpRequest");
                    // A null authToken is sent as the text "Bearer null" through string
                    // concatenation.
                    headers.put("Authorization", "Bearer " + authToken);

                    return headers;
                }
            };
            XuberApplication.getInstance().addToRequestQueue(jsonObjectRequest);
            return;
        } else if (status.equals("OFFLINE")) {
            JSONObject request = new JSONObject();
            try {
                request.put("service_status", "offline");
                request.put("aceptaterminos", "S");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonObjectRequest = new l1.j_2(1, ApiUrls.SERVICE_STATUS, request,
                    new k1.p_2.b_2() {
                        @Override
                        public void a(Object response) {
                            handleResponse((JSONObject) response);
                        }

                        public void handleResponse(JSONObject response) {
                            if (loadingDialog2 != null && loadingDialog2.isShowing()) {
                                loadingDialog2.dismiss();
                            }

                            if (response == null) return;
                            String byString = response.optJSONObject("service").optString("status");
                            if (byString.equalsIgnoreCase("offline")) {
                                Prefs.put(appContext, "molestar", "offline");
                                goOffline();

                                // Refresh the status every three seconds
                                final Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshStatus();
                                        handler.postDelayed(this, 3000);
                                    }
                                };
                                // The runnable posts itself again each time it runs. Polling
                                // therefore repeats every 3000 ms until its callbacks are removed
                                // from handler.
                                handler.postDelayed(r, 3000);
                            } else {
                                showMessage(getString(R.string.something_went_wrong));
                            }

                        }
                    },
                    new k1.p_2.a_2() {
                        @Override
                        public void a(k1.u_2 error) {
                            if (loadingDialog2 != null && loadingDialog2.isShowing()) {
                                loadingDialog2.dismiss();
                            }
                            analytics.log("Error", error.toString());
                            handleError(error);
                        }
                    }) {
                @Override
                public Map<String, String> n() {

                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-Requested-With", "XMLHttpRequest");
                    headers.put("Authorization", "Bearer " + authToken);

                    return headers;
                }
            };
            XuberApplication.getInstance().addToRequestQueue(jsonObjectRequest);
            return;
        } else {
            JSONObject request = new JSONObject();

            // tripId is appended to the path as it is given. RATE adds "/rate"; every other status
            // goes to the bare trip path.
            String url = "https://rides.example/api/provider/trip/" + tripId;
            if (status.equals("RATE")) {
                url = url + "/rate";
                try {
                    // The rating value is taken from paymentMethod.
                    request.put("rating", paymentMethod);
                    request.put("comment", commentInput.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                analytics.log("Input", request.toString());
            } else {
                try {
                    // The "_method" field asks for PATCH inside the body, while the request is
                    // built with the same method code as the others.
                    request.put("_method", "PATCH");
                    request.put("status", status);

                    if (status.equalsIgnoreCase("DROPPED")) {
                        request.put("latitude", latitude);
                        request.put("longitude", longitude);
                        // The value is lastSpeed scaled by 0.001. For example, 2500 becomes 2.5.
                        request.put("distance", LocationTracking.lastSpeed * 0.001);

                        request.put("costoservicio", extraAmount);

                        request.put("parada", Prefs.get(appContext, "parada"));

                        // "parada" is reset as soon as the body is built, before the request is
                        // sent. A later DROPPED therefore never repeats it, even if this request
                        // fails.
                        Prefs.put(appContext, "parada", "N");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            jsonObjectRequest = new l1.j_2(1, url, request,
                    new k1.p_2.b_2() {
                        @Override
                        public void a(Object response) {
                            handleResponse((JSONObject) response);
                        }

                        public void handleResponse(JSONObject response) {
                            if (loadingDialog2 != null && loadingDialog2.isShowing()) {
                                loadingDialog2.dismiss();
                            }

                            // Any "mensaje" from the server is shown, whatever the status.
                            String m = response.optString("mensaje");
                            if (m != null && !m.equals("")) {
                                showErrorDialog(appContext, m);
                            }
                            if (response.optJSONObject("requests") != null) {
                                analytics.log("request", response.optJSONObject("requests").toString());
                            }

                            // Only RATE changes state on success. It clears tripStatus, shows the
                            // contact layout and resets the panels.
                            if (status.equals("RATE")) {
                                tripStatus = "Null";
                                contactLayout.setVisibility(View.VISIBLE);
                                actionLayout2.setVisibility(View.GONE);

                                resetState();
                                hidePanels();


                            }

                        }
                    },
                    new k1.p_2.a_2() {
                        @Override
                        public void a(k1.u_2 error) {
                            if (loadingDialog2 != null && loadingDialog2.isShowing()) {
                                loadingDialog2.dismiss();
                            }
                            analytics.log("Error", error.toString());
                            // On a failed RATE the layouts are switched the same way as on
                            // success, but tripStatus and the panels are left as they were.
                            if (status.equals("RATE")) {
                                contactLayout.setVisibility(View.VISIBLE);
                                actionLayout2.setVisibility(View.GONE);
                            }
                        }
                    }) {
                @Override
                public Map<String, String> n() {

                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-Requested-With", "XMLHttpRequest");
                    headers.put("Authorization", "Bearer " + authToken);

                    return headers;
                }
            };
        }


        // Only trip-status and RATE requests reach this point. ONLINE and OFFLINE returned after
        // queuing their own requests, so they leave the button as it was.
        actionButton.setEnabled(false);
        actionButton.setText("procesando...");

        // Requests still pending under this tag are cancelled before the new one is queued.
        XuberApplication.getInstance().cancelPendingRequests(XuberApplication.class.getSimpleName());
        XuberApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Format the date to day
     *
     * @param initialDateTime - Date
     * @return formatted day
     * @throws ParseException - Parse Exception
     */
    private String formatDay(String initialDateTime) throws ParseException {
        String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        Date date = simpleDateFormat.parse(initialDateTime);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        SimpleDateFormat format = new SimpleDateFormat("dd");
        String dateFormatted = format.format(calendar.getTime());
        return dateFormatted;
    }

    /**
     * Format the date to month
     *
     * @param initialDateTime - Date
     * @return formatted month
     * @throws ParseException - Parse Exception
     */
    private String formatMonth(String initialDateTime) throws ParseException {
        String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        Date date = simpleDateFormat.parse(initialDateTime);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        SimpleDateFormat format = new SimpleDateFormat("MMM");
        String dateFormatted = format.format(calendar.getTime());
        return dateFormatted;
    }

    /**
     * Format the date to year
     *
     * @param initialDateTime - Date
     * @return formatted year
     * @throws ParseException - Parse Exception
     */
    private String formatYear(String initialDateTime) throws ParseException {
        String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        Date date = simpleDateFormat.parse(initialDateTime);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        SimpleDateFormat format = new SimpleDateFormat("yyyy");
        String dateFormatted = format.format(calendar.getTime());
        return dateFormatted;
    }

    /**
     * Format the date to time
     *
     * @param initialDateTime - Date
     * @return formatted time
     * @throws ParseException - Parse Exception
     */
    private String formatTime(String initialDateTime) throws ParseException {
        String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        Date date = simpleDateFormat.parse(initialDateTime);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        SimpleDateFormat format = new SimpleDateFormat("hh:mm a");
        String dateFormatted = format.format(calendar.getTime());
        return dateFormatted;
    }

}
