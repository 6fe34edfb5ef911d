package app.ride;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import app.offline.OfflineFragment;
import app.util.ApiUrls;
import app.util.LoadingDialog;
import app.util.PassengerInfo;
import app.util.Prefs;
import app.util.SessionManager;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;
import com.pririrex.vipc.Activity.BeginScreen;
import com.pririrex.vipc.Activity.HistoryActivity;
import com.pririrex.vipc.Activity.ListaEspera;
import com.pririrex.vipc.Activity.MainActivity;
import com.pririrex.vipc.Activity.ShowProfile;
import com.pririrex.vipc.Activity.WaitingForApproval;
import com.pririrex.vipc.Helper.XuberApplication;
import com.pririrex.vipc.R;
import com.pririrex.vipc.Utilities.LocationTracking;
import com.squareup.picasso.Picasso;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import logging.AppLogger;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.MapStyleOptions;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import androidx.work.WorkManager;

/**
 * Map screen fragment that shows incoming ride requests, confirmation dialogs and the location setup.
 *
 * Driver ride screen. It binds the map-screen widgets, sends ONLINE or OFFLINE status from the
 * switch, walks the user through background-location permission, and requires a double BACK press
 * to exit.
 *
 * Fragment for a provider's ride. It posts trip status changes and formats server timestamps.
 *
 * Map fragment of the driver screen: view setup with its click wiring, the chronometer and
 * reject dialogs, and navigation to the pickup or destination point.
 *
 * Screen for one ride. It shows the map, passenger details, invoice and rating, and polls trip
 * status every 3 seconds between onResume and onPause.
 *
 * Driver home screen that polls the provider status endpoint and rebuilds its panels from the
 * first entry of the returned "requests" array. State lives both in fields of this fragment and in
 * string values in Prefs. Several branches read back a Prefs value written earlier in the same or
 * a previous response, so the order of the writes matters.
 *
 * Driver ride screen. It holds the map, location updates, trip timer, spoken and vibrating alerts,
 * the ride panels and the requests that change a trip's fare.
 *
 * Driver map screen: follows location fixes, draws the driver and destination markers, and answers
 * an incoming trip through the history and cost dialogs.
 *
 * Ride screen fragment: map styling, neighborhood and side suggestions, spoken prompts with audio
 * focus, and calls to the provider.
 */
