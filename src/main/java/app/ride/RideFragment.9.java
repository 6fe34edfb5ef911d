package app.ride;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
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
import com.pririrex.vipc.Activity.MainActivity;
import com.pririrex.vipc.Helper.XuberApplication;
import com.pririrex.vipc.R;
import app.offline.OfflineFragment;
import app.util.LoadingDialog;
import app.util.Prefs;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Driver map screen: follows location fixes, draws the driver and destination markers, and answers
 * an incoming trip through the history and cost dialogs.
 */
public class RideFragment extends Fragment implements OnMapReadyCallback, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener, j5.c_2.a_2 {

    private static final int REQUEST_TRIP_CANCEL = 1450;
    LinearLayout servicioLayout;
    Context appContext;
    CountDownTimer countDownTimer;
    Vibrator vibrator;
    private ImageView compassImage;
    public LatLng currentLatLng;
    Marker driverMarker;
    Marker destinationMarker;
    TextView statusText;
    public LoadingDialog loadingDialog;
    PolylineOptions locationClient;
    String[] pendingPermissions;
    String additionalText;
    LinearLayout confirmationPanel;
    public LatLng currentLatLng2;
    LinearLayout contactLayout;
    TextView additionalView;
    public GoogleMap map;
    MediaPlayer alertPlayer;
    ImageView driverImage;
    public String authToken;
    Button leaveButton;
    int requestMethod;
    Activity activity;
    public String destinationName;
    Polyline locationHelper = null;
    String tripStatus = " ";
    boolean isRouting = false;
    String latitude = "";
    String longitude = "";
    public double destLat = 0, destLng = 0;
    String rejectMessage = "Lo acepté por error";
    public String currentLatText = "";
    public String currentLngText = "";
    public double totalDistance = 0;
    AdapterView.OnItemSelectedListener distanceSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The adapter items must be Strings; any other type throws ClassCastException here.
            distanceMessage = (String) parent.getItemAtPosition(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    String requestId = " ";
    int retryCount = 0;
    int extraAmount = 0;
    int markerCount = 0;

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

        // The marker is built from the stored "lat"/"lon", not from this fix. Those keys are
        // overwritten with this fix only at the end of the method, so the marker shows the
        // previous fix. On the very first call, the seeding above makes the two equal.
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
            // The marker moves only when both its latitude and its longitude differ from the
            // stored values; a fix that changes just one coordinate leaves it where it is.
            if (driverMarker.getPosition().latitude != Double.parseDouble(Prefs.get(appContext, "lat"))
                    && driverMarker.getPosition().longitude != Double.parseDouble(Prefs.get(appContext, "lon"))) {
                driverMarker.setPosition(new LatLng(Double.parseDouble(Prefs.get(appContext, "lat")), Double.parseDouble(Prefs.get(appContext, "lon"))));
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

                destinationMarker = map.addMarker(new MarkerOptions().position(new LatLng(destLat, destLng)).title(distText + " - " + destinationName).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)));
                destinationMarker.showInfoWindow();

                LatLng latitud1 = new LatLng(Double.parseDouble(Prefs.get(appContext, "lat")), Double.parseDouble(Prefs.get(appContext, "lon")));
                LatLng latitud2 = new LatLng(destLat, destLng);

                List<PatternItem> patterns = Arrays.asList(
                        new Dot(), new Dash(20), new Gap(20),
                        new Dash(20));

                locationClient = new PolylineOptions();
                // The line is yellow in "nocturno" mode and black otherwise, 13 px wide in both
                // cases.
                locationClient = Prefs.get(appContext, "modoluznew").equals("nocturno") ? locationClient.add(latitud1, latitud2).width(13).color(Color.YELLOW) : locationClient.add(latitud1, latitud2).width(13).color(Color.BLACK);
                locationClient.pattern(patterns);

                if (locationHelper != null) {
                    locationHelper.remove();
                }
                locationHelper = map.addPolyline(locationClient);
            } catch (Exception e) {
                Log.e("errorr", e.getMessage());
                e.printStackTrace();
            }
        } else {
            if (destinationMarker != null) {
                destinationMarker.remove();
            }
            if (locationHelper != null) {
                locationHelper.remove();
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
                                contactLayout.setVisibility(View.VISIBLE);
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
                        contactLayout.setVisibility(View.VISIBLE);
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
        // A resultCode of 0 equals Activity.RESULT_CANCELED.
        if (requestCode == REQUEST_TRIP_CANCEL && resultCode == 0) {
            Toast.makeText(appContext, "Request Cancelled", Toast.LENGTH_SHORT).show();
        }
    }

    public void showHistory(String id_user) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext);
        LayoutInflater li = activity.getLayoutInflater();
        View df = li.inflate(R.layout.historial, null);
        Button btnAccept = df.findViewById(R.id.aceptar1);
        Button btnCancel = df.findViewById(R.id.rechazar1);
        btnAccept.setText("Aceptar");
        btnCancel.setText("Rechazar");
        final TextView contador = df.findViewById(R.id.tiempo);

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

        final TextView loadingView = df.findViewById(R.id.cargando);
        WebView wv = df.findViewById(R.id.webview);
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
        alertDialog.setView(df);
        AlertDialog dialog = alertDialog.create();

        final Handler handler = new Handler();
        // Refreshes the remaining answer time every second and closes the dialog when it runs out
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Starts at 0, so a missing or non-numeric contador_tiempo closes the dialog on
                // the first run.
                int contadorr = 0;
                Log.e("liset1", "ejecutandose");
                try {
                    // The dialog only reads contador_tiempo each second; it never decrements it.
                    contadorr = Integer.parseInt(Prefs.get(appContext, "contador_tiempo"));
                } catch (Exception e) {
                }
                if (contadorr <= 0) {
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
        View dd = li.inflate(R.layout.valor_diagolo, null);
        Button btnAccept = dd.findViewById(R.id.submit_btn);
        btnAccept.setText("Enviar");
        final EditText reasonText = dd.findViewById(R.id.reason_etxt);
        // Prefills the last positive amount; 0 or below shows an empty field.
        if (extraAmount > 0) {
            reasonText.setText("" + extraAmount);
        } else {
            reasonText.setText("");
        }
        alertDialog.setView(dd);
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
}
