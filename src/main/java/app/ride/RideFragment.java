package app.ride;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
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
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.pririrex.vipc.Activity.ShowProfile;
import com.pririrex.vipc.R;
import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.LoadingDialog;
import app.util.PassengerInfo;
import app.util.Prefs;
import app.util.SessionManager;
import logging.AppLogger;

// Map screen fragment that shows incoming ride requests, confirmation dialogs and the location setup.
public class RideFragment extends Fragment implements j5.e_2, com.google.android.gms.location.q_2, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener, j5.c_2.a_2 {
    public static String TAG = "Map";
    public static SupportMapFragment mapFragment;
    Button cancelButton;
    TextView commissionText;
    TextView countdownText;
    LinearLayout alertLayout;
    TextView labelCommission;
    public String bookingId;
    DrawerLayout drawerLayout;
    TextView distanceText;
    Button chatButton;
    EditText commentInput;
    TextView driverNameText;
    LinearLayout bottomLayout;
    LinearLayout infoLayout;
    TextView plateText;
    Button cancelButton2;
    TextView totalText;
    ImageView driverIcon;
    TextView etaText;
    Button acceptButton2;
    TextView extraText;
    TextView waitTimeText;
    Button moreButton;
    private String rideStatus;
    TextView statusText;
    Button acceptButton;
    public String paymentMethod;
    RatingBar passengerRatingBar;
    TextView fareText;
    Button declineButton;
    LinearLayout contactLayout;
    RatingBar driverRatingBar;
    TextView basePriceText;
    Button callButton3;
    LinearLayout headerPanel;
    RatingBar driverRating;
    TextView discountText;
    Button arriveButton;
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
    Button extraActionButton;
    ImageView profileImage;
    TextView addressText;
    Button additionalButton;
    ImageView badgeImage;
    TextView addressText2;
    Button addStopButton;
    ImageView markerImage;
    Button callButton;
    TextView scheduleText;
    Chronometer tripTimer;
    ImageView mapPinImage;
    Button callButton2;
    TextView serviceTypeText;
    Button callPassengerButton;
    ImageView logoImage;
    Button callDriverButton;
    Context appContext;
    ImageView iconImage;
    Button changeNeighborhood1Button;
    ImageView avatarImage;
    Button changeNeighborhood2Button;
    private String timeLeft;
    ImageView secondAvatarImage;
    Intent trackingIntent;
    CountDownTimer countDownTimer;
    ImageView thirdAvatarImage;
    Intent homeIntent;
    Vibrator vibrator;
    Button barriosButtonAlt;
    ImageView fourthAvatarImage;
    Animation animation;
    View rootView;
    ImageView driverImage;
    Animation blinkAnimation;
    TextView cityText;
    public ImageView compassImage;
    Boolean foregroundState;
    private ImageView callImage;
    public LatLng currentLatLng;
    public LatLng destinationLatLng;
    l5.l_2 driverMarker;
    TextView paymentModeText;
    l5.l_2 destinationMarker;
    TextView tripTypeText;
    public LoadingDialog loadingDialog;
    l5.q_2 routeLine;
    public JSONArray stopsArray;
    LinearLayout buttonsLayout;
    String rideState;
    Switch emergencySwitch;
    LinearLayout bottomPanel;
    String[] sitesList;
    String paymentNote;
    LinearLayout profileCard;
    Button acceptButton3;
    public String destinationId;
    String paymentMode;
    LinearLayout panelContent;
    TextView invoiceLabel;
    String bonus;
    LinearLayout setDestinationLayout;
    TextView actionLabel;
    String destinationAddress;
    LinearLayout loadingLayout;
    TextView additionalsTotalText;
    public LatLng originLatLng;
    LinearLayout mainLayout;
    TextView commissionTotalText;
    GoogleApiClient apiClient;
    TextView labelSurcharge;
    LocationRequest locationRequest;
    public j5.c_2 map;
    TextView contentText;
    TextView distanceTravelledText;
    TextView batteryInfoText;
    MediaPlayer mediaPlayer;
    Button cancelButton3;
    TextView messageView;
    ImageView routeToggleButton;
    public String authToken;
    Button cancelRideButton;
    LinearLayout scheduleLayout;
    int extraAmount;
    TextView speechText;
    Activity activity;
    long chronoOffset;
    TextView elapsedTimeText;
    public String destinationName;
    Button batteryButton;
    LinearLayout vehicleLayout;
    public String destinationAddress2;
    AlertDialog alertDialog;
    TextToSpeech textToSpeech;
    Button muteButton;
    AlertDialog alertDialog2;
    TextView labelVehicle;
    AudioManager.OnAudioFocusChangeListener audioFocusListener;
    AlertDialog barriosDialog;
    TextView dropoffText;
    Button callButton4;
    public LoadingDialog progressDialog;
    TextView addressText3;
    AudioManager audioManager;
    AlertDialog activeDialog;
    TextView tipText;
    TextView detailsText;
    public boolean isActive = true;
    String defaultNote = " ";
    l5.p_2 routeLineOptions = null;
    int retryCount = 0;
    String statusNote = " ";
    boolean active = false;
    String assignmentMode = "";
    Boolean requestPending = Boolean.FALSE;
    String latitude = "";
    String longitude = "";
    boolean autoRefresh = true;
    String lastMessage = "";
    public double originLat = 0.0;
    public double originLng = 0.0;
    public double destLat = 0.0;
    public double destLng = 0.0;
    public double latitudeShift = 0.0;
    boolean isRouting = false;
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
     * The selected text goes into assignmentMode, which starts as "".
     */
    AdapterView.OnItemSelectedListener endListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            assignmentMode = (String) parent.getItemAtPosition(pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    String neighborhood = "";
    public Object lastRequest = " ";
    boolean fromPush = false;
    String requestId = " ";
    int markerCount = 0;
    boolean routeRequested = false;
    public double currentLat = 0.0;
    public double currentLng = 0.0;
    boolean handlingRequest = false;
    public PassengerInfo passengerInfo = new PassengerInfo();
    AppLogger analytics = new AppLogger();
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

        // counts down the seconds left to respond to the request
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
            JSONObject jsonObject1 = object.getJSONObject("user");
            if (jsonObject1 != null) {
                destinationId = jsonObject1.optString("id");

                // optString gives the text "null" for a JSON null, which shows the placeholder. A
                // value starting with "http" is loaded as is. Any other value is treated as a path
                // under the storage base URL.
                if (!jsonObject1.optString("picture").equals("null")) {
                    if (jsonObject1.optString("picture").startsWith("http")) {
                        t8.t_2.p(appContext)
                                .k(jsonObject1.getString("picture"))
                                .g(R.drawable.ic_dummy_user)
                                .b(R.drawable.ic_dummy_user)
                                .d(profileImage);
                    } else {
                        t8.t_2.p(appContext)
                                .k("https://rides.example/storage/app/public/" + jsonObject1.getString("picture"))
                                .g(R.drawable.ic_dummy_user)
                                .b(R.drawable.ic_dummy_user)
                                .d(profileImage);
                    }

                } else {
                    profileImage.setImageResource(R.drawable.ic_dummy_user);
                }

                // The listener keeps the PassengerInfo object that passengerInfo points to at this
                // moment. Assigning a new object to passengerInfo later does not change what the
                // profile screen receives.
                PassengerInfo ta = passengerInfo;
                profileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(appContext, ShowProfile.class);
                        intent.putExtra("user", ta);

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(intent);
                    }
                });

                labelCommission.setText(jsonObject1.optString("first_name") + " " + jsonObject1.optString("last_name"));

                // latitude and longitude start as "", and parseDouble throws on that. Until they
                // are set, the catch leaves distanceText unchanged. "%.1f" rounds to one decimal,
                // for example 3.46 becomes "3.5". It uses the default locale, so the separator may
                // show as a comma.
                try {
                    Log.e("distance1", latitude + " : " + longitude + " : " + object.optString("s_latitude") + " : " + object.optString("s_longitude"));
                    String distance2 = String.format("%.1f", distanceKm(Double.parseDouble(latitude), Double.parseDouble(longitude), Double.parseDouble(object.optString("s_latitude")), Double.parseDouble(object.optString("s_longitude"))));
                    Log.e("distance2", distance2);
                    distanceText.setText(distance2 + " km");
                } catch (Exception e) {


                }
                // getString never returns null. A missing "rating" throws JSONException, which is
                // caught here, and the bar keeps its previous value.
                try {
                    if (object.getJSONObject("user").getString("rating") != null)
                        passengerRatingBar.setRating(Float.valueOf(jsonObject1.getString("rating")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // These trip fields are set elsewhere in this fragment before the panel is shown. They are
        // copied to the views as they are.
        labelVehicle.setText(destinationName);
        dropoffText.setText("Destino: " + destinationAddress2);
        addressText3.setText("Paga en: " + paymentMode);
        tipText.setText("Propina: $" + bonus);
        extraText.setText(destinationAddress);
        detailsText.setText(paymentNote.trim());
        // Any exception here stops the remaining visibility updates, and each view keeps its
        // earlier visibility. The details show only when the trimmed note is non-empty and not the
        // text "null". The tip is hidden only when bonus is exactly "0" after trimming.
        try {
            if (destinationAddress.length() == 0)
                extraText.setVisibility(View.GONE);
            if (paymentNote.trim().length() > 0 && !paymentNote.equals("null")) {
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
        map.j(false);
        map.f().b(false);
        map.h(true);
        map.f().a(false);
        map.f().c(false);
        map.f().d(false);
        map.k(this);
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
                            processStatus(defaultNote, requestId);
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
        String direa;
        if (Prefs.get(appContext, "elmodo").equals("A")) {
            message = "¿Está seguro(a) de registrar un servicio intermedio en " + Prefs.get(appContext, "lugar2") + "?";
            direa = "Confirmación del barrio o lugar servicio intermedio.";
        } else {
            direa = "Confirmación del barrio o lugar de finalización del servicio.";
        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            AlertDialog alert;
            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            String aText = message;
            builder.setMessage(aText)
                    .setTitle(direa)
                    .setCancelable(true)
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton("Si, correcto", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Prefs.put(appContext, "muestre", "N");
                            processStatus(defaultNote, requestId);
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
        if (androidx.core.content.a_2.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(q(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            new AlertDialog.Builder(appContext).setTitle("Location Permission Needed")
                    .setMessage("This app needs the Location permission, please accept to use location functionality")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //Prompt the user once explanation has been shown
                            ActivityCompat.requestPermissions(
                                    q(),
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                    1);
                        }
                    })
                    .create()
                    .show();


        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(q(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 1);

        }
    }

    /**
     * Builds and connects the location client, then checks the device location settings against a
     * location request and asks the user to change them when needed.
     */
    private void setupLocationClient() {

        apiClient = new GoogleApiClient.Builder(q())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnectionSuspended(int i) {
                        apiClient.d();
                    }

                    @Override
                    public void onConnected(Bundle bundle) {


                    }

                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(u4.b_2 connectionResult) {
                        // an error has occurred
                        analytics.log("Location error", "Location error " + connectionResult.d());
                    }
                })
                .build();

        // connect the client
        apiClient.d();

        // create the location request
        LocationRequest request = LocationRequest.create();
        request.s(100);
        request.r(30000);
        request.q(5000);

        // build the settings request using the location request
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(request);
        builder.c(true);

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
                                    status.startResolutionForResult(q(), 1450);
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

}
