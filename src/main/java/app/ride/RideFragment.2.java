package app.ride;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.model.LatLng;
import com.pririrex.vipc.R;
import maps.LocationCallbacks;
import maps.MapController;
import app.util.Prefs;

/**
 * Driver ride screen. It binds the map-screen widgets, sends ONLINE or OFFLINE status from the
 * switch, walks the user through background-location permission, and requires a double BACK press
 * to exit.
 */
public class RideFragment extends Fragment implements LocationCallbacks, com.google.android.gms.location.q_2,
        com.google.android.gms.common.api.e_2.b_2, com.google.android.gms.common.api.e_2.c_2, View.OnClickListener,
        MapController.LocationUpdateListener {
    Context appContext;
    Activity activity;
    public MapController map;
    ImageView driverImage, avatarImage2, badgeImage, avatarImage3, profileImage, mapPinImage, logoImage, call3Image;
    ImageView arrivedIcon, iconImage, markerImage, avatarImage, driverIcon;
    public ImageView avatarImage4;
    private ImageView compassImage;
    TextView additionalView, addressText3, tipText, detailsText;
    TextView addressText2, statusText;
    TextView waitTimeText;
    TextView countdownText;
    TextView labelVehicle, dropoffText, extraText, totalText;
    TextView discountAmountText, commissionTotalText;
    TextView addressText;
    TextView commissionText, fareText, messageView, discountText;
    TextView fareText2, scheduleText, additionalsTotalText, basePriceText, paymentModeText, invoiceLabel;
    TextView labelCommission, labelCommissionValue;
    TextView etaText, etaText2;
    TextView serviceTypeText, actionLabel;
    TextView plateText, driverNameText;
    TextView distanceTravelledText, from2Text, distanceText, distanceText2;
    TextView batteryInfoText, labelSurcharge, headerText;
    Button addStopButton, actionButton, batteryButton, cancelRideButton, moreButton, callButton, changeNeighborhood2Button, cancelButton, declineButton, acceptButton, cancelButton2;
    Button configButton, extraActionButton, goOfflineButton, cancelButton3, acceptButton3, arriveButton, barriosButtonAlt, callButton2;
    Button listPositionButton, acceptButton2, changeNeighborhood1Button;
    Button additionalButton, callDriverButton, callButton3;
    AlertDialog alertDialog2;
    RatingBar passengerRatingBar, driverRatingBar, passengerRating, ratingBar;
    LinearLayout actionPanel, bottomPanel2, background1Layer, buttons1Layer, bottomLayout;
    LinearLayout bottomPanel;
    LinearLayout headerPanel;
    LinearLayout acceptRejectNowLayer, acceptRejectLaterLayer, infoLayout, buttonsLayout, contactLayout, alertLayout;
    Animation blinkAnimation, animation;
    LinearLayout actionLayout, actionLayout2;
    Switch emergencySwitch;
    EditText commentInput;
    DrawerLayout drawerLayout;
    int attemptCount;
    /**
     * A single space counts as "no pending status" in the switch listener, exactly like an empty
     * string or "RATE".
     */
    String defaultNote = " ";
    boolean autoRefresh = true;
    boolean exitPending = false;
    public LatLng destinationLatLng;
    String assignmentMode = "";
    /**
     * Sent unchanged with every status change from the switch.
     */
    String requestId = " ";
    public String destinationId;

    /**
     * Binds every widget and listener from the inflated layout. activity and appContext must
     * already be set, because they are used directly and calls on them would throw if null. Each
     * id must exist in the layout, or the later setOnClickListener and getProgressDrawable calls
     * throw.
     */
    private void bindViews(View view) {
        driverImage = view.findViewById(R.id.menuIcon);
        avatarImage2 = view.findViewById(R.id.imgCurrentLoc);
        // The drawer lives in the activity layout, not in this fragment's view, so it is looked up
        // through activity.
        drawerLayout = activity.findViewById(R.id.drawer_layout);
        alertLayout = view.findViewById(R.id.ll_01_mapLayer);
        buttons1Layer = view.findViewById(R.id.botones1); // linear layout que contiene los botones principales
        background1Layer = view.findViewById(R.id.fondo1);
        actionPanel = view.findViewById(R.id.fondo2);
        bottomPanel2 = view.findViewById(R.id.trazabilidad);
        bottomLayout = view.findViewById(R.id.bloquerecibo); // linear layout del recibo
        Log.e("sonido", "El valor para sonido es: " + Prefs.get(appContext, "sonido2"));

        // el switch envía el estado ONLINE/OFFLINE, o el estado pendiente si lo hay
        emergencySwitch = view.findViewById(R.id.switch_theme1);
        // With no map attached, toggling the switch sends nothing. A blank, single-space or "RATE"
        // value in defaultNote means no pending status, so ONLINE or OFFLINE is sent. Any other
        // value is sent instead of the switch state, in both directions.
        emergencySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (map != null) {
                    if (isChecked) {
                        if (defaultNote.equals("") || defaultNote.equals(" ") || defaultNote.equals("RATE")) {
                            processStatus("ONLINE", requestId);
                            // Returning here matters less than it looks. The second block does
                            // nothing when the switch is checked, so only one status is ever sent
                            // per toggle.
                            return;
                        } else {
                            processStatus(defaultNote, requestId);
                        }
                    }
                }
                if (map != null) {
                    if (isChecked) {
                    } else {
                        if (defaultNote.equals("") || defaultNote.equals(" ") || defaultNote.equals("RATE")) {
                            processStatus("OFFLINE", requestId);
                        } else {
                            processStatus(defaultNote, requestId);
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
                                    if (Build.VERSION.SDK_INT <= 29) {
                                        requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"}, 1);
                                        return;
                                    }
                                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    // A "package" URI with this app's package name opens its own
                                    // details page in system settings.
                                    intent.setData(Uri.fromParts("package", getActivity().getPackageName(), (String) null));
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
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), (String) null));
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
        cancelRideButton = view.findViewById(R.id.devuelta);

        moreButton = view.findViewById(R.id.btn_rate_submit);
        callButton = view.findViewById(R.id.btn_confirm_payment);
        cancelButton = view.findViewById(R.id.btn_02_accept);
        declineButton = view.findViewById(R.id.reiniciarapp);
        acceptButton2 = view.findViewById(R.id.btn_02_reject);
        cancelButton2 = view.findViewById(R.id.btn_cancel_ride);
        changeNeighborhood1Button = view.findViewById(R.id.cambiarbarrio1);
        changeNeighborhood2Button = view.findViewById(R.id.cambiarbarrio2);

        extraActionButton = view.findViewById(R.id.cronometro);
        goOfflineButton = view.findViewById(R.id.btn_go_offline);
        cancelButton3 = view.findViewById(R.id.serv1);
        acceptButton3 = view.findViewById(R.id.actualizar);
        arriveButton = view.findViewById(R.id.serv2);
        barriosButtonAlt = view.findViewById(R.id.serv3);
        callButton2 = view.findViewById(R.id.serv4);
        listPositionButton = view.findViewById(R.id.serv5);

        acceptButton = view.findViewById(R.id.videosactivar);
        acceptRejectNowLayer = view.findViewById(R.id.ll_01_contentLayer_accept_or_reject_now);
        acceptRejectLaterLayer = view.findViewById(R.id.ll_02_contentLayer_accept_or_reject_later);
        infoLayout = view.findViewById(R.id.ll_03_contentLayer_service_flow); //lineal layou con acciones de servicio
        bottomPanel = view.findViewById(R.id.idespera);
        headerPanel = view.findViewById(R.id.ll_04_contentLayer_payment);
        buttonsLayout = view.findViewById(R.id.ll_05_contentLayer_feedback);
        contactLayout = view.findViewById(R.id.lnrGoOffline);
        badgeImage = view.findViewById(R.id.imgNavigationToSource);
        labelVehicle = view.findViewById(R.id.txtPickup);
        dropoffText = view.findViewById(R.id.txtDestino);
        extraText = view.findViewById(R.id.txtBarrio);
        addressText3 = view.findViewById(R.id.medioPago);
        tipText = view.findViewById(R.id.laPropina);
        detailsText = view.findViewById(R.id.detalles);

        etaText = view.findViewById(R.id.donderecoger);
        // Hidden until later code shows it.
        etaText.setVisibility(View.GONE);

        additionalsTotalText = view.findViewById(R.id.totaladicionales);

        waitTimeText = view.findViewById(R.id.tiempoespera);

        countdownText = view.findViewById(R.id.txt01Timer);
        profileImage = view.findViewById(R.id.img01User);
        labelCommission = view.findViewById(R.id.txt01UserName);
        distanceText = view.findViewById(R.id.cantidadServicios);

        headerText = view.findViewById(R.id.a1);
        // Placeholder text shown until the connection updates the header.
        headerText.setText("conectando al servicio vip...");
        scheduleText = view.findViewById(R.id.txtSchedule);
        passengerRatingBar = view.findViewById(R.id.rat01UserRating);

        avatarImage4 = view.findViewById(R.id.sos);
        compassImage = view.findViewById(R.id.sos3);

        additionalButton = view.findViewById(R.id.adicional);
        callDriverButton = view.findViewById(R.id.historial);
        callButton3 = view.findViewById(R.id.sugerirprecio);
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

        logoImage = view.findViewById(R.id.img03User);
        driverNameText = view.findViewById(R.id.txt03UserName);
        passengerRating = view.findViewById(R.id.rat03UserRating);
        LayerDrawable stars3 = (LayerDrawable) passengerRating.getProgressDrawable();
        stars3.getDrawable(0).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        stars3.getDrawable(1).setColorFilter(Color.parseColor("#FFAB00"), PorterDuff.Mode.SRC_ATOP);
        stars3.getDrawable(2).setColorFilter(Color.parseColor("#FFAB00"), PorterDuff.Mode.SRC_ATOP);

        call3Image = view.findViewById(R.id.img03Call);

        arrivedIcon = view.findViewById(R.id.img03Status1);
        iconImage = view.findViewById(R.id.img03Status2);
        markerImage = view.findViewById(R.id.img03Status3);

        avatarImage3 = view.findViewById(R.id.imgwhatsapp);

        invoiceLabel = view.findViewById(R.id.invoice_txt);

        basePriceText = view.findViewById(R.id.txt04BasePrice);
        addressText = view.findViewById(R.id.txt04Distance);
        discountText = view.findViewById(R.id.txt04Distance1);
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

        addressText2 = view.findViewById(R.id.destination);

        statusText = view.findViewById(R.id.lblProviderName);
        avatarImage = view.findViewById(R.id.paymentTypeImg);

        actionLayout = view.findViewById(R.id.lnrErrorLayout);
        actionLayout2 = view.findViewById(R.id.destinationLayer);

        driverIcon = view.findViewById(R.id.img05User);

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
        avatarImage4.setOnClickListener(new DebouncedTapListener() {
            @Override
            public void onDoubleClick() {
                showServerMessage();
            }
        });
        callDriverButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showHistory(destinationId);
            }
        });
        // Same two-tap rule as the SOS icon, ending in the same server message.
        compassImage.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDoubleClick() {
               showServerMessage();
            }
        });

        cancelRideButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showChangeDialog();
            }
        });
        additionalButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showServiceDialog();
            }
        });

        // These layouts route clicks to this fragment's onClick(View), which tells them apart by
        // the view passed in.
        actionLayout2.setOnClickListener(this);
        acceptRejectNowLayer.setOnClickListener(this);
        infoLayout.setOnClickListener(this);
        headerPanel.setOnClickListener(this);
        buttonsLayout.setOnClickListener(this);
        contactLayout.setOnClickListener(this);
        actionLayout.setOnClickListener(this);
        // The lambda forwards to the same onClick(View) handler as the layouts above.
        avatarImage3.setOnClickListener(view -> onClick(view));

    }

    /**
     * Despite the name, this does not suppress repeats. It calls onDoubleClick only when two taps
     * land less than intervalMs apart. With taps at 1000, 1150 and 1300 ms, the second and third
     * each fire, because lastClickTime moves on every tap. elapsedRealtime is monotonic, so
     * wall-clock changes cannot trigger or block a fire.
     */
    public abstract static class DebouncedClickListener implements View.OnClickListener {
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
     * Same two-taps-within-200-ms rule as DebouncedClickListener. A single tap never reaches
     * onDoubleClick.
     */
    public abstract static class DebouncedTapListener implements View.OnClickListener {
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
}
