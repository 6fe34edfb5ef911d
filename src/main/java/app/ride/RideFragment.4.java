package app.ride;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.pririrex.vipc.Activity.HistoryActivity;
import com.pririrex.vipc.Activity.ListaEspera;
import com.pririrex.vipc.Activity.MainActivity;
import com.pririrex.vipc.R;
import com.pririrex.vipc.Utilities.LocationTracking;
import com.pririrex.vipc.Utilities.Servicio;

import app.util.Prefs;
import app.util.SessionManager;
import maps.CameraUpdates;
import maps.LocationCallbacks;
import maps.MapController;

import org.json.JSONArray;

// Map fragment of the driver screen: view setup with its click wiring, the chronometer and
// reject dialogs, and navigation to the pickup or destination point.
public class RideFragment extends Fragment implements LocationCallbacks, com.google.android.gms.location.q_2,
        com.google.android.gms.common.api.e_2.b_2, com.google.android.gms.common.api.e_2.c_2, View.OnClickListener,
        MapController.LocationUpdateListener {
    Button batteryButton;
    LinearLayout acceptRejectLaterLayer;
    DrawerLayout drawerLayout;
    LinearLayout actionLayout;
    Button actionButton;
    Button cancelButton;
    Button acceptButton2;
    Button cancelButton2;
    Button callButton;
    Button goOfflineButton;
    Button moreButton;
    public Handler handler;
    Button resetButton;
    SessionManager networkMonitor;
    Button declineButton;
    Button muteButton;
    LinearLayout bottomPanel;
    Button callPassengerButton;
    Button changeNeighborhood1Button;
    Button changeNeighborhood2Button;
    ImageView call3Image;
    Button cancelButton3;
    Chronometer tripTimer;
    Button chatButton;
    Button barriosButtonAlt;
    Context appContext;
    Button callButton2;
    Button listPositionButton;
    Intent trackingIntent;
    CountDownTimer countDownTimer;
    ImageView avatarImage2;
    Intent homeIntent;
    Button chronometerButton;
    ImageView badgeImage;
    View rootView;
    public JSONArray stopsArray;
    String infoText;
    String[] permissions;
    LinearLayout bottomLayout;
    Button callButton3;
    TextView distanceText;
    TextView fareText;
    public MapController map;
    MediaPlayer alertPlayer;
    ImageView driverImage;
    public String authToken;
    Button acceptButton3;
    Activity activity;
    long chronoOffset;
    TextToSpeech speech;
    AlertDialog alertDialog2;
    Button addStopButton;
    /**
     * While true, B0 starts background location tracking when the fragment is torn down.
     */
    public boolean isActive = true;
    /**
     * A single space stands for having no trip state yet. goOffline treats it like an empty string
     * or RATE.
     */
    String defaultNote = " ";
    int drawerState = 0;
    /**
     * tripStatus is compared only against PICKEDUP here, and the initial space never matches.
     */
    String tripStatus = " ";
    Boolean isBusy = Boolean.FALSE;
    /**
     * These hold the coordinates as text. An empty string means no position, and the avatar tap
     * then does nothing.
     */
    String currentLatitudeText = "";
    String currentLongitudeText = "";
    /**
     * The coordinates stay at 0.0 until assigned and go straight into the geo URIs in
     * openNavigation.
     */
    public double originLat = 0.0d;
    public double destLat = 0.0d;
    public double originLng = 0.0d;
    public double destLng = 0.0d;
    public String currentAddress = "";
    boolean mapInitialized = false;
    /**
     * Each spinner listener stores the selected item's text. onNothingSelected leaves the previous
     * value in place.
     */
    AdapterView.OnItemSelectedListener assignmentSpinnerListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            RideFragment.this.assignmentMode = (String) parent.getItemAtPosition(position);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    AdapterView.OnItemSelectedListener distanceSpinnerListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            RideFragment.this.distanceMessage = (String) parent.getItemAtPosition(position);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    AdapterView.OnItemSelectedListener rejectSpinnerListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            RideFragment.this.rejectMessage = (String) parent.getItemAtPosition(position);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    String requestId = " ";
    int flags = 0;
    public double currentValue = 0.0d;
    /**
     * Reset to 0 by actionButton before each finishing status change.
     */
    int extraAmount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls. bindViews and every listener below
        // still run each time, replacing the earlier listeners.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_map, parent, false);
        }
        bindViews(this.rootView);
        if (this.activity == null) {
            this.activity = q();
        }
        // Both intents are rebuilt on every view creation. trackingIntent is the one B0 uses to
        // start the tracking service.
        this.trackingIntent = new Intent(q(), LocationTracking.class);
        this.homeIntent = new Intent(q(), Servicio.class);
        if (this.appContext == null) {
            this.appContext = y();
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
                    if (!RideFragment.this.defaultNote.equals("DROPPED") || !Prefs.get(RideFragment.this.appContext, "costoinicial").equals("0")) {
                        // "parada" is set to "S" only on the path that reaches processStatus.
                        Prefs.put(RideFragment.this.appContext, "parada", "S");
                        RideFragment rideFragment3 = RideFragment.this;
                        rideFragment3.processStatus(rideFragment3.defaultNote, RideFragment.this.requestId);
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
                if (!RideFragment.this.defaultNote.equals("DROPPED") || !Prefs.get(RideFragment.this.appContext, "costoinicial").equals("0")) {
                    RideFragment.this.extraAmount = 0;
                    Prefs.put(RideFragment.this.appContext, "costoinicial", "");
                    RideFragment rideFragment2 = RideFragment.this;
                    rideFragment2.processStatus(rideFragment2.defaultNote, RideFragment.this.requestId);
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
                RideFragment.this.isBusy = Boolean.FALSE;
                RideFragment.this.showChronometerDialog();
            }
        });
        this.callButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RideFragment.this.makeCall();
            }
        });
        this.changeNeighborhood2Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RideFragment.this.openBarriosListSecondary();
            }
        });
        this.callButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RideFragment rideFragment = RideFragment.this;
                rideFragment.processStatus(rideFragment.defaultNote, RideFragment.this.requestId);
            }
        });
        this.moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RideFragment rideFragment = RideFragment.this;
                rideFragment.processStatus(rideFragment.defaultNote, RideFragment.this.requestId);
            }
        });
        this.goOfflineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("estadomapa", "Estado del mapa: " + RideFragment.this.defaultNote);
                // Empty, a single space (the initial value) and RATE all count as having no active
                // trip, so ONLINE is sent. Any other state is resubmitted unchanged.
                if (RideFragment.this.defaultNote.equals("") || RideFragment.this.defaultNote.equals(" ") || RideFragment.this.defaultNote.equals("RATE")) {
                    RideFragment rideFragment = RideFragment.this;
                    rideFragment.processStatus("ONLINE", RideFragment.this.requestId);
                    return;
                }
                RideFragment rideFragment2 = RideFragment.this;
                rideFragment2.processStatus(rideFragment2.defaultNote, RideFragment.this.requestId);
            }
        });
        this.chatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Prefs.put(RideFragment.this.appContext, "pest1", "1");
                RideFragment.this.startActivity(new Intent(RideFragment.this.y(), HistoryActivity.class));
            }
        });
        this.cancelButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // ListaEspera opens only when "cod_ser" is non-empty. "ver" is "0" here and for
                // listPositionButton, and "1" for callButton2.
                if (!Prefs.get(RideFragment.this.appContext, "cod_ser").equals("")) {
                    Prefs.put(RideFragment.this.appContext, "ver", "0");
                    RideFragment.this.startActivity(new Intent(RideFragment.this.appContext, ListaEspera.class));
                }
            }
        });
        this.acceptButton3.setOnClickListener(new View.OnClickListener() {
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
        this.barriosButtonAlt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FragmentTransaction transaction = MainActivity.fragmentManager.p();
                transaction.r(R.id.content, new MessagesFragment());
                transaction.j();
            }
        });
        this.callButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!Prefs.get(RideFragment.this.appContext, "cod_ser").equals("")) {
                    Prefs.put(RideFragment.this.appContext, "ver", "1");
                    RideFragment.this.startActivity(new Intent(RideFragment.this.appContext, ListaEspera.class));
                }
            }
        });
        this.actionLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });
        this.avatarImage2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Both coordinate strings must be non-empty. parseDouble throws
                // NumberFormatException for non-numeric text, and nothing here catches it.
                if (!RideFragment.this.currentLatitudeText.equalsIgnoreCase("") && !RideFragment.this.currentLongitudeText.equalsIgnoreCase("")) {
                    Double latitude = Double.parseDouble(RideFragment.this.currentLatitudeText);
                    Double longitude = Double.parseDouble(RideFragment.this.currentLongitudeText);
                    if (latitude != null && longitude != null) {
                        RideFragment.this.map.moveCamera(CameraUpdates.newCameraPosition(new CameraPosition.Builder().target(new LatLng(latitude.doubleValue(), longitude.doubleValue())).e(16.0f).build()));
                    }
                }
            }
        });
        // Reads the launch intent while the activity is still alive, then finishes the whole task
        // and starts that intent. System.exit(0) ends the current process, so the relaunched app
        // comes up in a fresh process with no state kept in memory.
        this.declineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent mStartActivity = RideFragment.this.activity.getPackageManager().getLaunchIntentForPackage(RideFragment.this.activity.getPackageName());
                RideFragment.this.activity.finishAffinity();
                RideFragment.this.activity.startActivity(mStartActivity);
                System.exit(0);
            }
        });
        // The countdown is cancelled and the alerts stopped before the "Accept" response goes out,
        // so the timer cannot fire after the trip has been answered.
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (RideFragment.this.countDownTimer != null) {
                    RideFragment.this.countDownTimer.cancel();
                }
                RideFragment.this.stopAlerts();
                RideFragment.this.respondToTrip("Accept", RideFragment.this.requestId);
            }
        });
        this.acceptButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RideFragment.this.showRejectDialog();
            }
        });
        this.cancelButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RideFragment.this.cancelService();
            }
        });
        this.driverImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // When drawerState is 0 only K(3) is called. Any other value is reset to 0 before
                // h(). This handler never sets drawerState to a non-zero value.
                if (RideFragment.this.drawerState == 0) {
                    RideFragment.this.drawerLayout.K(3);
                    return;
                }
                RideFragment.this.drawerState = 0;
                RideFragment.this.drawerLayout.h();
            }
        });
        this.call3Image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RideFragment.this.callProvider();
            }
        });
        this.badgeImage.setOnClickListener(new View.OnClickListener() {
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
        this.muteButton = (Button) view.findViewById(R.id.btn_start);
        this.callPassengerButton = (Button) view.findViewById(R.id.btn_stop);
        this.resetButton = (Button) view.findViewById(R.id.btn_reset);
        this.tripTimer = (Chronometer) view.findViewById(R.id.chronometro);
        // Captures how far the chronometer's base lies behind the current clock. For example,
        // elapsedRealtime 100000 ms with base 40000 ms gives chronoOffset 60000 ms. The reset
        // button sets the base to now and the offset to 0.
        this.chronoOffset = SystemClock.elapsedRealtime() - this.tripTimer.getBase();
        this.muteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RideFragment.this.startChrono();
            }
        });
        this.callPassengerButton.setOnClickListener(new View.OnClickListener() {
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
        ((Button) view.findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RideFragment.this.stopChrono();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Teardown order: the speech engine and alert sounds stop and every pending handler message is
     * removed before super.B0(). Only after that can the tracking service be started, so nothing
     * queued on the handler outlives the fragment.
     */
    @Override
    public void B0() {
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
            this.handler.removeCallbacksAndMessages((Object) null);
        }
        super.B0();
        // Keep tracking the location in the background while a location permission is granted
        if (this.isActive && (ContextCompat.checkSelfPermission(this.appContext, "android.permission.ACCESS_FINE_LOCATION") == 0 || ContextCompat.checkSelfPermission(this.appContext, "android.permission.ACCESS_COARSE_LOCATION") == 0)) {
            if (!isServiceRunning(LocationTracking.class)) {
                // From API 26 on, a service started from the background has to go through
                // startForegroundService; older versions use plain startService.
                if (Build.VERSION.SDK_INT >= 26) {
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
        Spinner spinner = (Spinner) view.findViewById(R.id.listaadicionalesx);
        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this.appContext, R.array.rechazos_motivo, 17367048);
        arrayAdapter.setDropDownViewResource(17367049);
        spinner.setAdapter(arrayAdapter);
        // This spinner reports to distanceSpinnerListener, so the chosen reason is stored in
        // distanceMessage and rejectMessage stays unchanged.
        spinner.setOnItemSelectedListener(this.distanceSpinnerListener);
        Button button = (Button) view.findViewById(R.id.submit_btn);
        button.setText("Rechazar servicio");
        builder.setView(view);
        // Each call builds a new dialog and overwrites alertDialog2. The submit handler dismisses
        // whatever alertDialog2 refers to at the moment of the click.
        this.alertDialog2 = builder.create();
        this.alertDialog2.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.alertDialog2.getWindow().setTitle("Titulo");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog closes before the reject is sent. Any exception from respondToTrip is
                // swallowed, so the dialog stays closed even when the response fails.
                RideFragment.this.alertDialog2.dismiss();
                try {
                    RideFragment.this.respondToTrip("Reject", RideFragment.this.requestId);
                } catch (Exception e) {
                }
            }
        });
        this.alertDialog2.show();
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
}
