package app.ride;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.model.LatLng;
import com.pririrex.vipc.Activity.WaitingForApproval;
import com.pririrex.vipc.Helper.XuberApplication;
import com.pririrex.vipc.R;
import com.pririrex.vipc.Utilities.LocationTracking;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.util.LoadingDialog;
import app.util.SessionManager;
import app.util.PassengerInfo;
import app.util.Prefs;
import logging.AppLogger;

/**
 * Driver home screen that polls the provider status endpoint and rebuilds its panels from the
 * first entry of the returned "requests" array. State lives both in fields of this fragment and in
 * string values in Prefs. Several branches read back a Prefs value written earlier in the same or
 * a previous response, so the order of the writes matters.
 */
public class RideFragment extends Fragment implements j5.e_2, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener, j5.c_2.a_2 {

    Button batteryButton;

    TextView countdownText;

    public String bookingId;

    Button declineButton;

    EditText commentInput;

    LinearLayout buttons1Layer;

    LinearLayout actionLayout;

    Button actionButton;

    ImageView driverIcon;

    Button cancelButton2;

    RatingBar ratingBar;

    RatingBar passengerRating;

    public Handler handler;

    RatingBar driverRatingBar;

    SessionManager networkMonitor;

    Button submitRatingButton;

    LinearLayout bottomPanel;

    Button changeNeighborhood1Button;

    Button changeNeighborhood2Button;

    Button cancelButton3;

    ImageView arrivedIcon;

    Button arriveButton;

    Button configButton;

    ImageView iconImage;

    Button barriosButtonAlt;

    Context appContext;

    Button callButton2;

    Button listPositionButton;

    ImageView avatarImage;

    /**
     * Tracking service intent.
     */
    Intent trackingIntent;

    CountDownTimer countDownTimer;

    Vibrator vibrator;

    Button extraActionButton;

    ImageView badgeImage;

    Animation animation;

    TextView batteryInfoText;

    public ImageView avatarImage4;

    Boolean appInBackground;

    private ImageView compassImage;

    public LatLng currentLatLng;

    public LatLng destinationLatLng;

    TextView tripType;

    TextView fareTitle;

    public LoadingDialog loadingDialog;

    l5.q_2 locationClient;

    /**
     * Whole "requests" array from the last full response.
     */
    public JSONArray stopsArray;

    LinearLayout acceptRejectNowLayer;

    Switch emergencySwitch;

    LinearLayout alertLayout;

    String pendingPermissions[] = null;

    String paymentNote;

    Button callButton3;

    public String passengerId;

    String paymentMode;

    LinearLayout infoLayout;

    String bonus;

    LinearLayout headerPanel;

    TextView sosNumber;

    String destinationAddress;

    LinearLayout ratingLayout;

    public LatLng currentLatLng2;

    LinearLayout contactLayout;

    public j5.c_2 map;

    TextView waitTimeText;

    TextView headerText;

    /**
     * Incoming-request tone; a new one is created only while this is null.
     */
    MediaPlayer alertPlayer;

    TextView addressText2;

    /**
     * Authentication token for API calls.
     */
    public String authToken;

    Button acceptButton3;

    LinearLayout actionLayout2;

    TextView actionLabel;

    Activity activity;

    TextView additionalsTotalText;

    public String destinationName;

    Button cancelRideButton;

    public String destinationAddress2;

    AlertDialog alertDialog;

    TextToSpeech speech;

    Button additionalButton;

    AudioManager.OnAudioFocusChangeListener audioFocusListener;

    Button fareButton;

    AudioManager audioManager;

    AlertDialog activeDialog;

    public boolean isActive = true;

    /**
     * Label for the next driver step. It is set in each status branch of refreshStatus.
     */
    String uiState = " ";

    /**
     * Last server status applied to the screen; "NULL" when idle and "CANCELADO" after a
     * cancellation. The initial " " matches no status, so the first response always rebuilds the
     * panels.
     */
    String tripStatus = " ";

    /**
     * Empty until a position is known; refreshStatus treats empty and null alike.
     */
    String latitude = "";
    String longitude = "";

    /**
     * 0.0 means "not set" throughout refreshStatus.
     */
    public double originLat = 0.0, destLat = 0.0, originLng = 0.0, destLng = 0.0;

    boolean alertShown = false;

    public String currentLatText = "", currentLngText = "";

    /**
     * In-flight guard for the status request.
     */
    boolean active = false;

    public double totalDistance = 0.0;

    String assignmentMode = "";

    /**
     * Id of the last request the camera was set up for; " " means none yet.
     */
    public Object lastRequest = " ";

    boolean fromPush = false;

    String requestId = " ";

    int retryCount = 0;

    boolean hasRequest = false;

    public double defaultLat = 0.0;

    public double defaultLng = 0.0;

    /**
     * True while an incoming request is being handled.
     */
    boolean handlingRequest = false;

    public PassengerInfo passengerInfo = new PassengerInfo();

    AppLogger analytics = new AppLogger();

    int extraAmount = 0;



