package app.ride;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import logging.AppLogger;
import app.util.LoadingDialog;
import app.util.Prefs;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.pririrex.vipc.Helper.XuberApplication;
import com.pririrex.vipc.R;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Driver ride screen. It holds the map, location updates, trip timer, spoken and vibrating alerts,
 * the ride panels and the requests that change a trip's fare.
 */
public class RideFragment extends Fragment
        implements j5.e_2, LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, View.OnClickListener,
        j5.c_2.a_2 {

    public static String TAG = "Map";
    private ImageView compassImage;
    Activity activity;
    public String authToken;

    public LoadingDialog loadingDialog;

    public double defaultLat = 0.0;
    public double defaultLng = 0.0;
    public double tripAmount = 0.0;
    public j5.c_2 map;
    public LatLng currentLatLng2;
    LocationRequest locationRequest;
    GoogleApiClient apiClient;
    AudioManager audioManager;
    AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
    MediaPlayer alertPlayer;
    Context appContext;
    l5.q_2 routeLine;
    String requestId;
    String lastStatus = " ";
    String assignmentMode = "";

    /**
     * lat and lng must be numeric strings. They are parsed outside the try, so bad input throws to
     * the caller instead of giving the fallback text.
     */
    public String reverseGeocode(String lat, String lng) {
        Geocoder geocoder;
        String result = "";
        String ciudad = "";
        geocoder = new Geocoder(q(), Locale.getDefault());
        double lat2 = Double.parseDouble(lat);
        double lng2 = Double.parseDouble(lng);
        try {
            // A geocoder failure or an empty result list (get(0) throws) is caught, leaving result
            // and ciudad blank.
            List<Address> list = geocoder.getFromLocation(lat2, lng2, 1);
            result = list.get(0).getAddressLine(0);
            ciudad = list.get(0).getLocality();
            list.get(0).getAdminArea();
            list.get(0).getCountryName();
            list.get(0).getPostalCode();
            list.get(0).getFeatureName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If either part is present both are joined, e.g. "Main St 1" and "Springfield" give "Main
        // St 1, Springfield", while a blank address line gives ", Springfield".
        if (result.length() > 0 || ciudad.length() > 0) {
            result = result + ", " + ciudad;
        } else {
            result = getString(R.string.no_address);
        }
        return result;
    }

    /**
     * The location client is set up only when the GPS provider is switched off; otherwise nothing
     * happens.
     */
    public void ensureGpsEnabled() {
        final LocationManager manager = (LocationManager) q().getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            setupLocationClient();
        }
    }

    public void showMessage(String message) {
        analytics.log("displayMessage", "" + message);
        Snackbar.make(c0(), message, Snackbar.LENGTH_SHORT).setAction("Action", null).r();
    }

    /**
     * Only the first visible panel in this priority order blinks. All six panels are hidden
     * afterwards, whichever branch ran.
     */
    public void hidePanels() {

        View target = null;
        if (acceptRejectNowLayer.getVisibility() == View.VISIBLE) {
            target = acceptRejectNowLayer;
            target.startAnimation(blinkAnimation);
        } else if (acceptRejectLaterLayer.getVisibility() == View.VISIBLE) {
            target = acceptRejectLaterLayer;
            target.startAnimation(blinkAnimation);
        } else if (infoLayout.getVisibility() == View.VISIBLE) {
            // The info panel is hidden without animation.
        } else {
            if (headerPanel.getVisibility() == View.VISIBLE || headerPanel.getVisibility() == View.VISIBLE) {
                target = headerPanel;
                target.startAnimation(blinkAnimation);
            } else if (buttonsLayout.getVisibility() == View.VISIBLE){
                target = buttonsLayout;
                target.startAnimation(blinkAnimation);
            }
        }
        acceptRejectNowLayer.setVisibility(View.GONE);
        acceptRejectLaterLayer.setVisibility(View.GONE);
        infoLayout.setVisibility(View.GONE);
        headerPanel.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.GONE);
        contactLayout.setVisibility(View.GONE);
    }

    /**
     * Setting the base back by chronoOffset resumes from the time already accumulated. With
     * chronoOffset 90000 the timer shows 1:30 at once. isBusy stops a second start from resetting
     * the base.
     */
    public void startChrono() {
        if(!isBusy) {
            tripTimer.setBase(SystemClock.elapsedRealtime() - chronoOffset);
            tripTimer.start();
            isBusy = true;
        }
    }

    public void stopChrono() {
        if(isBusy) {
            tripTimer.stop();
            // Keeps the elapsed time for the next startChrono. With a base of 1000 and a current
            // time of 61000, chronoOffset becomes 60000.
            chronoOffset = SystemClock.elapsedRealtime() - tripTimer.getBase();
            isBusy = false;
        }
    }

    /**
     * Map-ready callback. Any "modoluznew" value other than "nocturno" selects the light theme.
     * The location client connects only with fine-location permission; otherwise permission is
     * requested.
     */
    @Override
    public void f(j5.c_2 m) {
        this.map = m;

        String tema = Prefs.get(appContext, "modoluznew");
        if(tema.equals("nocturno")){
            applyNightTheme();
        }else{
            applyLightTheme();
        }
        configureMapSettings();
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            connectLocationClient();
        else
            requestLocationPermission();
        Prefs.put(appContext, "plano","primer");
        handler = new Handler();
        // A delay of 0 runs the first pass immediately, and each pass schedules the next, so the
        // loop runs every 3000 ms until the handler's callbacks are removed.
        handler.postDelayed(new Runnable() {
            public void run() {
                // Re-posts itself every three seconds.
                handler.postDelayed(this, 3000);
            }
        }, 0);

    }

    @Override
    public void onClick(View v) {
        if (v == avatarImage3) {
            // Opens a WhatsApp chat with the configured number.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=" + Prefs.get(appContext, "whatsapp_original")));
            startActivity(sendIntent);
        }
    }

    boolean alertShown = false;
    boolean isNavigating = false;

    /**
     * The dialog is always dismissed. While speech is still speaking, the method returns early, so
     * audio focus, vibration and the player are left running.
     */
    public void stopAlerts() {
        if (alertDialog2 != null) {
            alertDialog2.dismiss();
        }
        if (speech != null && speech.isSpeaking()) {
            return;
        }
        if (audioManager != null && audioManager != null && audioManager != audioFocusChangeListener)
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        if (vibrator != null)
            vibrator.cancel();
        // The player is released and cleared, so later calls skip it. alertShown is true only when
        // a player existed at the moment of stopping.
        if (alertPlayer != null) {
            alertShown = true;
            alertPlayer.stop();
            alertPlayer.release();
            alertPlayer = null;
        } else
            alertShown = false;
    }

    /**
     * Nothing is spoken while the alert player is playing. Each call creates a new TextToSpeech
     * engine and stores it in speech.
     */
    public void speak(final String mensaje) {
        if (alertPlayer != null && alertPlayer.isPlaying()) {
            return;
        }
        speech = new TextToSpeech(appContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {

                if (status == TextToSpeech.SUCCESS) {
                    // Speaking starts only when the engine accepts this locale with its data
                    // installed.
                    Locale locSpanish = new Locale("spa", "ESP");
                    int result = speech.setLanguage(locSpanish);

                    if (result != TextToSpeech.LANG_MISSING_DATA
                            && result != TextToSpeech.LANG_NOT_SUPPORTED) {

                            speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                @Override
                                public void onStart(String utteranceId) {
                                    // Expected format is "parts…state", split on the ellipsis
                                    // character. "a_b…c" gives pendingPermissions ["a","b"] and
                                    // rideState "c". pendingPermissions is assigned before
                                    // separado[1] is read, so without a separator only rideState
                                    // keeps its old value.
                                    String [] separado = mensaje.split("…");
                                    try {
                                        pendingPermissions = separado[0].split("_");

                                        rideState = separado[1];
                                    } catch (Exception e) {
                                        // Message without the expected separator: keep the previous values.
                                    }

                                }

                                @Override
                                public void onDone(String utteranceId) {
                                    int nivel = 1;
                                    for (String part : pendingPermissions) {
                                        String niveles = nivel + "";
                                        if (utteranceId.equals(0 + "")) {
                                            speakWithAudioFocus(part, niveles);

                                        }
                                    }
                                    speakWithAudioFocus(rideState, "Oracion");
                                    speakWithAudioFocus("", "fin");
                                    // The engine is shut down and alerts stopped only when the
                                    // utterance with id "fin" has finished.
                                    if (utteranceId.equals("fin")) {
                                        speech.stop();
                                        speech.shutdown();
                                        stopAlerts();
                                    }
                                }

                                @Override
                                public void onError(String utteranceId) {
                                    Log.e(TAG, "Error: " + utteranceId);
                                    Toast.makeText(appContext, "OnError mensaje", Toast.LENGTH_SHORT).show();
                                }
                            });

                        // The sequence starts with utterance id "0", which the onDone handler
                        // compares against.
                        speakWithAudioFocus("", "0");
                    }
                } else {
                    Toast.makeText(appContext, "Falló la inicialización", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Does nothing until a driver marker exists.
     */
    @Override
    public void d() {
        if (driverMarker == null) {
            return;
        }
        map.e().a().e.d((driverMarker.a()));
        avatarImage2.setVisibility(View.VISIBLE);
    }

    LinearLayout bottomPanel;
    AlertDialog alertDialog2;
    ImageView avatarImage3;
    public JSONArray stopsArray;
    AlertDialog activeDialog;
    TextView labelCommissionValue;
    TextView additionalView;
    LinearLayout alertLayout;
    LinearLayout headerPanel;
    LinearLayout acceptRejectNowLayer;
    LinearLayout acceptRejectLaterLayer;
    LinearLayout contactLayout;

    @Override
    public void onConnected(Bundle bundle) {
        locationRequest = new LocationRequest();
        // 3000 ms, the same cadence as the handler loop started in f.
        long interval = 3000;
        locationRequest.r(interval);
        locationRequest.q(interval);
        locationRequest.s(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Updates are requested only with the permission held and a non-null client that passes
        // the check below. Otherwise this connection produces no location updates.
        if (ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {


            if (apiClient != null && apiClient.m()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);

            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * A single space matches no real status, so status comparisons fail until the first update.
     */
    String tripStatus = " ";
    /**
     * True while the trip timer runs. It pairs each startChrono with one stopChrono.
     */
    Boolean isBusy = false;
    /**
     * Milliseconds accumulated by the timer before its last stop.
     */
    long chronoOffset;
    l5.l_2 driverMarker;
    TextView statusText;
    Chronometer tripTimer;
    TextView messageView;
    TextView distanceText2;
    LinearLayout buttonsLayout;
    LinearLayout infoLayout;
    Button callButton3;
    Button cancelButton3;
    ImageView avatarImage2;
    ImageView arrivedIcon;
    Animation blinkAnimation;
    Vibrator vibrator;
    public Handler handler;
    TextToSpeech speech;


    String[] pendingPermissions;
    String rideState;

    /**
     * Clears the retry counter along with the dialog.
     */
    public void resetDialog() {
        retryCount = 0;
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
        messageView.setVisibility(View.VISIBLE);
    }
    AppLogger analytics = new AppLogger();

    /**
     * A missing response or body shows the generic retry message.
     */
    public void handleError(VolleyError error) {
        analytics.log("Error", error.toString());
        if (error.networkResponse == null || error.networkResponse.data == null) {
            showMessage(getString(R.string.please_try_again));
            return;
        }
        String result = null;
        try {
            // The body must parse as JSON before any status is checked. A non-JSON body, even on
            // 401, ends in the generic error and the user is not logged out.
            JSONObject json = new JSONObject(new String(error.networkResponse.data));
            analytics.log("ErrorHandler", json.toString() + "");

            // Bad request, method not allowed or server error: show the server's message
            if (error.networkResponse.statusCode == 400||error.networkResponse.statusCode==405||error.networkResponse.statusCode==500) {
                try {
                    result = json.optString("message");
                    showMessage(result);
                }catch (Exception ux){
                    showMessage(getString(R.string.something_went_wrong));
                }
                return;
            }

            // Authentication error with network response code 401
            if (error.networkResponse.statusCode == 401) {
                // The flag is cleared before logout, and no message is shown for 401.
                Prefs.put(appContext, "loggedIn", getString(R.string.False));
                logout();
                return;
            }

            // Unprocessable entity with network response code 422
            else if (error.networkResponse.statusCode == 422) {
                result = XuberApplication.extractErrorMessage((new String(error.networkResponse.data)));

                if (result == "" || result == null) {
                    result = getString(R.string.please_try_again);
                }
            }

            // Server down with network response code 503
            else if (error.networkResponse.statusCode == 503) {
                result = getString(R.string.server_down);
            }

            // Other errors
            else {
                result = getString(R.string.please_try_again);
            }

        } catch (Exception exception) {
            result = getString(R.string.something_went_wrong);
        }

        showMessage(result);
    }

    /**
     * Sends a suggested fare for the trip. The intended PATCH verb and the value travel in the
     * JSON body of a POST.
     */
    public void suggestPrice(String idSolicitud, int valorSugerir) {

        JSONObject jsonObject = new JSONObject();
        String url = "https://rides.example/api/provider/trip/" + idSolicitud;
        try {
            jsonObject.put("_method", "PATCH");
            jsonObject.put("status", "sugerir");
            jsonObject.put("motivo", "sugerir");
            jsonObject.put("valor", valorSugerir);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                analytics.log("Salida de adicional", response.optString("mensaje"));
                showErrorDialog(appContext, response.optString("mensaje"));

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Failures are only logged here; no message is shown to the user.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                analytics.log("Error", error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> m = new HashMap<String, String>();
                m.put("X-Requested-With", "XMLHttpRequest");
                m.put("Authorization", "Bearer " + authToken);
                return m;
            }
        };
        // Requests queued under this tag are cancelled before the new one is added.
        XuberApplication.getInstance().cancelPendingRequests(XuberApplication.class.getSimpleName());
        XuberApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Assumes the adapter holds String items; any other item type makes the cast throw.
     */
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {
            String selected = (String) parent.getItemAtPosition(pos);
            neighborhood = selected;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Same request as suggestPrice, but motivo comes from assignmentMode, which is empty until
     * set.
     */
    public void sendAdditional(String idSolicitud, int cantidadAdicional) {
        JSONObject jsonObject = new JSONObject();
        String url = "https://rides.example/api/provider/trip/" + idSolicitud;
        try {
            jsonObject.put("_method", "PATCH");
            jsonObject.put("status", "adicional");
            jsonObject.put("motivo", assignmentMode);
            jsonObject.put("valor", cantidadAdicional);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                analytics.log("Salida de adicional", response.optString("mensaje"));
                showErrorDialog(appContext, response.optString("mensaje"));

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                analytics.log("Error", error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> m = new HashMap<String, String>();
                m.put("X-Requested-With", "XMLHttpRequest");
                m.put("Authorization", "Bearer " + authToken);
                return m;
            }
        };
        XuberApplication.getInstance().cancelPendingRequests(XuberApplication.class.getSimpleName());
        XuberApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Checks run in order: the service type must be "1"; at PICKEDUP a destination must already be
     * chosen (bfo "N" blocks); and a certified price (cer "S") cannot change. Each failure shows a
     * dialog and returns.
     */
    public void makeCall() {
        if (!Prefs.get(appContext, "tiposervicio").equals("1")) {
            showErrorDialog(appContext, "Acceso denegado. Puede continuar sin hacer esto.");
            return;
        }
        else if (tripStatus.equals("PICKEDUP") && Prefs.get(appContext, "bfo").equals("N")) {

            showErrorDialogStop(appContext, "El barrio o lugar de destino del servicio no ha sido seleccionado. Por favor elijalo de la lista.");
            return;
        }

        else if (Prefs.get(appContext, "cer").equals("S")) {
            showErrorDialog(appContext, "Este precio no se puede modificar. Fue certificado por el comité de tarifas.");
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext);
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")
        View dialogView = inflater.inflate(R.layout.valor_diagolo, null);
        Button submitBtn = dialogView.findViewById(R.id.submit_btn);
        submitBtn.setText("Enviar");

        EditText reasonEtxt = dialogView.findViewById(R.id.reason_etxt);
        if (Prefs.get(appContext, "tiposervicio").equals("1")) {
            reasonEtxt.setHint("¿Cuanto vale este servicio normalmente por radio?");
        }
        if (Prefs.get(appContext, "tiposervicio").equals("300")) {
            reasonEtxt.setHint("¿Cuanto dinero marcó el taximetro?");
        }
        // Pre-fills the last accepted amount. A zero or negative amount leaves the field empty.
        if (extraAmount > 0) {
            reasonEtxt.setText("" + extraAmount);
        } else {
            reasonEtxt.setText("");
        }

        alertDialogBuilder.setView(dialogView);
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setTitle("Titulo");
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog closes before validation, so an invalid entry shows an error and the
                // user has to open the dialog again.
                dialog.dismiss();

                try {
                    // Empty, decimal ("12.5") or out-of-range text throws and keeps the previous
                    // extraAmount. "0" or a negative number is stored, so the next opening starts
                    // empty.
                    extraAmount = Integer.parseInt(reasonEtxt.getText().toString());
                    if (extraAmount <= 0) {
                        showErrorDialog(appContext, "Por favor ingrese un valor válido");
                    }
                    else {
                        showFarePriceConfirm();
                    }
                }catch (Exception xx) {
                    showErrorDialog(appContext, "Por favor ingrese un valor válido");

                }
            }
        });
        dialog.show();
    }

    /**
     * Coordinates go through Double.toString, which always uses '.' whatever the locale. (4.6,
     * -74.08) to (4.7, -74.05) gives "origen=4.6,-74.08&destino=4.7,-74.05". Values below 0.001 in
     * magnitude appear in exponent form, e.g. 0.0001 as "1.0E-4".
     */
    public String buildDirectionsUrl(double startLat, double startLng,
                                     double endLat, double endLng) {
        String url = "https://rides.example/api/direcciones.php?";
        String directionsUrl = url + "origen=" + startLat + "," + startLng + "&destino=" + endLat + "," + endLng;
        return directionsUrl;
    }

    int extraAmount = 0;
    int retryCount = 0;

}
