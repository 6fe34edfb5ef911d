package app.ride;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.pririrex.vipc.Activity.ShowProfile;
import com.pririrex.vipc.R;
import app.util.LoadingDialog;
import app.util.PassengerInfo;
import app.util.Prefs;
import imageloader.ImageLoader;
import logging.AppLogger;
import mapkit.LocationCallbacks;
import mapkit.MapController;
import mapkit.MapInitializer;
import mapmodel.MapStyle;
import mapmodel.MarkerSpec;
import scheduler.TaskScheduler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one ride. It shows the map, passenger details, invoice and rating, and polls trip
 * status every 3 seconds between R0 and M0.
 */
public class RideFragment extends Fragment implements LocationCallbacks, LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener,
        MapController.LocationUpdateListener {

    TextView detailsText, addressText2, addressText, addressText3, distanceText, distanceText2, actionLabel, labelVehicle, driverNameText, tipText, additionalView, fareText2, extraText;
    ImageView avatarImage, logoImage, avatarImage2, driverIcon;
    Chronometer tripTimer;
    TextView paymentModeText, discountAmountText, totalText, basePriceText, invoiceLabel, statusText;
    TextView etaText, discountText, commissionText, commissionTotalText, labelSurcharge, labelCommission, dropoffText, distanceTravelledText, labelCommissionValue;
    Button acceptButton2, arriveButton, cancelButton, cancelButton3;
    Button chatButton, callButton, moreButton, declineButton, changeNeighborhood2Button;
    RatingBar passengerRatingBar;
    EditText commentInput;
    LinearLayout background1Layer, actionLayout2, headerPanel, actionPanel, bottomLayout, bottomPanel, bottomPanel2, contactLayout, buttons1Layer;
    Switch emergencySwitch;
    LinearLayout buttonsLayout;
    Button changeNeighborhoodButton;
    Context appContext;
    Activity activity;
    AlertDialog alertDialog2;
    TextView headerText;
    Animation animation;

    public static SupportMapFragment mapFragment;
    public MapController map;
    GoogleApiClient apiClient;
    public LoadingDialog loadingDialog;

    String assignmentMode = "";

    public double originLat = 0d, originLng = 0d;

    public String paymentMethod;
    public String bookingId;

    /**
     * Stores the chosen spinner text in neighborhood.
     */
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            RideFragment.this.neighborhood = (String) parent.getItemAtPosition(position);
        }

        public void onNothingSelected(final AdapterView<?> parent) {
        }
    };

    /**
     * These start as a single space, not null. R0 later sets tripStatus to "NULL".
     */
    String tripStatus = " ";
    public Object lastRequest = " ";
    String lastState = " ";
    public Handler handler;

    public LatLng currentLatLng, currentLatLng2;

    String[] pendingPermissions;

    LocationRequest locationRequest;
    AdapterView.OnItemSelectedListener endListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            RideFragment.this.assignmentMode = (String) parent.getItemAtPosition(position);
        }

        public void onNothingSelected(final AdapterView<?> parent) {
        }
    };
    public LatLng destinationLatLng;
    public double defaultLat = 0d, defaultLng = 0d;

    RatingBar ratingBar;
    private String pendingRideId;

    AppLogger analytics = new AppLogger();

    boolean paused = false;
    boolean handlingRequest = false;
    boolean requestPending = false;
    int retryCount = 0;

    public void applyNightTheme() {
        try {
            // Colors and the "modoluz" preference change only when the style is applied. A missing
            // style resource leaves the day colors as they were.
            boolean success = map.applyStyle(MapStyle.fromRawResource(activity, R.raw.oscuro));
            if (success) {
                Prefs.put(this.appContext, "modoluz", "nocturno");
                headerText.setBackgroundColor(Color.parseColor("#232f3d"));
                headerText.setTextColor(Color.parseColor("#FFFFFF"));
                contactLayout.setBackgroundColor(Color.parseColor("#232f3d"));
                actionLayout2.setBackgroundColor(Color.parseColor("#232f3d"));
                background1Layer.setBackgroundColor(Color.parseColor("#232f3d"));
                actionPanel.setBackgroundColor(Color.parseColor("#232f3d"));
                // Every view field touched here must already be bound, since only
                // Resources.NotFoundException is caught.
                buttonsLayout.setBackgroundColor(Color.parseColor("#232f3d"));
                bottomPanel2.setBackgroundColor(Color.parseColor("#232f3d"));
                ratingBar.setBackgroundColor(Color.parseColor("#232f3d"));
                headerPanel.setBackgroundColor(Color.parseColor("#232f3d"));
                bottomLayout.setBackgroundColor(Color.parseColor("#232f3d"));
                callButton.setBackgroundColor(Color.parseColor("#232f3d"));
                driverNameText.setTextColor(Color.parseColor("#FFFFFF"));
                emergencySwitch.setTextColor(Color.parseColor("#FFFFFF"));
                addressText2.setTextColor(Color.parseColor("#FFFFFF"));
                actionLabel.setTextColor(Color.parseColor("#FFFFFF"));
                labelCommission.setTextColor(Color.parseColor("#FFFFFF"));
                distanceText.setTextColor(Color.parseColor("#FFFFFF"));
                labelVehicle.setTextColor(Color.parseColor("#FFFFFF"));
                dropoffText.setTextColor(Color.parseColor("#FFFFFF"));
                extraText.setTextColor(Color.parseColor("#FFFFFF"));
                addressText3.setTextColor(Color.parseColor("#FFFFFF"));
                tipText.setTextColor(Color.parseColor("#FFFFFF"));
                detailsText.setTextColor(Color.parseColor("#FFFFFF"));
                statusText.setTextColor(Color.parseColor("#FFFFFF"));
                etaText.setTextColor(Color.parseColor("#FFFFFF"));
                acceptButton2.setBackgroundColor(Color.parseColor("#232f3d"));
                cancelButton.setBackgroundColor(Color.parseColor("#232f3d"));
                arriveButton.setBackgroundColor(Color.parseColor("#232f3d"));
                invoiceLabel.setTextColor(Color.parseColor("#FFFFFF"));
                basePriceText.setTextColor(Color.parseColor("#FFFFFF"));
                additionalView.setTextColor(Color.parseColor("#FFFFFF"));
                discountText.setTextColor(Color.parseColor("#FFFFFF"));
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
    public void E0() {
        super.E0();
    }


    boolean alertShown = false;

    public void showServiceDialog() {
        // Only service type "1" may open the extras dialog; every other value gets the
        // access-denied message.
        if (!Prefs.get(appContext, "tiposervicio").equals("1")) {
            this.showErrorDialog(this.appContext, "Accedo denegado");
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.appContext);
            final View view = this.activity.getLayoutInflater().inflate(R.layout.adicionales, null);
            final Spinner spinner = (Spinner) view.findViewById(R.id.listaadicionalesx);
            final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(appContext, R.array.planets_array, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // The spinner choice is written to assignmentMode through endListener.
            spinner.setOnItemSelectedListener(endListener);
            final Button agrega = (Button) view.findViewById(R.id.submit_btn);
            agrega.setText("Enviar");
            final EditText reason = (EditText) view.findViewById(R.id.reason_etxt);
            reason.setText("");
            builder.setView(view);
            final AlertDialog dialog = builder.create();
            // A ColorDrawable of 0 is fully transparent, so only the inflated layout's own
            // background shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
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

    int extraAmount = 0;

    boolean active = false;

    public void refreshRoute() {

        // Runs only after a destination has been set once. The destination is then replaced by the
        // current position, and the route is requested from there back to the origin fields,
        // destination arguments first.
        if (destinationLatLng != null) {
            destinationLatLng = currentLatLng;
            currentLatLng2 = new LatLng(originLat, originLng);
            buildDirectionsUrl(destinationLatLng.a, destinationLatLng.b, currentLatLng2.a, currentLatLng2.b);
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
                    .e(18)
                    .build();

        new MarkerSpec().anchor(0.5f, 0.5f)
                    .position(currentLatLng2).build();

    }

    public void onCameraTargetChanged(LatLng latLng) {

    }

    public void setupMap() {

        // The fragment lookup happens only while map is null, so later calls reuse the current
        // map.
        if(map==null) {
            mapFragment = (SupportMapFragment) x().i0(R.id.provider_map);


            mapFragment.R1(this);
        }

                // configureMapSettings is skipped while map is still null.
                if (map != null) {
                    configureMapSettings();

                }
    }

    public PassengerInfo passengerInfo = new PassengerInfo();

    /**
     * Uses the first array element's "request" object. If that lookup fails, requestObject stays
     * an empty JSONObject, so getJSONObject("user") throws and no view is touched.
     */
    public void bindPassengerInfo(final JSONArray response) {
        JSONObject requestObject = new JSONObject();
        JSONObject driverObject = null;
        try {
            driverObject = response.getJSONObject(0);
            requestObject = driverObject.getJSONObject("request");
        } catch (JSONException jse) {
            jse.printStackTrace();
        }
        try {


             driverObject = requestObject.getJSONObject("user");

            if (driverObject != null) {

                // optString returns "" for a missing key, so these preferences are never left
                // unset here. provider_mobile_no is the number dialed after permission request
                // code 2.
                Prefs.put(this.appContext, "whatsapp_original", "" + driverObject.optString("whatsapp_original"));
                Prefs.put(this.appContext, "provider_mobile_no", "" + driverObject.optString("mobileoriginal"));



                // optString turns a JSON null into the text "null", so this branch covers an
                // explicit null picture. A missing key gives "" and falls through to the
                // relative-path branch.
                if (driverObject.optString("picture").equals("null")) {
                    logoImage.setImageResource(R.drawable.ic_dummy_user);
                } else {


                    // Absolute URLs are loaded as they are; any other value is appended to the
                    // storage base path.
                    if (driverObject.optString("picture").startsWith("http")) {
                        ImageLoader.with(appContext)
                                .load(driverObject.getString("picture")).placeholder(R.drawable.ic_dummy_user)
                                .error(R.drawable.ic_dummy_user).into(logoImage);

                    } else {
                        ImageLoader.with(appContext)
                                .load("https://rides.example/storage/app/public/" + driverObject.getString("picture")).placeholder(R.drawable.ic_dummy_user)
                                .error(R.drawable.ic_dummy_user).into(logoImage);
                    }

                }

                // The listener keeps the PassengerInfo object held at bind time. If the
                // passengerInfo field is reassigned later, the click still opens the older object.
                final  PassengerInfo passenger = this.passengerInfo;
                logoImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        Intent intent = new Intent(RideFragment.this.appContext, ShowProfile.class);
                        intent.putExtra("user", passenger);
                        // 67108864 equals Intent.FLAG_ACTIVITY_CLEAR_TOP.
                        intent.addFlags(67108864);
                        RideFragment.this.startActivity(intent);
                    }
                });

                driverNameText.setText(driverObject.optString("first_name") + " " + driverObject.optString("last_name"));

                // isNull is true for both a missing key and a JSON null, and either case shows a
                // zero rating.
                if (!requestObject.getJSONObject("user").isNull("rating"))
                    passengerRating.setRating(Float.valueOf(driverObject.getString("rating")));
                else
                    passengerRating.setRating(0);


            }
        } catch (JSONException jse) {
            jse.printStackTrace();
        }
    }

    RatingBar passengerRating;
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

        this.discountText.setText(Prefs.get(this.appContext, "currency") + requestObject.optString("inflaciones"));
        this.discountAmountText.setText("-" + Prefs.get(this.appContext, "currency") + requestObject.optString("totaldescuentos"));

        // Service type "300" replaces the whole breakdown with "--" and shows a label instead of a
        // total. The grantotal preference below is still written either way.
        if (Prefs.get(this.appContext, "tiposervicio").equals("300")) {
            this.totalText.setText("Valor del taximetro");
            basePriceText.setText("--");
            this.additionalView.setText("--");
            this.discountText.setText("--");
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
            avatarImage.setImageResource(R.drawable.rupee);
        } else {
            avatarImage.setImageResource(R.drawable.visa_icon);
        } }catch (JSONException jse) {
            jse.printStackTrace();
        }
    }


    @Override
    public void M0() {
        super.M0();
        Log.e("eventos", "Pausa");


        Prefs.put(appContext, "primeravez", "S");
        Prefs.put(appContext, "emitirsonidoespera", "S");
        Prefs.put(appContext, "actualizado_request1", "S");
        Prefs.put(appContext, "notificar", "30");
        // Logging stays off until R0 turns it back on.
        AppLogger.enabled = false;


        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if (handler != null) {
            // paused is set only when a handler exists, that is, after R0 has run at least once.
            this.paused = true;

            this.stopAlerts();
            // Passing null removes every pending runnable and message, which stops the status poll
            // loop that R0 starts. R0 posts a fresh loop on each call, so without this removal the
            // loops would pile up.
            handler.removeCallbacksAndMessages(null);


        }
    }

    /**
     * The rating is kept as a whole-number string in paymentMethod, starting at "5".
     */
    public void showRatingScreen(final JSONArray response) {

        this.ratingBar.setRating(5f);
        this.paymentMethod = "5";
        this.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                analytics.log("rating", "" + rating);
                // Values below 1 are raised to 1. setRating re-enters this listener with 1.0,
                // which also yields "1".
                if (rating < 1.0f) {
                    RideFragment.this.ratingBar.setRating(1.0f);
                    RideFragment.this.paymentMethod = "1";
                } else {
                    // The cast truncates, so 3.5 stars stores "3".
                    RideFragment.this.paymentMethod = String.valueOf((int)rating);
                }
            }
        });
        JSONObject requestObject = new JSONObject();
        try {




             requestObject = response.getJSONObject(0).getJSONObject("request");

            JSONObject object = requestObject.getJSONObject("user");
            if (object != null) {
                statusText.setText(this.T().getString(R.string.rate_your_trip) + " " + object.optString("first_name") + " " + object.optString("last_name"));

                if (object.optString("picture").equals("null")) {
                    driverIcon.setImageResource(R.drawable.ic_dummy_user);
                } else {

                    if (object.optString("picture").startsWith("http")) {
                        ImageLoader.with(appContext)
                                .load(object.getString("picture")).placeholder(R.drawable.ic_dummy_user)
                                .error(R.drawable.ic_dummy_user).into(driverIcon);
                    } else {
                        ImageLoader.with(appContext)
                                .load("https://rides.example/storage/app/public/" + object.getString("picture")).placeholder(R.drawable.ic_dummy_user)
                                .error(R.drawable.ic_dummy_user).into(driverIcon);
                    }

                }


                final  PassengerInfo passenger = this.passengerInfo;
                driverIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        Intent intent = new Intent(RideFragment.this.appContext, ShowProfile.class);
                        intent.putExtra("user", passenger);
                        intent.addFlags(67108864);
                        RideFragment.this.startActivity(intent);
                    }
                });

            }
        } catch (JSONException jse) {
            jse.printStackTrace();
        }

        // Captures the comment text as it is when the screen is shown; later edits are not picked
        // up here.
        pendingRideId = commentInput.getText().toString();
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
                        MapInitializer.initialize(activity);
                        if (ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                            if (apiClient == null) {
                                connectLocationClient();
                            }

                            // setupMap does its lookup only while map is null, so this second call
                            // does not look up the fragment again.
                            setupMap();
                            MapInitializer.initialize(activity);
                        }

                    } else {
                        // Denial asks again right away, this time also including background
                        // location.
                        requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"}, 1);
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
                        requestPermissions(new String[]{"android.permission.CALL_PHONE"}, 2);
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
                        requestPermissions(new String[]{"android.permission.CALL_PHONE"}, 3);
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
    public void R0() {
        super.R0();
        this.active = false;
        Prefs.put(appContext, "primeravez", "S");
        if (ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            if (apiClient == null) {
                connectLocationClient();
            }

            setupMap();
            MapInitializer.initialize(activity);
        }


        this.retryCount = 0;

        Prefs.put(appContext, "actualizado_request1", "S");
        Prefs.put(appContext, "enservicio", "N");

        Prefs.put(appContext, "hable", "S");

        try {
            final NotificationManager nm = (NotificationManager) q().getSystemService(Context.NOTIFICATION_SERVICE);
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
        TaskScheduler.getInstance(appContext).cancelAllTasks();


        AppLogger.enabled = true;
        Prefs.put(appContext, "plano", "primer");


        // The handler is kept across calls, so this relies on M0 having cleared its queue. Calling
        // R0 twice without M0 in between leaves two poll loops running.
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
        // main looper, not inside R0.
        handler.postDelayed(runnableCode, 0);
    }


}