    /**
     * Polls the server once and applies the result to the screen. The steps run in a fixed order:
     * the stored offline flag, the location permission gate, the battery prompt, the tracking
     * service, a three-second throttle, a one-time welcome dialog, the network check, the
     * in-flight guard, and then the request. An early return before the request leaves the UI as
     * it was. Once the request is queued, its result arrives on the Volley callbacks, not in this
     * call.
     */
    public void refreshStatus() {
        // Once a full response has reported "offline", "molestar" holds "offline". Every later
        // call ends here in goOffline, before any permission check, timestamp or request.
        if (Prefs.get(appContext, "molestar").equals("offline")) {
            Log.e("chao", "chao");
            goOffline();
            return;
        }
        // The settings prompt appears only when both fine and coarse location are denied; either
        // one granted is enough to go on. Returning here skips the throttle timestamps, so the
        // next call after a grant goes straight on to the network.
        if (androidx.core.content.a_2.checkSelfPermission(appContext, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED &&
                androidx.core.content.a_2.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            headerText.setText("Sin acceso a la ubicación. Por favor presiona botón 'Abrir ajustes' para configurar los permisos de ubicación.");
            configButton.setVisibility(View.VISIBLE);
            alertLayout.setVisibility(View.GONE);
            buttons1Layer.setVisibility(View.GONE);

            emergencySwitch.setVisibility(View.GONE);


            Log.e("sinpermiso1", "sinpermiso1");
            return;
        } else {
            configButton.setVisibility(View.GONE);
            alertLayout.setVisibility(View.VISIBLE);
            buttons1Layer.setVisibility(View.VISIBLE);

        }


        Intent intent = new Intent();
        // isIgnoringBatteryOptimizations needs API 23. The battery button and its text stay
        // visible while the package is still subject to battery optimization, and are re-evaluated
        // on each call.
        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        if (!pm.isIgnoringBatteryOptimizations(appContext.getPackageName())) {

            batteryButton.setVisibility(View.VISIBLE);
            batteryInfoText.setVisibility(View.VISIBLE);
        } else {
            batteryButton.setVisibility(View.GONE);
            batteryInfoText.setVisibility(View.GONE);
        }
        long milliSeconds = 0;
        milliSeconds = Long.parseLong("" + System.currentTimeMillis());
        // "ultimavez" records the time of every call that passed the permission gate, whether or
        // not a request follows.
        Prefs.put(appContext, "ultimavez", "" + milliSeconds);

        try {

            // Notification 101 is cancelled here and again in many branches below. Any exception
            // from these lookups is swallowed so the refresh continues.
            NotificationManager nMgr = (NotificationManager) q().getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(101);

        } catch (Exception er) {

        }

        if (h0() == false) {
            refreshStatus();
            return;
        }

        try {

            // The tracking service starts only when isActive is true, at least one location
            // permission is granted and LocationTracking is not already running. From API 26 a
            // background start must go through startForegroundService. The service then has a few
            // seconds to call startForeground before the system stops it. The same guarded start
            // is repeated in most status branches of the response.
            if (isActive && (androidx.core.content.a_2.checkSelfPermission(appContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                    androidx.core.content.a_2.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
                if (!isServiceRunning(LocationTracking.class)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(trackingIntent);
                    } else {
                        appContext.startService(trackingIntent);
                    }
                }
            }
        } catch (Exception ie) {

        }

        long milliseconds1 = 0;
        long tiempochecks = 0;
        try {
            Prefs.put(appContext, "tiempo", "0");
            // Elapsed time since the last allowed pass, based on "tiempochecks1". Example: stored
            // 1,000,000 and now 1,002,500 gives 2,500 ms.
            milliseconds1 = Long.parseLong("" + System.currentTimeMillis());
            tiempochecks = milliseconds1 - Long.parseLong(Prefs.get(appContext, "tiempochecks1"));
            milliSeconds = Long.parseLong("" + System.currentTimeMillis());
        } catch (Exception er) {
            active = false;
            er.printStackTrace();
        }
        try {
            milliSeconds = Long.parseLong(Prefs.get(appContext, "ultimaejecucion"));
        } catch (Exception er) {

        }

        // Throttle: at most one pass per 3,000 ms. With the example above, 2,500 is under 3,000
        // and the call returns. At 1,003,000 the difference is exactly 3,000 and the call goes on.
        // Only a pass that gets through records a new time, so rejected calls do not push the
        // window forward.
        if (tiempochecks < 3000) {
            return;
        } else {
            long milliSeconds2 = Long.parseLong("" + System.currentTimeMillis());
            Prefs.put(appContext, "ultimaejecucion", "" + milliSeconds2);
        }

        // The time stored is the one read before the elapsed check, so the next window is measured
        // from that instant.
        Prefs.put(appContext, "tiempochecks1", "" + milliseconds1);

        // The flag turns from "N" to "S" before the dialog is shown, so the welcome dialog appears
        // once. Any value other than "N" skips it.
        if (Prefs.get(appContext, "_ver43").equals("N")) {
            Prefs.put(appContext, "_ver43", "S");
            showWelcomeDialog();
        }
        if (networkMonitor.isConnected()) {
            // active is the in-flight guard. It is set just before the request and cleared in both
            // Volley callbacks and on the early returns that follow, so later calls return here
            // while a request is pending. The throttle timestamp has already been written by this
            // point.
            if (active) {
                return;
            }
            active = true;
            if (latitude == null || latitude.equals("")) {

            } else {
                // The dialog is dismissed only once a latitude is known; with an empty latitude it
                // stays up.
                if (activeDialog != null && activeDialog.isShowing()) {
                    activeDialog.dismiss();
                }
            }

            // Once 15,000 ms or more have passed since "tiemposingps" and no latitude is known,
            // the dialog is reset and no request is sent. Example: stored 1,000,000 and now
            // 1,015,000 gives exactly 15,000, which counts. Null and empty latitude are handled
            // the same way. Inside the 15-second window the request goes out even with empty
            // coordinates.
            if (Long.parseLong("" + System.currentTimeMillis()) - Long.parseLong(Prefs.get(appContext, "tiemposingps")) >= 15000) {
                if (latitude == null) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            NotificationManager nMgr = (NotificationManager) q().getSystemService(Context.NOTIFICATION_SERVICE);
                            nMgr.cancel(101);
                        } catch (Exception ew) {
                            active = false;
                        }
                    }
                    resetDialog();
                    active = false;
                    return;
                } else if (latitude.equals("")) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            NotificationManager nMgr = (NotificationManager) q().getSystemService(Context.NOTIFICATION_SERVICE);
                            nMgr.cancel(101);
                        } catch (Exception ew) {
                            active = false;
                        }
                    }
                    resetDialog();
                    active = false;
                    return;
                }

            }


            // The query is built by plain concatenation with no URL encoding. "ac" carries
            // "actualizado_request1", which a successful response resets to "N" and which the
            // error path and the riding case set to "S". "rango" comes from "rangoesperaok".
            String url = "https://app.example/api/provider/version2/?latitude=" + this.latitude + "&longitude=" + this.longitude + "&version=43&app=driver&ac=" + Prefs.get(appContext, "actualizado_request1") + "&rango=" + Prefs.get(appContext, "rangoesperaok");


            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // Cleared first, so every return inside this callback leaves the guard
                            // open for the next poll.
                            active = false;


                            actionButton.setEnabled(true);

                            // A successful reply hides actionLayout; the error path shows it
                            // again.
                            if (actionLayout.getVisibility() == View.VISIBLE) {
                                actionLayout.setVisibility(View.GONE);
                            }


                            Prefs.put(appContext, "actualizado_request1", "N");

                            try {

                                // optString returns "" for a missing key. A response without these
                                // fields therefore overwrites the stored values with empty strings
                                // instead of leaving them as they were.
                                Prefs.put(appContext, "ve", response.optString("ve"));

                                Prefs.put(appContext, "cer", response.optString("cer"));

                                Prefs.put(appContext, "bio", response.optString("bio"));

                                Prefs.put(appContext, "bfo", response.optString("bfo"));

                                Prefs.put(appContext, "cro", response.optString("cro"));
                            } catch (Exception e) {

                            }


                            // A response whose "sr" is "o" is a short form. Only account status,
                            // service status, the spoken text and the list position are applied,
                            // then the method returns without reading "requests". Unlike the full
                            // form it never writes "molestar", so the next call still polls
                            // instead of going straight to goOffline.
                            if (response.optString("sr").equals("o")) {

                                if (response.optString("account_status").equals("new") || response.optString("account_status").equals("onboarding")) {

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        try {
                                            NotificationManager nMgr = (NotificationManager) q().getSystemService(Context.NOTIFICATION_SERVICE);
                                            nMgr.cancel(101);
                                        } catch (Exception e) {
                                            active = false;
                                        }
                                    }

                                    // Queued messages with what 0 are removed from handler before
                                    // the approval screen opens. FLAG_ACTIVITY_CLEAR_TOP brings an
                                    // existing WaitingForApproval instance to the top and finishes
                                    // whatever is above it in the task.
                                    handler.removeMessages(0);
                                    Intent intent = new Intent(activity, WaitingForApproval.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    activity.startActivity(intent);
                                }
                                if (response.optString("service_status").equals("offline")) {

                                    handler.removeMessages(0);


                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        try {
                                            NotificationManager nMgr = (NotificationManager) q().getSystemService(Context.NOTIFICATION_SERVICE);
                                            nMgr.cancel(101);
                                        } catch (Exception e) {
                                            active = false;
                                        }
                                    }

                                    goOffline();

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        try {
                                            NotificationManager nMgr = (NotificationManager) q().getSystemService(Context.NOTIFICATION_SERVICE);
                                        } catch (Exception e) {
                                            active = false;
                                        }
                                    }

                                    y0.u_2.d(appContext).a();


                                }

                                // While the server says "riding" and actionButton is hidden, the
                                // next request sends ac=S.
                                if (response.optString("service_status").equals("riding") && actionButton.getVisibility() == View.GONE) {

                                    Prefs.put(appContext, "actualizado_request1", "S");

                                }


                                Log.e("Leer", "Mandaron " + response.optString("leer"));

                                // Spoken text plays at most once per distinct value. It is skipped
                                // when "mariam" is "N" or "leer" is empty. After speaking, the
                                // text is stored in "ultimo_texto_a_leer", so the same text on
                                // later polls stays silent.
                                if (Prefs.get(appContext, "mariam").equals("N") || response.optString("leer").equals("")) {

                                } else {

                                    if (Prefs.get(appContext, "mariam").equals("N")) {

                                    } else {
                                        Log.e("Leer", "llega1");

                                        if (!response.optString("leer").equals(Prefs.get(appContext, "ultimo_texto_a_leer"))) {

                                            Log.e("Leer", "llega2");

                                            speak(response.optString("leer"));

                                            Prefs.put(appContext, "ultimo_texto_a_leer", response.optString("leer"));

                                        }
                                    }
                                }


                                // Only the exact string "0" hides the button. A missing "li"
                                // yields "" and shows "En lista: " with no number. The same rule
                                // applies to "sp", "sm" and "t" below.
                                if (response.optString("li").equals("0")) {
                                    listPositionButton.setVisibility(View.GONE);
                                } else {
                                    listPositionButton.setText("En lista: " + response.optString("li"));
                                    listPositionButton.setVisibility(View.VISIBLE);

                                }

                                active = false;

                                return;
                            }


                            Prefs.put(appContext, "tipo_servicio_conductor", response.optString("tipo_servicio"));
                            Prefs.put(appContext, "tipo_servicio_mensajero", response.optString("mensajero"));
                            Prefs.put(appContext, "l", response.optString("l"));
                            Prefs.put(appContext, "w", response.optString("w"));

                            // This reads the "cod_ser" saved by the previous response. The value
                            // from this response is stored further down, so a change shows on the
                            // next poll.
                            if (Prefs.get(appContext, "cod_ser").equals("820")) {
                                emergencySwitch.setVisibility(View.GONE);
                            } else {
                                emergencySwitch.setVisibility(View.VISIBLE);
                            }

                            // Stored before use, because the PICKEDUP and DROPPED branches read
                            // "botonsos" back from Prefs to decide whether avatarImage4 appears.
                            Prefs.put(appContext, "botonsos", response.optString("botonsos"));

                            if (response.optString("botonsos").equals("S")) {
                                compassImage.setVisibility(View.VISIBLE);
                                avatarImage4.setVisibility(View.GONE);
                            } else {
                                compassImage.setVisibility(View.GONE);
                            }


                            // declineButton appears only when both "suspension" and "mads" are
                            // "S".
                            if (response.optString("suspension").equals("S") && response.optString("mads").equals("S")) {
                                declineButton.setVisibility(View.VISIBLE);
                            } else {
                                declineButton.setVisibility(View.GONE);
                            }

                            // Hidden unconditionally here, then shown again below when "li" is not
                            // "0".
                            listPositionButton.setVisibility(View.GONE);


                            if (response.optString("sp").equals("0")) {
                                arriveButton.setVisibility(View.GONE);
                            } else {
                                arriveButton.setText("TIENES " + response.optString("sp") + " SERVICIOS PROGRAMADOS");
                                arriveButton.setVisibility(View.VISIBLE);
                            }


                            if (response.optString("sm").equals("0")) {
                                barriosButtonAlt.setVisibility(View.GONE);
                            } else {
                                barriosButtonAlt.setText("TIENES " + response.optString("sm") + " SERVICIOS DE ENCOMIENDA");
                                barriosButtonAlt.setVisibility(View.VISIBLE);
                            }


                            if (response.optString("t").equals("0")) {
                                callButton2.setVisibility(View.GONE);
                            } else {
                                callButton2.setText(response.optString("t") + " SERVICIOS POR REALIZAR");
                                callButton2.setVisibility(View.VISIBLE);
                            }


                            // "li" drives both cancelButton3 and listPositionButton, so both show
                            // or hide together.
                            if (response.optString("li").equals("0")) {
                                cancelButton3.setVisibility(View.GONE);
                            } else {
                                cancelButton3.setText("HAY " + response.optString("li") + " SERVICIOS BUSCANDO");
                                cancelButton3.setVisibility(View.VISIBLE);
                            }


                            if (response.optString("li").equals("0")) {
                                listPositionButton.setVisibility(View.GONE);
                            } else {
                                listPositionButton.setText("En lista: " + response.optString("li"));
                                listPositionButton.setVisibility(View.VISIBLE);
                            }


                            // Same once-per-text rule as the short form, with one more condition.
                            // While speech is already speaking, the new text is neither played nor
                            // stored, so it is tried again on a later poll.
                            if (Prefs.get(appContext, "mariam").equals("N") || response.optString("leer").equals("")) {

                            } else {

                                if (response.optString("leer").equals(Prefs.get(appContext, "ultimo_texto_a_leer"))) {

                                } else {


                                    if (speech == null) {
                                        try {
                                            speech = new TextToSpeech(appContext, null);
                                        } catch (Exception ise) {
                                            active = false;
                                        }
                                    }

                                    if (speech.isSpeaking()) {

                                    } else {
                                        speak(response.optString("leer"));
                                        Prefs.put(appContext, "ultimo_texto_a_leer", response.optString("leer"));

                                    }
                                }
                            }


                            // Html.fromHtml with a flags argument needs API 24; older versions
                            // take the single-argument form. A missing "html" field clears the
                            // header.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                headerText.setText(Html.fromHtml(response.optString("html"), Html.FROM_HTML_MODE_COMPACT));
                            } else {
                                headerText.setText(Html.fromHtml(response.optString("html")));
                            }


                            // Incremented on every full response and never reset in this method.
                            retryCount++;


                            // The panel hides on an empty "es", but the text is assigned either
                            // way.
                            if (response.optString("es").equals("")) {
                                bottomPanel.setVisibility(View.GONE);
                            } else {
                                bottomPanel.setVisibility(View.VISIBLE);
                            }

                            waitTimeText.setText(response.optString("es"));

                            additionalsTotalText.setText(response.optString("adicionales"));

                            Prefs.put(appContext, "esperas", response.optString("info_es"));

                            Prefs.put(appContext, "milista", response.optString("info_es2"));

                            Prefs.put(appContext, "acepta_terminos_conductor", response.optString("aceptaterminos"));

                            Prefs.put(appContext, "cod_ser", response.optString("cod_ser"));


                            Prefs.put(appContext, "bur", response.optString("bur"));

                            // When acceptButton3 is null, the "act" flag is ignored.
                            if (acceptButton3 != null) {
                                if (response.optString("act").equals("S")) {
                                    acceptButton3.setVisibility(View.VISIBLE);
                                } else {
                                    acceptButton3.setVisibility(View.GONE);
                                }
                            }

                            try {


                                // Only the first element of "requests" is read here, though the
                                // whole array is handed on as stopsArray.
                                if (response.optJSONArray("requests").length() > 0) {

                                    JSONObject request_data = response.optJSONArray("requests").getJSONObject(0).optJSONObject("request");
                                    JSONObject user_obj = request_data.optJSONObject("user");
                                    passengerId = user_obj.optString("id");

                                    passengerInfo.setFirstName(user_obj.optString("first_name"));
                                    passengerInfo.setLastName(user_obj.optString("last_name"));
                                    passengerInfo.setEmail(user_obj.optString("email"));

                                    if (user_obj.optString("picture").startsWith("http")) {
                                        passengerInfo.setPicture(user_obj.optString("picture"));
                                    } else {
                                        passengerInfo.setPicture("https://app.example/storage/app/public/" + user_obj.optString("picture"));
                                    }

                                    passengerInfo.setRating(user_obj.optString("rating"));
                                    passengerInfo.setMobile(user_obj.optString("mobile"));
                                    bookingId = response.optJSONArray("requests").getJSONObject(0).optJSONObject("request").optString("booking_id");

                                    // destinationName holds "s_address", with the notes in
                                    // brackets when "observaciones" is not empty. Example: "Calle
                                    // 10" with "porton azul" gives "Calle 10 (porton azul)". The
                                    // same rule builds the incoming-request text and the STARTED
                                    // address below.
                                    if (!response.optJSONArray("requests").getJSONObject(0).optJSONObject("request").optString("observaciones").equals("")) {
                                        destinationName = response.optJSONArray("requests").getJSONObject(0).optJSONObject("request").optString("s_address") + " (" + response.optJSONArray("requests").getJSONObject(0).optJSONObject("request").optString("observaciones") + ")";
                                    } else {
                                        destinationName = response.optJSONArray("requests").getJSONObject(0).optJSONObject("request").optString("s_address");
                                    }
                                    destinationAddress2 = response.optJSONArray("requests").getJSONObject(0).optJSONObject("request").optString("d_address");
                                    paymentNote = response.optJSONArray("requests").getJSONObject(0).optJSONObject("request").optString("caracteristicas");
                                    destinationAddress = response.optJSONArray("requests").getJSONObject(0).optJSONObject("request").optString("barrio");
                                    paymentMode = response.optJSONArray("requests").getJSONObject(0).optJSONObject("request").optString("payment_mode");
                                    bonus = response.optJSONArray("requests").getJSONObject(0).optJSONObject("request").optString("bono");

                                    Prefs.put(appContext, "lugar1", response.optJSONArray("requests").getJSONObject(0).optJSONObject("request").optString("barrio"));
                                    Prefs.put(appContext, "lugar2", response.optJSONArray("requests").getJSONObject(0).optJSONObject("request").optString("barriodestino"));
                                    // "tiposervicio" is read back from Prefs in the later
                                    // branches, so it must be written before them. Only "1" and
                                    // "300" keep the fare and extra buttons; every other type
                                    // hides them here.
                                    Prefs.put(appContext, "tiposervicio", response.optJSONArray("requests").getJSONObject(0).optJSONObject("request").optString("service_type_id"));


                                    if (Prefs.get(appContext, "tiposervicio").equals("1") || Prefs.get(appContext, "tiposervicio").equals("300")) {

                                    } else {

                                        additionalButton.setVisibility(View.GONE);
                                        callButton3.setVisibility(View.GONE);
                                        changeNeighborhood1Button.setVisibility(View.GONE);
                                        changeNeighborhood2Button.setVisibility(View.GONE);

                                        fareButton.setVisibility(View.GONE);
                                    }

                                } else {



                                    // With an empty "requests" array, the trip values in Prefs are
                                    // reset: "contador_tiempo" to "0", "modotaxistapasajero" to
                                    // "N" and "primeravez" to "S".
                                    cancelRideButton.setVisibility(View.GONE);
                                    changeNeighborhood1Button.setVisibility(View.GONE);
                                    changeNeighborhood2Button.setVisibility(View.GONE);
                                    additionalsTotalText.setVisibility(View.GONE);
                                    avatarImage4.setVisibility(View.GONE);
                                    Prefs.put(appContext, "contador_tiempo", "0");
                                    Prefs.put(appContext, "modotaxistapasajero", "N");
                                    Prefs.put(appContext, "primeravez", "S");
                                }
                            } catch (JSONException jse) {
                                active = false;
                                jse.printStackTrace();
                            }


                            // For a new or onboarding account, the approval screen opens and none
                            // of the status handling below runs for this response.
                            if (response.optString("account_status").equals("new") || response.optString("account_status").equals("onboarding")) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    try {
                                        NotificationManager nMgr = (NotificationManager) q().getSystemService(Context.NOTIFICATION_SERVICE);
                                        nMgr.cancel(101);
                                    } catch (Exception ew) {
                                        active = false;
                                    }
                                }
                                handler.removeMessages(0);
                                Intent intent = new Intent(activity, WaitingForApproval.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activity.startActivity(intent);
                            } else {
                                Prefs.put(appContext, "updateperfil", "OK");
                                Prefs.put(appContext, "estado_condu", response.optString("service_status"));
                                // "molestar" is set to "offline" only on this path. From then on,
                                // refreshStatus stops at its first check.
                                if (response.optString("service_status").equals("offline")) {
                                    handler.removeMessages(0);
                                    Prefs.put(appContext, "molestar", "offline");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        try {
                                            NotificationManager nMgr = (NotificationManager) q().getSystemService(Context.NOTIFICATION_SERVICE);
                                            nMgr.cancel(101);
                                        } catch (Exception ew) {
                                            active = false;
                                        }
                                    }
                                    goOffline();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        try {
                                            NotificationManager nMgr = (NotificationManager) q().getSystemService(Context.NOTIFICATION_SERVICE);
                                        } catch (Exception ew) {
                                            active = false;
                                        }
                                    }
                                    y0.u_2.d(appContext).a();
                                    Log.e("Ejecuccion", "Se cancelan todas las tareas");
                                } else {
                                    if (response.optJSONArray("requests") != null) {
                                        if (response.optJSONArray("requests").length() <= 0) {
                                            Prefs.put(appContext, "enservicio", "N");

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                try {
                                                    NotificationManager nMgr = (NotificationManager) q().getSystemService(Context.NOTIFICATION_SERVICE);
                                                    nMgr.cancel(101);
                                                } catch (Exception ew) {
                                                    active = false;
                                                }
                                            }

                                            actionLayout2.setVisibility(View.GONE);
                                            uiState = "ONLINE";
                                            tripStatus = "NULL";
                                            // "servicioactivo" is "S" only after a STARTED request
                                            // has been seen. When a later response has no
                                            // requests, the driver is told once that the service
                                            // was cancelled. Clearing the flag keeps the toast and
                                            // notification from repeating, and tripStatus becomes
                                            // "CANCELADO" instead of "NULL".
                                            if (Prefs.get(appContext, "servicioactivo").equals("S")) {
                                                Toast.makeText(appContext, "El servicio ha sido cancelado. Por favor aborte desplazamiento", Toast.LENGTH_SHORT).show();
                                                showNotification("Servicio cancelado", "¡El servicio ha sido cancelado. :( !", appContext);
                                                Prefs.put(appContext, "servicioactivo", "N");
                                                tripStatus = "CANCELADO";
                                            }

                                            if (countDownTimer != null) {
                                                countDownTimer.cancel();
                                            }
                                            stopAlerts();
                                            if (response.optString("service_status").equals("active")) {
                                                tripStatus = "NULL";
                                                hidePanels();
                                                contactLayout.setVisibility(View.VISIBLE);
                                                stopAlerts();
                                            }
                                        }
                                    }
                                    if (response.optJSONArray("requests") != null && response.optJSONArray("requests").length() > 0) {
                                        JSONObject request_data = null;
                                        try {
                                            // stopsArray keeps the whole array for
                                            // showRideRequest, showInvoice,
                                            // showNotificationFromList and bindPassengerInfo.
                                            stopsArray = response.optJSONArray("requests");
                                            request_data = response.optJSONArray("requests").getJSONObject(0).optJSONObject("request");
                                            // The id comes from the array element itself, not from
                                            // its nested "request" object.
                                            requestId = response.optJSONArray("requests").getJSONObject(0).optString("request_id");
                                            Prefs.put(appContext, "request_id", requestId);
                                            Prefs.put(appContext, "costoinicial", request_data.optString("costoinicial"));
                                        } catch (JSONException jex) {
                                            active = false;
                                            jex.printStackTrace();
                                        }

                                        if (request_data.optString("status").equals("PICKEDUP")) {
                                            String d_address = request_data.optString("d_address");
                                            // optString returns the text "null" for a JSON null.
                                            // That literal is therefore treated like an empty
                                            // address and replaced by a reverse-geocoded one.
                                            if (d_address != null && !d_address.equalsIgnoreCase("null") && d_address.length() > 0) {
                                                addressText2.setText(d_address);
                                            } else {
                                                addressText2.setText(reverseGeocode(request_data.optString("d_latitude"), request_data.optString("d_longitude")));
                                            }
                                        }


                                        // For a request still SEARCHING, the extra amount is
                                        // cleared and the pickup ("s_") coordinates go into
                                        // destLat and destLng.
                                        if (request_data.optString("status").equals("SEARCHING")) {

                                            extraAmount = 0;

                                            assignmentMode = "Desvio";


                                            acceptRejectNowLayer.setVisibility(View.VISIBLE);
                                            contactLayout.setVisibility(View.GONE);



                                            String full_address = request_data.optString("s_address");
                                            if (!request_data.optString("observaciones").equals("")) {
                                                full_address = request_data.optString("s_address") + " (" + request_data.optString("observaciones") + ")";
                                            } else {
                                                full_address = request_data.optString("s_address");
                                            }
                                            Prefs.put(appContext, "servicioentranteinfo", full_address);
                                            destinationAddress2 = request_data.optString("d_address");
                                            paymentNote = request_data.optString("caracteristicas");
                                            destinationAddress = request_data.optString("barrio");
                                            paymentMode = request_data.optString("payment_mode");
                                            bonus = request_data.optString("bono");

                                            try {
                                                // Double.valueOf throws on an empty or non-numeric
                                                // string; the catch keeps the previous coordinates
                                                // in that case.
                                                destLat = Double.valueOf(request_data.optString("s_latitude"));
                                                destLng = Double.valueOf(request_data.optString("s_longitude"));

                                            } catch (Exception er) {

                                            }

                                        } else {

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                try {
                                                    NotificationManager nMgr = (NotificationManager) q().getSystemService(Context.NOTIFICATION_SERVICE);
                                                    nMgr.cancel(101);
                                                } catch (Exception ew) {
                                                    active = false;
                                                }
                                            }

                                            Prefs.put(appContext, "servicioentranteinfo", "");


                                        }

                                        // handlingRequest set means a request was already being
                                        // handled. The incoming-request UI is torn down and the
                                        // screen returns to idle ONLINE. The flag is cleared
                                        // elsewhere when the status leaves SEARCHING, when the
                                        // request list comes back empty, or when the request
                                        // fails.
                                        if (handlingRequest) {
                                            if (audioManager != null && audioManager != audioFocusListener) {
                                                audioManager.abandonAudioFocus(audioFocusListener);
                                            }
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                try {
                                                    NotificationManager nMgr = (NotificationManager) q().getSystemService(Context.NOTIFICATION_SERVICE);
                                                    nMgr.cancel(101);
                                                } catch (Exception ew) {
                                                    active = false;
                                                }
                                            }


                                            if (alertDialog != null && alertDialog.isShowing()) {
                                                alertDialog.dismiss();
                                            }

                                            Prefs.put(appContext, "servicioentranteinfo", "");


                                            countdownText.setText("0");
                                            resetState();
                                            hidePanels();
                                            if (map != null) {
                                                map.d();
                                            }
                                            stopAlerts();
                                            acceptRejectNowLayer.setVisibility(View.GONE);
                                            uiState = "ONLINE";
                                            tripStatus = "NULL";
                                            contactLayout.setVisibility(View.VISIBLE);
                                            alertShown = false;
                                            handlingRequest = true;
                                        } else {
                                            if (request_data.optString("status").equals("SEARCHING")) {
                                                Prefs.put(appContext, "princesa", "S");


                                                actionLayout2.setVisibility(View.VISIBLE);
                                                actionLabel.setText("");
                                                addressText2.setText("Esperando decisión...");
                                                badgeImage.setVisibility(View.GONE);

                                                try {

                                                    // The listener is created once and kept, because the
                                                    // same instance is needed both to request focus and
                                                    // to abandon it later.
                                                    if (audioFocusListener == null)
                                                        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                                                            @Override
                                                            public void onAudioFocusChange(int audioFocusState) {
                                                                switch (audioFocusState) {
                                                                    case AudioManager.AUDIOFOCUS_GAIN:
                                                                        Log.e("musica", "de nuevo de nuevo de nuevo");
                                                                        Log.e("musica", "de nuevo de nuevo de nuevo");
                                                                        Log.e("musica", "de nuevo de nuevo de nuevo");
                                                                        Log.e("musica", "de nuevo de nuevo de nuevo");
                                                                        Log.e("musica", "de nuevo de nuevo de nuevo");
                                                                        Log.e("musica", "de nuevo de nuevo de nuevo");
                                                                        break;
                                                                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                                                        Log.e("musica", "apagar musica");
                                                                        Log.e("musica", "apagar musica");
                                                                        Log.e("musica", "apagar musica");
                                                                        Log.e("musica", "apagar musica");
                                                                        Log.e("musica", "apagar musica");
                                                                        Log.e("musica", "apagar musica");
                                                                        Log.e("musica", "apagar musica");
                                                                        break;
                                                                }
                                                            }
                                                        };


                                                    if (audioManager == null)
                                                        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);


                                                    // AudioFocusRequest exists from API 26; older
                                                    // versions use the three-argument requestAudioFocus.
                                                    // The newer path asks for transient focus, while the
                                                    // older one asks for permanent focus.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        audioManager.requestAudioFocus(
                                                                new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                                                        .setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build())
                                                                        .setOnAudioFocusChangeListener(audioFocusListener).build());
                                                    } else {
                                                        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                                                    }
                                                } catch (Exception ikm) {
                                                    active = false;
                                                }


                                                // The tone starts only when no player exists yet, so
                                                // repeated SEARCHING polls do not stack sounds while
                                                // alertPlayer is still set.
                                                if (alertPlayer == null) {
                                                    alertPlayer = MediaPlayer.create(appContext, R.raw.alert_tone);
                                                    alertPlayer.seekTo(0);
                                                    alertPlayer.start();
                                                }

                                                showIncomingAlert("Servicio entrante", destinationName);

                                                // Pattern: wait 0 ms, vibrate 100 ms, pause 1,000
                                                // ms. Repeat index 0 loops it from the start until
                                                // cancelled. From API 26 a single one-shot of
                                                // 500,000 ms is used instead, about 8 minutes 20
                                                // seconds. Both run only when "vibracion" is "S".
                                                long[] pattern2 = {0, 100, 1000};
                                                if (Prefs.get(appContext, "vibracion").equals("S")) {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        if (vibrator.hasVibrator()) {
                                                            vibrator.vibrate(VibrationEffect.createOneShot(500000,
                                                                    VibrationEffect.DEFAULT_AMPLITUDE));
                                                        }
                                                    } else {
                                                        if (vibrator.hasVibrator()) {
                                                            vibrator.vibrate(pattern2, 0);
                                                        }
                                                    }
                                                }
                                            }


                                            if (request_data.optString("status").equals("STARTED")) {
                                                // This "S" is what lets a later empty "requests"
                                                // list be reported as a cancellation.
                                                Prefs.put(appContext, "servicioactivo", "S");
                                                destLat = Double.valueOf(request_data.optString("s_latitude"));
                                                destLng = Double.valueOf(request_data.optString("s_longitude"));
                                                if (h0()) {
                                                    try {
                                                        if (loadingDialog != null) {
                                                            loadingDialog.dismiss();
                                                        }
                                                    } catch (Exception eu) {
                                                        active = false;
                                                    }
                                                }
                                            } else {
                                                Prefs.put(appContext, "servicioactivo", "N");
                                            }
                                        }

                                        request_data.optString("status").equals("PICKEDUP");
                                        if (requestId == null) {
                                            if (map != null) {
                                                if (androidx.core.content.a_2.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED &&
                                                        androidx.core.content.a_2.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                                                    active = false;
                                                    return;
                                                }


                                                handlingRequest = false;

                                                map.d();


                                                stopAlerts();
                                                if (countDownTimer != null) {
                                                    countDownTimer.cancel();
                                                }
                                            }
                                            if (isActive && (androidx.core.content.a_2.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                                                    androidx.core.content.a_2.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
                                                    !isServiceRunning(LocationTracking.class)) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    activity.startForegroundService(trackingIntent);
                                                } else {
                                                    activity.startService(trackingIntent);
                                                }
                                            }

                                            LocationTracking.lastSpeed = 0.0;

                                            hidePanels();

                                            contactLayout.setVisibility(View.VISIBLE);

                                            actionLayout2.setVisibility(View.GONE);
                                            uiState = "ONLINE";
                                            tripStatus = "NULL";
                                            analytics.log("statusResponse", "null");
                                            return;
                                        }
                                        // Camera and route targets are set once per request id. "
                                        // " is the initial marker, so the first request always
                                        // enters. lastRequest moves only when map exists, so with
                                        // no map yet this block runs again on the next poll.
                                        // defaultLat and defaultLng take the "s_" coordinates;
                                        // originLat and originLng take the "d_" ones.
                                        if (!lastRequest.equals(requestId) || lastRequest.equals(" ")) {
                                            if (map != null) {
                                                lastRequest = requestId;
                                                defaultLat = Double.valueOf(request_data.optString("s_latitude"));
                                                defaultLng = Double.valueOf(request_data.optString("s_longitude"));
                                                originLat = Double.valueOf(request_data.optString("d_latitude"));
                                                originLng = Double.valueOf(request_data.optString("d_longitude"));
                                                onCameraTargetChanged(currentLatLng);
                                                moveCameraToLocation();
                                                additionalButton.setVisibility(View.GONE);
                                                callButton3.setVisibility(View.GONE);
                                                additionalsTotalText.setVisibility(View.GONE);
                                            }
                                        }
                                        if (request_data.optString("status").equals("STARTED") || request_data.optString("status").equals("ARRIVED") || request_data.optString("status").equals("PICKEDUP")) {

                                            badgeImage.setVisibility(View.VISIBLE);


                                            stopAlerts();

                                            if (Prefs.get(appContext, "crt_lat") != null && Prefs.get(appContext, "crt_lng") != null && !latitude.equals("")) {
                                                longitude.equals("");
                                            }
                                        }


                                        // "modotaxistapasajero" is "S" only for STARTED and
                                        // SEARCHING; any other status also resets "primeravez" to
                                        // "S".
                                        if (request_data.optString("status").equals("STARTED") || request_data.optString("status").equals("SEARCHING")) {
                                            Prefs.put(appContext, "modotaxistapasajero", "S");
                                        } else {
                                            Prefs.put(appContext, "modotaxistapasajero", "N");
                                            Prefs.put(appContext, "primeravez", "S");
                                        }

                                        // Default label, then overridden per status below. The
                                        // later checks win, so DROPPED with paid "1" ends up with
                                        // the rate label and a hidden cancel button, even for
                                        // service type "1".
                                        actionButton.setText(appContext.getString(R.string.tap_when_arrived));

                                        if (request_data.optString("status").equals("STARTED")) {
                                            actionButton.setText(appContext.getString(R.string.tap_when_arrived));

                                            cancelRideButton.setVisibility(View.GONE);

                                        }

                                        if (request_data.optString("status").equals("ARRIVED")) {
                                            cancelRideButton.setVisibility(View.GONE);
                                            actionButton.setText(appContext.getString(R.string.tap_when_pickedup));
                                        }

                                        if (request_data.optString("status").equals("PICKEDUP")) {
                                            cancelRideButton.setVisibility(View.GONE);
                                            actionButton.setText("FINALIZAR");
                                        }
                                        if (request_data.optString("status").equals("DROPPED")) {
                                            actionButton.setText(appContext.getString(R.string.tap_when_paid));
                                        }

                                        if (request_data.optString("status").equals("DROPPED") && Prefs.get(appContext, "tiposervicio").equals("1")) {
                                            cancelRideButton.setVisibility(View.VISIBLE);

                                        }

                                        if (request_data.optString("status").equals("DROPPED") && request_data.optString("paid").equals("1")) {
                                            actionButton.setText(appContext.getString(R.string.rate_user));
                                            cancelRideButton.setVisibility(View.GONE);
                                        }
                                        if (request_data.optString("status").equals("COMPLETED")) {

                                            actionButton.setText(appContext.getString(R.string.rate_user));
                                            cancelRideButton.setVisibility(View.GONE);
                                        }


                                        // "princesa" is reset to "N" for every status other than
                                        // STARTED. On a STARTED poll with a known current position
                                        // and nonzero pickup coordinates, the camera is recentred
                                        // once and the flag is set to "S". That keeps it from
                                        // recentring on every poll.
                                        if (request_data.optString("status").equals("STARTED")) {


                                            if (h0()) {
                                                try {
                                                    if (loadingDialog != null) {
                                                        loadingDialog.dismiss();
                                                    }
                                                } catch (Exception eu) {
                                                    active = false;
                                                }
                                            }


                                            destLat = Double.valueOf(request_data.optString("s_latitude"));
                                            destLng = Double.valueOf(request_data.optString("s_longitude"));

                                            if (Prefs.get(activity, "princesa").equals("N")) {
                                                if (!currentLatText.equals("") && !currentLngText.equals("")) {
                                                    // A zero coordinate is treated as not parsed and
                                                    // skips the recentre.
                                                    if (!(destLat == 0.0) && !(destLng == 0.0)) {

                                                        destinationLatLng = new LatLng(Double.valueOf(currentLatText), Double.valueOf(currentLngText));
                                                        currentLatLng2 = new LatLng(destLat, destLng);
                                                        currentLatLng = destinationLatLng;

                                                        onCameraTargetChanged(currentLatLng);
                                                        moveCameraToLocation();

                                                        Prefs.put(appContext, "princesa", "S");
                                                    }
                                                }
                                            }


                                        } else {
                                            Prefs.put(appContext, "princesa", "N");
                                        }

                                        // Everything above runs on every poll. Everything below
                                        // runs only when the status differs from the one last
                                        // applied, so panels are rebuilt on transitions and not on
                                        // each poll. tripStatus starts as " ", which matches no
                                        // status, so the first response always applies.
                                        if (tripStatus.equals(request_data.optString("status"))) {
                                            return;
                                        }

                                        // The screen is cleared before the new status is recorded
                                        // and its panels drawn.
                                        resetState();
                                        hidePanels();
                                        if (map != null) {
                                            map.d();
                                        }

                                        tripStatus = request_data.optString("status");

                                        hidePanels();

                                        // Leaving SEARCHING always ends the incoming-request
                                        // alert: the handling flag is cleared, alerts stop and the
                                        // countdown is cancelled.
                                        if (!request_data.optString("status").equals("SEARCHING")) {
                                            handlingRequest = false;
                                            stopAlerts();
                                            if (countDownTimer != null) {
                                                countDownTimer.cancel();
                                            }
                                        }

                                        if (request_data.optString("status").equals("SEARCHING")) {
                                            // getMyMemoryState fills importance for this process.
                                            // Any importance other than IMPORTANCE_FOREGROUND
                                            // counts as background. In the background the audio
                                            // focus request, alert dialog, vibration and tone are
                                            // skipped, but the request panel below is still shown.
                                            ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();


                                            contactLayout.setVisibility(View.GONE);

                                            acceptRejectNowLayer.setVisibility(View.VISIBLE);
                                            extraActionButton.setVisibility(View.GONE);

                                            ActivityManager.getMyMemoryState(appProcessInfo);

                                            appInBackground = appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;


                                            if (!appInBackground) {

                                                try {

                                                    if (audioFocusListener == null)
                                                        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                                                            @Override
                                                            public void onAudioFocusChange(int audioFocusState) {
                                                            }
                                                        };


                                                    if (audioManager == null)
                                                        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);


                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        audioManager.requestAudioFocus(
                                                                new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                                                        .setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build())
                                                                        .setOnAudioFocusChangeListener(audioFocusListener).build());
                                                    } else {
                                                        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                                                    }
                                                } catch (Exception ni) {
                                                    active = false;
                                                }


                                                showIncomingAlert("Servicio entrante", destinationName);

                                                long[] pattern2 = {0, 100, 1000};
                                                if (Prefs.get(appContext, "vibracion").equals("S")) {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        vibrator.vibrate(VibrationEffect.createOneShot(500000,
                                                                VibrationEffect.DEFAULT_AMPLITUDE));
                                                    } else {
                                                        vibrator.vibrate(pattern2, 0);
                                                    }
                                                }

                                                if (alertPlayer == null) {
                                                    alertPlayer = MediaPlayer.create(appContext, R.raw.alert_tone);
                                                    alertPlayer.seekTo(0);
                                                    alertPlayer.start();
                                                }

                                            }
                                            // The panel is filled only when no request is being
                                            // handled. The entry animation plays only when the
                                            // layer was hidden, so repeated polls do not replay
                                            // it.
                                            hasRequest = false;
                                            if (!handlingRequest) {

                                                showRideRequest(stopsArray);

                                                if (acceptRejectNowLayer.getVisibility() == View.GONE) {
                                                    acceptRejectNowLayer.startAnimation(animation);
                                                }
                                                acceptRejectNowLayer.setVisibility(View.VISIBLE);
                                            }


                                            // uiState holds the next step, not the server status.
                                            // SEARCHING maps to "STARTED", STARTED to "ARRIVED",
                                            // ARRIVED to "PICKEDUP" and PICKEDUP to "DROPPED". An
                                            // unpaid DROPPED maps to "COMPLETED", and a paid
                                            // DROPPED or COMPLETED maps to "RATE".
                                            uiState = "STARTED";
                                            return;
                                        } else if (request_data.optString("status").equals("STARTED")) {

                                            if (h0()) {
                                                try {
                                                    if (loadingDialog != null) {
                                                        loadingDialog.dismiss();
                                                    }
                                                } catch (Exception eu) {
                                                    active = false;
                                                }
                                            }

                                            Prefs.put(appContext, "enservicio", "N");
                                            showInvoice(stopsArray);
                                            if (infoLayout.getVisibility() == View.GONE) {
                                            }
                                            infoLayout.setVisibility(View.VISIBLE);




                                            actionButton.setEnabled(true);
                                            actionButton.setText(appContext.getString(R.string.tap_when_arrived));
                                            uiState = "ARRIVED";


                                            fareButton.setVisibility(View.GONE);
                                            additionalButton.setVisibility(View.GONE);
                                            callButton3.setVisibility(View.GONE);
                                            extraActionButton.setVisibility(View.GONE);

                                            // Runs only when both default coordinates are strictly
                                            // greater than zero and both origin coordinates are
                                            // still 0.0.
                                            if (defaultLat > 0.0 && defaultLng > 0.0 && originLat == 0.0 && originLng == 0.0) {
                                                resetState();
                                                originLat = Double.valueOf(request_data.optString("s_latitude"));
                                                originLng = Double.valueOf(request_data.optString("s_longitude"));
                                                destinationLatLng = new LatLng(defaultLat, defaultLng);
                                                currentLatLng2 = new LatLng(defaultLat, defaultLng);
                                                currentLatLng = destinationLatLng;

                                                onCameraTargetChanged(currentLatLng);
                                                moveCameraToLocation();
                                            }


                                            additionalButton.setVisibility(View.GONE);
                                            callButton3.setVisibility(View.GONE);
                                            // Shown only when the text is longer than 4
                                            // characters: a 4-character total stays hidden and a
                                            // 5-character one appears. The paid DROPPED branch
                                            // uses "longer than 0" instead.
                                            if (additionalsTotalText.getText().length() > 4) {
                                                additionalsTotalText.setVisibility(View.VISIBLE);
                                            }


                                            if (Prefs.get(appContext, "tiposervicio").equals("1")) {
                                                changeNeighborhood1Button.setVisibility(View.VISIBLE);
                                            }

                                            changeNeighborhood2Button.setVisibility(View.GONE);

                                            cancelButton2.setVisibility(View.VISIBLE);

                                            actionLayout2.setVisibility(View.VISIBLE);

                                            String d_address = "";
                                            if (!request_data.optString("observaciones").equals("")) {
                                                d_address = request_data.optString("s_address") + " (" + request_data.optString("observaciones") + ")";
                                            } else {
                                                d_address = request_data.optString("s_address");
                                            }

                                            if (d_address != null && !d_address.equalsIgnoreCase("null") && d_address.length() > 0) {
                                                addressText2.setText(d_address);
                                            } else {
                                                addressText2.setText(reverseGeocode(request_data.optString("s_latitude"), request_data.optString("s_longitude")));
                                            }
                                            actionLabel.setText(appContext.getString(R.string.pick_up));

                                            if (isActive && (androidx.core.content.a_2.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                                                    androidx.core.content.a_2.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
                                                    !isServiceRunning(LocationTracking.class)) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    activity.startForegroundService(trackingIntent);
                                                } else {
                                                    activity.startService(trackingIntent);
                                                }
                                            }

                                            if (loadingDialog != null) {
                                                if (loadingDialog.isShowing()) {
                                                    loadingDialog.dismiss();
                                                }
                                            }

                                            // "ultimanavegacion" becomes "pasajero" on the first
                                            // STARTED and "destino" on the first PICKEDUP. The
                                            // no-destination message in the PICKEDUP branch is
                                            // raised only when a PICKEDUP poll finds a different
                                            // value stored.
                                            if (Prefs.get(appContext, "ultimanavegacion").equals("pasajero")) {

                                            } else {


                                                Prefs.put(appContext, "ultimanavegacion", "pasajero");
                                            }
                                            return;
                                        } else if (request_data.optString("status").equals("ARRIVED")) {
                                            changeNeighborhood1Button.setVisibility(View.GONE);
                                            changeNeighborhood2Button.setVisibility(View.GONE);
                                            extraActionButton.setVisibility(View.GONE);
                                            Prefs.put(appContext, "enservicio", "N");

                                            // Coordinates are compared as strings, and a match on
                                            // either latitude or longitude is enough to treat the
                                            // destination as not entered. "4.60" and "4.6"
                                            // therefore count as different.
                                            if (request_data.optString("s_latitude").toString().equals(request_data.optString("d_latitude")) ||
                                                    request_data.optString("s_longitude").toString().equals(request_data.optString("d_longitude"))) {

                                                Prefs.put(appContext, "mensajenavegar", "Pasajer@ no ingresó destino. Por favor preguntale!");
                                            } else {
                                                Prefs.put(appContext, "mensajenavegar", "nada");
                                            }

                                            fareButton.setVisibility(View.GONE);
                                            if (map != null) {
                                                map.d();
                                            }



                                            showInvoice(stopsArray);
                                            if (infoLayout.getVisibility() == View.GONE) {
                                            }
                                            infoLayout.setVisibility(View.VISIBLE);


                                            actionButton.setText(appContext.getString(R.string.tap_when_pickedup));
                                            additionalButton.setVisibility(View.GONE);
                                            callButton3.setVisibility(View.GONE);
                                            additionalsTotalText.setVisibility(View.GONE);
                                            arrivedIcon.setImageResource(R.drawable.arrived_select);
                                            uiState = "PICKEDUP";

                                            cancelButton2.setVisibility(View.VISIBLE);

                                            actionLayout2.setVisibility(View.VISIBLE);

                                            String d_address = request_data.optString("d_address");
                                            if (d_address != null && !d_address.equalsIgnoreCase("null") && d_address.length() > 0) {
                                                addressText2.setText(d_address);
                                            } else {
                                                addressText2.setText(reverseGeocode(request_data.optString("d_latitude"), request_data.optString("d_longitude")));
                                            }
                                            actionLabel.setText(appContext.getString(R.string.drop_at));

                                            if (isActive && (androidx.core.content.a_2.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                                                    androidx.core.content.a_2.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
                                                    !isServiceRunning(LocationTracking.class)) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    activity.startForegroundService(trackingIntent);
                                                } else {
                                                    activity.startService(trackingIntent);
                                                }
                                            }

                                            // From ARRIVED on, the route runs from the "s_" point
                                            // to the "d_" point, and the camera is aimed at the
                                            // "s_" point.
                                            defaultLat = Double.valueOf(request_data.optString("s_latitude"));
                                            defaultLng = Double.valueOf(request_data.optString("s_longitude"));
                                            originLat = Double.valueOf(request_data.optString("d_latitude"));
                                            originLng = Double.valueOf(request_data.optString("d_longitude"));
                                            destinationLatLng = new LatLng(defaultLat, defaultLng);
                                            currentLatLng2 = new LatLng(originLat, originLng);
                                            currentLatLng = destinationLatLng;

                                            onCameraTargetChanged(currentLatLng);
                                            refreshRoute();

                                            if (loadingDialog != null) {
                                                if (loadingDialog.isShowing()) {
                                                    loadingDialog.dismiss();
                                                }
                                            }
                                            return;
                                        } else if (request_data.optString("status").equals("PICKEDUP")) {
                                            changeNeighborhood1Button.setVisibility(View.GONE);
                                            Prefs.put(appContext, "primeravez", "S");

                                            if (Prefs.get(appContext, "tiposervicio").equals("1")) {
                                                changeNeighborhood2Button.setVisibility(View.VISIBLE);
                                            }
                                            Prefs.put(appContext, "enservicio", "N");
                                            showInvoice(stopsArray);
                                            if (infoLayout.getVisibility() == View.GONE) {
                                            }
                                            infoLayout.setVisibility(View.VISIBLE);






                                            actionButton.setText("FINALIZAR");


                                            if (Prefs.get(appContext, "botonsos").equals("N")) {
                                                avatarImage4.setVisibility(View.VISIBLE);
                                            }

                                            if (Prefs.get(appContext, "cro").equals("S")) {
                                                extraActionButton.setVisibility(View.VISIBLE);
                                            }

                                            if (Prefs.get(appContext, "tiposervicio").equals("1") || Prefs.get(appContext, "tiposervicio").equals("300")) {

                                                if (Prefs.get(appContext, "tiposervicio").equals("1")) {
                                                    callButton3.setText("SUGERIR PRECIO");
                                                    additionalButton.setVisibility(View.VISIBLE);
                                                }

                                                if (Prefs.get(appContext, "tiposervicio").equals("300")) {
                                                    callButton3.setText("INGRESAR VALOR DEL TAXIMETRO");
                                                    additionalButton.setVisibility(View.GONE);
                                                    callButton3.setVisibility(View.GONE);
                                                }
                                                callButton3.setVisibility(View.VISIBLE);


                                            }

                                            if (additionalsTotalText.getText().length() > 4) {
                                                additionalsTotalText.setVisibility(View.VISIBLE);
                                            }

                                            arrivedIcon.setImageResource(R.drawable.arrived_select);
                                            iconImage.setImageResource(R.drawable.pickup_select);
                                            uiState = "DROPPED";

                                            actionLayout2.setVisibility(View.VISIBLE);

                                            cancelButton2.setVisibility(View.GONE);
                                            if (Prefs.get(appContext, "tiposervicio").equals("1")) {
                                                fareButton.setVisibility(View.VISIBLE);
                                            }

                                            String d_address = request_data.optString("d_address");
                                            if (d_address != null && !d_address.equalsIgnoreCase("null") && d_address.length() > 0) {
                                                addressText2.setText(d_address);
                                            } else {
                                                addressText2.setText(reverseGeocode(request_data.optString("d_latitude"), request_data.optString("d_longitude")));
                                            }
                                            actionLabel.setText(appContext.getString(R.string.drop_at));

                                            if (isActive && (androidx.core.content.a_2.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                                                    androidx.core.content.a_2.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
                                                    !isServiceRunning(LocationTracking.class)) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    activity.startForegroundService(trackingIntent);
                                                } else {
                                                    activity.startService(trackingIntent);
                                                }
                                            }

                                            resetState();
                                            defaultLat = Double.valueOf(request_data.optString("s_latitude"));
                                            defaultLng = Double.valueOf(request_data.optString("s_longitude"));
                                            originLat = Double.valueOf(request_data.optString("d_latitude"));
                                            originLng = Double.valueOf(request_data.optString("d_longitude"));
                                            destinationLatLng = new LatLng(defaultLat, defaultLng);
                                            currentLatLng2 = new LatLng(originLat, originLng);
                                            currentLatLng = destinationLatLng;

                                            onCameraTargetChanged(currentLatLng);
                                            refreshRoute();

                                            if (loadingDialog != null) {
                                                if (loadingDialog.isShowing()) {
                                                    loadingDialog.dismiss();
                                                }
                                            }

                                            if (Prefs.get(appContext, "ultimanavegacion").equals("destino")) {

                                            } else {


                                                if (request_data.optString("s_latitude").toString().equals(request_data.optString("d_latitude")) ||
                                                        request_data.optString("s_longitude").toString().equals(request_data.optString("d_longitude"))) {

                                                    Prefs.put(appContext, "mensajenavegar", "Pasajer@ no ingresó destino. Por favor preguntale!");
                                                    reverseGeocodeToast(appContext, Prefs.get(appContext, "mensajenavegar"));
                                                } else {
                                                    Prefs.put(appContext, "mensajenavegar", "nada");
                                                }

                                                Prefs.put(appContext, "ultimanavegacion", "destino");
                                            }
                                            return;
                                        } else if (request_data.optString("status").equals("DROPPED") && request_data.optString("paid").equals("0")) {
                                            changeNeighborhood1Button.setVisibility(View.GONE);
                                            changeNeighborhood2Button.setVisibility(View.GONE);
                                            extraActionButton.setVisibility(View.GONE);
                                            Prefs.put(appContext, "enservicio", "N");


                                            showNotificationFromList(stopsArray);
                                            if (headerPanel.getVisibility() == View.GONE) {
                                                headerPanel.startAnimation(animation);
                                            }
                                            headerPanel.setVisibility(View.VISIBLE);


                                            arrivedIcon.setImageResource(R.drawable.arrived);
                                            iconImage.setImageResource(R.drawable.pickup);


                                            Prefs.put(appContext, "primeravez", "S");

                                            actionButton.setText(appContext.getString(R.string.tap_when_paid));


                                            if (Prefs.get(appContext, "botonsos").equals("N")) {
                                                avatarImage4.setVisibility(View.VISIBLE);
                                            }

                                            additionalButton.setVisibility(View.GONE);
                                            callButton3.setVisibility(View.GONE);
                                            additionalsTotalText.setVisibility(View.GONE);

                                            actionLayout2.setVisibility(View.GONE);
                                            uiState = "COMPLETED";

                                            if (isActive && (androidx.core.content.a_2.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                                                    androidx.core.content.a_2.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
                                                    !isServiceRunning(LocationTracking.class)) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    activity.startForegroundService(trackingIntent);
                                                } else {
                                                    activity.startService(trackingIntent);
                                                }
                                            }

                                            LocationTracking.lastSpeed = 0.0;
                                            defaultLat = Double.valueOf(request_data.optString("s_latitude"));
                                            defaultLng = Double.valueOf(request_data.optString("s_longitude"));
                                            originLat = Double.valueOf(request_data.optString("d_latitude"));
                                            originLng = Double.valueOf(request_data.optString("d_longitude"));
                                            destinationLatLng = new LatLng(defaultLat, defaultLng);
                                            currentLatLng2 = new LatLng(originLat, originLng);
                                            currentLatLng = destinationLatLng;

                                            onCameraTargetChanged(currentLatLng);
                                            refreshRoute();

                                            if (loadingDialog != null) {
                                                if (loadingDialog.isShowing()) {
                                                    loadingDialog.dismiss();
                                                }
                                            }
                                            return;
                                        } else if (request_data.optString("status").equals("DROPPED") && request_data.optString("paid").equals("1")) {
                                            bindPassengerInfo(stopsArray);
                                            changeNeighborhood1Button.setVisibility(View.GONE);
                                            changeNeighborhood2Button.setVisibility(View.GONE);

                                            Prefs.put(appContext, "primeravez", "S");
                                            Prefs.put(appContext, "enservicio", "N");
                                            // The animation runs only when the rating layout was
                                            // hidden.
                                            if (ratingLayout.getVisibility() == View.GONE) {
                                                ratingLayout.startAnimation(animation);
                                            }
                                            ratingLayout.setVisibility(View.VISIBLE);


                                            actionButton.setText(appContext.getString(R.string.rate_user));


                                            if (Prefs.get(appContext, "botonsos").equals("N")) {
                                                avatarImage4.setVisibility(View.VISIBLE);
                                            }

                                            if (Prefs.get(appContext, "tiposervicio").equals("1") || Prefs.get(appContext, "tiposervicio").equals("300")) {

                                                if (Prefs.get(appContext, "tiposervicio").equals("1")) {
                                                    callButton3.setText("SUGERIR PRECIO");
                                                    additionalButton.setVisibility(View.VISIBLE);
                                                }

                                                if (Prefs.get(appContext, "tiposervicio").equals("300")) {
                                                    callButton3.setText("INGRESAR VALOR DEL TAXIMETRO");
                                                    additionalButton.setVisibility(View.GONE);
                                                }
                                                callButton3.setVisibility(View.VISIBLE);


                                            }

                                            if (additionalsTotalText.getText().length() > 0) {
                                                additionalsTotalText.setVisibility(View.VISIBLE);
                                            }

                                            actionLayout2.setVisibility(View.GONE);
                                            uiState = "RATE";


                                            if (isActive && (androidx.core.content.a_2.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                                                    androidx.core.content.a_2.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
                                                    !isServiceRunning(LocationTracking.class)) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    activity.startForegroundService(trackingIntent);
                                                } else {
                                                    activity.startService(trackingIntent);
                                                }
                                            }

                                            LocationTracking.lastSpeed = 0.0;
                                            defaultLat = Double.valueOf(request_data.optString("s_latitude"));
                                            defaultLng = Double.valueOf(request_data.optString("s_longitude"));
                                            originLat = Double.valueOf(request_data.optString("d_latitude"));
                                            originLng = Double.valueOf(request_data.optString("d_longitude"));
                                            destinationLatLng = new LatLng(defaultLat, defaultLng);
                                            currentLatLng2 = new LatLng(originLat, originLng);
                                            currentLatLng = destinationLatLng;

                                            onCameraTargetChanged(currentLatLng);
                                            refreshRoute();

                                            if (loadingDialog != null) {
                                                if (loadingDialog.isShowing()) {
                                                    loadingDialog.dismiss();
                                                }
                                            }
                                            return;
                                        } else if (request_data.optString("status").equals("COMPLETED")) {
                                            Prefs.put(appContext, "enservicio", "N");


                                            bindPassengerInfo(stopsArray);
                                            changeNeighborhood1Button.setVisibility(View.GONE);
                                            changeNeighborhood2Button.setVisibility(View.GONE);
                                            if (ratingLayout.getVisibility() == View.GONE) {
                                                ratingLayout.startAnimation(animation);
                                            }


                                            Prefs.put(appContext, "primeravez", "S");


                                            commentInput.setText("");

                                            ratingLayout.setVisibility(View.VISIBLE);



                                            additionalButton.setVisibility(View.GONE);
                                            callButton3.setVisibility(View.GONE);
                                            additionalsTotalText.setVisibility(View.GONE);
                                            actionLayout2.setVisibility(View.GONE);
                                            actionButton.setText(appContext.getString(R.string.rate_user));
                                            uiState = "RATE";

                                            if (isActive && (androidx.core.content.a_2.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                                                    androidx.core.content.a_2.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
                                                    !isServiceRunning(LocationTracking.class)) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    activity.startForegroundService(trackingIntent);
                                                } else {
                                                    activity.startService(trackingIntent);
                                                }
                                            }

                                            LocationTracking.lastSpeed = 0.0;
                                            defaultLat = Double.valueOf(request_data.optString("s_latitude"));
                                            defaultLng = Double.valueOf(request_data.optString("s_longitude"));
                                            originLat = Double.valueOf(request_data.optString("d_latitude"));
                                            originLng = Double.valueOf(request_data.optString("d_longitude"));
                                            destinationLatLng = new LatLng(defaultLat, defaultLng);
                                            currentLatLng2 = new LatLng(originLat, originLng);
                                            currentLatLng = destinationLatLng;

                                            onCameraTargetChanged(currentLatLng);
                                            refreshRoute();

                                            if (loadingDialog != null) {
                                                if (loadingDialog.isShowing()) {
                                                    loadingDialog.dismiss();
                                                }
                                            }
                                            return;
                                        } else if (request_data.optString("status").equals("SCHEDULED")) {
                                            if (map != null) {

                                                if (androidx.core.content.a_2.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED &&
                                                        androidx.core.content.a_2.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                                                    active = false;
                                                    return;
                                                }
                                                map.d();
                                            }
                                            hidePanels();

                                            uiState = "SCHEDULED";


                                            if (contactLayout.getVisibility() == View.GONE) {
                                                contactLayout.startAnimation(animation);
                                            }
                                            contactLayout.setVisibility(View.VISIBLE);



                                            analytics.log("statusResponse", "null");
                                            actionLayout2.setVisibility(View.GONE);

                                            if (isActive && (androidx.core.content.a_2.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                                                    androidx.core.content.a_2.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
                                                    !isServiceRunning(LocationTracking.class)) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    activity.startForegroundService(trackingIntent);
                                                } else {
                                                    activity.startService(trackingIntent);
                                                }
                                            }
                                        } else {
                                            return;
                                        }
                                    } else {

                                        // When tripStatus is already "NULL", this returns at once,
                                        // so the idle teardown below runs once per transition to
                                        // an empty request list.
                                        handlingRequest = false;
                                        if (tripStatus.equalsIgnoreCase("NULL")) {
                                            return;
                                        }
                                        analytics.log("response", "null");
                                        if (map != null) {
                                            if (androidx.core.content.a_2.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED &&
                                                    androidx.core.content.a_2.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                                                active = false;
                                                return;
                                            }
                                            map.d();
                                        }



                                        stopAlerts();
                                        if (countDownTimer != null) {
                                            countDownTimer.cancel();
                                        }
                                        hidePanels();
                                        contactLayout.setVisibility(View.VISIBLE);


                                        actionLayout2.setVisibility(View.GONE);
                                        uiState = "ONLINE";
                                        tripStatus = "NULL";
                                        if (isActive && (androidx.core.content.a_2.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                                                androidx.core.content.a_2.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
                                                !isServiceRunning(LocationTracking.class)) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                activity.startForegroundService(trackingIntent);
                                            } else {
                                                activity.startService(trackingIntent);
                                            }
                                        }
                                    }

                                    LocationTracking.lastSpeed = 0.0;
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyerror) {
                    // Any Volley failure, including the 10-second timeout, resets the screen to
                    // idle ONLINE state. It also sets "actualizado_request1" to "S", so the next
                    // request sends ac=S.
                    active = false;

                    Prefs.put(appContext, "actualizado_request1", "S");

                    stopAlerts();
                    handlingRequest = false;
                    resetState();
                    hidePanels();
                    uiState = "ONLINE";
                    tripStatus = "NULL";
                    contactLayout.setVisibility(View.VISIBLE);

                    actionLayout2.setVisibility(View.GONE);
                    stopAlerts();
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }

                    if (actionLayout.getVisibility() != View.VISIBLE) {
                        actionLayout.setVisibility(View.VISIBLE);
                    }

                    Prefs.put(appContext, "actualizado_request1", "S");

                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("X-Requested-With", "XMLHttpRequest");
                    headers.put("Authorization", "Bearer " + authToken);
                    return headers;
                }
            };
            // The request has a 10,000 ms timeout and zero retries. The backoff multiplier has no
            // effect without retries, so a slow server reaches the error callback after about 10
            // seconds.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
            // Pending requests tagged with XuberApplication's simple name are cancelled before
            // this one is queued. A cancelled Volley request delivers neither callback.
            XuberApplication.getInstance().cancelPendingRequests(XuberApplication.class.getSimpleName());
            XuberApplication.getInstance().addToRequestQueue(jsonRequest);

        } else {

            Log.e("internet", "No hay internet");

            // Without a network, active is cleared and the message is shown. No request is queued,
            // and nothing here schedules another attempt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    active = false;
                    NotificationManager nMgr = (NotificationManager) q().getSystemService(Context.NOTIFICATION_SERVICE);
                    nMgr.cancel(101);
                } catch (Exception ew) {
                    active = false;
                }
            }
            showMessage(appContext.getString(R.string.oops_connect_your_internet));
            active = false;


        }
    }

}