public class RideFragment extends Fragment implements OnMapReadyCallback, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener, GoogleMap.OnCameraMoveListener {
    public static String TAG = "Map";
    public static SupportMapFragment mapFragment;
    Button acceptTripButton;
    TextView commissionText;
    TextView countdownText;
    LinearLayout mapLayer;
    TextView requestPassengerText;
    public String bookingId;
    DrawerLayout drawerLayout;
    TextView distanceText;
    EditText commentInput;
    TextView passengerNameText;
    LinearLayout bottomLayout;
    LinearLayout infoLayout;
    TextView plateText;
    Button cancelTripButton;
    TextView totalText;
    ImageView ratedPassengerImage;
    TextView etaText;
    Button rejectTripButton;
    TextView neighborhoodText;
    TextView waitTimeText;
    Button rateSubmitButton;
    private String rideStatus;
    TextView statusText;
    Button videosButton;
    public String ratingValue;
    RatingBar passengerRatingBar;
    TextView fareText;
    Button restartAppButton;
    LinearLayout goOfflineLayout;
    RatingBar driverRatingBar;
    TextView basePriceText;
    Button suggestPriceButton;
    LinearLayout paymentLayer;
    RatingBar driverRating;
    TextView surchargeText;
    Button scheduledServicesButton;
    public Handler handler;
    RatingBar passengerRating;
    TextView userMessageText;
    Button actionButton;
    SessionManager networkMonitor;
    Button goOfflineButton;
    TextView discountTypeText;
    Button listPositionButton;
    LinearLayout buttons1Layer;
    TextView discountAmountText;
    Button chronometerButton;
    ImageView profileImage;
    TextView addressText;
    Button additionalButton;
    ImageView navigationImage;
    TextView tripAddressText;
    Button addStopButton;
    ImageView markerImage;
    Button confirmPaymentButton;
    TextView scheduleText;
    Chronometer tripTimer;
    ImageView mapPinImage;
    Button pendingServicesButton;
    TextView serviceTypeText;
    Button stopChronoButton;
    ImageView passengerImage;
    Button historyButton;
    Context appContext;
    ImageView pickupIcon;
    Button changeNeighborhood1Button;
    ImageView paymentTypeImage;
    Button changeNeighborhood2Button;
    private String timeLeft;
    ImageView secondAvatarImage;
    /**
     * Tracking service intent.
     */
    Intent trackingIntent;
    CountDownTimer countDownTimer;
    ImageView thirdAvatarImage;
    Intent homeIntent;
    Vibrator vibrator;
    Button parcelServicesButton;
    ImageView fourthAvatarImage;
    Animation animation;
    View rootView;
    ImageView menuImage;
    Animation blinkAnimation;
    TextView cityText;
    public ImageView sos3Image;
    Boolean foregroundState;
    private ImageView callImage;
    public LatLng currentLatLng;
    public LatLng destinationLatLng;
    Marker driverMarker;
    TextView paymentModeText;
    Marker destinationMarker;
    TextView tripTypeText;
    public LoadingDialog loadingDialog;
    PolylineOptions routeOptions;
    /**
     * Whole "requests" array from the last full response.
     */
    public JSONArray requestsArray;
    LinearLayout feedbackLayer;
    String speechSentence;
    Switch onlineSwitch;
    LinearLayout bottomPanel;
    String[] sitesList;
    String requestFeatures;
    LinearLayout profileCard;
    Button updateAppButton;
    public String passengerUserId;
    String paymentMode;
    LinearLayout panelContent;
    TextView invoiceLabel;
    String bonus;
    LinearLayout setDestinationLayout;
    TextView actionLabel;
    String pickupNeighborhood;
    LinearLayout loadingLayout;
    TextView additionalsTotalText;
    public LatLng originLatLng;
    LinearLayout mainLayout;
    TextView commissionTotalText;
    GoogleApiClient apiClient;
    TextView labelSurcharge;
    LocationRequest locationRequest;
    public GoogleMap map;
    TextView contentText;
    TextView distanceTravelledText;
    TextView batteryInfoText;
    Button searchingServicesButton;
    TextView messageView;
    ImageView routeToggleButton;
    /**
     * Authentication token for API calls.
     */
    public String authToken;
    Button changeDueButton;
    LinearLayout scheduleLayout;
    TextView speechText;
    Activity activity;
    /**
     * Milliseconds accumulated by the timer before its last stop.
     */
    long chronoOffset;
    TextView elapsedTimeText;
    public String pickupAddress;
    Button batteryButton;
    LinearLayout vehicleLayout;
    public String dropoffAddress;
    AlertDialog alertDialog;
    Button startChronoButton;
    AlertDialog rejectDialog;
    TextView pickupText;
    AudioManager.OnAudioFocusChangeListener audioFocusListener;
    AlertDialog barriosDialog;
    TextView dropoffText;
    Button callButton4;
    public LoadingDialog progressDialog;
    TextView payInText;
    AudioManager audioManager;
    AlertDialog activeDialog;
    TextView tipText;
    TextView detailsText;
    /**
     * While true, onDestroy starts background location tracking when the fragment is torn down.
     */
    public boolean isActive = true;
    /**
     * A single space counts as "no pending status" in the switch listener, exactly like an empty
     * string or "RATE".
     *
     * A single space stands for having no trip state yet. goOffline treats it like an empty string
     * or RATE.
     *
     * Label for the next driver step. It is set in each status branch of refreshStatus.
     */
    String nextStatus = " ";
    Polyline routePolyline = null;
    /**
     * Set back to 0 each time the fragment's setup in onCreate runs.
     */
    int responseCount = 0;
    String statusNote = " ";
    /**
     * In-flight guard for the status request.
     */
    boolean active = false;
    String additionalReason = "";
    Boolean requestPending = Boolean.FALSE;
    /**
     * Empty until a position is known; refreshStatus treats empty and null alike.
     */
    String latitude = "";
    String longitude = "";
    boolean autoRefresh = true;
    String lastMessage = "";
    /**
     * The coordinates stay at 0.0 until assigned and go straight into the geo URIs in
     * openNavigation.
     *
     * 0.0 means "not set" throughout refreshStatus.
     */
    public double originLat = 0.0;
    public double originLng = 0.0;
    public double destLat = 0.0;
    public double destLng = 0.0;
    public double latitudeShift = 0.0;
    boolean isRouting = false;
    /**
     * alertShown is cleared during setup when fromPush is true.
     */
    boolean alertShown = false;
    String rejectMessage = "Lo acepté por error";
    String distanceMessage = "Distancia muy larga";
    public String userId = "";
    public String tripId = "";
    boolean appInForeground = false;
    boolean hasRequest = false;
    public double destinationLat = 0.0;
    public double destinationLng = 0.0;
    /**
     * Each selection listener copies the chosen item's text into its field. onNothingSelected
     * leaves the field as it was, so the declared default stays until the user picks something.
     *
     * Stores the chosen spinner text in neighborhood.
     *
     * Assumes the adapter holds String items; any other item type makes the cast throw.
     *
     * One listener is shared by the spinners of both neighborhood dialogs, so neighborhood holds
     * the last selection from whichever dialog was shown last.
     */
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            neighborhood = (String) parent.getItemAtPosition(pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * The distance reason starts as "Distancia muy larga" until the user chooses one.
     */
    AdapterView.OnItemSelectedListener distanceSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            distanceMessage = (String) parent.getItemAtPosition(pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * The reject reason starts as "Lo acepté por error" until the user chooses one.
     *
     * The chosen spinner text becomes rejectMessage, which cancelRequest sends as cancel_reason.
     * If no selection event arrives, the initial "Lo acepté por error" is sent.
     */
    AdapterView.OnItemSelectedListener messageSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            rejectMessage = (String) parent.getItemAtPosition(pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * The selected text goes into additionalReason, which starts as "".
     *
     * Each spinner listener stores the selected item's text. onNothingSelected leaves the previous
     * value in place.
     */
    AdapterView.OnItemSelectedListener additionalReasonListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            additionalReason = (String) parent.getItemAtPosition(pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Holds the text of the selected spinner item, or the placeholder while nothing has been
     * chosen.
     */
    String neighborhood = "";
    /**
     * Id of the last request the camera was set up for; " " means none yet.
     */
    public Object lastRequest = " ";
    boolean fromPush = false;
    /**
     * Sent unchanged with every status change from the switch.
     */
    String requestId = " ";
    int markerCount = 0;
    boolean routeRequested = false;
    public double currentLat = 0.0;
    public double currentLng = 0.0;
    /**
     * True while an incoming request is being handled.
     */
    boolean handlingRequest = false;
    public PassengerInfo passengerInfo = new PassengerInfo();
    AppLogger logger = new AppLogger();
    int drawerState = 0;
    int markerCount2 = 0;

    /**
     * Fills the incoming-request panel from the first element of jsonArray: timer, schedule,
     * passenger photo, name, distance, rating and the trip fields already held in this fragment.
     */
    private void showRideRequest(JSONArray jsonArray) {
        // object starts empty, so if the first element has no "request" object, the code below
        // finds no "schedule_at" and then fails on "user". That failure is caught, and the rest of
        // that block is skipped.
        JSONObject object = new JSONObject();
        try {
            object = jsonArray.getJSONObject(0).getJSONObject("request");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty "time_left_to_respond" becomes "0", which gives a timer that finishes at once.
        // If reading the field throws, timeLeft keeps whatever value it held from an earlier
        // request.
        try {

            if (!jsonArray.getJSONObject(0).optString("time_left_to_respond").equals("")) {
                timeLeft = jsonArray.getJSONObject(0).getString("time_left_to_respond");
            } else {
                timeLeft = "0";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // counts down the seconds left to respond to the request, in place of an earlier countdown
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(Integer.parseInt(timeLeft) * 1000, 1000) {
            @Override
            public void onTick(long milliseconds) {

                long seconds = milliseconds / 1000;

                countdownText.setText("" + seconds);
                // The seconds left are stored under "contador_tiempo" on every tick, so the stored
                // value always trails the on-screen countdown by less than a second.
                Prefs.put(appContext, "contador_tiempo", "" + seconds);
                Log.e("countdown1", "titulo: " + seconds);
                alertShown = true;
                handlingRequest = false;
            }

            @Override
            public void onFinish() {
                handlingRequest = true;
                countdownText.setText("Tiempo cumplido");
                Prefs.put(appContext, "notificar", "30");
            }
        }.start();
        try {
            // The schedule label is shown only when "schedule_at" is neither blank nor the text
            // "null". If parsing the date fails, the label still appears, with an empty date after
            // "Scheduled at : ".
            if (!object.optString("schedule_at").trim().equalsIgnoreCase("") && !object.optString("schedule_at").equalsIgnoreCase("null")) {
                scheduleText.setVisibility(View.VISIBLE);
                String schedule_at = "";
                try {
                    schedule_at = formatDay(object.optString("schedule_at")) + "th " + formatMonth(object.optString("schedule_at")) + " " + formatYear(object.optString("schedule_at")) + " at " + formatTime(object.optString("schedule_at"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                scheduleText.setText("Scheduled at : " + schedule_at);
            } else {
                scheduleText.setVisibility(View.GONE);
            }
            JSONObject requestUser = object.getJSONObject("user");
            if (requestUser != null) {
                passengerUserId = requestUser.optString("id");

                // optString gives the text "null" for a JSON null, which shows the placeholder. A
                // value starting with "http" is loaded as is. Any other value is treated as a path
                // under the storage base URL.
                if (!requestUser.optString("picture").equals("null")) {
                    if (requestUser.optString("picture").startsWith("http")) {
                        Picasso.with(appContext)
                                .load(requestUser.getString("picture"))
                                .placeholder(R.drawable.ic_dummy_user)
                                .error(R.drawable.ic_dummy_user)
                                .into(profileImage);
                    } else {
                        Picasso.with(appContext)
                                .load("https://rides.example/storage/app/public/" + requestUser.getString("picture"))
                                .placeholder(R.drawable.ic_dummy_user)
                                .error(R.drawable.ic_dummy_user)
                                .into(profileImage);
                    }

                } else {
                    profileImage.setImageResource(R.drawable.ic_dummy_user);
                }

                // The listener keeps the PassengerInfo object that passengerInfo points to at this
                // moment. Assigning a new object to passengerInfo later does not change what the
                // profile screen receives.
                PassengerInfo passenger = passengerInfo;
                profileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(appContext, ShowProfile.class);
                        intent.putExtra("user", passenger);

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(intent);
                    }
                });

                requestPassengerText.setText(requestUser.optString("first_name") + " " + requestUser.optString("last_name"));

                // latitude and longitude start as "", and parseDouble throws on that. Until they
                // are set, the catch leaves distanceText empty. "%.1f" rounds to one decimal,
                // for example 3.46 becomes "3.5". It uses the default locale, so the separator may
                // show as a comma.
                try {
                    Log.e("distance1", latitude + " : " + longitude + " : " + object.optString("s_latitude") + " : " + object.optString("s_longitude"));
                    String distanceKmText = String.format("%.1f", distanceKm(Double.parseDouble(latitude), Double.parseDouble(longitude), Double.parseDouble(object.optString("s_latitude")), Double.parseDouble(object.optString("s_longitude"))));
                    Log.e("distance2", distanceKmText);
                    distanceText.setText(distanceKmText + " km");
                } catch (Exception e) {
                    distanceText.setText("");

                }
                // getString never returns null. A missing "rating" throws JSONException and a
                // null or other non-number rating NumberFormatException; both are caught here,
                // and the bar keeps its previous value.
                try {
                    if (object.getJSONObject("user").getString("rating") != null)
                        passengerRatingBar.setRating(Float.valueOf(requestUser.getString("rating")));
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // These trip fields are set elsewhere in this fragment before the panel is shown. They are
        // copied to the views as they are.
        pickupText.setText(pickupAddress);
        dropoffText.setText("Destino: " + dropoffAddress);
        payInText.setText("Paga en: " + paymentMode);
        tipText.setText("Propina: $" + bonus);
        neighborhoodText.setText(pickupNeighborhood);
        detailsText.setText(requestFeatures.trim());
        // Any exception here stops the remaining visibility updates, and each view keeps its
        // earlier visibility. The details show only when the trimmed note is non-empty and not the
        // text "null". The tip is hidden only when bonus is exactly "0" after trimming.
        try {
            if (pickupNeighborhood.length() == 0)
                neighborhoodText.setVisibility(View.GONE);
            if (requestFeatures.trim().length() > 0 && !requestFeatures.equals("null")) {
                detailsText.setVisibility(View.VISIBLE);
            } else
                detailsText.setVisibility(View.GONE);
            if (bonus.trim().equals("0"))
                tipText.setVisibility(View.GONE);
            else tipText.setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }

    }

    private void configureMapSettings() {
        map.setMyLocationEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setBuildingsEnabled(true);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.setOnCameraMoveListener(this);
    }

    /**
     * Asks the driver to confirm the start place stored under "lugar1". Only "Si, correcto" sets
     * "muestre" to "N" and sends the status change for requestId. "No, errado" just closes the
     * dialog and changes nothing.
     */
    private void confirmStartLocation() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            AlertDialog alert;
            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            String aText = "¿Está seguro(a) que el servicio inicia en " + Prefs.get(appContext, "lugar1") + "?";
            builder.setMessage(aText)
                    .setTitle("Confirmación del lugar de inicio.")
                    .setCancelable(true)
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton("Si, correcto", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Prefs.put(appContext, "muestre", "N");
                            processStatus(nextStatus, requestId);
                        }
                    })
                    .setNegativeButton("No, errado", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            alert = builder.create();

            alert.show();

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Same confirmation for the place stored under "lugar2". When "elmodo" is "A", the wording
     * refers to an intermediate stop instead of the end of the service. The positive action is the
     * same in both cases.
     */
    private void confirmEndLocation() {
        String message = "¿Está seguro(a) que el servicio finaliza en " + Prefs.get(appContext, "lugar2") + "?";
        String title;
        if (Prefs.get(appContext, "elmodo").equals("A")) {
            message = "¿Está seguro(a) de registrar un servicio intermedio en " + Prefs.get(appContext, "lugar2") + "?";
            title = "Confirmación del barrio o lugar servicio intermedio.";
        } else {
            title = "Confirmación del barrio o lugar de finalización del servicio.";
        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            AlertDialog alert;
            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            builder.setMessage(message)
                    .setTitle(title)
                    .setCancelable(true)
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton("Si, correcto", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Prefs.put(appContext, "muestre", "N");
                            processStatus(nextStatus, requestId);
                        }
                    })
                    .setNegativeButton("No, errado", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            alert = builder.create();

            alert.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns at once if fine location is already granted. Otherwise it asks for fine and
     * background location in a single request with code 1, showing an explanation dialog first
     * when the platform says a rationale is due. The grant result arrives later through the
     * permission callback, not here.
     */
    private void requestLocationPermission() {
        Log.e("permiso", "pidieron permiso");
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            new AlertDialog.Builder(appContext).setTitle("Location Permission Needed")
                    .setMessage("This app needs the Location permission, please accept to use location functionality")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //Prompt the user once explanation has been shown
                            ActivityCompat.requestPermissions(
                                    getActivity(),
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                    1);
                        }
                    })
                    .create()
                    .show();


        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 1);

        }
    }

    /**
     * Builds and connects the location client, then checks the device location settings against a
     * location request and asks the user to change them when needed.
     */
    private void setupLocationClient() {

        apiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnectionSuspended(int i) {
                        apiClient.connect();
                    }

                    @Override
                    public void onConnected(Bundle bundle) {


                    }

                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        // an error has occurred
                        logger.log("Location error", "Location error " + connectionResult.getErrorMessage());
                    }
                })
                .build();

        // connect the client
        apiClient.connect();

        // create the location request
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(30000);
        request.setFastestInterval(5000);

        // build the settings request using the location request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(request);
        builder.setAlwaysShow(true);

        // check the device location settings against the request
        LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build())
                .setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(LocationSettingsResult result) {

                        Status status = result.getStatus();

                        switch (status.getStatusCode()) {
                            // Only RESOLUTION_REQUIRED is acted on. It opens the system prompt,
                            // and the outcome comes back as an activity result with request code
                            // 1450. Every other status code, including success, is ignored here.
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    // prompt the user to turn on device location
                                    status.startResolutionForResult(getActivity(), REQUEST_LOCATION_SETTINGS);
                                } catch (IntentSender.SendIntentException ex) {
                                    ex.printStackTrace();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
    }
    ImageView currentLocationImage, whatsappImage, call3Image;
    ImageView arrivedIcon;
    public ImageView sosImage;
    TextView additionalView;
    TextView fareText2;
    TextView labelCommissionValue;
    TextView etaText2;
    TextView from2Text, distanceText2;
    TextView headerText;
    Button configButton;
    RatingBar ratingBar;
    LinearLayout actionPanel, bottomPanel2, background1Layer;
    LinearLayout acceptRejectNowLayer, acceptRejectLaterLayer;
    LinearLayout errorLayout, destinationLayer;
    int attemptCount;
    boolean exitPending = false;

    /**
     * Binds every widget and listener from the inflated layout. activity and appContext must
     * already be set, because they are used directly and calls on them would throw if null. Each
     * id must exist in the layout, or the later setOnClickListener and getProgressDrawable calls
     * throw.
     */
    private void bindViews(View view) {
        menuImage = view.findViewById(R.id.menuIcon);
        currentLocationImage = view.findViewById(R.id.imgCurrentLoc);
        // The drawer lives in the activity layout, not in this fragment's view, so it is looked up
        // through activity.
        drawerLayout = activity.findViewById(R.id.drawer_layout);
        mapLayer = view.findViewById(R.id.ll_01_mapLayer);
        buttons1Layer = view.findViewById(R.id.botones1); // linear layout que contiene los botones principales
        background1Layer = view.findViewById(R.id.fondo1);
        actionPanel = view.findViewById(R.id.fondo2);
        bottomPanel2 = view.findViewById(R.id.trazabilidad);
        bottomLayout = view.findViewById(R.id.bloquerecibo); // linear layout del recibo
        Log.e("sonido", "El valor para sonido es: " + Prefs.get(appContext, "sonido2"));

        // el switch envía el estado ONLINE/OFFLINE, o el estado pendiente si lo hay
        onlineSwitch = view.findViewById(R.id.switch_theme1);
        // With no map attached, toggling the switch sends nothing. A blank, single-space or "RATE"
        // value in nextStatus means no pending status, so ONLINE or OFFLINE is sent. Any other
        // value is sent instead of the switch state, in both directions.
        onlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (map != null) {
                    if (isChecked) {
                        if (nextStatus.equals("") || nextStatus.equals(" ") || nextStatus.equals("RATE")) {
                            processStatus("ONLINE", requestId);
                            // Returning here matters less than it looks. The second block does
                            // nothing when the switch is checked, so only one status is ever sent
                            // per toggle.
                            return;
                        } else {
                            processStatus(nextStatus, requestId);
                        }
                    }
                }
                if (map != null) {
                    if (isChecked) {
                    } else {
                        if (nextStatus.equals("") || nextStatus.equals(" ") || nextStatus.equals("RATE")) {
                            processStatus("OFFLINE", requestId);
                        } else {
                            processStatus(nextStatus, requestId);
                        }
                    }
                }
            }
        });

        // explica y solicita el permiso de ubicación en segundo plano
        configButton = view.findViewById(R.id.config1);
        configButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.e("clic", "clic1");
                AlertDialog.Builder builder;
                // The flag is saved before the dialog is shown. Any later tap takes the else
                // branch, even if this dialog was dismissed without pressing Continuar.
                if (Prefs.get(appContext, "permiso1").equals("")) {
                    Log.e("clic", "permiso automatico");
                    Prefs.put(appContext, "permiso1", "S");
                    builder = new AlertDialog.Builder(appContext)
                            .setTitle("Permiso de ubicación.")
                            .setMessage("Para un optimo funcionamiento de tu app, por favor selecciona la opcion 'Permitir todo el tiempo' en los permisos de ubicación.")
                            .setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Up to API 29, fine and background location can be asked for
                                    // in one runtime request, here with request code 1. From API
                                    // 30 on, background location cannot be granted in that dialog,
                                    // so the user is sent to this app's settings page.
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                                        requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"}, 1);
                                        return;
                                    }
                                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    // A "package" URI with this app's package name opens its own
                                    // details page in system settings.
                                    intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                    startActivity(intent);
                                }
                            });
                    builder.create().show();
                } else {
                    AlertDialog.Builder message = new AlertDialog.Builder(appContext)
                            .setTitle("Permiso de ubicación.")
                            .setMessage("VIP Driver necesita de tu ubicación en todo momento para poder enviarte solicitudes de servicio de taxi cerca a tu ubicación.");

                    message.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            startActivity(intent);
                        }
                    }).create().show();
                }
                Log.e("clic", "clic4");
            }
        });
        addStopButton = view.findViewById(R.id.agregarparada);
        actionButton = view.findViewById(R.id.btn_01_status);
        batteryButton = view.findViewById(R.id.bateria1);
        batteryInfoText = view.findViewById(R.id.infobateria);
        fareText = view.findViewById(R.id.ubicacion1);
        messageView = view.findViewById(R.id.espacio);
        changeDueButton = view.findViewById(R.id.devuelta);

        rateSubmitButton = view.findViewById(R.id.btn_rate_submit);
        confirmPaymentButton = view.findViewById(R.id.btn_confirm_payment);
        acceptTripButton = view.findViewById(R.id.btn_02_accept);
        restartAppButton = view.findViewById(R.id.reiniciarapp);
        rejectTripButton = view.findViewById(R.id.btn_02_reject);
        cancelTripButton = view.findViewById(R.id.btn_cancel_ride);
        changeNeighborhood1Button = view.findViewById(R.id.cambiarbarrio1);
        changeNeighborhood2Button = view.findViewById(R.id.cambiarbarrio2);

        chronometerButton = view.findViewById(R.id.cronometro);
        goOfflineButton = view.findViewById(R.id.btn_go_offline);
        searchingServicesButton = view.findViewById(R.id.serv1);
        updateAppButton = view.findViewById(R.id.actualizar);
        scheduledServicesButton = view.findViewById(R.id.serv2);
        parcelServicesButton = view.findViewById(R.id.serv3);
        pendingServicesButton = view.findViewById(R.id.serv4);
        listPositionButton = view.findViewById(R.id.serv5);

        videosButton = view.findViewById(R.id.videosactivar);
        acceptRejectNowLayer = view.findViewById(R.id.ll_01_contentLayer_accept_or_reject_now);
        acceptRejectLaterLayer = view.findViewById(R.id.ll_02_contentLayer_accept_or_reject_later);
        infoLayout = view.findViewById(R.id.ll_03_contentLayer_service_flow); //lineal layou con acciones de servicio
        bottomPanel = view.findViewById(R.id.idespera);
        paymentLayer = view.findViewById(R.id.ll_04_contentLayer_payment);
        feedbackLayer = view.findViewById(R.id.ll_05_contentLayer_feedback);
        goOfflineLayout = view.findViewById(R.id.lnrGoOffline);
        navigationImage = view.findViewById(R.id.imgNavigationToSource);
        pickupText = view.findViewById(R.id.txtPickup);
        dropoffText = view.findViewById(R.id.txtDestino);
        neighborhoodText = view.findViewById(R.id.txtBarrio);
        payInText = view.findViewById(R.id.medioPago);
        tipText = view.findViewById(R.id.laPropina);
        detailsText = view.findViewById(R.id.detalles);

        etaText = view.findViewById(R.id.donderecoger);
        // Hidden until later code shows it.
        etaText.setVisibility(View.GONE);

        additionalsTotalText = view.findViewById(R.id.totaladicionales);

        waitTimeText = view.findViewById(R.id.tiempoespera);

        countdownText = view.findViewById(R.id.txt01Timer);
        profileImage = view.findViewById(R.id.img01User);
        requestPassengerText = view.findViewById(R.id.txt01UserName);
        distanceText = view.findViewById(R.id.cantidadServicios);

        headerText = view.findViewById(R.id.a1);
        // Placeholder text shown until the connection updates the header.
        headerText.setText("conectando al servicio vip...");
        scheduleText = view.findViewById(R.id.txtSchedule);
        passengerRatingBar = view.findViewById(R.id.rat01UserRating);

        sosImage = view.findViewById(R.id.sos);
        sos3Image = view.findViewById(R.id.sos3);

        additionalButton = view.findViewById(R.id.adicional);
        historyButton = view.findViewById(R.id.historial);
        suggestPriceButton = view.findViewById(R.id.sugerirprecio);
        // In a RatingBar progress drawable, layer 0 is the empty-star background, 1 the secondary
        // progress and 2 the filled progress. Here empty stars are grey and both filled layers are
        // amber.
        LayerDrawable stars = (LayerDrawable) passengerRatingBar.getProgressDrawable();
        stars.getDrawable(0).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(1).setColorFilter(Color.parseColor("#FFAB00"), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(2).setColorFilter(Color.parseColor("#FFAB00"), PorterDuff.Mode.SRC_ATOP);

        mapPinImage = view.findViewById(R.id.img02User);
        serviceTypeText = view.findViewById(R.id.txt02UserName);
        driverRatingBar = view.findViewById(R.id.rat02UserRating);
        LayerDrawable stars2 = (LayerDrawable) driverRatingBar.getProgressDrawable();
        // Only the filled-progress layer is tinted here. The background and secondary layers keep
        // their drawable colours.
        stars2.getDrawable(2).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
        etaText2 = view.findViewById(R.id.txt02ScheduledTime);
        distanceTravelledText = view.findViewById(R.id.lblDistanceTravelled);
        from2Text = view.findViewById(R.id.txt02From);
        plateText = view.findViewById(R.id.txt02To);

        passengerImage = view.findViewById(R.id.img03User);
        passengerNameText = view.findViewById(R.id.txt03UserName);
        passengerRating = view.findViewById(R.id.rat03UserRating);
        LayerDrawable stars3 = (LayerDrawable) passengerRating.getProgressDrawable();
        stars3.getDrawable(0).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        stars3.getDrawable(1).setColorFilter(Color.parseColor("#FFAB00"), PorterDuff.Mode.SRC_ATOP);
        stars3.getDrawable(2).setColorFilter(Color.parseColor("#FFAB00"), PorterDuff.Mode.SRC_ATOP);

        call3Image = view.findViewById(R.id.img03Call);

        arrivedIcon = view.findViewById(R.id.img03Status1);
        pickupIcon = view.findViewById(R.id.img03Status2);
        markerImage = view.findViewById(R.id.img03Status3);

        whatsappImage = view.findViewById(R.id.imgwhatsapp);

        invoiceLabel = view.findViewById(R.id.invoice_txt);

        basePriceText = view.findViewById(R.id.txt04BasePrice);
        addressText = view.findViewById(R.id.txt04Distance);
        surchargeText = view.findViewById(R.id.txt04Distance1);
        discountAmountText = view.findViewById(R.id.txt04Tax);
        totalText = view.findViewById(R.id.txt04Total);
        paymentModeText = view.findViewById(R.id.txt04PaymentMode);
        commissionText = view.findViewById(R.id.txt04Commision);
        labelSurcharge = view.findViewById(R.id.texttotal);
        commissionTotalText = view.findViewById(R.id.textcomision);
        distanceText2 = view.findViewById(R.id.text01);
        labelCommissionValue = view.findViewById(R.id.text02);
        fareText2 = view.findViewById(R.id.text03);
        additionalView = view.findViewById(R.id.text04);

        tripAddressText = view.findViewById(R.id.destination);

        statusText = view.findViewById(R.id.lblProviderName);
        paymentTypeImage = view.findViewById(R.id.paymentTypeImg);

        errorLayout = view.findViewById(R.id.lnrErrorLayout);
        destinationLayer = view.findViewById(R.id.destinationLayer);

        ratedPassengerImage = view.findViewById(R.id.img05User);

        ratingBar = view.findViewById(R.id.rat05UserRating);
        LayerDrawable stars5 = (LayerDrawable) ratingBar.getProgressDrawable();
        stars5.getDrawable(0).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        stars5.getDrawable(1).setColorFilter(Color.parseColor("#FFAB00"), PorterDuff.Mode.SRC_ATOP);
        stars5.getDrawable(2).setColorFilter(Color.parseColor("#FFAB00"), PorterDuff.Mode.SRC_ATOP);

        commentInput = view.findViewById(R.id.edt05Comment);

        actionLabel = view.findViewById(R.id.src_dest_txt);



        blinkAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);

        // The key listener only receives the BACK key if the root view holds focus, so focus is
        // requested in touch mode first.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A first BACK press is consumed and arms exitPending. A second press within 5000
                // ms finishes the activity. For example, presses at 0 s and 3 s exit, while
                // presses at 0 s and 6 s show the toast again.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (exitPending) {
                                getActivity().finish();
                                return false;
                            } else {

                                exitPending = true;
                                Toast.makeText(getActivity(), "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

                                // The reset runs on the looper of the calling thread, which is the
                                // UI thread for key events, so exitPending is not read and written
                                // concurrently.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        exitPending = false;
                                    }
                                }, 5000);

                            }

                            return true;
                    }
                    return false;
                }
                // Every event other than ACTION_DOWN is reported as handled, including key-up for
                // BACK and for all other keys.
                return true;
            }
        });
        // Two taps within 200 ms on the SOS icon open the server message. Single taps do nothing.
        sosImage.setOnClickListener(new DoubleTapListener() {
            @Override
            public void onDoubleClick() {
                showServerMessage();
            }
        });
        historyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showHistory(passengerUserId);
            }
        });
        // Same two-tap rule as the SOS icon, ending in the same server message.
        sos3Image.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onDoubleClick() {
               showServerMessage();
            }
        });

        changeDueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showChangeDialog();
            }
        });
        additionalButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showAdditionalDialog();
            }
        });

        // These layouts route clicks to this fragment's onClick(View), which tells them apart by
        // the view passed in.
        destinationLayer.setOnClickListener(this);
        acceptRejectNowLayer.setOnClickListener(this);
        infoLayout.setOnClickListener(this);
        paymentLayer.setOnClickListener(this);
        feedbackLayer.setOnClickListener(this);
        goOfflineLayout.setOnClickListener(this);
        errorLayout.setOnClickListener(this);
        // The lambda forwards to the same onClick(View) handler as the layouts above.
        whatsappImage.setOnClickListener(v -> onClick(v));

    }

    /**
     * It calls onDoubleClick only when two taps
     * land less than intervalMs apart. With taps at 1000, 1150 and 1300 ms, the second and third
     * each fire, because lastClickTime moves on every tap. elapsedRealtime is monotonic, so
     * wall-clock changes cannot trigger or block a fire.
     */
    public abstract static class DoubleClickListener implements View.OnClickListener {
        /**
         * Starting at 0 means the first tap fires only if the device booted less than 200 ms ago.
         */
        private long lastClickTime = 0;
        private long intervalMs = 200;  // Time Interval in milli seconds

        @Override
        public void onClick(View view) {
            if ((SystemClock.elapsedRealtime() - lastClickTime) < intervalMs)
                onDoubleClick();
            lastClickTime = SystemClock.elapsedRealtime();
        }

        public abstract void onDoubleClick();
    }
    /**
     * Same two-taps-within-200-ms rule as DoubleClickListener. A single tap never reaches
     * onDoubleClick.
     */
    public abstract static class DoubleTapListener implements View.OnClickListener {
        private long lastClickTime = 0;
        private long intervalMs = 200;  // Time Interval in milli seconds

        @Override
        public void onClick(View view) {
            if ((SystemClock.elapsedRealtime() - lastClickTime) < intervalMs)
                onDoubleClick();
            lastClickTime = SystemClock.elapsedRealtime();
        }

        public abstract void onDoubleClick();
    }
    /**
     * Incoming-request tone; a new one is created only while this is null.
     */
    MediaPlayer alertPlayer;
    /**
     * tripStatus is compared only against PICKEDUP here, and the initial space never matches.
     *
     * These start as a single space, not null. onResume later sets tripStatus to "NULL".
     *
     * Last server status applied to the screen; "NULL" when idle and "CANCELADO" after a
     * cancellation. The initial " " matches no status, so the first response always rebuilds the
     * panels.
     *
     * A single space matches no real status, so status comparisons fail until the first update.
     *
     * tripStatus is set to "NULL" during setup, not left at its " " default.
     */
    String tripStatus = " ";
    // The "paid" flag of the trip when tripStatus was last applied.
    String tripPaid = "";
    public double totalDistance = 0;
    PolylineOptions pickupLineOptions;
    public LatLng currentLatLng2;

    /**
     * Sent as "costoservicio" with a DROPPED update.
     *
     * Reset to 0 by actionButton before each finishing status change.
     *
     * Amount entered for an extra or suggested price. It is reset to 0 after each confirmed send.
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
        JsonObjectRequest jsonObjectRequest = null;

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
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            // The leading digit in each of these three messages tells which check failed: 1 for a
            // null latitude, 2 for an empty one, 3 for a responseCount of zero or less.
            showErrorDialog(appContext, "1La app se está refrescando, presiona ok para continuar.");

            return;
        }

        if (latitude.equals("")) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            showErrorDialog(appContext, "2La app se está refrescando, presiona ok para continuar.");

            return;
        }

        // Nothing is sent until responseCount is positive, whatever the status.
        if (responseCount <= 0) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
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
            jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, ApiUrls.SERVICE_STATUS, request,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleResponse(response);
                        }

                        public void handleResponse(JSONObject response) {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }

                            // A null response still dismisses the dialog before returning.
                            if (response == null) return;
                            String serviceStatus = response.optJSONObject("service").optString("status");
                            if (serviceStatus.equalsIgnoreCase("offline")) {
                                Prefs.put(appContext, "molestar", "offline");
                                goOffline();
                            } else {
                                showMessage(getString(R.string.something_went_wrong));
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }

                            logger.log("Error", error.toString());
                            handleError(error);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() {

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
            jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, ApiUrls.SERVICE_STATUS, request,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleResponse(response);
                        }

                        public void handleResponse(JSONObject response) {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }

                            if (response == null) return;
                            String serviceStatus = response.optJSONObject("service").optString("status");
                            if (serviceStatus.equalsIgnoreCase("offline")) {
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
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            logger.log("Error", error.toString());
                            handleError(error);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() {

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
                    // The rating value is taken from ratingValue.
                    request.put("rating", ratingValue);
                    request.put("comment", commentInput.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                logger.log("Input", request.toString());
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

            jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, request,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            handleResponse(response);
                        }

                        public void handleResponse(JSONObject response) {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }

                            // Any "mensaje" from the server is shown, whatever the status.
                            String m = response.optString("mensaje");
                            if (m != null && !m.equals("")) {
                                showErrorDialog(appContext, m);
                            }
                            if (response.optJSONObject("requests") != null) {
                                logger.log("request", response.optJSONObject("requests").toString());
                            }

                            // Only RATE changes state on success. It clears tripStatus, shows the
                            // go-offline layout and resets the panels.
                            if (status.equals("RATE")) {
                                tripStatus = "Null";
                                goOfflineLayout.setVisibility(View.VISIBLE);
                                destinationLayer.setVisibility(View.GONE);

                                resetState();
                                hidePanels();


                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            logger.log("Error", error.toString());
                            // On a failed RATE the layouts are switched the same way as on
                            // success, but tripStatus and the panels are left as they were.
                            if (status.equals("RATE")) {
                                goOfflineLayout.setVisibility(View.VISIBLE);
                                destinationLayer.setVisibility(View.GONE);
                            }
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() {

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
        return format.format(calendar.getTime());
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
        return format.format(calendar.getTime());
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
        return format.format(calendar.getTime());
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
        return format.format(calendar.getTime());
    }
    Button resetButton;
    String infoText;
    String[] permissions;
    TextToSpeech speech;
    /**
     * True while the trip timer runs. It pairs each startChrono with one stopChrono.
     */
    Boolean chronoRunning = Boolean.FALSE;
    public String currentAddress = "";
    boolean mapInitialized = false;
    int flags = 0;
    public double currentValue = 0.0d;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls. bindViews and every listener below
        // still run each time, replacing the earlier listeners.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_map, parent, false);
        }
        bindViews(this.rootView);
        if (this.activity == null) {
            this.activity = getActivity();
        }
        // Both intents are rebuilt on every view creation. trackingIntent is the one onDestroy uses to
        // start the tracking service.
        this.trackingIntent = new Intent(getActivity(), LocationTracking.class);
        this.homeIntent = new Intent(getActivity(), LocationTracking.class);
        if (this.appContext == null) {
            this.appContext = getContext();
        }
        this.authToken = Prefs.get(this.activity, "access_token");
        this.networkMonitor = new SessionManager(this.appContext);
        this.addStopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stops are allowed only when "tiposervicio" is "1". While PICKEDUP with "bfo"
                // equal to "N", the destination neighbourhood must be chosen first. "elmodo" is
                // set to "A" even when the cost check below then refuses.
                if (!Prefs.get(RideFragment.this.appContext, "tiposervicio").equals("1")) {
                    RideFragment rideFragment = RideFragment.this;
                    rideFragment.showErrorDialog(rideFragment.appContext, "Accedo denegado");
                } else if (RideFragment.this.tripStatus.equals("PICKEDUP") && Prefs.get(RideFragment.this.appContext, "bfo").equals("N")) {
                    RideFragment rideFragment2 = RideFragment.this;
                    rideFragment2.showErrorDialogStop(rideFragment2.appContext, "El barrio o lugar de destino del servicio no ha sido seleccionado. Por favor elijalo de la lista.");
                } else {
                    Prefs.put(RideFragment.this.appContext, "elmodo", "A");
                    if (!RideFragment.this.nextStatus.equals("DROPPED") || !Prefs.get(RideFragment.this.appContext, "costoinicial").equals("0")) {
                        // "parada" is set to "S" only on the path that reaches processStatus.
                        Prefs.put(RideFragment.this.appContext, "parada", "S");
                        RideFragment rideFragment3 = RideFragment.this;
                        rideFragment3.processStatus(rideFragment3.nextStatus, RideFragment.this.requestId);
                        return;
                    }
                    RideFragment rideFragment4 = RideFragment.this;
                    rideFragment4.showErrorDialog(rideFragment4.appContext, "Lo sentimos, no hemos podido calcular el costo del servicio intermedio. Por favor sugiera un precio.");
                }
            }
        });
        this.batteryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent("android.settings.BATTERY_SAVER_SETTINGS");
                String packageName = RideFragment.this.appContext.getPackageName();
                // setAction replaces the battery-saver action passed to the constructor, so the
                // screen that opens is the request to ignore battery optimisations for this
                // package.
                intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                intent.setData(Uri.parse("package:" + packageName));
                RideFragment.this.startActivity(intent);
            }
        });
        // Order matters: extraAmount is zeroed and "costoinicial" is cleared before processStatus,
        // so processStatus sees an empty initial cost. A state of DROPPED with "costoinicial"
        // equal to "0" never reaches processStatus. Instead the message depends on "tiposervicio":
        // "1", "300", or anything else.
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (RideFragment.this.tripStatus.equals("PICKEDUP") && Prefs.get(RideFragment.this.appContext, "bfo").equals("N")) {
                    RideFragment rideFragment = RideFragment.this;
                    rideFragment.showErrorDialogStop(rideFragment.appContext, "El barrio o lugar de destino del servicio no ha sido seleccionado. Por favor elijalo de la lista.");
                    return;
                }
                Prefs.put(RideFragment.this.appContext, "elmodo", "F");
                if (!RideFragment.this.nextStatus.equals("DROPPED") || !Prefs.get(RideFragment.this.appContext, "costoinicial").equals("0")) {
                    RideFragment.this.extraAmount = 0;
                    Prefs.put(RideFragment.this.appContext, "costoinicial", "");
                    RideFragment rideFragment2 = RideFragment.this;
                    rideFragment2.processStatus(rideFragment2.nextStatus, RideFragment.this.requestId);
                } else if (Prefs.get(RideFragment.this.appContext, "tiposervicio").equals("1")) {
                    RideFragment rideFragment3 = RideFragment.this;
                    rideFragment3.showErrorDialog(rideFragment3.appContext, "Lo sentimos, no hemos podido calcular el costo del servicio. Por favor sugiera un precio.");
                } else if (Prefs.get(RideFragment.this.appContext, "tiposervicio").equals("300")) {
                    RideFragment rideFragment4 = RideFragment.this;
                    rideFragment4.showErrorDialog(rideFragment4.appContext, "Por favor, ingrese el valor marcado por el taximetro.");
                } else {
                    RideFragment rideFragment5 = RideFragment.this;
                    rideFragment5.showErrorDialog(rideFragment5.appContext, "Lo sentimos, no hemos podido calcular el costo del servicio. Intente de nuevo en 10 segundos.");
                }
            }
        });
        this.changeNeighborhood1Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RideFragment.this.openBarriosList();
            }
        });
        this.chronometerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RideFragment.this.chronoRunning = Boolean.FALSE;
                RideFragment.this.showChronometerDialog();
            }
        });
        this.suggestPriceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RideFragment.this.showSuggestPriceDialog();
            }
        });
        this.changeNeighborhood2Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RideFragment.this.openBarriosListSecondary();
            }
        });
        this.confirmPaymentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RideFragment rideFragment = RideFragment.this;
                rideFragment.processStatus(rideFragment.nextStatus, RideFragment.this.requestId);
            }
        });
        this.rateSubmitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RideFragment rideFragment = RideFragment.this;
                rideFragment.processStatus(rideFragment.nextStatus, RideFragment.this.requestId);
            }
        });
        this.goOfflineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("estadomapa", "Estado del mapa: " + RideFragment.this.nextStatus);
                // Empty, a single space (the initial value) and RATE all count as having no active
                // trip, so ONLINE is sent. Any other state is resubmitted unchanged.
                if (RideFragment.this.nextStatus.equals("") || RideFragment.this.nextStatus.equals(" ") || RideFragment.this.nextStatus.equals("RATE")) {
                    RideFragment rideFragment = RideFragment.this;
                    rideFragment.processStatus("ONLINE", RideFragment.this.requestId);
                    return;
                }
                RideFragment rideFragment2 = RideFragment.this;
                rideFragment2.processStatus(rideFragment2.nextStatus, RideFragment.this.requestId);
            }
        });
        this.scheduledServicesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Prefs.put(RideFragment.this.appContext, "pest1", "1");
                RideFragment.this.startActivity(new Intent(RideFragment.this.getContext(), HistoryActivity.class));
            }
        });
        this.searchingServicesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // ListaEspera opens only when "cod_ser" is non-empty. "ver" is "0" here and for
                // listPositionButton, and "1" for pendingServicesButton.
                if (!Prefs.get(RideFragment.this.appContext, "cod_ser").equals("")) {
                    Prefs.put(RideFragment.this.appContext, "ver", "0");
                    RideFragment.this.startActivity(new Intent(RideFragment.this.appContext, ListaEspera.class));
                }
            }
        });
        this.updateAppButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.driverapp"));
                RideFragment.this.startActivity(intent);
            }
        });
        this.listPositionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!Prefs.get(RideFragment.this.appContext, "cod_ser").equals("")) {
                    Prefs.put(RideFragment.this.appContext, "ver", "0");
                    RideFragment.this.startActivity(new Intent(RideFragment.this.appContext, ListaEspera.class));
                }
            }
        });
        this.parcelServicesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FragmentTransaction transaction = MainActivity.fragmentManager.beginTransaction();
                transaction.replace(R.id.content, new MessagesFragment());
                transaction.commitAllowingStateLoss();
            }
        });
        this.pendingServicesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!Prefs.get(RideFragment.this.appContext, "cod_ser").equals("")) {
                    Prefs.put(RideFragment.this.appContext, "ver", "1");
                    RideFragment.this.startActivity(new Intent(RideFragment.this.appContext, ListaEspera.class));
                }
            }
        });
        this.errorLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });
        this.currentLocationImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Both coordinate strings must be non-empty. parseDouble throws
                // NumberFormatException for non-numeric text, and nothing here catches it.
                if (!RideFragment.this.currentLatText.equalsIgnoreCase("") && !RideFragment.this.currentLngText.equalsIgnoreCase("")) {
                    Double latitude = Double.parseDouble(RideFragment.this.currentLatText);
                    Double longitude = Double.parseDouble(RideFragment.this.currentLngText);
                    if (latitude != null && longitude != null) {
                        RideFragment.this.map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(latitude.doubleValue(), longitude.doubleValue())).zoom(16.0f).build()));
                    }
                }
            }
        });
        // Reads the launch intent while the activity is still alive, then finishes the whole task
        // and starts that intent. System.exit(0) ends the current process, so the relaunched app
        // comes up in a fresh process with no state kept in memory.
        this.restartAppButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent mStartActivity = RideFragment.this.activity.getPackageManager().getLaunchIntentForPackage(RideFragment.this.activity.getPackageName());
                RideFragment.this.activity.finishAffinity();
                RideFragment.this.activity.startActivity(mStartActivity);
                System.exit(0);
            }
        });
        // The countdown is cancelled and the alerts stopped before the "Accept" response goes out,
        // so the timer cannot fire after the trip has been answered.
        this.acceptTripButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (RideFragment.this.countDownTimer != null) {
                    RideFragment.this.countDownTimer.cancel();
                }
                RideFragment.this.stopAlerts();
                RideFragment.this.respondToTrip("Accept", RideFragment.this.requestId);
            }
        });
        this.rejectTripButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RideFragment.this.showRejectDialog();
            }
        });
        this.cancelTripButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RideFragment.this.cancelService();
            }
        });
        this.menuImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // When drawerState is 0 only openDrawer(Gravity.LEFT) is called. Any other value is reset to 0
                // before closeDrawers(). This handler never sets drawerState to a non-zero value.
                if (RideFragment.this.drawerState == 0) {
                    RideFragment.this.drawerLayout.openDrawer(Gravity.LEFT);
                    return;
                }
                RideFragment.this.drawerState = 0;
                RideFragment.this.drawerLayout.closeDrawers();
            }
        });
        this.call3Image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RideFragment.this.callPassenger();
            }
        });
        this.navigationImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RideFragment.this.openNavigation();
            }
        });
        ensureGpsEnabled();
        Log.e("bateria1", "bateria1");
        // Ask once for the battery optimisation exemption
        if (!Prefs.get(this.appContext, "bateria").equals("YA")) {
            Log.e("bateria1", "bateria2");
            Prefs.put(this.appContext, "bateria", "YA");
            Context appContext2 = this.appContext;
            final String packageName = appContext2.getPackageName();
            if (!((PowerManager) appContext2.getSystemService("power")).isIgnoringBatteryOptimizations(packageName)) {
                Log.e("bateria1", "bateria3");
                new AlertDialog.Builder(this.appContext).setTitle("Permisos de batería.").setMessage("Para un optimo funcionamiento de tu app, en la siguiente pantalla por favor selecciona la opción 'Sin restricciones'. Esto es para que tu app funcione de manera correcta.").setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e("bateria1", "clic bateria4");
                        Intent intent = new Intent();
                        Log.e("bateria1", "clic bateria3");
                        intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                        intent.setData(Uri.parse("package:" + packageName));
                        RideFragment.this.startActivity(intent);
                    }
                }).create().show();
            }
        }
        return this.rootView;
    }

    public void showChronometerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.appContext);
        View view = this.activity.getLayoutInflater().inflate(R.layout.cronometro, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setTitle("Titulo");
        // The dialog cannot be cancelled, so button2 is the only way out, and it stops the
        // chronometer before dismissing.
        dialog.setCancelable(false);
        // These fields are reassigned each time the dialog opens, so they always point at the
        // views of the most recent dialog.
        this.startChronoButton = view.findViewById(R.id.btn_start);
        this.stopChronoButton = view.findViewById(R.id.btn_stop);
        this.resetButton = view.findViewById(R.id.btn_reset);
        this.tripTimer = view.findViewById(R.id.chronometro);
        // Captures how far the chronometer's base lies behind the current clock. For example,
        // elapsedRealtime 100000 ms with base 40000 ms gives chronoOffset 60000 ms. The reset
        // button sets the base to now and the offset to 0.
        this.chronoOffset = SystemClock.elapsedRealtime() - this.tripTimer.getBase();
        this.startChronoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RideFragment.this.startChrono();
            }
        });
        this.stopChronoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RideFragment.this.stopChrono();
            }
        });
        this.resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RideFragment.this.tripTimer.setBase(SystemClock.elapsedRealtime());
                RideFragment.this.chronoOffset = 0;
            }
        });
        view.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RideFragment.this.stopChrono();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Teardown order: the speech engine and alert sounds stop and every pending handler message is
     * removed before super.onDestroy(). Only after that can the tracking service be started, so nothing
     * queued on the handler outlives the fragment.
     */
    @Override
    public void onDestroy() {
        // Set on teardown together with "abierto" = "N", so both flags reflect that this screen is
        // no longer open.
        Prefs.put(this.appContext, "emitirsonidoespera", "S");
        TextToSpeech textToSpeech = this.speech;
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        Prefs.put(this.appContext, "abierto", "N");
        if (this.alertPlayer != null) {
            stopAlerts();
        }
        // A null token removes every pending callback and message on this handler.
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        // The location client, and the updates it sends here, end with the screen.
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            apiClient.disconnect();
        }
        super.onDestroy();
        // Keep tracking the location in the background while a location permission is granted
        if (this.isActive && (ContextCompat.checkSelfPermission(this.appContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this.appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
            if (!isServiceRunning(LocationTracking.class)) {
                // From API 26 on, a service started from the background has to go through
                // startForegroundService; older versions use plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.activity.startForegroundService(this.trackingIntent);
                } else {
                    this.appContext.startService(this.trackingIntent);
                }
            }
        }
        TextToSpeech textToSpeech2 = this.speech;
        if (textToSpeech2 != null) {
            textToSpeech2.shutdown();
        }
    }

    public void showRejectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.appContext);
        View view = this.activity.getLayoutInflater().inflate(R.layout.rechazos, null);
        Spinner spinner = view.findViewById(R.id.listaadicionalesx);
        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this.appContext, R.array.rechazos_motivo, android.R.layout.simple_spinner_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        // This spinner reports to distanceSpinnerListener, so the chosen reason is stored in
        // distanceMessage and rejectMessage stays unchanged.
        spinner.setOnItemSelectedListener(this.distanceSpinnerListener);
        Button button = view.findViewById(R.id.submit_btn);
        button.setText("Rechazar servicio");
        builder.setView(view);
        // Each call builds a new dialog and overwrites rejectDialog. The submit handler dismisses
        // whatever rejectDialog refers to at the moment of the click.
        this.rejectDialog = builder.create();
        this.rejectDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.rejectDialog.getWindow().setTitle("Titulo");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog closes before the reject is sent. Any exception from respondToTrip is
                // swallowed, so the dialog stays closed even when the response fails.
                RideFragment.this.rejectDialog.dismiss();
                try {
                    RideFragment.this.respondToTrip("Reject", RideFragment.this.requestId);
                } catch (Exception e) {
                }
            }
        });
        this.rejectDialog.show();
    }

    public void openNavigation() {
        // The button label decides the target. "LLEGUÉ" navigates to the destination. Otherwise a
        // stored "mensajenavegar" other than "nada" is shown in place of navigation, and only
        // "nada" leads to the origin.
        if (this.actionButton.getText().toString().equals("LLEGUÉ")) {
            // The coordinates are repeated in q so a pin is dropped on the point. For example,
            // destLat 4.6 and destLng -74.08 give "geo:4.6,-74.08?q=4.6,-74.08". Unset coordinates
            // produce "geo:0.0,0.0?q=0.0,0.0".
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("geo:" + this.destLat + "," + this.destLng + "?q=" + this.destLat + "," + this.destLng)));
        } else if (!Prefs.get(this.appContext, "mensajenavegar").toString().equals("nada")) {
            showErrorDialog(this.appContext, Prefs.get(this.appContext, "mensajenavegar"));
        } else {
            String geoUri = "geo:" + this.originLat + "," + this.originLng + "?q=" + this.originLat + "," + this.originLng;
            Log.e("Map:GEO10", geoUri);
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(geoUri)));
        }
    }
    Button changeNeighborhoodButton;
    String lastState = " ";
    public double defaultLat = 0d, defaultLng = 0d;
    private String ratingComment;

    boolean paused = false;

    public void applyNightTheme() {
        try {
            // Colors and the "modoluz" preference change only when the style is applied. A missing
            // style resource leaves the day colors as they were.
            boolean success = map.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.oscuro));
            if (success) {
                Prefs.put(this.appContext, "modoluz", "nocturno");
                headerText.setBackgroundColor(Color.parseColor("#232f3d"));
                headerText.setTextColor(Color.parseColor("#FFFFFF"));
                goOfflineLayout.setBackgroundColor(Color.parseColor("#232f3d"));
                destinationLayer.setBackgroundColor(Color.parseColor("#232f3d"));
                background1Layer.setBackgroundColor(Color.parseColor("#232f3d"));
                actionPanel.setBackgroundColor(Color.parseColor("#232f3d"));
                // Every view field touched here must already be bound, since only
                // Resources.NotFoundException is caught.
                feedbackLayer.setBackgroundColor(Color.parseColor("#232f3d"));
                bottomPanel2.setBackgroundColor(Color.parseColor("#232f3d"));
                ratingBar.setBackgroundColor(Color.parseColor("#232f3d"));
                paymentLayer.setBackgroundColor(Color.parseColor("#232f3d"));
                bottomLayout.setBackgroundColor(Color.parseColor("#232f3d"));
                confirmPaymentButton.setBackgroundColor(Color.parseColor("#232f3d"));
                passengerNameText.setTextColor(Color.parseColor("#FFFFFF"));
                onlineSwitch.setTextColor(Color.parseColor("#FFFFFF"));
                tripAddressText.setTextColor(Color.parseColor("#FFFFFF"));
                actionLabel.setTextColor(Color.parseColor("#FFFFFF"));
                requestPassengerText.setTextColor(Color.parseColor("#FFFFFF"));
                distanceText.setTextColor(Color.parseColor("#FFFFFF"));
                pickupText.setTextColor(Color.parseColor("#FFFFFF"));
                dropoffText.setTextColor(Color.parseColor("#FFFFFF"));
                neighborhoodText.setTextColor(Color.parseColor("#FFFFFF"));
                payInText.setTextColor(Color.parseColor("#FFFFFF"));
                tipText.setTextColor(Color.parseColor("#FFFFFF"));
                detailsText.setTextColor(Color.parseColor("#FFFFFF"));
                statusText.setTextColor(Color.parseColor("#FFFFFF"));
                etaText.setTextColor(Color.parseColor("#FFFFFF"));
                rejectTripButton.setBackgroundColor(Color.parseColor("#232f3d"));
                acceptTripButton.setBackgroundColor(Color.parseColor("#232f3d"));
                scheduledServicesButton.setBackgroundColor(Color.parseColor("#232f3d"));
                invoiceLabel.setTextColor(Color.parseColor("#FFFFFF"));
                basePriceText.setTextColor(Color.parseColor("#FFFFFF"));
                additionalView.setTextColor(Color.parseColor("#FFFFFF"));
                surchargeText.setTextColor(Color.parseColor("#FFFFFF"));
                discountAmountText.setTextColor(Color.parseColor("#FFFFFF"));
                totalText.setTextColor(Color.parseColor("#FFFFFF"));
                paymentModeText.setTextColor(Color.parseColor("#FFFFFF"));
                labelSurcharge.setTextColor(Color.parseColor("#FFFFFF"));
                commissionTotalText.setTextColor(Color.parseColor("#FFFFFF"));
                distanceText2.setTextColor(Color.parseColor("#FFFFFF"));
                labelCommissionValue.setTextColor(Color.parseColor("#FFFFFF"));
                fareText2.setTextColor(Color.parseColor("#FFFFFF"));
                distanceTravelledText.setTextColor(Color.parseColor("#FFFFFF"));
            }
        } catch (Resources.NotFoundException nfe) {

        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void showAdditionalDialog() {
        // Only service type "1" may open the extras dialog; every other value gets the
        // access-denied message.
        if (!Prefs.get(appContext, "tiposervicio").equals("1")) {
            this.showErrorDialog(this.appContext, "Accedo denegado");
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.appContext);
            final View view = this.activity.getLayoutInflater().inflate(R.layout.adicionales, null);
            final Spinner spinner = view.findViewById(R.id.listaadicionalesx);
            final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(appContext, R.array.planets_array, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // The spinner choice is written to additionalReason through additionalReasonListener.
            spinner.setOnItemSelectedListener(additionalReasonListener);
            final Button agrega = view.findViewById(R.id.submit_btn);
            agrega.setText("Enviar");
            final EditText reason = view.findViewById(R.id.reason_etxt);
            reason.setText("");
            builder.setView(view);
            final AlertDialog dialog = builder.create();
            // The transparent window background lets only the inflated layout's own background
            // show.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setTitle("Titulo");
            agrega.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    // The input dialog is dismissed before parsing, so any error dialog appears on
                    // its own.
                    dialog.dismiss();
                    try {
                        // parseInt throws on empty text, non-digits or values outside int range,
                        // and every such case lands in the catch below. Any other non-zero
                        // integer, negative ones included, reaches confirmExtraCharge.
                        RideFragment.this.extraAmount = Integer.parseInt(reason.getText().toString());
                        if (RideFragment.this.extraAmount == 0) {
                            RideFragment.this.showErrorDialog(RideFragment.this.appContext, "Por favor ingrese un valor diferente a 0");
                        } else {
                            RideFragment.this.confirmExtraCharge();
                        }
                    } catch (Exception ne) {
                        RideFragment.this.showErrorDialog(RideFragment.this.appContext, "Por favor ingrese un valor válido");
                    }
                }
            });
            dialog.show();
        }
    }

    public void refreshRoute() {

        // Runs only after a destination has been set once. The destination is then replaced by the
        // current position, and the route is requested from there back to the origin fields,
        // destination arguments first.
        if (destinationLatLng != null) {
            destinationLatLng = currentLatLng;
            currentLatLng2 = new LatLng(originLat, originLng);
            buildDirectionsUrl(destinationLatLng.latitude, destinationLatLng.longitude, currentLatLng2.latitude, currentLatLng2.longitude);
        }
    }



    public void moveCameraToLocation() {

        // The map is cleared only when it exists, but the position fields below are updated either
        // way.
        if (map != null) {
            map.clear();
        }

            destinationLatLng = currentLatLng;
            currentLatLng2 = new LatLng(defaultLat, defaultLng);
            new CameraPosition.Builder()
                    .target(currentLatLng2)
                    .zoom(18)
                    .build();

        new MarkerOptions().anchor(0.5f, 0.5f)
                    .position(currentLatLng2);

    }

    public void onCameraTargetChanged(LatLng latLng) {

    }

    public void setupMap() {

        // The fragment lookup happens only while map is null, so later calls reuse the current
        // map.
        if(map==null) {
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.provider_map);


            mapFragment.getMapAsync(this);
        }

                // configureMapSettings is skipped while map is still null.
                if (map != null) {
                    configureMapSettings();

                }
    }

    /**
     * Uses the first array element's "request" object. If that lookup fails, requestObject stays
     * an empty JSONObject, so getJSONObject("user") throws and no view is touched.
     */
    public void bindPassengerInfo(final JSONArray response) {
        JSONObject requestObject = new JSONObject();
        JSONObject userObject = null;
        try {
            userObject = response.getJSONObject(0);
            requestObject = userObject.getJSONObject("request");
        } catch (JSONException jse) {
            jse.printStackTrace();
        }
        try {


             userObject = requestObject.getJSONObject("user");

            if (userObject != null) {

                // optString returns "" for a missing key, so these preferences are never left
                // unset here. provider_mobile_no is the number dialed after permission request
                // code 2.
                Prefs.put(this.appContext, "whatsapp_original", "" + userObject.optString("whatsapp_original"));
                Prefs.put(this.appContext, "provider_mobile_no", "" + userObject.optString("mobileoriginal"));



                // optString turns a JSON null into the text "null", so this branch covers an
                // explicit null picture. A missing key gives "" and falls through to the
                // relative-path branch.
                if (userObject.optString("picture").equals("null")) {
                    passengerImage.setImageResource(R.drawable.ic_dummy_user);
                } else {


                    // Absolute URLs are loaded as they are; any other value is appended to the
                    // storage base path.
                    if (userObject.optString("picture").startsWith("http")) {
                        Picasso.with(appContext)
                                .load(userObject.getString("picture")).placeholder(R.drawable.ic_dummy_user)
                                .error(R.drawable.ic_dummy_user).into(passengerImage);

                    } else {
                        Picasso.with(appContext)
                                .load("https://rides.example/storage/app/public/" + userObject.getString("picture")).placeholder(R.drawable.ic_dummy_user)
                                .error(R.drawable.ic_dummy_user).into(passengerImage);
                    }

                }

                // The listener keeps the PassengerInfo object held at bind time. If the
                // passengerInfo field is reassigned later, the click still opens the older object.
                final  PassengerInfo passenger = this.passengerInfo;
                passengerImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        Intent intent = new Intent(RideFragment.this.appContext, ShowProfile.class);
                        intent.putExtra("user", passenger);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        RideFragment.this.startActivity(intent);
                    }
                });

                passengerNameText.setText(userObject.optString("first_name") + " " + userObject.optString("last_name"));

                // isNull is true for both a missing key and a JSON null, and either case shows a
                // zero rating.
                if (!requestObject.getJSONObject("user").isNull("rating"))
                    passengerRating.setRating(Float.valueOf(userObject.getString("rating")));
                else
                    passengerRating.setRating(0);


            }
        } catch (JSONException jse) {
            jse.printStackTrace();
        }
    }
    /**
     * Each amount is shown as the currency preference followed by the field text. A missing field
     * leaves only the currency prefix.
     */
    public void showInvoice(final JSONArray response) {
        JSONObject requestObject = new JSONObject();
        try {
            requestObject = response.getJSONObject(0).getJSONObject("request");
        } catch (JSONException jse) {
            jse.printStackTrace();
        }

        try{
        this.invoiceLabel.setText(this.appContext.getString(R.string.invoice) + " " + bookingId);

        basePriceText.setText(Prefs.get(this.appContext, "currency") + requestObject.optString("costoinicial"));
        this.additionalView.setText(Prefs.get(this.appContext, "currency") + requestObject.optString("totaladicionales"));

        this.surchargeText.setText(Prefs.get(this.appContext, "currency") + requestObject.optString("inflaciones"));
        this.discountAmountText.setText("-" + Prefs.get(this.appContext, "currency") + requestObject.optString("totaldescuentos"));

        // Service type "300" replaces the whole breakdown with "--" and shows a label instead of a
        // total. The grantotal preference below is still written either way.
        if (Prefs.get(this.appContext, "tiposervicio").equals("300")) {
            this.totalText.setText("Valor del taximetro");
            basePriceText.setText("--");
            this.additionalView.setText("--");
            this.surchargeText.setText("--");
            this.discountAmountText.setText("--");
        } else {
            this.totalText.setText(Prefs.get(this.appContext, "currency") + requestObject.optString("grantotal"));
        }


        Prefs.put(this.appContext, "grantotal", requestObject.optString("grantotal"));
        this.paymentModeText.setText("Efectivo / Pago Virtual");
        // A missing "payment" object throws here. The payment-mode icon is then left unchanged,
        // while the texts set above stay in place.
        commissionText.setText(Prefs.get(this.appContext, "currency") + requestObject.getJSONObject("payment").optString("commision"));

        // Any value other than exactly "CASH" gets the card icon.
        if (requestObject.getString("payment_mode").equals("CASH")) {
            paymentTypeImage.setImageResource(R.drawable.rupee);
        } else {
            paymentTypeImage.setImageResource(R.drawable.visa_icon);
        } }catch (JSONException jse) {
            jse.printStackTrace();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.e("eventos", "Pausa");


        Prefs.put(appContext, "primeravez", "S");
        Prefs.put(appContext, "emitirsonidoespera", "S");
        Prefs.put(appContext, "actualizado_request1", "S");
        Prefs.put(appContext, "notificar", "30");
        // Logging stays off until onResume turns it back on.
        AppLogger.enabled = false;


        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if (handler != null) {
            // paused is set only when a handler exists, that is, after onResume has run at least once.
            this.paused = true;

            this.stopAlerts();
            // Passing null removes every pending runnable and message, which stops the status poll
            // loop that onResume starts. onResume posts a fresh loop on each call, so without this removal the
            // loops would pile up.
            handler.removeCallbacksAndMessages(null);


        }
    }

    /**
     * The rating is kept as a whole-number string in ratingValue, starting at "5".
     */
    public void showRatingScreen(final JSONArray response) {

        this.ratingBar.setRating(5f);
        this.ratingValue = "5";
        this.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                logger.log("rating", "" + rating);
                // Values below 1 are raised to 1. setRating re-enters this listener with 1.0,
                // which also yields "1".
                if (rating < 1.0f) {
                    RideFragment.this.ratingBar.setRating(1.0f);
                    RideFragment.this.ratingValue = "1";
                } else {
                    // The cast truncates, so 3.5 stars stores "3".
                    RideFragment.this.ratingValue = String.valueOf((int)rating);
                }
            }
        });
        JSONObject requestObject = new JSONObject();
        try {




             requestObject = response.getJSONObject(0).getJSONObject("request");

            JSONObject object = requestObject.getJSONObject("user");
            if (object != null) {
                statusText.setText(this.getResources().getString(R.string.rate_your_trip) + " " + object.optString("first_name") + " " + object.optString("last_name"));

                if (object.optString("picture").equals("null")) {
                    ratedPassengerImage.setImageResource(R.drawable.ic_dummy_user);
                } else {

                    if (object.optString("picture").startsWith("http")) {
                        Picasso.with(appContext)
                                .load(object.getString("picture")).placeholder(R.drawable.ic_dummy_user)
                                .error(R.drawable.ic_dummy_user).into(ratedPassengerImage);
                    } else {
                        Picasso.with(appContext)
                                .load("https://rides.example/storage/app/public/" + object.getString("picture")).placeholder(R.drawable.ic_dummy_user)
                                .error(R.drawable.ic_dummy_user).into(ratedPassengerImage);
                    }

                }


                final  PassengerInfo passenger = this.passengerInfo;
                ratedPassengerImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        Intent intent = new Intent(RideFragment.this.appContext, ShowProfile.class);
                        intent.putExtra("user", passenger);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        RideFragment.this.startActivity(intent);
                    }
                });

            }
        } catch (JSONException jse) {
            jse.printStackTrace();
        }

        // Captures the comment text as it is when the screen is shown; later edits are not picked
        // up here.
        ratingComment = commentInput.getText().toString();
    }

    /**
     * Any failure while building or showing the dialog is printed and swallowed, and the caller
     * gets no signal.
     */
    public void showErrorDialog(final Context context, final String message) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            builder.setMessage(message).setTitle(context.getString(R.string.app_name)).setCancelable(true).setIcon(R.mipmap.ic_launcher).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void showErrorDialogRestart(final Context context, final String message) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            builder.setMessage(message).setTitle(context.getString(R.string.app_name)).setCancelable(true).setIcon(R.mipmap.ic_launcher).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();
                    // The list opens only after the user taps OK, not when the dialog is
                    // cancelled.
                    RideFragment.this.openBarriosList();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        Log.e("llamaron", "Lo llamaron");
        switch (requestCode) {

            case 1: {

                // An empty result array means the request was interrupted, and nothing happens.
                // Only the first permission's result is checked.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                        setupMap();
                        MapsInitializer.initialize(activity);
                        if (ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                            if (apiClient == null) {
                                connectLocationClient();
                            }

                            // setupMap does its lookup only while map is null, so this second call
                            // does not look up the fragment again.
                            setupMap();
                            MapsInitializer.initialize(activity);
                        }

                    } else {
                        // Denial is not asked again at once: the status poll shows the notice
                        // with the button that opens the settings.
                    }


                }

                break;
            }
            case 2: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        {
                            Intent intent = new Intent("android.intent.action.CALL");
                            // Request code 2 dials the provider number stored by
                            // bindPassengerInfo.
                            intent.setData(Uri.parse("tel:" + Prefs.get(appContext, "provider_mobile_no")));
                            startActivity(intent);
                        }
                    } else {
                        showMessage(getString(R.string.call_permission_denied));
                    }
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        {
                            Intent intent = new Intent("android.intent.action.CALL");
                            // Request code 3 dials the number stored under "sos".
                            intent.setData(Uri.parse("tel:" + Prefs.get(appContext, "sos")));
                            startActivity(intent);
                        }
                    } else {
                        showMessage(getString(R.string.call_permission_denied));
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    public void showErrorDialogStop(final Context context, final String message) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            builder.setMessage(message).setTitle(context.getString(R.string.app_name)).setCancelable(true).setIcon(R.mipmap.ic_launcher).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();
                    // Same as showErrorDialogRestart, except OK opens the secondary list.
                    RideFragment.this.openBarriosListSecondary();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        this.active = false;
        Prefs.put(appContext, "primeravez", "S");
        if (ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            if (apiClient == null) {
                connectLocationClient();
            }

            setupMap();
            MapsInitializer.initialize(activity);
        }


        this.responseCount = 0;

        Prefs.put(appContext, "actualizado_request1", "S");
        Prefs.put(appContext, "enservicio", "N");

        Prefs.put(appContext, "hable", "S");

        try {
            final NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 101 must match the id the notification was posted with. Failures here are
            // ignored.
            nm.cancel(101);
        } catch (Exception ex) {

        }
        // Status is reset to "NULL" so the first poll compares against a fresh state.
        tripStatus = "NULL";
        this.handlingRequest = false;
        Prefs.put(appContext, "servicioactivo", "N");
        Prefs.put(appContext, "tiempochecks1", "0");


        // Scheduled tasks are cancelled before polling restarts, so only the handler loop drives
        // status checks from here on.
        WorkManager.getInstance(appContext).cancelAllWork();


        AppLogger.enabled = true;
        Prefs.put(appContext, "plano", "primer");


        // The handler is kept across calls, so this relies on onPause having cleared its queue. Calling
        // onResume twice without onPause in between leaves two poll loops running.
        if (handler == null) {
            handler = new Handler();
        }

        // Poll the trip status right away, then every 3 seconds
        final Runnable runnableCode = new Runnable() {
            @Override
            public void run() {
                RideFragment.this.refreshStatus();
                // Rescheduling from inside run() keeps the loop alive until the handler's
                // callbacks are removed. The next poll starts 3 seconds after refreshStatus
                // returns, so the real period is 3 seconds plus its running time.
                handler.postDelayed(this, 3000);
            }
        };
        // A delay of 0 still queues the runnable, so the first poll runs on a later pass of the
        // main looper, not inside onResume.
        handler.postDelayed(runnableCode, 0);
    }
    ImageView sourceIconView, destinationIconView;
    Button searchPickUpButton, searchDropButton;
    /**
     * These hold the coordinates as text. An empty string means no position, and the current-location tap
     * then does nothing.
     */
    public String currentLatText = "";


    /**
     * Stores the logged-out flag before leaving. CLEAR_TOP plus finish() keep Back from returning
     * to this screen.
     */
    public void logout() {


        Prefs.put(activity, "loggedIn", getString(R.string.False));
        Intent intent = new Intent(activity, BeginScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        activity.finish();

    }

    /**
     * Only service type "1" may open the neighbourhood list, and every other type gets the denial
     * dialog. Any open list dialog is dismissed first, so at most one is showing.
     */
    public void openBarriosList() {
        if (barriosDialog != null && barriosDialog.isShowing()) {
            barriosDialog.dismiss();
        }
        if (Prefs.get(appContext, "tiposervicio").equals("1")) {
            fetchSuggestions("barrios");
        } else {
            showErrorDialog(appContext, "Accedo denegado");
        }
    }

    /**
     * This follows the same access rule and single-dialog rule as openBarriosList, but loads
     * destination suggestions.
     */
    public void openBarriosListSecondary() {
        if (barriosDialog != null && barriosDialog.isShowing()) {
            barriosDialog.dismiss();
        }
        if (Prefs.get(appContext, "tiposervicio").equals("1")) {
            fetchDestinationSuggestions("barrios");
        } else {
            showErrorDialog(appContext, "Accedo denegado");
        }

    }

    /**
     * Cancelling takes two steps: a yes/no confirmation, then the reason picker. Back and outside
     * taps cannot dismiss the confirmation because it is not cancelable.
     */
    public void cancelService() {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setTitle(getString(R.string.cancel_confirm));

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showCancelReasonDialog();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
            }
        });
        dialog.show();
    }


    @Override
    public void onStop() {
        super.onStop();
        // "primeravez" is stored as "S" and "hable" as "N", and tripStatus is set to "Null".
        String playNext = "S";
        Prefs.put(appContext, "primeravez", playNext);
        if (speech != null) {
            speech.stop();
            speech.shutdown();
        }
        tripStatus = "Null";
        playNext = "N";
        Prefs.put(appContext, "hable", playNext);
        super.onStop();

    }

    public void showNotification(String title, String body, Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String NOTIFICATION_CHANNEL_ID = "task_channel2", channelName = "task_name2";
        intent.putExtra("message", "Texto");
        intent.putExtra("request_id", "1");
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent and
        // overwrites its extras. FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder = null;
        // The vibration pattern is only added when the "vibracion" preference is exactly "S".
        if (Prefs.get(appContext, "vibracion").equals("S")) {
            mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(body)

                    .setAutoCancel(true)
                    .setLights(Color.RED, 3000, 3000)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setSmallIcon(R.mipmap.ic_launcher);
        } else {
            mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setLights(Color.RED, 3000, 3000)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setSmallIcon(R.mipmap.ic_launcher);

        }
        // Android 8 and later need a channel before posting. There, the channel's importance and
        // settings govern sound, vibration and lights rather than the builder's values, and
        // IMPORTANCE_HIGH lets them sound, vibrate and show as a heads-up. Recreating an existing
        // channel id does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel2 = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel2.enableLights(true);
            notificationChannel2.setLightColor(Color.RED);
            notificationChannel2.enableVibration(true);
            manager.createNotificationChannel(notificationChannel2);
        }

        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        manager.notify(1, mBuilder.build());
    }


    public void showWelcomeDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(appContext);

        builder.setTitle("BIenvenido(a) a VIP Driver");
        builder.setMessage("Versión 43.\n" +
                "+ Bienvenid@ a una app más estable y veloz Cambios en el diseño de los componentes.");
        builder.setIcon(R.mipmap.ic_launcher);

        builder.setPositiveButton("Gracias", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Dialog buttons exist only once the dialog is shown, so their colour is set in
                // onShow rather than on the builder.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorPrimaryDark));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorPrimaryDark));
            }
        });
        dialog.show();
    }

    public void onPriceAlert(String msg, String price){

    }



    /**
     * Each call builds and connects a new client. The connection callbacks arrive on this
     * fragment. The method is synchronized so concurrent callers do not interleave the assignment
     * and connect().
     */
    public synchronized void connectLocationClient() {
        this.apiClient = new GoogleApiClient.Builder(appContext).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        this.apiClient.connect();
    }

    /**
     * Submit dismisses the dialog and cancels the current requestId with whatever rejectMessage
     * holds at that moment.
     */
    public void showCancelReasonDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
        View layout = activity.getLayoutInflater().inflate(R.layout.cancel_dialog, null);
        Spinner messageSpinner = layout.findViewById(R.id.listaadicionalesx);
        ArrayAdapter<CharSequence> messageSpinnerAdapter = ArrayAdapter.createFromResource(appContext, R.array.cancelaciones_motivo, android.R.layout.simple_spinner_item);
        messageSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        messageSpinner.setAdapter(messageSpinnerAdapter);
        messageSpinner.setOnItemSelectedListener(messageSpinnerListener);
        alert.setView(layout);
        AlertDialog dialog1 = alert.create();
        // The transparent window background lets the inflated layout's own background and shape
        // show instead of the default dialog frame.
        dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button submitButton = layout.findViewById(R.id.submit_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
                cancelRequest(requestId, rejectMessage);
            }
        });
        dialog1.show();
    }


    public void showChangeDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
        View mView = activity.getLayoutInflater().inflate(R.layout.devuelta, null);
        TextView totalView = mView.findViewById(R.id.costototalx);
        // The stored total is formatted with the locale's digit grouping for the header.
        float totalValue = Float.parseFloat(Prefs.get(appContext, "grantotal") + "");
        NumberFormat formatter = NumberFormat.getInstance(new Locale("co", "COP"));
        totalView.setText("$" + formatter.format(totalValue));
        alert.setView(mView);
        final AlertDialog dialog1 = alert.create();
        dialog1.getWindow().setTitle("Titulo");
        final TextView changeDueText = mView.findViewById(R.id.textView4);
        Button payButton = mView.findViewById(R.id.button2);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();

            }
        });
        EditText inputCurrency = mView.findViewById(R.id.editTextNumber);

        // The six-character cap means the typed amount is at most 999999. That keeps the parseInt
        // and the subtraction below well inside the int range.
        inputCurrency.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        inputCurrency.requestFocus();

        // Shows the change to return for the amount typed against the stored total
        inputCurrency.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                try {
                    // Clearing the field also clears the label. It returns before parseInt, which
                    // would throw on an empty string.
                    if (inputCurrency.getText().toString().equals("")) {
                        changeDueText.setText("");
                        return;
                    }
                    // Change due is the typed amount minus the stored "grantotal", both parsed as
                    // whole numbers. For example, a total of 15700 and 20000 typed shows 4300,
                    // while 10000 typed shows -5700. If either value is not a plain integer,
                    // parseInt throws, the empty catch swallows it, and the label keeps its
                    // previous text.
                    int inputValue = Integer.parseInt(inputCurrency.getText().toString()) - Integer.parseInt(Prefs.get(appContext, "grantotal") + "");
                    NumberFormat formatter = NumberFormat.getInstance(new Locale("co", "COP"));
                    changeDueText.setText("Devolver $" + formatter.format(inputValue));
                    // A negative result means the amount typed is less than the total, so it is
                    // shown in red. Zero or more is shown in green.
                    if (inputValue < 0) {
                        changeDueText.setTextColor(Color.parseColor("#ffcc0000"));
                    } else {
                        changeDueText.setTextColor(Color.parseColor("#355E00"));
                    }

                } catch (Exception ex) {
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        dialog1.show();
    }

    /**
     * Yes sends extraAmount and then zeroes it, so a later confirmation cannot resend the same
     * amount. No reopens showAdditionalDialog to enter it again.
     */
    public void confirmExtraCharge() {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        String str = NumberFormat.getInstance(new Locale("co", "COP")).format(extraAmount);
        builder.setTitle("¿ Está seguro que el costo del adicional es $" + str + " ?");

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendAdditional(requestId, extraAmount);
                extraAmount = 0;
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showAdditionalDialog();
            }
        });
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
            }
        });
        dialog.show();

    }

    /**
     * Sends the current requestId and neighborhood. On success it shows the server's "message"
     * field and closes the neighbourhood dialog. On failure the dialog stays open with a retry
     * message.
     */
    public void sendNeighborhoodChange() {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("id", requestId);
            jsonParams.put("barrio", neighborhood);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The body carries the trip id and the selected neighbourhood name.
        Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.POST, "https://rides.example/api/provider/cambiar1", jsonParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (response != null) {
                    showErrorDialog(appContext, response.optString("message"));
                }


                if (barriosDialog != null) {
                    barriosDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                showMessage(getString(R.string.please_try_again));
            }
        }) {

            @Override
            public Map getHeaders() {
                HashMap headers = new HashMap();
                headers.put("X-Requested-With", "XMLHttpRequest");
                // The token is read from preferences each time headers are built, so a token
                // stored after the request was created is still used.
                headers.put("Authorization", "Bearer " + Prefs.get(appContext, "access_token"));
                return headers;
            }

        };
        // Each retry grows the timeout by timeout times multiplier. With 15 s, 3 retries and a
        // multiplier of 1.0, that is up to four attempts timing out at 15, 30, 60 and 120 s.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                15 * 1000,
                3,
                1.0f));
        XuberApplication.getInstance().addToRequestQueue(jsonObjReq);

    }


    /**
     * Identical to sendNeighborhoodChange except for the endpoint it posts to.
     */
    public void sendNeighborhoodChangeAlt() {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("id", requestId);
            jsonParams.put("barrio", neighborhood);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.POST, "https://rides.example/api/provider/cambiar2", jsonParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    showErrorDialog(appContext, response.optString("message"));
                }


                if (barriosDialog != null) {
                    barriosDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                showMessage(getString(R.string.please_try_again));
            }
        }) {

            @Override
            public Map getHeaders() {
                HashMap headers = new HashMap();
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Authorization", "Bearer " + Prefs.get(appContext, "access_token"));
                return headers;
            }

        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                15 * 1000,
                3,
                1.0f));
        XuberApplication.getInstance().addToRequestQueue(jsonObjReq);

    }

    public void cancelRequest(String requestId, String reason) {
        // The button is disabled and the other actions are hidden before the request goes out.
        // This way a second tap cannot queue another cancellation while this one is pending. On
        // an error the next poll draws them again.
        actionButton.setEnabled(false);
        cancelTripButton.setVisibility(View.GONE);

        listPositionButton.setVisibility(View.GONE);

        actionButton.setText("Cancelando...");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("id", requestId);
            jsonParams.put("cancel_reason", reason);
            Log.e("", "request_id" + requestId);


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.POST, "https://rides.example/api/provider/cancel", jsonParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logger.log("CancelRequestResponse", response.toString());
                Toast.makeText(appContext, "" + getResources().getString(R.string.request_cancel), Toast.LENGTH_SHORT).show();
                resetState();
                hidePanels();
                goOfflineLayout.setVisibility(View.VISIBLE);
                destinationLayer.setVisibility(View.GONE);
                nextStatus = "ONLINE";
                tripStatus = "NULL";
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                // Only a response that carries a body is parsed by status code. A timeout or a
                // missing connection has no networkResponse and falls through to the generic retry
                // message.
                if ((response != null) && (response.data != null)) {

                    try {
                        JSONObject errors = new JSONObject(new String(response.data));
                        switch (response.statusCode) {

                            case 400:
                            case 405:
                            case 500:
                                try {
                                    showMessage(errors.optString("message"));
                                } catch (Exception e) {
                                    showMessage(getString(R.string.something_went_wrong));
                                    e.printStackTrace();
                                }
                                break;
                            // A 401 means the stored bearer token was rejected. logout() marks the
                            // session as logged out and returns to the start screen.
                            case 401:
                                logout();

                                break;
                            // For 422 the readable text comes from
                            // XuberApplication.extractErrorMessage. Anything that yields no text
                            // falls back to the generic retry message.
                            case 422:
                                String json = null;
                                String displayMessage = "";
                                if (error.networkResponse.data != null) {
                                    json = new String(error.networkResponse.data);
                                    displayMessage = XuberApplication.extractErrorMessage(json);
                                }
                                if ((displayMessage != null) && !displayMessage.isEmpty()) {
                                    showMessage(displayMessage);
                                } else {
                                    showMessage(getString(R.string.please_try_again));
                                }
                                break;
                            case 503:
                                showMessage(getString(R.string.server_down));

                                break;
                            default:
                                showMessage(getString(R.string.please_try_again));
                                break;
                        }
                    } catch (Exception e) {
                        showMessage(getString(R.string.something_went_wrong));
                        e.printStackTrace();
                    }
                } else {
                    showMessage(getString(R.string.please_try_again));
                    Toast.makeText(appContext, getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                }
                // The trip goes on: the next poll draws its step again, buttons included.
                tripStatus = "NULL";

            }
        }) {

            @Override
            public Map getHeaders() {
                HashMap headers = new HashMap();
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Authorization", "Bearer " + Prefs.get(appContext, "access_token"));
                return headers;
            }

        };

        // Drop requests still pending before sending the cancellation. A dropped poll never
        // answers, so its in-flight guard is cleared here.
        XuberApplication.getInstance().cancelPendingRequests(XuberApplication.class.getSimpleName());
        active = false;
        // With Volley's DefaultRetryPolicy each retry grows the timeout by timeout times
        // multiplier. Here that gives at most two attempts, the first at 10 s and the retry at 20
        // s.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                1.0f));
        XuberApplication.getInstance().addToRequestQueue(jsonObjReq);
    }


    /**
     * The message and Yes button depend on tiposervicio: "1" confirms a route price and "300"
     * confirms a meter reading. Any other value gets only the title and the No button, and No
     * returns to showCostDialog.
     */
    public void showFarePriceConfirm() {
        NumberFormat formatter = NumberFormat.getInstance(new Locale("co", "COP"));
        String str = "$" + formatter.format(extraAmount);

        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
            LayoutInflater mInflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (Prefs.get(appContext, "tiposervicio").equals("1")) {
                alert.setMessage("¿Estás seguro(a) que de " + Prefs.get(appContext, "lugar1") + " hasta " + Prefs.get(appContext, "lugar2") + " cuesta " + str + "?")
                        .setPositiveButton("Si, eso vale", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                suggestPrice(requestId, extraAmount);
                                // Zeroed after sending so the next price entry starts from
                                // nothing.
                                extraAmount = 0;
                            }
                        });
            }
            if (Prefs.get(appContext, "tiposervicio").equals("300")) {

                alert.setMessage("¿Estás seguro(a) que el taximetro marcó un valor de " + str + "?")
                        .setPositiveButton("Si, eso marcó", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                suggestPrice(requestId, extraAmount);
                                extraAmount = 0;
                            }
                        });
            }
            alert.setTitle("Confirmación del precio.")
                    .setCancelable(true)
                    .setIcon(R.mipmap.ic_launcher)
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showCostDialog();
                        }
                    });
            alert.create().show();
        } catch (Exception f) {
            f.printStackTrace();
        }

    }

    public void showServerMessage() {
        // The response body is shown as-is in a short snackbar, and failures show nothing.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, ApiUrls.MESSAGE_URL + "?a=a", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Snackbar snackbar = Snackbar.make(rootView, (response), Snackbar.LENGTH_SHORT)
                        .setAction("Action", null);
                snackbar.show();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                NetworkResponse response = error.networkResponse;
                if ((response != null) && (response.data != null)) {

                    try {
                        JSONObject errors = new JSONObject(new String(response.data));
                    } catch (Exception e) {

                    }
                }

            }
        }) {

            @Override
            public Map getHeaders() {

                HashMap headers = new HashMap();
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Authorization", "Bearer " + Prefs.get(appContext, "access_token"));

                return headers;

            }


        };
        XuberApplication.getInstance().addToRequestQueue(stringRequest);

    }

    Button submitRatingButton;

    Boolean appInBackground;

    TextView tripType;

    TextView fareTitle;

    String speechParts[] = null;

    public String passengerId;

    TextView sosNumber;

    public String currentLngText = "";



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
        if (ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            headerText.setText("Sin acceso a la ubicación. Por favor presiona botón 'Abrir ajustes' para configurar los permisos de ubicación.");
            configButton.setVisibility(View.VISIBLE);
            mapLayer.setVisibility(View.GONE);
            buttons1Layer.setVisibility(View.GONE);

            onlineSwitch.setVisibility(View.GONE);


            Log.e("sinpermiso1", "sinpermiso1");
            return;
        } else {
            configButton.setVisibility(View.GONE);
            mapLayer.setVisibility(View.VISIBLE);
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
            NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(101);

        } catch (Exception er) {

        }

        if (isAdded() == false) {
            return;
        }

        try {

            // The tracking service starts only when isActive is true, at least one location
            // permission is granted and LocationTracking is not already running. From API 26 a
            // background start must go through startForegroundService. The service then has a few
            // seconds to call startForeground before the system stops it. The same guarded start
            // is repeated in most status branches of the response.
            if (isActive && (ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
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
                            NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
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
                            NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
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

                            // A successful reply hides errorLayout; the error path shows it
                            // again.
                            if (errorLayout.getVisibility() == View.VISIBLE) {
                                errorLayout.setVisibility(View.GONE);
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
                                            NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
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
                                            NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                                            nMgr.cancel(101);
                                        } catch (Exception e) {
                                            active = false;
                                        }
                                    }

                                    goOffline();

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        try {
                                            NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                                        } catch (Exception e) {
                                            active = false;
                                        }
                                    }

                                    WorkManager.getInstance(appContext).cancelAllWork();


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
                                onlineSwitch.setVisibility(View.GONE);
                            } else {
                                onlineSwitch.setVisibility(View.VISIBLE);
                            }

                            // Stored before use, because the PICKEDUP and DROPPED branches read
                            // "botonsos" back from Prefs to decide whether sosImage appears.
                            Prefs.put(appContext, "botonsos", response.optString("botonsos"));

                            if (response.optString("botonsos").equals("S")) {
                                sos3Image.setVisibility(View.VISIBLE);
                                sosImage.setVisibility(View.GONE);
                            } else {
                                sos3Image.setVisibility(View.GONE);
                            }


                            // restartAppButton appears only when both "suspension" and "mads" are
                            // "S".
                            if (response.optString("suspension").equals("S") && response.optString("mads").equals("S")) {
                                restartAppButton.setVisibility(View.VISIBLE);
                            } else {
                                restartAppButton.setVisibility(View.GONE);
                            }

                            // Hidden unconditionally here, then shown again below when "li" is not
                            // "0".
                            listPositionButton.setVisibility(View.GONE);


                            if (response.optString("sp").equals("0")) {
                                scheduledServicesButton.setVisibility(View.GONE);
                            } else {
                                scheduledServicesButton.setText("TIENES " + response.optString("sp") + " SERVICIOS PROGRAMADOS");
                                scheduledServicesButton.setVisibility(View.VISIBLE);
                            }


                            if (response.optString("sm").equals("0")) {
                                parcelServicesButton.setVisibility(View.GONE);
                            } else {
                                parcelServicesButton.setText("TIENES " + response.optString("sm") + " SERVICIOS DE ENCOMIENDA");
                                parcelServicesButton.setVisibility(View.VISIBLE);
                            }


                            if (response.optString("t").equals("0")) {
                                pendingServicesButton.setVisibility(View.GONE);
                            } else {
                                pendingServicesButton.setText(response.optString("t") + " SERVICIOS POR REALIZAR");
                                pendingServicesButton.setVisibility(View.VISIBLE);
                            }


                            // "li" drives both searchingServicesButton and listPositionButton, so both show
                            // or hide together.
                            if (response.optString("li").equals("0")) {
                                searchingServicesButton.setVisibility(View.GONE);
                            } else {
                                searchingServicesButton.setText("HAY " + response.optString("li") + " SERVICIOS BUSCANDO");
                                searchingServicesButton.setVisibility(View.VISIBLE);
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
                            responseCount++;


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

                            // When updateAppButton is null, the "act" flag is ignored.
                            if (updateAppButton != null) {
                                if (response.optString("act").equals("S")) {
                                    updateAppButton.setVisibility(View.VISIBLE);
                                } else {
                                    updateAppButton.setVisibility(View.GONE);
                                }
                            }

                            try {


                                // Only the first element of "requests" is read here, though the
                                // whole array is handed on as requestsArray.
                                if (response.optJSONArray("requests") != null && response.optJSONArray("requests").length() > 0) {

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

                                    // pickupAddress holds "s_address", with the notes in
                                    // brackets when "observaciones" is not empty. Example: "Calle
                                    // 10" with "porton azul" gives "Calle 10 (porton azul)". The
                                    // same rule builds the incoming-request text and the STARTED
                                    // address below.
                                    if (!response.optJSONArray("requests").getJSONObject(0).optJSONObject("request").optString("observaciones").equals("")) {
                                        pickupAddress = response.optJSONArray("requests").getJSONObject(0).optJSONObject("request").optString("s_address") + " (" + response.optJSONArray("requests").getJSONObject(0).optJSONObject("request").optString("observaciones") + ")";
                                    } else {
                                        pickupAddress = response.optJSONArray("requests").getJSONObject(0).optJSONObject("request").optString("s_address");
                                    }
                                    dropoffAddress = response.optJSONArray("requests").getJSONObject(0).optJSONObject("request").optString("d_address");
                                    requestFeatures = response.optJSONArray("requests").getJSONObject(0).optJSONObject("request").optString("caracteristicas");
                                    pickupNeighborhood = response.optJSONArray("requests").getJSONObject(0).optJSONObject("request").optString("barrio");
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
                                        suggestPriceButton.setVisibility(View.GONE);
                                        changeNeighborhood1Button.setVisibility(View.GONE);
                                        changeNeighborhood2Button.setVisibility(View.GONE);

                                        addStopButton.setVisibility(View.GONE);
                                    }

                                } else {



                                    // With an empty "requests" array, the trip values in Prefs are
                                    // reset: "contador_tiempo" to "0", "modotaxistapasajero" to
                                    // "N" and "primeravez" to "S".
                                    changeDueButton.setVisibility(View.GONE);
                                    changeNeighborhood1Button.setVisibility(View.GONE);
                                    changeNeighborhood2Button.setVisibility(View.GONE);
                                    additionalsTotalText.setVisibility(View.GONE);
                                    sosImage.setVisibility(View.GONE);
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
                                        NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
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
                                            NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                                            nMgr.cancel(101);
                                        } catch (Exception ew) {
                                            active = false;
                                        }
                                    }
                                    goOffline();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        try {
                                            NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                                        } catch (Exception ew) {
                                            active = false;
                                        }
                                    }
                                    WorkManager.getInstance(appContext).cancelAllWork();
                                    Log.e("Ejecuccion", "Se cancelan todas las tareas");
                                } else {
                                    if (response.optJSONArray("requests") != null) {
                                        if (response.optJSONArray("requests").length() <= 0) {
                                            Prefs.put(appContext, "enservicio", "N");

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                try {
                                                    NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                                                    nMgr.cancel(101);
                                                } catch (Exception ew) {
                                                    active = false;
                                                }
                                            }

                                            destinationLayer.setVisibility(View.GONE);
                                            nextStatus = "ONLINE";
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
                                                goOfflineLayout.setVisibility(View.VISIBLE);
                                                stopAlerts();
                                            }
                                        }
                                    }
                                    if (response.optJSONArray("requests") != null && response.optJSONArray("requests").length() > 0) {
                                        JSONObject request_data = null;
                                        try {
                                            // requestsArray keeps the whole array for
                                            // showRideRequest, showInvoice
                                            // and bindPassengerInfo.
                                            requestsArray = response.optJSONArray("requests");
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
                                                tripAddressText.setText(d_address);
                                            } else {
                                                tripAddressText.setText(reverseGeocode(request_data.optString("d_latitude"), request_data.optString("d_longitude")));
                                            }
                                        }


                                        // For a request still SEARCHING, the extra amount is
                                        // cleared and the pickup ("s_") coordinates go into
                                        // destLat and destLng.
                                        if (request_data.optString("status").equals("SEARCHING")) {

                                            extraAmount = 0;

                                            additionalReason = "Desvio";


                                            acceptRejectNowLayer.setVisibility(View.VISIBLE);
                                            goOfflineLayout.setVisibility(View.GONE);



                                            String full_address = request_data.optString("s_address");
                                            if (!request_data.optString("observaciones").equals("")) {
                                                full_address = request_data.optString("s_address") + " (" + request_data.optString("observaciones") + ")";
                                            } else {
                                                full_address = request_data.optString("s_address");
                                            }
                                            Prefs.put(appContext, "servicioentranteinfo", full_address);
                                            dropoffAddress = request_data.optString("d_address");
                                            requestFeatures = request_data.optString("caracteristicas");
                                            pickupNeighborhood = request_data.optString("barrio");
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
                                                    NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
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
                                                    NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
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
                                                map.clear();
                                            }
                                            stopAlerts();
                                            acceptRejectNowLayer.setVisibility(View.GONE);
                                            nextStatus = "ONLINE";
                                            tripStatus = "NULL";
                                            goOfflineLayout.setVisibility(View.VISIBLE);
                                            alertShown = false;
                                            handlingRequest = true;
                                        } else {
                                            if (request_data.optString("status").equals("SEARCHING")) {
                                                Prefs.put(appContext, "princesa", "S");


                                                destinationLayer.setVisibility(View.VISIBLE);
                                                actionLabel.setText("");
                                                tripAddressText.setText("Esperando decisión...");
                                                navigationImage.setVisibility(View.GONE);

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

                                                showNotification("Servicio entrante", pickupAddress, appContext);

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
                                                if (isAdded()) {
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
                                                if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED &&
                                                        ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                                                    active = false;
                                                    return;
                                                }


                                                handlingRequest = false;

                                                map.clear();


                                                stopAlerts();
                                                if (countDownTimer != null) {
                                                    countDownTimer.cancel();
                                                }
                                            }
                                            if (isActive && (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                                                    ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
                                                    !isServiceRunning(LocationTracking.class)) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    activity.startForegroundService(trackingIntent);
                                                } else {
                                                    activity.startService(trackingIntent);
                                                }
                                            }

                                            LocationTracking.lastSpeed = 0.0;

                                            hidePanels();

                                            goOfflineLayout.setVisibility(View.VISIBLE);

                                            destinationLayer.setVisibility(View.GONE);
                                            nextStatus = "ONLINE";
                                            tripStatus = "NULL";
                                            logger.log("statusResponse", "null");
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
                                                suggestPriceButton.setVisibility(View.GONE);
                                                additionalsTotalText.setVisibility(View.GONE);
                                            }
                                        }
                                        if (request_data.optString("status").equals("STARTED") || request_data.optString("status").equals("ARRIVED") || request_data.optString("status").equals("PICKEDUP")) {

                                            navigationImage.setVisibility(View.VISIBLE);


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
                                        // the rate label and a hidden change button, even for
                                        // service type "1".
                                        actionButton.setText(appContext.getString(R.string.tap_when_arrived));

                                        if (request_data.optString("status").equals("STARTED")) {
                                            actionButton.setText(appContext.getString(R.string.tap_when_arrived));

                                            changeDueButton.setVisibility(View.GONE);

                                        }

                                        if (request_data.optString("status").equals("ARRIVED")) {
                                            changeDueButton.setVisibility(View.GONE);
                                            actionButton.setText(appContext.getString(R.string.tap_when_pickedup));
                                        }

                                        if (request_data.optString("status").equals("PICKEDUP")) {
                                            changeDueButton.setVisibility(View.GONE);
                                            actionButton.setText("FINALIZAR");
                                        }
                                        if (request_data.optString("status").equals("DROPPED")) {
                                            actionButton.setText(appContext.getString(R.string.tap_when_paid));
                                        }

                                        if (request_data.optString("status").equals("DROPPED") && Prefs.get(appContext, "tiposervicio").equals("1")) {
                                            changeDueButton.setVisibility(View.VISIBLE);

                                        }

                                        if (request_data.optString("status").equals("DROPPED") && request_data.optString("paid").equals("1")) {
                                            actionButton.setText(appContext.getString(R.string.rate_user));
                                            changeDueButton.setVisibility(View.GONE);
                                        }
                                        if (request_data.optString("status").equals("COMPLETED")) {

                                            actionButton.setText(appContext.getString(R.string.rate_user));
                                            changeDueButton.setVisibility(View.GONE);
                                        }


                                        // "princesa" is reset to "N" for every status other than
                                        // STARTED. On a STARTED poll with a known current position
                                        // and nonzero pickup coordinates, the camera is recentred
                                        // once and the flag is set to "S". That keeps it from
                                        // recentring on every poll.
                                        if (request_data.optString("status").equals("STARTED")) {


                                            if (isAdded()) {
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
                                        // runs only when the status or the paid flag differs from
                                        // the one last applied, so panels are rebuilt on
                                        // transitions (an unpaid DROPPED trip paid, too) and not on
                                        // each poll. tripStatus starts as " ", which matches no
                                        // status, so the first response always applies.
                                        if (tripStatus.equals(request_data.optString("status")) && tripPaid.equals(request_data.optString("paid"))) {
                                            return;
                                        }

                                        // The screen is cleared before the new status is recorded
                                        // and its panels drawn.
                                        resetState();
                                        hidePanels();
                                        if (map != null) {
                                            map.clear();
                                        }

                                        tripStatus = request_data.optString("status");
                                        tripPaid = request_data.optString("paid");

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


                                            goOfflineLayout.setVisibility(View.GONE);

                                            acceptRejectNowLayer.setVisibility(View.VISIBLE);
                                            chronometerButton.setVisibility(View.GONE);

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


                                                showNotification("Servicio entrante", pickupAddress, appContext);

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

                                                showRideRequest(requestsArray);

                                                if (acceptRejectNowLayer.getVisibility() == View.GONE) {
                                                    acceptRejectNowLayer.startAnimation(animation);
                                                }
                                                acceptRejectNowLayer.setVisibility(View.VISIBLE);
                                            }


                                            // nextStatus holds the next step, not the server status.
                                            // SEARCHING maps to "STARTED", STARTED to "ARRIVED",
                                            // ARRIVED to "PICKEDUP" and PICKEDUP to "DROPPED". An
                                            // unpaid DROPPED maps to "COMPLETED", and a paid
                                            // DROPPED or COMPLETED maps to "RATE".
                                            nextStatus = "STARTED";
                                            return;
                                        } else if (request_data.optString("status").equals("STARTED")) {

                                            if (isAdded()) {
                                                try {
                                                    if (loadingDialog != null) {
                                                        loadingDialog.dismiss();
                                                    }
                                                } catch (Exception eu) {
                                                    active = false;
                                                }
                                            }

                                            Prefs.put(appContext, "enservicio", "N");
                                            showInvoice(requestsArray);
                                            bindPassengerInfo(requestsArray);
                                            if (infoLayout.getVisibility() == View.GONE) {
                                            }
                                            infoLayout.setVisibility(View.VISIBLE);




                                            actionButton.setEnabled(true);
                                            actionButton.setText(appContext.getString(R.string.tap_when_arrived));
                                            nextStatus = "ARRIVED";


                                            addStopButton.setVisibility(View.GONE);
                                            additionalButton.setVisibility(View.GONE);
                                            suggestPriceButton.setVisibility(View.GONE);
                                            chronometerButton.setVisibility(View.GONE);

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
                                            suggestPriceButton.setVisibility(View.GONE);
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

                                            cancelTripButton.setVisibility(View.VISIBLE);

                                            destinationLayer.setVisibility(View.VISIBLE);

                                            String d_address = "";
                                            if (!request_data.optString("observaciones").equals("")) {
                                                d_address = request_data.optString("s_address") + " (" + request_data.optString("observaciones") + ")";
                                            } else {
                                                d_address = request_data.optString("s_address");
                                            }

                                            if (d_address != null && !d_address.equalsIgnoreCase("null") && d_address.length() > 0) {
                                                tripAddressText.setText(d_address);
                                            } else {
                                                tripAddressText.setText(reverseGeocode(request_data.optString("s_latitude"), request_data.optString("s_longitude")));
                                            }
                                            actionLabel.setText(appContext.getString(R.string.pick_up));

                                            if (isActive && (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                                                    ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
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
                                            chronometerButton.setVisibility(View.GONE);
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

                                            addStopButton.setVisibility(View.GONE);
                                            if (map != null) {
                                                map.clear();
                                            }



                                            showInvoice(requestsArray);
                                            bindPassengerInfo(requestsArray);
                                            if (infoLayout.getVisibility() == View.GONE) {
                                            }
                                            infoLayout.setVisibility(View.VISIBLE);


                                            actionButton.setText(appContext.getString(R.string.tap_when_pickedup));
                                            additionalButton.setVisibility(View.GONE);
                                            suggestPriceButton.setVisibility(View.GONE);
                                            additionalsTotalText.setVisibility(View.GONE);
                                            arrivedIcon.setImageResource(R.drawable.arrived_select);
                                            nextStatus = "PICKEDUP";

                                            cancelTripButton.setVisibility(View.VISIBLE);

                                            destinationLayer.setVisibility(View.VISIBLE);

                                            String d_address = request_data.optString("d_address");
                                            if (d_address != null && !d_address.equalsIgnoreCase("null") && d_address.length() > 0) {
                                                tripAddressText.setText(d_address);
                                            } else {
                                                tripAddressText.setText(reverseGeocode(request_data.optString("d_latitude"), request_data.optString("d_longitude")));
                                            }
                                            actionLabel.setText(appContext.getString(R.string.drop_at));

                                            if (isActive && (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                                                    ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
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
                                            showInvoice(requestsArray);
                                            bindPassengerInfo(requestsArray);
                                            if (infoLayout.getVisibility() == View.GONE) {
                                            }
                                            infoLayout.setVisibility(View.VISIBLE);






                                            actionButton.setText("FINALIZAR");


                                            if (Prefs.get(appContext, "botonsos").equals("N")) {
                                                sosImage.setVisibility(View.VISIBLE);
                                            }

                                            if (Prefs.get(appContext, "cro").equals("S")) {
                                                chronometerButton.setVisibility(View.VISIBLE);
                                            }

                                            if (Prefs.get(appContext, "tiposervicio").equals("1") || Prefs.get(appContext, "tiposervicio").equals("300")) {

                                                if (Prefs.get(appContext, "tiposervicio").equals("1")) {
                                                    suggestPriceButton.setText("SUGERIR PRECIO");
                                                    additionalButton.setVisibility(View.VISIBLE);
                                                }

                                                if (Prefs.get(appContext, "tiposervicio").equals("300")) {
                                                    suggestPriceButton.setText("INGRESAR VALOR DEL TAXIMETRO");
                                                    additionalButton.setVisibility(View.GONE);
                                                    suggestPriceButton.setVisibility(View.GONE);
                                                }
                                                suggestPriceButton.setVisibility(View.VISIBLE);


                                            }

                                            if (additionalsTotalText.getText().length() > 4) {
                                                additionalsTotalText.setVisibility(View.VISIBLE);
                                            }

                                            arrivedIcon.setImageResource(R.drawable.arrived_select);
                                            pickupIcon.setImageResource(R.drawable.pickup_select);
                                            nextStatus = "DROPPED";

                                            destinationLayer.setVisibility(View.VISIBLE);

                                            cancelTripButton.setVisibility(View.GONE);
                                            if (Prefs.get(appContext, "tiposervicio").equals("1")) {
                                                addStopButton.setVisibility(View.VISIBLE);
                                            }

                                            String d_address = request_data.optString("d_address");
                                            if (d_address != null && !d_address.equalsIgnoreCase("null") && d_address.length() > 0) {
                                                tripAddressText.setText(d_address);
                                            } else {
                                                tripAddressText.setText(reverseGeocode(request_data.optString("d_latitude"), request_data.optString("d_longitude")));
                                            }
                                            actionLabel.setText(appContext.getString(R.string.drop_at));

                                            if (isActive && (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                                                    ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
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
                                                    showErrorDialog(appContext, Prefs.get(appContext, "mensajenavegar"));
                                                } else {
                                                    Prefs.put(appContext, "mensajenavegar", "nada");
                                                }

                                                Prefs.put(appContext, "ultimanavegacion", "destino");
                                            }
                                            return;
                                        } else if (request_data.optString("status").equals("DROPPED") && request_data.optString("paid").equals("0")) {
                                            changeNeighborhood1Button.setVisibility(View.GONE);
                                            changeNeighborhood2Button.setVisibility(View.GONE);
                                            chronometerButton.setVisibility(View.GONE);
                                            Prefs.put(appContext, "enservicio", "N");


                                            showInvoice(requestsArray);
                                            if (paymentLayer.getVisibility() == View.GONE) {
                                                paymentLayer.startAnimation(animation);
                                            }
                                            paymentLayer.setVisibility(View.VISIBLE);


                                            arrivedIcon.setImageResource(R.drawable.arrived);
                                            pickupIcon.setImageResource(R.drawable.pickup);


                                            Prefs.put(appContext, "primeravez", "S");

                                            actionButton.setText(appContext.getString(R.string.tap_when_paid));


                                            if (Prefs.get(appContext, "botonsos").equals("N")) {
                                                sosImage.setVisibility(View.VISIBLE);
                                            }

                                            additionalButton.setVisibility(View.GONE);
                                            suggestPriceButton.setVisibility(View.GONE);
                                            additionalsTotalText.setVisibility(View.GONE);

                                            destinationLayer.setVisibility(View.GONE);
                                            nextStatus = "COMPLETED";

                                            if (isActive && (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                                                    ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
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
                                            bindPassengerInfo(requestsArray);
                                            showRatingScreen(requestsArray);
                                            changeNeighborhood1Button.setVisibility(View.GONE);
                                            changeNeighborhood2Button.setVisibility(View.GONE);

                                            Prefs.put(appContext, "primeravez", "S");
                                            Prefs.put(appContext, "enservicio", "N");
                                            // The animation runs only when the rating layout was
                                            // hidden.
                                            if (feedbackLayer.getVisibility() == View.GONE) {
                                                feedbackLayer.startAnimation(animation);
                                            }
                                            feedbackLayer.setVisibility(View.VISIBLE);


                                            actionButton.setText(appContext.getString(R.string.rate_user));


                                            if (Prefs.get(appContext, "botonsos").equals("N")) {
                                                sosImage.setVisibility(View.VISIBLE);
                                            }

                                            if (Prefs.get(appContext, "tiposervicio").equals("1") || Prefs.get(appContext, "tiposervicio").equals("300")) {

                                                if (Prefs.get(appContext, "tiposervicio").equals("1")) {
                                                    suggestPriceButton.setText("SUGERIR PRECIO");
                                                    additionalButton.setVisibility(View.VISIBLE);
                                                }

                                                if (Prefs.get(appContext, "tiposervicio").equals("300")) {
                                                    suggestPriceButton.setText("INGRESAR VALOR DEL TAXIMETRO");
                                                    additionalButton.setVisibility(View.GONE);
                                                }
                                                suggestPriceButton.setVisibility(View.VISIBLE);


                                            }

                                            if (additionalsTotalText.getText().length() > 0) {
                                                additionalsTotalText.setVisibility(View.VISIBLE);
                                            }

                                            destinationLayer.setVisibility(View.GONE);
                                            nextStatus = "RATE";


                                            if (isActive && (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                                                    ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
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


                                            bindPassengerInfo(requestsArray);
                                            showRatingScreen(requestsArray);
                                            changeNeighborhood1Button.setVisibility(View.GONE);
                                            changeNeighborhood2Button.setVisibility(View.GONE);
                                            if (feedbackLayer.getVisibility() == View.GONE) {
                                                feedbackLayer.startAnimation(animation);
                                            }


                                            Prefs.put(appContext, "primeravez", "S");


                                            commentInput.setText("");

                                            feedbackLayer.setVisibility(View.VISIBLE);



                                            additionalButton.setVisibility(View.GONE);
                                            suggestPriceButton.setVisibility(View.GONE);
                                            additionalsTotalText.setVisibility(View.GONE);
                                            destinationLayer.setVisibility(View.GONE);
                                            actionButton.setText(appContext.getString(R.string.rate_user));
                                            nextStatus = "RATE";

                                            if (isActive && (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                                                    ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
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

                                                if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED &&
                                                        ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                                                    active = false;
                                                    return;
                                                }
                                                map.clear();
                                            }
                                            hidePanels();

                                            nextStatus = "SCHEDULED";


                                            if (goOfflineLayout.getVisibility() == View.GONE) {
                                                goOfflineLayout.startAnimation(animation);
                                            }
                                            goOfflineLayout.setVisibility(View.VISIBLE);



                                            logger.log("statusResponse", "null");
                                            destinationLayer.setVisibility(View.GONE);

                                            if (isActive && (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                                                    ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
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
                                        logger.log("response", "null");
                                        if (map != null) {
                                            if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED &&
                                                    ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                                                active = false;
                                                return;
                                            }
                                            map.clear();
                                        }



                                        stopAlerts();
                                        if (countDownTimer != null) {
                                            countDownTimer.cancel();
                                        }
                                        hidePanels();
                                        goOfflineLayout.setVisibility(View.VISIBLE);


                                        destinationLayer.setVisibility(View.GONE);
                                        nextStatus = "ONLINE";
                                        tripStatus = "NULL";
                                        if (isActive && (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                                                ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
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
                    nextStatus = "ONLINE";
                    tripStatus = "NULL";
                    goOfflineLayout.setVisibility(View.VISIBLE);

                    destinationLayer.setVisibility(View.GONE);
                    stopAlerts();
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }

                    if (errorLayout.getVisibility() != View.VISIBLE) {
                        errorLayout.setVisibility(View.VISIBLE);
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
                    NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    nMgr.cancel(101);
                } catch (Exception ew) {
                    active = false;
                }
            }
            showMessage(appContext.getString(R.string.oops_connect_your_internet));
            active = false;


        }
    }
    public double tripAmount = 0.0;
    String lastStatus = " ";

    /**
     * lat and lng must be numeric strings. They are parsed outside the try, so bad input throws to
     * the caller instead of giving the fallback text.
     */
    public String reverseGeocode(String lat, String lng) {
        Geocoder geocoder;
        String result = "";
        String ciudad = "";
        geocoder = new Geocoder(getActivity(), Locale.getDefault());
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
        final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            setupLocationClient();
        }
    }

    public void showMessage(String message) {
        logger.log("displayMessage", "" + message);
        Snackbar.make(getView(), message, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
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
            if (paymentLayer.getVisibility() == View.VISIBLE || paymentLayer.getVisibility() == View.VISIBLE) {
                target = paymentLayer;
                target.startAnimation(blinkAnimation);
            } else if (feedbackLayer.getVisibility() == View.VISIBLE){
                target = feedbackLayer;
                target.startAnimation(blinkAnimation);
            }
        }
        acceptRejectNowLayer.setVisibility(View.GONE);
        acceptRejectLaterLayer.setVisibility(View.GONE);
        infoLayout.setVisibility(View.GONE);
        paymentLayer.setVisibility(View.GONE);
        feedbackLayer.setVisibility(View.GONE);
        goOfflineLayout.setVisibility(View.GONE);
    }

    /**
     * Setting the base back by chronoOffset resumes from the time already accumulated. With
     * chronoOffset 90000 the timer shows 1:30 at once. chronoRunning stops a second start from resetting
     * the base.
     */
    public void startChrono() {
        if(!chronoRunning) {
            tripTimer.setBase(SystemClock.elapsedRealtime() - chronoOffset);
            tripTimer.start();
            chronoRunning = true;
        }
    }

    public void stopChrono() {
        if(chronoRunning) {
            tripTimer.stop();
            // Keeps the elapsed time for the next startChrono. With a base of 1000 and a current
            // time of 61000, chronoOffset becomes 60000.
            chronoOffset = SystemClock.elapsedRealtime() - tripTimer.getBase();
            chronoRunning = false;
        }
    }

    /**
     * Map-ready callback. Any "modoluznew" value other than "nocturno" selects the light theme.
     * The location client connects only with fine-location permission; otherwise permission is
     * requested.
     */
    @Override
    public void onMapReady(GoogleMap m) {
        this.map = m;

        String tema = Prefs.get(appContext, "modoluznew");
        if(tema.equals("nocturno")){
            applyNightTheme();
        }else{
            applyLightMapStyle();
        }
        configureMapSettings();
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            connectLocationClient();
        else
            requestLocationPermission();
        Prefs.put(appContext, "plano","primer");
        if (handler == null)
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
        if (v == whatsappImage) {
            // Opens a WhatsApp chat with the configured number.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=" + Prefs.get(appContext, "whatsapp_original")));
            startActivity(sendIntent);
        }
    }
    boolean isNavigating = false;

    /**
     * The dialog is always dismissed. While speech is still speaking, the method returns early, so
     * audio focus, vibration and the player are left running.
     */
    public void stopAlerts() {
        if (rejectDialog != null) {
            rejectDialog.dismiss();
        }
        if (speech != null && speech.isSpeaking()) {
            return;
        }
        if (audioManager != null && audioManager != null && audioManager != audioFocusListener)
            audioManager.abandonAudioFocus(audioFocusListener);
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
     * Nothing is spoken while the alert player is playing. Each call shuts down the engine
     * stored in speech and stores a new TextToSpeech engine there.
     */
    public void speak(final String mensaje) {
        if (alertPlayer != null && alertPlayer.isPlaying()) {
            return;
        }
        if (speech != null) {
            speech.shutdown();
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
                                    // character. "a_b…c" gives speechParts ["a","b"] and
                                    // speechSentence "c". speechParts is assigned before
                                    // separado[1] is read, so without a separator only speechSentence
                                    // keeps its old value.
                                    String [] separado = mensaje.split("…");
                                    try {
                                        speechParts = separado[0].split("_");

                                        speechSentence = separado[1];
                                    } catch (Exception e) {
                                        // Message without the expected separator: keep the previous values.
                                    }

                                }

                                @Override
                                public void onDone(String utteranceId) {
                                    int nivel = 1;
                                    for (String part : speechParts) {
                                        String niveles = nivel + "";
                                        if (utteranceId.equals(0 + "")) {
                                            speakWithAudioFocus(part, niveles);

                                        }
                                    }
                                    speakWithAudioFocus(speechSentence, "Oracion");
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
    public void onCameraMove() {
        if (driverMarker == null) {
            return;
        }
        map.getProjection().getVisibleRegion().latLngBounds.contains((driverMarker.getPosition()));
        currentLocationImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConnected(Bundle bundle) {
        locationRequest = new LocationRequest();
        // 3000 ms, the same cadence as the handler loop started in onMapReady.
        long interval = 3000;
        locationRequest.setInterval(interval);
        locationRequest.setFastestInterval(interval);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Updates are requested only with the permission held and a non-null client that passes
        // the check below. Otherwise this connection produces no location updates.
        if (ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {


            if (apiClient != null && apiClient.isConnected()) {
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
     * Clears the response counter along with the dialog.
     */
    public void resetDialog() {
        responseCount = 0;
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * A missing response or body shows the generic retry message.
     */
    public void handleError(VolleyError error) {
        logger.log("Error", error.toString());
        if (error.networkResponse == null || error.networkResponse.data == null) {
            showMessage(getString(R.string.please_try_again));
            return;
        }
        String result = null;
        try {
            // The body must parse as JSON before any status is checked. A non-JSON body, even on
            // 401, ends in the generic error and the user is not logged out.
            JSONObject json = new JSONObject(new String(error.networkResponse.data));
            logger.log("ErrorHandler", json.toString() + "");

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

                if (result == null || result.isEmpty()) {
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
                logger.log("Salida de adicional", response.optString("mensaje"));
                showErrorDialog(appContext, response.optString("mensaje"));

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Failures are only logged here; no message is shown to the user.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                logger.log("Error", error.toString());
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
        // Requests queued under this tag are cancelled before the new one is added. A dropped poll
        // never answers, so its in-flight guard is cleared here.
        XuberApplication.getInstance().cancelPendingRequests(XuberApplication.class.getSimpleName());
        active = false;
        XuberApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Same request as suggestPrice, but motivo comes from additionalReason, which is empty until
     * set.
     */
    public void sendAdditional(String idSolicitud, int cantidadAdicional) {
        JSONObject jsonObject = new JSONObject();
        String url = "https://rides.example/api/provider/trip/" + idSolicitud;
        try {
            jsonObject.put("_method", "PATCH");
            jsonObject.put("status", "adicional");
            jsonObject.put("motivo", additionalReason);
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
                logger.log("Salida de adicional", response.optString("mensaje"));
                showErrorDialog(appContext, response.optString("mensaje"));

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                logger.log("Error", error.toString());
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
        active = false; // a dropped poll never answers
        XuberApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Checks run in order: the service type must be "1" or "300"; at PICKEDUP a destination must already be
     * chosen (bfo "N" blocks); and a certified price (cer "S") cannot change. Each failure shows a
     * dialog and returns.
     */
    public void showSuggestPriceDialog() {
        if (!Prefs.get(appContext, "tiposervicio").equals("1") && !Prefs.get(appContext, "tiposervicio").equals("300")) {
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
        return url + "origen=" + startLat + "," + startLng + "&destino=" + endLat + "," + endLng;
    }

    private static final int REQUEST_LOCATION_SETTINGS = 1450;
    LinearLayout servicioLayout;
    String additionalText;
    LinearLayout confirmationPanel;
    Button leaveButton;
    int requestMethod;
    Polyline pickupLine = null;

    @Override
    public void onLocationChanged(Location location) {
        // Fixes arriving before the map is ready are dropped, including the prefs update at the
        // end.
        if (this.map == null) {
            return;
        }
        // Seeds the stored position on the first fix so the parseDouble calls below have a value.
        if (Prefs.get(appContext, "lat").equals("")) {
            Prefs.put(appContext, "lat", String.valueOf(location.getLatitude()));
        }
        if (Prefs.get(appContext, "lon").equals("")) {
            Prefs.put(appContext, "lon", String.valueOf(location.getLongitude()));
        }

        // The options are built from the stored "lat"/"lon", which this fix overwrites only at the
        // end of the method; they only create the marker, which the block below moves to this fix.
        MarkerOptions options = null;
        // "28" and "200" select the moto and mensajero icons; every other value, including empty,
        // gets the taxi icon.
        if (Prefs.get(appContext, "cod_ser").toString().equals("28")) {
            options = new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(Prefs.get(appContext, "lat")), Double.parseDouble(Prefs.get(appContext, "lon"))))
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.moto));
        } else if (Prefs.get(appContext, "cod_ser").toString().equals("200")) {
            options = new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(Prefs.get(appContext, "lat")), Double.parseDouble(Prefs.get(appContext, "lon"))))
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.mensajero));
        } else {
            options = new MarkerOptions()
                    .position(new LatLng(Double.parseDouble(Prefs.get(appContext, "lat")), Double.parseDouble(Prefs.get(appContext, "lon"))))
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_icono));
        }

        // Created once and reused; later fixes only move it.
        if (driverMarker == null) {
            driverMarker = this.map.addMarker(options);
        }
        LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
        try {
            // The marker moves to this fix when its latitude or its longitude differs from it.
            if (driverMarker.getPosition().latitude != latlng.latitude
                    || driverMarker.getPosition().longitude != latlng.longitude) {
                driverMarker.setPosition(latlng);
            }
        } catch (Exception e) {
        }
        if (Prefs.get(appContext, "modotaxistapasajero").equals("S")) {
            try {
                // The destination marker and the dashed line are removed and re-added on every
                // fix, so only one of each is ever on the map.
                if (destinationMarker != null) {
                    destinationMarker.remove();
                }

                String distText = "";
                try {
                    // Formatted with one decimal in the default locale, so 1.26 becomes "(Radio
                    // 1.3km)". If the stored coordinates do not parse, distText stays empty and
                    // the title starts with " - ".
                    distText = "(Radio " + String.format("%.1f", distanceKm(Double.parseDouble(Prefs.get(appContext, "lat")),
                            Double.parseDouble(Prefs.get(appContext, "lon")), destLat, destLng)) + "km)";
                } catch (Exception e) {
                }

                destinationMarker = map.addMarker(new MarkerOptions().position(new LatLng(destLat, destLng)).title(distText + " - " + pickupAddress).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)));
                destinationMarker.showInfoWindow();

                LatLng latitud1 = new LatLng(Double.parseDouble(Prefs.get(appContext, "lat")), Double.parseDouble(Prefs.get(appContext, "lon")));
                LatLng latitud2 = new LatLng(destLat, destLng);

                List<PatternItem> patterns = Arrays.asList(
                        new Dot(), new Dash(20), new Gap(20),
                        new Dash(20));

                pickupLineOptions = new PolylineOptions();
                // The line is yellow in "nocturno" mode and black otherwise, 13 px wide in both
                // cases.
                pickupLineOptions = Prefs.get(appContext, "modoluznew").equals("nocturno") ? pickupLineOptions.add(latitud1, latitud2).width(13).color(Color.YELLOW) : pickupLineOptions.add(latitud1, latitud2).width(13).color(Color.BLACK);
                pickupLineOptions.pattern(patterns);

                if (pickupLine != null) {
                    pickupLine.remove();
                }
                pickupLine = map.addPolyline(pickupLineOptions);
            } catch (Exception e) {
                Log.e("errorr", e.getMessage());
                e.printStackTrace();
            }
        } else {
            if (destinationMarker != null) {
                destinationMarker.remove();
            }
            if (pickupLine != null) {
                pickupLine.remove();
            }
        }
        currentLatText = String.valueOf(location.getLatitude());
        currentLngText = String.valueOf(location.getLongitude());

        LatLng latlng2 = new LatLng(location.getLatitude(), location.getLongitude());
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latlng2)      // Sets the center of the map to location user
                .zoom(17)                 // Sets the zoom
                .build();                 // Creates a CameraPosition from the builder

        MarkerOptions markerOptions = new MarkerOptions();

        isRouting = true;

        // With "N", the camera recentres at zoom 16 on every fix. Any other value recentres at
        // zoom 15 only while "primeravez" is "S", then flips it to "N".
        if (Prefs.get(appContext, "modotaxistapasajero").equals("N")) {
            float zoomLevel = 16;
            CameraPosition cameraPosition2 = new CameraPosition.Builder().target(latlng2).zoom(zoomLevel).build();
            this.map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition2));
        } else {
            if (Prefs.get(appContext, "primeravez").equals("S")) {
                Prefs.put(appContext, "primeravez", "N");
                float zoomLevel = 15;
                CameraPosition cameraPosition2 = new CameraPosition.Builder().target(latlng2).zoom(zoomLevel).build();
                this.map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition2));
            }
        }

        // Keeps 135 px at the bottom of the map out of the area used for controls and camera
        // centring.
        map.setPadding(0, 0, 0, 135);
        map.getUiSettings().setCompassEnabled(true);
        ++markerCount;

        latitude = String.valueOf(location.getLatitude());
        longitude = String.valueOf(location.getLongitude());

        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        // Written last so that the next call positions the marker and the route line from this
        // fix.
        Prefs.put(appContext, "lat", latitude);
        Prefs.put(appContext, "lon", longitude);
    }

    public void goOffline() {
        // Set before the transaction, so the stored state is offline even if the replace fails;
        // tripStatus changes only after a commit that does not throw.
        Prefs.put(appContext, "estado_condu", "offline");
        Log.e("coo", "desconectando");
        try {
            stopAlerts();
            FragmentManager fragmentManager = MainActivity.fragmentManager;
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content,  new OfflineFragment());
            fragmentTransaction.commit();
            tripStatus = "NULL";

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void respondToTrip(final String action, String taxiID) {
        // Cleared before the request is sent, so the incoming trip info is gone even if the
        // request fails.
        Prefs.put(appContext, "servicioentranteinfo", "");
        Prefs.put(appContext, "actualizado_request1", "S");
        String url = "https://service.example/api/provider/trip/" + taxiID;
        // Only the exact string "Accept" sends POST; any other action, including a differently
        // cased one, sends DELETE.
        if (action.equals("Accept")) {
            requestMethod = com.android.volley.Request.Method.POST;
        } else {
            requestMethod = com.android.volley.Request.Method.DELETE;
        }
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(requestMethod, url, null,
                new com.android.volley.Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {

                        handle(response);
                    }

                    public void handle(org.json.JSONArray r) {
                        Log.e("respuesta_1", "Respuesta positiva de handle");
                        try {
                            vibrator.cancel();
                        } catch (Exception e) {

                        }
                        // A response arriving after the fragment is detached only stops the
                        // vibration; startActivity and getActivity below need an attached
                        // fragment.
                        if (isAdded()) {
                            if (action.equals("Accept")) {
                                stopAlerts();
                                Prefs.put(appContext, "ultimaejecucion", "0");
                                Prefs.put(appContext, "tiempochecks1", "0");
                                Prefs.put(appContext, "actualizado_request1", "S");
                            } else {
                                tripStatus = "Null";
                                goOfflineLayout.setVisibility(View.VISIBLE);
                                resetState();
                                hidePanels();
                            }

                            Prefs.put(appContext, "actualizado_request1", "S");
                            Intent intent2 = new Intent(activity, MainActivity.class);
                            // NEW_TASK together with CLEAR_TASK drops every activity in the task,
                            // so MainActivity starts fresh; overridePendingTransition(0, 0) below
                            // suppresses the animation.
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.finish();
                            startActivity(intent2);
                            getActivity().overridePendingTransition(0, 0);


                            Prefs.put(appContext, "actualizado_request1", "S");
                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("erroraceptar", "Error " + volleyError.toString());
                volleyError.printStackTrace();
                try {
                    vibrator.cancel();
                } catch (Exception e) {
                }
                // The error path resets the same state and restarts MainActivity just like the
                // success path, so a failed accept or reject still leaves the incoming trip
                // screen.
                if (isAdded()) {
                    if (action.equals("Accept")) {
                        stopAlerts();
                        Prefs.put(appContext, "ultimaejecucion", "0");
                        Prefs.put(appContext, "tiempochecks1", "0");
                        Prefs.put(appContext, "actualizado_request1", "S");
                    } else {
                        tripStatus = "Null";
                        goOfflineLayout.setVisibility(View.VISIBLE);
                        resetState();
                        hidePanels();
                    }
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception e) {

                    }
                    Prefs.put(appContext, "actualizado_request1", "S");
                    Intent intent4 = new Intent(activity, MainActivity.class);
                    intent4.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.finish();
                    startActivity(intent4);
                    getActivity().overridePendingTransition(0, 0);
                    Prefs.put(appContext, "actualizado_request1", "S");
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception e) {

                    }
                }

            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map getHeaders() {
                HashMap headers = new HashMap();
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Authorization", "Bearer " + authToken);
                return headers;
            }
        };

        // Any request still queued under the XuberApplication tag is cancelled before this one is
        // added.
        XuberApplication.getInstance().cancelPendingRequests(XuberApplication.class.getSimpleName());
        XuberApplication.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOCATION_SETTINGS && resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(appContext, "Request Cancelled", Toast.LENGTH_SHORT).show();
        }
    }

    public void showHistory(String id_user) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext);
        LayoutInflater li = activity.getLayoutInflater();
        View dialogView = li.inflate(R.layout.historial, null);
        Button btnAccept = dialogView.findViewById(R.id.aceptar1);
        Button btnCancel = dialogView.findViewById(R.id.rechazar1);
        btnAccept.setText("Aceptar");
        btnCancel.setText("Rechazar");
        final TextView contador = dialogView.findViewById(R.id.tiempo);

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Guarded because countDownTimer may not have been created.
                    countDownTimer.cancel();
                } catch (Exception e) {
                }
                stopAlerts();
                respondToTrip("Accept", requestId);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showRejectDialog();

            }
        });

        final TextView loadingView = dialogView.findViewById(R.id.cargando);
        WebView wv = dialogView.findViewById(R.id.webview);
        wv.setScrollbarFadingEnabled(false);
        wv.getSettings().setJavaScriptEnabled(true);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, "Oh no!, no pudimos cargar el historial del usuaario.", Toast.LENGTH_SHORT).show();
            }
        });
        wv.loadUrl("https://www.service.example/componentes/historial.php?usuario=" + id_user);
        alertDialog.setView(dialogView);
        AlertDialog dialog = alertDialog.create();

        final Handler handler = new Handler();
        // Refreshes the remaining answer time every second and closes the dialog when it runs out
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Starts at 0, so a missing or non-numeric contador_tiempo closes the dialog on
                // the first run.
                int secondsLeft = 0;
                Log.e("liset1", "ejecutandose");
                try {
                    // The dialog only reads contador_tiempo each second; it never decrements it.
                    secondsLeft = Integer.parseInt(Prefs.get(appContext, "contador_tiempo"));
                } catch (Exception e) {
                }
                if (secondsLeft <= 0) {
                    dialog.dismiss();
                } else {
                    contador.setText(Prefs.get(appContext, "contador_tiempo") + " segundos para contestar...");
                    handler.postDelayed(this, 1000);
                }
            }
        };
        // A delay of 0 runs the first check on a later pass of the message loop, after
        // dialog.show() below.
        handler.postDelayed(runnable, 0);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Only cancelling, by back press or an outside touch, triggers this. dismiss()
                // from the runnable does not, but by then the runnable has already stopped
                // re-posting itself.
                handler.removeCallbacks(runnable);
            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setTitle("Titulo");
        dialog.show();
    }


    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        this.activity = context;
    }


    public void showCostDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext);
        LayoutInflater li = activity.getLayoutInflater();
        View dialogView = li.inflate(R.layout.valor_diagolo, null);
        Button btnAccept = dialogView.findViewById(R.id.submit_btn);
        btnAccept.setText("Enviar");
        final EditText reasonText = dialogView.findViewById(R.id.reason_etxt);
        // Prefills the last positive amount; 0 or below shows an empty field.
        if (extraAmount > 0) {
            reasonText.setText("" + extraAmount);
        } else {
            reasonText.setText("");
        }
        alertDialog.setView(dialogView);
        final AlertDialog dialog = alertDialog.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setTitle("Titulo");

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                try {
                    // A parsed zero or negative value is still stored in extraAmount, so the next
                    // dialog opens empty; for example, entering "-5" sets extraAmount to -5.
                    // Non-numeric input throws here and keeps the previous value.
                    extraAmount = Integer.parseInt(reasonText.getText().toString());

                    if (extraAmount <= 0) {
                        showErrorDialog(appContext, "Por favor ingrese un valor válido");
                        return;
                    }
                    // Only a positive amount reaches costoinicial.
                    Prefs.put(appContext, "costoinicial", "" + extraAmount);

                    showFarePriceConfirm();
                } catch (Exception e) {
                    showErrorDialog(appContext, "Por favor ingrese un valor válido");
                }
            }
        });

        dialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.appContext = context;
    }
    PolylineOptions mapOverlay;
    String barriosList = "";

    /**
     * Loads neighborhood or side suggestions for the start of the service; the neighborhood dialog
     * submits through sendNeighborhoodChange.
     */
    public void fetchSuggestions(String side) {

        String tipo_servicio = Prefs.get(appContext, "tiposervicio");
        // Only a stored service type of "1" may load suggestions; anything else gets an error
        // dialog and sends no request.
        if (!tipo_servicio.equals("1")) {
            showErrorDialog(appContext, "Accedo denegado");
        } else {
            // Only "barrios" takes the asynchronous Volley path and opens a dialog; any other
            // value reads the response synchronously and stores it under a key equal to side.
            if (side.equals("barrios")) {
                StringRequest barriosRequest = new StringRequest(Request.Method.GET,
                        "https://service.example/api/provider/barrioscerca?a=a",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {


                                barriosList = response.toString();

                                // An empty body only shows a message; the loading dialog is left
                                // as it is, because it is dismissed only in the branch below.
                                if (barriosList.equals("")) {

                                    logger.show(appContext, "La lista de  barrios o sitios se encuentra vacia. Intentalo de nuevo por favor");

                                } else {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext);
                                    LayoutInflater inflater = LayoutInflater.from(appContext);
                                    View dialogView = inflater.inflate(R.layout.fragment_apoyo, null);

                                    final EditText observationsInput = dialogView.findViewById(R.id.observaciones_cliente);
                                    final EditText phoneInput = dialogView.findViewById(R.id.telefono_cliente);
                                    CheckBox bodegaCheckBox = dialogView.findViewById(R.id.bodega);
                                    CheckBox polRead = dialogView.findViewById(R.id.polarizado);//polarizado
                                    Spinner spinner = dialogView.findViewById(R.id.mapeos);
                                    spinner.setOnItemSelectedListener(itemSelectedListener);

                                    // split takes a regex, so the pipe is escaped; "A|B|" gives
                                    // ["A","B"] because trailing empty strings are dropped, and
                                    // the empty-response check above means this never splits "".
                                    String[] ciudadarray = barriosList.split("\\|");
                                    List<String> spinnerArray = new ArrayList<String>();

                                    // Reset to the placeholder text at index 0, so a choice from
                                    // an earlier dialog does not carry over before the user picks
                                    // again.
                                    neighborhood = "Seleccione barrio / lugar";

                                    spinnerArray.add("Seleccione barrio / lugar");
                                    for (String elemento : ciudadarray) {
                                        spinnerArray.add(elemento);
                                    }

                                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_item, spinnerArray);
                                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                    spinner.setAdapter(spinnerArrayAdapter);

                                    Button supportButton = dialogView.findViewById(R.id.traer_apoyo);

                                    supportButton.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            // Rellena dirección y teléfono de apoyo guardados

                                            observationsInput.setText(""+Prefs.get(appContext,"direccion_apoyo"));
                                            phoneInput.setText(""+Prefs.get(appContext,"telefono_apoyo"));

                                        }
                                    });


                                    alertDialogBuilder.setIcon(R.drawable.ic_barrio)
                                            .setTitle(Prefs.get(appContext, "service_type_sel_name"))
                                            .setMessage("Si el barrio o lugar de inicio del servicio no coincide puede cambiarlo aquí")
                                            .setView(dialogView)
                                            .setCancelable(true);
                                    barriosDialog = alertDialogBuilder.create();
                                    Button submitButton = dialogView.findViewById(R.id.submit_btn);

                                    submitButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            sendNeighborhoodChange();

                                        }
                                    });

                                    // Dismissed only if it exists and is showing, so the
                                    // neighborhood dialog never opens on top of it.
                                    if (loadingDialog != null){
                                        if (loadingDialog.isShowing()){
                                            loadingDialog.dismiss();
                                        }

                                    }

                                    barriosDialog.show();

                                }


                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("error", "error obt barrios");

                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("X-Requested-With", "XMLHttpRequest");
                        // Built at request time, so the token is whatever is stored when Volley
                        // sends the request.
                        headers.put("Authorization", "Bearer " + Prefs.get(appContext, "access_token"));
                        return headers;
                    }

                };

                int socketTimeout = 30000;
                // 30 s timeout with zero retries, so the backoff multiplier never applies; a
                // failed fetch only logs and shows no dialog.
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
                barriosRequest.setRetryPolicy(policy);
                XuberApplication.getInstance().addToRequestQueue(barriosRequest);
            } else {
                // Read on a thread of its own, so a slow answer never holds up the screen.
                new Thread(() -> {
                    StringBuilder stringBuilder = new StringBuilder();

                    try {

                        String parameters = "?id="+ Prefs.get(appContext,"id");
                        String parameters2 = "&"+"lado"+"="+side;
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);

                        URL url2 = new URL("https://service.example/api/autocompletarv81.php"+parameters+parameters2);
                        HttpURLConnection httpConnection = (HttpURLConnection) url2.openConnection();

                        try (Reader inputStreamReader = new InputStreamReader(httpConnection.getInputStream())) {

                            char[] buffer = new char[1024];
                            int read;
                            // Reads in 1024-char chunks until read returns -1 at end of stream.
                            while ((read = inputStreamReader.read(buffer)) != -1) {
                                stringBuilder.append(buffer, 0, read);
                            }
                        } finally {
                            httpConnection.disconnect();
                        }

                        String result = "";

                        if (!stringBuilder.toString().equals("")) {
                            result = result + stringBuilder.toString();

                        }

                        // Stored under the side value itself, so readers use Prefs.get(context, side);
                        // an empty body stores "".
                        Prefs.put(this.appContext, side, result);

                    } catch (Exception ignored) {


                    }
                }).start();
            }
        }



    }

    /**
     * Same flow as fetchSuggestions, but for the end of the service: the dialog submits through
     * sendNeighborhoodChangeAlt and the side fetch uses a different host.
     */
    void fetchDestinationSuggestions(String side) {

        String tipo_servicio = Prefs.get(appContext, "tiposervicio");
        if (!tipo_servicio.equals("1")) {
            showErrorDialog(appContext, "Accedo denegado");
        } else {
            if (side.equals("barrios")) {
                StringRequest barriosRequest = new StringRequest(Request.Method.GET,
                        "https://service.example/api/provider/barrioscerca?a=a",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {


                                barriosList = response.toString();

                                if (barriosList.equals("")) {

                                    logger.show(appContext, "La lista de  barrios o sitios se encuentra vacia. Intentalo de nuevo por favor");

                                } else {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext);
                                    LayoutInflater inflater = LayoutInflater.from(appContext);
                                    View dialogView = inflater.inflate(R.layout.fragment_apoyo, null);

                                    final EditText observationsInput = dialogView.findViewById(R.id.observaciones_cliente);
                                    final EditText phoneInput = dialogView.findViewById(R.id.telefono_cliente);
                                    CheckBox bodegaCheckBox = dialogView.findViewById(R.id.bodega);
                                    CheckBox polRead = dialogView.findViewById(R.id.polarizado);//polarizado
                                    Spinner spinner = dialogView.findViewById(R.id.mapeos);
                                    spinner.setOnItemSelectedListener(itemSelectedListener);

                                    String[] ciudadarray = barriosList.split("\\|");
                                    List<String> spinnerArray = new ArrayList<String>();

                                    neighborhood = "Seleccione barrio / lugar";

                                    spinnerArray.add("Seleccione barrio / lugar");
                                    for (int i = 0; i < ciudadarray.length; i++) {
                                        spinnerArray.add(ciudadarray[i]);
                                    }

                                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_item, spinnerArray);
                                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                    spinner.setAdapter(spinnerArrayAdapter);

                                    Button supportButton = dialogView.findViewById(R.id.traer_apoyo);

                                    supportButton.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            // Rellena dirección y teléfono de apoyo guardados

                                            observationsInput.setText(""+Prefs.get(appContext,"direccion_apoyo"));
                                            phoneInput.setText(""+Prefs.get(appContext,"telefono_apoyo"));

                                        }
                                    });

                                    // Looking the button up before create() is fine; the view was
                                    // already inflated.
                                    Button submitButton = dialogView.findViewById(R.id.submit_btn);

                                    alertDialogBuilder.setIcon(R.drawable.ic_barrio)
                                            .setTitle(Prefs.get(appContext, "service_type_sel_name"))
                                            .setMessage("Si el barrio o lugar de finalización del servicio no coincide puede cambiarlo aquí")
                                            .setView(dialogView)
                                            .setCancelable(true);
                                    barriosDialog = alertDialogBuilder.create();

                                    submitButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            sendNeighborhoodChangeAlt();

                                        }
                                    });

                                    if (loadingDialog != null){
                                        if (loadingDialog.isShowing()){
                                            loadingDialog.dismiss();
                                        }

                                    }

                                    barriosDialog.show();

                                }


                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("error", "error obt barrios");

                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("X-Requested-With", "XMLHttpRequest");
                        headers.put("Authorization", "Bearer " + Prefs.get(appContext, "access_token"));
                        return headers;
                    }

                };

                int socketTimeout = 30000;
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
                barriosRequest.setRetryPolicy(policy);
                XuberApplication.getInstance().addToRequestQueue(barriosRequest);
            } else {
                // Read on a thread of its own, as in fetchSuggestions.
                new Thread(() -> {
                    StringBuilder stringBuilder = new StringBuilder();
                    try {

                        String parameters = "?id="+ Prefs.get(appContext,"id");
                        String parameters2 = "&"+"lado"+"="+side;
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);

                        URL url2 = new URL("https://branch.example/api/autocompletarv81.php"+parameters+parameters2);
                        URLConnection urlConnection = (HttpURLConnection) url2.openConnection();

                        try (Reader inputStreamReader = new InputStreamReader(urlConnection.getInputStream())) {

                            char[] buffer = new char[1024];
                            int read;
                            while ((read = inputStreamReader.read(buffer)) != -1) {
                                stringBuilder.append(buffer, 0, read);
                            }
                        } finally {
                            ((HttpURLConnection) urlConnection).disconnect();
                        }

                        String result = "";

                        if (!stringBuilder.toString().equals("")) {
                            result = result + stringBuilder.toString();

                        }

                        Prefs.put(this.appContext, side, result);

                    } catch (Exception ignored) {


                    }
                }).start();
            }
        }



    }

    /**
     * Matches on the fully qualified class name. Since API 26 getRunningServices returns only this
     * app's own services, which is all this check needs.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the stored per-session flags every time this runs, so nothing from an earlier ride
     * screen survives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        Prefs.put(appContext, "emitirsonidoespera", "S");
        Prefs.put(appContext, "primeravez", "S");
        Prefs.put(appContext, "servicioentranteinfo", "");
        Prefs.put(appContext, "servicioactivo", "N");
        Prefs.put(appContext, "princesa", "N");
        Prefs.put(appContext, "ultimanavegacion", "");
        Prefs.put(appContext, "tiempochecks1", "0");
        // Current time in milliseconds as a decimal string; the parse round trip returns the same
        // value.
        String validofecha = "" + Long.parseLong("" + System.currentTimeMillis());
        Prefs.put(appContext, "tiemposingps", validofecha);
        Prefs.put(appContext, "plano", "primer");

        tripStatus = "NULL";
        responseCount = 0;

        Bundle args = getArguments();
        // Notification 101 is cancelled only on API 26 and above; any exception is swallowed so
        // setup carries on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(101);
            }
            catch (Exception w){

            }


        }
        // getBoolean returns false when the key is absent, so without arguments fromPush stays
        // false.
        if (args != null){
            fromPush = args.getBoolean("push");
        }
        // When opened from a push, the alert may be shown again.
        if (fromPush){
            alertShown = false;
        }


    }

    /**
     * Speaks the text through text-to-speech after asking for audio focus: transient focus on API
     * 26 and above, plain gain below. Every exception is swallowed, including one from a null
     * speech engine, so a call never throws.
     */
    public void speakWithAudioFocus(String comando, String id) {

        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        try {

            // Built once and reused, so every focus request passes the same listener instance.
            if (audioFocusListener == null) {
                // Crear un nuevo listener si no hay uno existente
                audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                        String focusMessage = "de nuevo de nuevo de nuevo";

                        switch (focusChange) {

                            // Falls through on purpose: the duck case sets its own text and then
                            // shares the logging of the gain case. Other focus changes, such as a
                            // full loss, do nothing.
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                // Lost focus for a short time, but it's ok to keep playing
                                // at an attenuated level
                                focusMessage = "apagar musica";
                                Log.e("musica", focusMessage);
                                // fall through

                            case AudioManager.AUDIOFOCUS_GAIN:
                                Log.e("musica", focusMessage);
                                Log.e("musica", focusMessage);
                                Log.e("musica", focusMessage);
                                Log.e("musica", focusMessage);
                                Log.e("musica", focusMessage);
                                Log.e("musica", focusMessage);
                                break;
                        }
                    }
                };
            }
            if (audioManager == null) {
                audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            }
            int result;

            if (SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build();

                AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(audioAttributes)
                        .setOnAudioFocusChangeListener(audioFocusListener)
                        .build();

                result = audioManager.requestAudioFocus(audioFocusRequest);

            } else {
                result = audioManager.requestAudioFocus(audioFocusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }

            // When focus is refused the text is dropped, not queued for later.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Bundle params = new Bundle();
                params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
                // QUEUE_ADD appends to what is already being spoken instead of cutting it off. The
                // same stream type, STREAM_MUSIC, is used here and in the focus request.
                speech.speak(comando, TextToSpeech.QUEUE_ADD, params, id);




            }

        } catch (Exception e) {

        }


    }


    public void callPassenger(){
        String phone = Prefs.get(appContext, "provider_mobile_no");
        // The stored number is rejected if it is null, the text "null" in any case, or empty;
        // request code 2 identifies the permission result.
        if (phone != null && !phone.equalsIgnoreCase("null") && phone.length() > 0) {
            // ask for permission
            requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, 2);
        }
        else {
            showMessage(appContext.getString(R.string.user_no_mobile));
        }
    }

    /**
     * Colors and the stored mode are applied only when the map accepts the style; a false result
     * leaves the current colors untouched.
     */
    public void applyLightMapStyle() {
        try {
            boolean googleMapsStyled = map.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.style_json));

            if (googleMapsStyled) {
                Prefs.put(appContext, "modoluz", "luz");
                headerText.setBackgroundColor(Color.parseColor("#FFFFFF"));
                headerText.setTextColor(Color.parseColor("#000000"));
                onlineSwitch.setTextColor(Color.parseColor("#000000"));
                passengerNameText.setTextColor(Color.parseColor("#000000"));
                tripAddressText.setTextColor(Color.parseColor("#000000"));
                actionLabel.setTextColor(Color.parseColor("#000000"));
                goOfflineLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                feedbackLayer.setBackgroundColor(Color.parseColor("#FFFFFF"));
                paymentLayer.setBackgroundColor(Color.parseColor("#FFFFFF"));
                destinationLayer.setBackgroundColor(Color.parseColor("#FFFFFF"));
                background1Layer.setBackgroundColor(Color.parseColor("#FFFFFF"));
                actionPanel.setBackgroundColor(Color.parseColor("#FFFFFF"));
                bottomPanel2.setBackgroundColor(Color.parseColor("#F1EEF7"));
                bottomLayout.setBackgroundColor(Color.parseColor("#F1EEF7"));
                ratingBar.setBackgroundColor(Color.parseColor("#030303"));
                confirmPaymentButton.setBackgroundColor(Color.parseColor("#030303"));
                requestPassengerText.setTextColor(Color.parseColor("#000000"));
                distanceText.setTextColor(Color.parseColor("#000000"));
                statusText.setTextColor(Color.parseColor("#000000"));
                pickupText.setTextColor(Color.parseColor("#000000"));
                dropoffText.setTextColor(Color.parseColor("#000000"));
                neighborhoodText.setTextColor(Color.parseColor("#000000"));
                payInText.setTextColor(Color.parseColor("#000000"));
                tipText.setTextColor(Color.parseColor("#000000"));
                detailsText.setTextColor(Color.parseColor("#000000"));
                etaText.setTextColor(Color.parseColor("#000000"));
                rejectTripButton.setBackgroundColor(Color.parseColor("#030303"));
                acceptTripButton.setBackgroundColor(Color.parseColor("#030303"));
                rateSubmitButton.setBackgroundColor(Color.parseColor("#030303"));
                commissionTotalText.setTextColor(Color.parseColor("#000000"));
                invoiceLabel.setTextColor(Color.parseColor("#000000"));
                addressText.setTextColor(Color.parseColor("#000000"));
                surchargeText.setTextColor(Color.parseColor("#000000"));
                discountAmountText.setTextColor(Color.parseColor("#000000"));
                totalText.setTextColor(Color.parseColor("#000000"));
                paymentModeText.setTextColor(Color.parseColor("#000000"));
                labelSurcharge.setTextColor(Color.parseColor("#000000"));
                additionalView.setTextColor(Color.parseColor("#000000"));
                fareText2.setTextColor(Color.parseColor("#000000"));
                labelCommissionValue.setTextColor(Color.parseColor("#000000"));
                basePriceText.setTextColor(Color.parseColor("#000000"));
                distanceText2.setTextColor(Color.parseColor("#000000"));

            }



        } catch (Resources.NotFoundException e) {
            // Invalid style_json. Fail gracefully.
        }

    }

    /**
     * Zeroes the origin and default coordinates and drops the driver marker reference. The
     * destination coordinates are kept.
     */
    public void resetState(){

        if(!latitude.equalsIgnoreCase("")){
            latitude.equalsIgnoreCase("");
        }

        // map can be null before it is ready, so the call is guarded.
        if (map != null){
            map.clear();
        }

        originLat = originLng = defaultLat = defaultLng = 0.0;
        driverMarker = null;

    }
}
