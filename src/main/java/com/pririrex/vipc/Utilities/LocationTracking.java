/*
 * Runs a sticky foreground service that records the device position in Prefs and, every 3 s, sends
 * the latest position to the server's status endpoint. It then acts on the JSON reply with
 * notifications, sounds, vibration, speech and an activity launch. Two LocationUpdater listeners
 * get platform updates and, on their own timers, poll last-known fixes into separate track keys;
 * the fused callback writes the same "lat"/"lon" keys as the listeners. Prefs is the state shared
 * by every path: positions, the timestamps that throttle the loops, the stored service status, and
 * per-request ids that limit sounds and launches to once per request. onCreate starts the
 * foreground notification, the status loop and the registrations, and onDestroy undoes them.
 */
package com.pririrex.vipc.Utilities;

import logging.AppLogger;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.pririrex.vipc.Activity.MainActivity;
import com.pririrex.vipc.Helper.XuberApplication;
import com.pririrex.vipc.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.work.WorkManager;
import app.util.Prefs;
import app.util.SessionManager;

/**
 * Started-only service: onBind returns null, so clients can't bind to it, and onStartCommand
 * returns START_STICKY so the system recreates it after a kill.
 */
public class LocationTracking extends Service {
    private FusedLocationProviderClient fusedClient;
    private LocationCallback locationCallback;
    /**
     * Status of the first request in the latest reply, such as "STARTED" or "SEARCHING", set each
     * time a reply with requests is parsed.
     */
    String statusText;

    public static double lastSpeed = 0;

    /**
     * Bearer token reread from Prefs 'access_token' on every status pass. getHeaders and
     * showRequestNotification read this field when they run, so they carry whatever value the
     * latest pass stored.
     */
    public String accessToken;
    WindowManager windowManager;
    View overlayView;
    View floatingView;
    Intent serviceIntent;
    /**
     * Shared by the trip-started sound and the waiting sound; each use releases the previous
     * player before creating its own, so only one of the two exists at a time.
     */
    MediaPlayer soundPlayer;
    ImageView iconView;
    Handler handler;
    /**
     * Written by whichever LocationUpdater got the latest fix; the server call reads Prefs
     * 'lat'/'lon' rather than these fields.
     */
    public double latitude;
    public double longitude;


    /**
     * Copies of Prefs 'lat'/'lon' taken for the URL on a connected pass.
     */
    String latitudeText = "";
    String longitudeText = "";
    /**
     * Prefs 'lat'/'lon' as they stood at the end of the previous pass. They are empty until the
     * first pass seeds them, and are compared with Prefs to detect movement for 'tiempochecka'.
     */
    public String lastLatitudeText = "";
    public String lastLongitudeText = "";
    /**
     * request_id of the first entry in the latest reply; it starts as a single space until such a
     * reply arrives and is the id put into the accept and reject intents.
     */
    String currentRequestId = " ";
    /**
     * Connectivity check consulted before each server call; checkServiceState creates it again on
     * every pass.
     */
    SessionManager networkChecker;
    private static final String TAG = "Location_Tracking";
    /**
     * The service's manager, used for the onCreate registrations and the onDestroy removal.
     * LocationUpdater declares its own field with this name, which hides this one inside the
     * listener.
     */
    private LocationManager locationManager = null;
    /**
     * Minimum 1000 ms and 10 m between updates for the two onCreate registrations; the polls
     * inside LocationUpdater register with 1000 ms and 0 m instead.
     */
    final static int LOCATION_INTERVAL = 1000;
    final static int LOCATION_DISTANCE = 10;

    /**
     * Listener for one provider that also polls. From its constructor on, a timer asks
     * requestLocationUpdates every 5 s to register again and save the last-known fix. Both
     * instances share the 'ultimaejecuciongps' stamp, so between them at most one poll does work
     * per 40 s.
     */
    private class LocationUpdater implements LocationListener {

        /**
         * Provider states as found by the latest poll that got past the throttle.
         */
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        /**
         * Created on the thread that builds the service, which for an Android service is the main
         * thread. The timer thread posts onto it, so the LocationManager calls run on the main
         * thread.
         */
        public Handler uiHandler;

        public LocationUpdater(String provider) {
            uiHandler = new Handler();
            // Holder for this listener's latest fix; onLocationChanged copies into it with set(),
            // so the object stays the same.
            location = new Location(provider);
            // First tick after 5 ms, then every 5000 ms. Whether a tick does work is decided by
            // the 40 s throttle in requestLocationUpdates. onDestroy cancels the timer.
            pollTimer = new Timer();
            pollTimer.schedule(new LocationPollTask(), POLL_STARTDELAY, POLL_INTERVAL);

        }

        /**
         * Fills 'lattra'/'lontra'. checkServiceState sends these once in preference to 'lat'/'lon'
         * and then empties them.
         */
        private void saveTrackLocation(Location location) {
            Prefs.put(getApplicationContext(),"lattra",String.valueOf(location.getLatitude()));
            Prefs.put(getApplicationContext(),"lontra",String.valueOf(location.getLongitude()));
        }

        private Timer pollTimer = null;
        /**
         * Period and first delay in ms. Field initializers run before the constructor body, so the
         * schedule call already sees 5000 and 5 even though they are declared below it.
         */
        long POLL_INTERVAL = 5000;
        long POLL_STARTDELAY = 5;

        /**
         * Runs on the Timer's own thread and only hands the work to uiHandler.
         */
        private class LocationPollTask extends TimerTask {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        requestLocationUpdates();
                    }
                });
            }

        }

        /**
         * Proceeds only while the process is not at foreground importance and at least 40 s have
         * passed since the shared stamp. It then registers this listener with each enabled
         * provider and saves that provider's last-known fix as the track position. When both
         * providers have a fix, the GPS one, handled second, is the one left in 'lattra'/'lontra'.
         */
        public void requestLocationUpdates() {

            Boolean visible;
            ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(myProcess);
            // 'visible' is true when the process importance is anything other than foreground, so
            // a tick taken while the app is in front returns here.
            visible = myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            if (!visible) {
                return;
            }
            long diferencia;
            long now = Long.parseLong(""+ System.currentTimeMillis());
            long lastRun = Long.parseLong(Prefs.get(getApplicationContext(),"ultimaejecuciongps"));
            // Example: stamp 100,000 ms and now 130,000 ms give a gap of 30,000 < 40,000, so the
            // tick returns; from 140,000 ms on it proceeds.
            diferencia = now - lastRun;

            if(diferencia>=40000){
            }else {
                return;
            }
            long thisRun = Long.parseLong(""+ System.currentTimeMillis());
            // The stamp moves before the provider and permission checks, so a tick that finds
            // neither still counts as the run and the next try comes 40 s later.
            Prefs.put(getApplicationContext(),"ultimaejecuciongps",""+thisRun);

                    // Assigns LocationUpdater's own field, not the service's.
                    locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
                    gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    // With both providers off nothing is registered or saved; the stamp above has
                    // already moved.
                    if (!gpsEnabled && !networkEnabled) {
                        return;
                    } else {
                        if (networkEnabled) {
                            // Cleared so the null check below reflects only this provider's
                            // last-known fix.
                            lastLocation = null;

                            // Either fine or coarse permission is enough. Without both, this
                            // return also skips the GPS branch.
                            if (androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                Log.e("sinpermiso","sinpermiso");
                                return;
                            }
                            // Passing 'this' registers this listener, so further fixes from the
                            // provider arrive in onLocationChanged and go to 'lat'/'lon'.
                            locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER,
                                    MIN_TIME_UPDATE,
                                    MIN_DISTANCE_CHANGE_FOR_UPDATES,this);
                            if (locationManager != null) {
                                // The last-known fix, which may be old, is stored as the track
                                // position at once rather than waiting for a new update.
                                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                if (lastLocation != null) {
                                    trackLatitude = lastLocation.getLatitude();
                                    trackLongitude = lastLocation.getLongitude();
                                    saveTrackLocation(lastLocation);
                                }
                            }

                        }
                        // Runs after the network branch, so a GPS last-known fix overwrites the
                        // network one in the track keys.
                        if (gpsEnabled) {
                            lastLocation = null;
                            if (androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER,
                                    MIN_TIME_UPDATE,
                                    MIN_DISTANCE_CHANGE_FOR_UPDATES,this);
                            if (locationManager != null) {
                                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (lastLocation != null) {
                                    trackLatitude = lastLocation.getLatitude();
                                    trackLongitude = lastLocation.getLongitude();
                                    saveTrackLocation(lastLocation);
                                }
                            }
                        }
                    }

            }

        Location lastLocation;
        LocationManager locationManager;
        double trackLatitude, trackLongitude;
        /**
         * 1000 ms and 0 m: registrations made by the poll deliver on time alone, however little
         * the device has moved.
         */
        private static final long MIN_TIME_UPDATE = 1000;
        private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

        @Override
        public void onLocationChanged(Location location) {
            String getuser = Prefs.get(getApplicationContext(),"loggedIn");
            if (getuser.equals("false")){
                stopSelf();
                return;
            }
            Prefs.put(getApplicationContext(),"lat",String.valueOf(location.getLatitude()));
            Prefs.put(getApplicationContext(),"lon",String.valueOf(location.getLongitude()));
            this.location.set(location);
            latitude = location.getLatitude();
            longitude = location.getLongitude();

        }

        /**
         * Provider state changes are only logged; the next poll checks provider state again by
         * itself.
         */
        @Override
        public void onProviderDisabled(String provider) {
            logger.log(TAG, "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            logger.log(TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            logger.log(TAG, "onStatusChanged: " + provider);
        }

        /**
         * This listener's latest fix, copied from each update.
         */
        Location location;
    }
    AppLogger logger = new AppLogger();
    /**
     * The latest reply's 'requests' array, stored when its first request is read.
     */
    public JSONArray requestsArray;
    /**
     * Built during field initialization, before onCreate runs, so both poll timers start as soon
     * as the service object exists. Index 0 listens to GPS and index 1 to network, matching the
     * registrations in onCreate.
     */
    LocationUpdater[] locationListeners = new LocationUpdater[]{new LocationUpdater(LocationManager.GPS_PROVIDER),
            new LocationUpdater(LocationManager.NETWORK_PROVIDER)};
    @Override
    public IBinder onBind(Intent arg0) {
        Log.i(TAG, "in onBind()");
        return null;
    }
    Intent launchIntent;
    Vibrator vibrator;
    /**
     * Must run before the onCreate registrations, which call through the field it sets.
     */
    private void initLocationManager() {
        logger.log(TAG, "initializeLocationManager");
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }
    MediaPlayer alertPlayer;


    @Override
    public void onCreate() {
        super.onCreate();
        serviceIntent = new Intent(getApplicationContext(), LocationTracking.class);
        // Shut down and replaced with a new instance by every speakMessage call; onDestroy shuts
        // down whichever one the field holds last.
        textToSpeech = new TextToSpeech(getApplicationContext(), null);

        Log.e("numeroservicio", "El numero es " + Build.VERSION.SDK_INT);
        Log.e("TIRAMISU", "El numero es 33");
        Log.e("QQQQQQQQQQ", "El numero es " + Build.VERSION_CODES.Q);
        // Without fine or coarse permission startForeground is skipped, and the service keeps
        // running as a plain started service without a notification.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {


            // Up to S_V2 the plain startForeground is used, with a channel from O on; later levels
            // also pass the location service type.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                String channelId = "appvip";
                String channelName = "Trazabilidad de Localización";
                Intent notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_ONE_SHOT lets this PendingIntent fire only once, so only the first tap on
                // the notification opens MainActivity through it.
                PendingIntent pendingIntent = PendingIntent.getActivity(this,
                        0, notificationIntent,(PendingIntent.FLAG_ONE_SHOT
                                | PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_MUTABLE));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // IMPORTANCE_LOW keeps the foreground notification from making sound.
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                Notification notification = new NotificationCompat.Builder(this, channelId)
                        .setContentTitle("")
                        .setContentIntent(pendingIntent)
                        .setContentText("")
                        .build();

                // Id 1001 belongs to this foreground notification and differs from the ids 101,
                // 8000 and 1 used by the other notifications.
                startForeground(1001, notification);

            } else {
                String channelId = "appvip";
                String channelName = "Trazabilidad de Localización";
                Intent notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(this,
                        0, notificationIntent,(PendingIntent.FLAG_ONE_SHOT
                                | PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_MUTABLE));
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notificationChannel);
                Notification notification = new NotificationCompat.Builder(this, channelId)
                        .setContentTitle("")
                        .setContentIntent(pendingIntent)
                        .setContentText("")
                        .build();
                startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            }

        }
        // checkServiceState uses this from its first pass, which runs further down in this method.
        vibrator = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);

        launchIntent = new Intent(getApplicationContext(), MainActivity.class);
        launchIntent.setComponent(new ComponentName("com.pririrex.vipc",
                "com.pririrex.vipc.Activity.MainActivity"));
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        fusedClient = LocationServices.getFusedLocationProviderClient(this);

        // Only the newest location in each delivered batch is kept, written to 'lat'/'lon' through
        // saveLocation.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Procesar la ubicación
                saveLocation(locationResult.getLastLocation());
            }
        };

        setupNotifications();

        // Also recreated at every pass; this instance serves until the first pass replaces it.
        networkChecker = new SessionManager(getApplicationContext());


        handler = new Handler();
        // Ejecutar el proceso cada 3 segundos
        checkServiceState();
        // The runnable posts itself again only after its pass returns, so passes start at least 3
        // s apart. checkServiceState's 'ultimaejecucion' stamp adds a second 3 s guard of its own.
        int delay = 3000; // milisegundos de retraso (3 segundos)
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                checkServiceState();

                handler.postDelayed(this, delay);

            }
        }, delay);

        logger.log(TAG, "onCreate");
        initLocationManager();



        // Both registrations catch SecurityException and IllegalArgumentException, the latter for
        // a provider the device lacks, and log them. A failure on the network provider still lets
        // the GPS one be tried.
        try {
            if (androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                        locationListeners[1]);

            }
        } catch (java.lang.SecurityException ex) {
            Log.i(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "network provider does not exist, " + ex.getMessage());
        }
        try {
            if (androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                        locationListeners[0]);
            }
        } catch (java.lang.SecurityException ex) {
            Log.i(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "gps provider does not exist " + ex.getMessage());
        }


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    private void setupNotifications() {
    }

    /**
     * Both are created lazily, by an incoming SEARCHING request or by speakText, and then shared.
     * Focus is given up with this same listener in checkServiceState and after speech ends.
     */
    AudioManager audioManager;
    AudioManager.OnAudioFocusChangeListener audioFocusListener;

    /**
     * One status pass. It releases alerts right after 'ultimavez' while the app is in front, skips
     * when less than 3 s have passed since 'ultimaejecucion', stops the service when logged out
     * and tracks when the position last changed. It then GETs the status endpoint with the newest
     * position. The reply handler turns the server's view of the first request into notifications,
     * sound, vibration, speech and an activity launch, and stores status values in Prefs.
     */
    private void checkServiceState() {
        Boolean visible;

        long diferencia;
        long now = Long.parseLong("" + System.currentTimeMillis());
        long lastHomePoll = 0;
        try {
            lastHomePoll = Long.parseLong(Prefs.get(getApplicationContext(), "ultimavez"));
        } catch (Exception ex) {
        }

        diferencia = now - lastHomePoll;
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        // Computed once here; the reply handler captures this value, so it reflects visibility at
        // the start of the pass, not when the reply arrives.
        visible = myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        if (!visible) {
            if(floatingView != null){ floatingView.setVisibility(View.GONE);}
        }

        // Within 6 s of the 'ultimavez' stamp, and while the process is foreground, audio focus,
        // vibration and the alert tone are released. The pass then ends before any network call.
        // Example: stamp 10,000 ms, now 14,500 ms, gap 4,500 ≤ 6,000, so the pass stops. If the
        // stamp can't be parsed, lastHomePoll stays 0 and the gap is the whole clock value, so this never
        // triggers.
        if (diferencia <= 6000 && !visible) {
            if (audioManager != null) {
                if (audioManager != audioFocusListener) {
                    audioManager.abandonAudioFocus(audioFocusListener);
                }
            }

            vibrator.cancel();
            if (alertPlayer != null) {
                alertPlayer.stop();
                alertPlayer.release();
                alertPlayer = null;
            }


            return;
        }

        long checkTime = Long.parseLong("" + System.currentTimeMillis());
        long lastRun = 0;
        try {
            lastRun = Long.parseLong(Prefs.get(getApplicationContext(), "ultimaejecucion"));
        } catch (Exception ex) {
        }
        // Example: stamp 20,000 ms and now 22,400 ms give a gap of 2,400 < 3,000, and the pass
        // ends. An unparseable stamp leaves 0, which always passes.
        diferencia = checkTime - lastRun;


        if (diferencia >= 3000) {
        } else {
            return;
        }
        long thisRun = Long.parseLong("" + System.currentTimeMillis());
        // Written before any network work, so a pass that fails later still counts as a run.
        Prefs.put(getApplicationContext(), "ultimaejecucion", "" + thisRun);
        // Any exception from here on, including a NumberFormatException from a Prefs value that
        // isn't a number, is printed and ends the pass.
        try {
            String getuser = Prefs.get(getApplicationContext(), "loggedIn");
            // Both "false" and "Inactivo" count as logged out: vibration and tone stop, and
            // stopSelf leads to onDestroy and its cleanup.
            if (getuser.equals("false") || getuser.equals("Inactivo")) {
                Log.e("logueado", "Matando servicio");

                vibrator.cancel();
                if (alertPlayer != null) {
                    alertPlayer.stop();
                    alertPlayer.release();
                    alertPlayer = null;
                }
                stopSelf();
                return;
            }

            // Only "active" and "riding" let an alert go on. Any other stored status silences
            // vibration and the tone now, before this pass's reply is known.
            if (Prefs.get(getApplicationContext(), "estado_condu").equals("active") || Prefs.get(getApplicationContext(), "estado_condu").equals("riding")) {

            } else {
                vibrator.cancel();
                if (alertPlayer != null) {
                    alertPlayer.stop();
                    alertPlayer.release();
                    alertPlayer = null;
                }
            }


            // The pass time goes to 'tiempochecks1'. The value read just before it must parse as a
            // long, or the pass ends in the catch below.
            long passTime = Long.parseLong("" + System.currentTimeMillis());
            long tiempochecks1 = Long.parseLong(Prefs.get(getApplicationContext(), "tiempochecks1"));

            Prefs.put(getApplicationContext(), "tiempochecks1", "" + passTime);


            accessToken = Prefs.get(getApplicationContext(), "access_token");

            networkChecker = new SessionManager(getApplicationContext());

            // On the first pass the fields are empty, so they are seeded from Prefs and no
            // movement is seen.
            if (lastLatitudeText.equals("")) {
                lastLatitudeText = Prefs.get(getApplicationContext(), "lat");
                lastLongitudeText = Prefs.get(getApplicationContext(), "lon");
            }

            // A change in either coordinate since the previous pass sets 'tiempochecka' to now,
            // the time of the last observed move.
            if (!Prefs.get(getApplicationContext(), "lat").equals(lastLatitudeText) || !Prefs.get(getApplicationContext(), "lon").equals(lastLongitudeText)) {

                Prefs.put(getApplicationContext(), "tiempochecka", "" + System.currentTimeMillis());
            }

            long positionCheckTime = Long.parseLong("" + System.currentTimeMillis());

            long positionChangedAt = Long.parseLong(Prefs.get(getApplicationContext(), "tiempochecka"));

            long diferencia2 = positionCheckTime - positionChangedAt;


            // Example: 'tiempochecka' at 100,000 ms and now 170,000 ms give 70 s > 60, so it's
            // reset to now. The stamp therefore stays within about a minute of the current time
            // even when the device doesn't move.
            diferencia2 = (diferencia2 / 1000);
            if (diferencia2 > 60) {
                Prefs.put(getApplicationContext(), "tiempochecka", "" + positionCheckTime);
            }

            lastLatitudeText = Prefs.get(getApplicationContext(), "lat");
            lastLongitudeText = Prefs.get(getApplicationContext(), "lon");

            // Without connectivity only a log line is written, and the track keys stay filled for
            // the next connected pass.
            if (networkChecker.isConnected()) {
                latitudeText = Prefs.get(getApplicationContext(), "lat");
                longitudeText = Prefs.get(getApplicationContext(), "lon");

                String trackLat = Prefs.get(getApplicationContext(), "lattra");
                String trackLon = Prefs.get(getApplicationContext(), "lontra");


                String url;
                // A track fix from a LocationUpdater poll is used instead of 'lat'/'lon' and is
                // sent only once, because the keys are emptied right after the URL is built.
                // Example: 'lattra' "1.5" and 'lontra' "2.5" go into this pass's URL, and the next
                // pass falls back to 'lat'/'lon'.
                if (!trackLat.equals("") && !trackLon.equals("")) {

                    url = "https://service.example/api/provider/version2/?latitude=" + trackLat + "&longitude=" + trackLon + "&version=43&app=driver&ac="+Prefs.get(getApplicationContext(),"actualizado_request1")+"&rango="+Prefs.get(getApplicationContext(),"rangoesperaok");
                    Prefs.put(getApplicationContext(),"lattra","");
                    Prefs.put(getApplicationContext(),"lontra","");

                } else {
                    url = "https://service.example/api/provider/version2/?latitude=" + latitudeText + "&longitude=" + longitudeText + "&version=43&app=driver&ac="+Prefs.get(getApplicationContext(),"actualizado_request1")+"&rango="+Prefs.get(getApplicationContext(),"rangoesperaok");
                }


                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    // optString returns "" for a missing key, so absent fields are stored as empty
                    // strings and compared as such further down.
                    private void handleResponse(JSONObject response) {

                        Prefs.put(getApplicationContext(), "cantidad_reportada3", response.optString("sm"));
                        Prefs.put(getApplicationContext(), "cantidad_reportada", response.optString("li"));
                        Prefs.put(getApplicationContext(), "cantidad_reportada2", response.optString("t"));


                        Prefs.put(getApplicationContext(), "esperas", response.optString("info_es"));
                        Prefs.put(getApplicationContext(), "milista", response.optString("info_es2"));


                        // The 'bur' value stored here is read back a few lines below to decide the
                        // bubble's visibility.
                        Prefs.put(getApplicationContext(), "l", response.optString("l"));
                        Prefs.put(getApplicationContext(), "w", response.optString("w"));
                        Prefs.put(getApplicationContext(), "bur", response.optString("bur"));

                        try {

                            // Speech runs unless 'mariam' is "N", and only for a non-empty 'leer'
                            // that differs from the last text and while the engine is idle. The
                            // text is recorded as spoken right after the call, even when
                            // speakMessage returns early because the alert tone is playing.
                            if (!Prefs.get(getApplicationContext(), "mariam").equals("N")) {
                                if (!response.optString("leer").equals("") && !response.optString("leer").equals(Prefs.get(getApplicationContext(), "ultimo_texto_a_leer"))) {
                                    if (!textToSpeech.isSpeaking()) {
                                        speakMessage(response.optString("leer"));
                                        Prefs.put(getApplicationContext(), "ultimo_texto_a_leer", response.optString("leer"));

                                    }
                                }

                            }

                            // Uses the pass-start visibility. In the foreground floatingView is
                            // hidden; otherwise it is shown when 'burbuja' is "S", and 'abierto'
                            // is set to "S".
                            if (!visible) {
                                if(floatingView != null) { floatingView.setVisibility(View.GONE); }
                            } else if (Prefs.get(getApplicationContext(), "burbuja").equals("S")) {
                                if(floatingView != null) {
                                    floatingView.setVisibility(View.VISIBLE);
                                    Prefs.put(getApplicationContext(), "abierto", "S");
                                }
                            }
                            // 'bur' then decides: empty hides floatingView, while any other value
                            // calls hideBubble.
                            if (Prefs.get(getApplicationContext(), "bur").equals("")) {
                                if(floatingView != null) { floatingView.setVisibility(View.GONE); }
                            } else if (!Prefs.get(getApplicationContext(), "bur").equals("")) {
                                hideBubble();
                            }
                            // If the reply has no 'requests' key, optJSONArray gives null and the
                            // length call throws. The catch at the end of this block then skips
                            // straight to storing 'service_status'.
                            if (response.optJSONArray("requests").length() > 0) {

                                // For accounts whose status is "new" or "onboarding", only request
                                // notification 101 is removed here; the store after this block
                                // still records 'service_status'.
                                if (response.optString("account_status").equals("new") || response.optString("account_status").equals("onboarding")) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        try {
                                            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(101);
                                        } catch (Exception ex) {
                                        }
                                    }
                                }else {

                                    // 'estado_condu' is what the next pass checks for
                                    // "active"/"riding" before deciding whether to silence alerts.
                                    Prefs.put(getApplicationContext(), "estado_condu", response.optString("service_status"));
                                    if (response.optString("service_status").equals("offline")) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            try {
                                                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(101);
                                            } catch (Exception ex) {
                                            }
                                        }

                                        vibrator.cancel();


                                        if (alertPlayer != null) {
                                            alertPlayer.stop();
                                            alertPlayer.release();
                                            alertPlayer = null;
                                        }
                                    } else {

                                        // Only the first element of 'requests' is acted on; later
                                        // ones are kept in requestsArray only.
                                        if (response.optJSONArray("requests") != null && response.optJSONArray("requests").length() > 0) {
                                                JSONObject request = null;

                                                try {

                                                    requestsArray = response.optJSONArray("requests");
                                                    request = response.optJSONArray("requests").getJSONObject(0).optJSONObject("request");
                                                    currentRequestId = response.optJSONArray("requests").getJSONObject(0).optString("request_id");
                                                    Prefs.put(getApplicationContext(), "request_id", currentRequestId);

                                                    statusText = request.optString("status");


                                                    // 'ultimoidsound' makes the success sound play once
                                                    // per request id after that request reaches STARTED.
                                                    // Example: id "77" STARTED on two passes: the first
                                                    // plays and stores "77", and the second finds it
                                                    // equal and stays silent.
                                                    if (!Prefs.get(getApplicationContext(), "ultimoidsound").equals(currentRequestId)) {
                                                        if (statusText.equals("STARTED")) {
                                                            if (soundPlayer != null) { soundPlayer.release(); soundPlayer = null; } // it may hold the waiting sound
                                                            if (soundPlayer == null) {
                                                                soundPlayer = MediaPlayer.create(getApplicationContext(), R.raw.sucess);
                                                            }
                                                            soundPlayer.seekTo(0);
                                                            soundPlayer.start();
                                                            Prefs.put(getApplicationContext(), "ultimoidsound", currentRequestId);
                                                        }

                                                    }

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                // An open request triggers audio focus, notification
                                                // 101, vibration, the tone, a screen wake and a
                                                // launch of MainActivity. These repeat on every pass
                                                // while the status stays SEARCHING, except the tone,
                                                // which starts only when no player exists, and the
                                                // launch, which happens once per id.
                                                if (request.optString("status").equals("SEARCHING")) {
                                                    String address = request.optString("s_address");
                                                    String buguena = request.optString("buguena");
                                                    if (!buguena.equals("")) {
                                                        address = request.optString("s_address") + " (" + buguena + ")";
                                                    }

                                                    // The address, with 'buguena' in brackets when it is
                                                    // present, is kept for other screens to read.
                                                    Prefs.put(getApplicationContext(), "servicioentranteinfo", address);

                                                    try {
                                                        // If this path creates the listener, focus changes
                                                        // are ignored. If speakText created it first, its
                                                        // logging listener is reused.
                                                        if (audioFocusListener == null) {
                                                            audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                                                                public void onAudioFocusChange(int focusChange) {

                                                                }
                                                            };
                                                        }

                                                        if (audioManager == null) {
                                                            audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                                                        }
                                                        // From O on, focus is requested as transient; below
                                                        // O it is requested as lasting. The result isn't
                                                        // checked, so the alert goes ahead even if focus is
                                                        // refused.
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                                            AudioFocusRequest audioFocusRequest =
                                                                    new AudioFocusRequest.Builder(
                                                                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                                                            .setAudioAttributes(
                                                                                    new AudioAttributes.Builder()
                                                                                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                                                                            .build())
                                                                            .setOnAudioFocusChangeListener(audioFocusListener)
                                                                            .build();
                                                            int status = audioManager.requestAudioFocus(audioFocusRequest);
                                                        } else {
                                                            int status = audioManager.requestAudioFocus(audioFocusListener,
                                                                    // Use the music stream.
                                                                    AudioManager.STREAM_MUSIC,
                                                                    // Request permanent focus.
                                                                    AudioManager.AUDIOFOCUS_GAIN);
                                                        }
                                                    } catch (Exception ex) {
                                                    }

                                                    showRequestNotification("Servicio entrante", address);
                                                    // Below O, repeat index 0 loops {0, 100, 1000}:
                                                    // start at once, vibrate 100 ms, pause 1000 ms,
                                                    // again until vibrator.cancel(). From O on, a single
                                                    // 500,000 ms (500 s) pulse is used. Both run only
                                                    // when 'vibracion' is "S", and every path that ends
                                                    // the alert calls cancel.
                                                    long[] favoritePattern = {0, 100, 1000};
                                                    if (Prefs.get(getApplicationContext(), "vibracion").equals("S")) {
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                                            if (vibrator.hasVibrator()) { // Vibrator availability checking
                                                                vibrator.vibrate(

                                                                        VibrationEffect.createOneShot(
                                                                                500000,
                                                                                VibrationEffect.DEFAULT_AMPLITUDE
                                                                        )
                                                                );// New vibrate method for API Level 26 or higher
                                                            }

                                                        } else {
                                                            if (vibrator.hasVibrator()) { // Vibrator availability checking
                                                                vibrator.vibrate(
                                                                        favoritePattern,
                                                                        0
                                                                );// Deprecated in API 26
                                                            }

                                                        }
                                                    }
                                                    try {

                                                        // Created and started only when no player exists, so
                                                        // passes that find the tone already running don't
                                                        // restart it. The release paths set the field back
                                                        // to null.
                                                        if (alertPlayer == null) {
                                                            alertPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alert_tone);
                                                            alertPlayer.seekTo(0);
                                                            alertPlayer.start();
                                                        }
                                                        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                                                        Boolean isScreenOn = powerManager.isInteractive();

                                                        // With the screen off, the wake lock with
                                                        // ACQUIRE_CAUSES_WAKEUP turns it on, and the 30 s
                                                        // timeout releases it without an explicit release
                                                        // call.
                                                        if (isScreenOn == false) {
                                                            Log.e("pantalla", "pantalla apagada");
                                                            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                                                                    PowerManager.SCREEN_DIM_WAKE_LOCK |
                                                                            PowerManager.ACQUIRE_CAUSES_WAKEUP,
                                                                    "myApp:notificationLock");
                                                            wakeLock.acquire(30000);
                                                        }
                                                    } catch (Exception ex) {
                                                    }
                                                    // 'ultimoid' limits the launch to once per request
                                                    // id. The id is stored before startActivity, so a
                                                    // failed launch isn't retried on later passes.
                                                    if (!Prefs.get(getApplicationContext(), "ultimoid").equals(currentRequestId)) {
                                                        try {
                                                            Prefs.put(getApplicationContext(), "ultimoid", currentRequestId);
                                                            Intent launch = new Intent();
                                                            launch.setAction("android.intent.action.MAIN");
                                                            launch.addCategory("android.intent.category.LAUNCHER");
                                                            // CLEAR_TASK together with NEW_TASK starts
                                                            // MainActivity in a fresh task, replacing whatever
                                                            // task the app had.
                                                            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                            launch.setComponent(new ComponentName(
                                                                    getApplicationContext().getPackageName(),
                                                                    MainActivity.class.getName()));

                                                            startActivity(launch);
                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                        }

                                                    }
                                                } else {
                                                    // Any other status of the first request ends the
                                                    // incoming-request alert: notification 101,
                                                    // vibration and the tone.
                                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                                        try{
                                                            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(101); }catch (Exception ex){}
                                                    }

                                                    vibrator.cancel();
                                                    if (alertPlayer != null) {
                                                        alertPlayer.stop();
                                                        alertPlayer.release();
                                                        alertPlayer = null;
                                                    }
                                                }

                                        } else {
                                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                                try{
                                                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(101); }catch (Exception ex){}
                                            }

                                            vibrator.cancel();
                                            if (alertPlayer != null) {
                                                alertPlayer.stop();
                                                alertPlayer.release();
                                                alertPlayer = null;
                                            }
                                        }




                                    }
                                }

                            } else {
                                // With an empty list, the alert tone and any earlier cancel sound
                                // are released. Then, if 'servicioactivo' is "S", the cancel sound
                                // plays and notification 1 reports the cancellation. This pass
                                // doesn't change 'servicioactivo'.
                                vibrator.cancel();
                                if (alertPlayer != null) {
                                    alertPlayer.stop();
                                    alertPlayer.release();
                                    alertPlayer = null;
                                }

                                if(cancelPlayer != null) {
                                    cancelPlayer.stop();
                                    cancelPlayer.release();
                                    cancelPlayer = null;
                                }

                                if(Prefs.get(getApplicationContext(),"servicioactivo").equals("S")){
                                    if(cancelPlayer == null) {
                                        cancelPlayer = MediaPlayer.create(getApplicationContext(), R.raw.cancel);

                                    }
                                    cancelPlayer.seekTo(0);
                                    cancelPlayer.start();
                                    showCancelNotification("Servicio cancelado", "¡El servicio ha sido cancelado, por favor detenga desplazamiento.", "cancelacion");
                                    Log.e("MAQUILLAJE2111","LO CANCELARON LO CANCELARON");
                                }

                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                    try{
                                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(101); }catch (Exception ex){}
                                }
                                vibrator.cancel();
                                if (alertPlayer != null) {
                                    alertPlayer.stop();
                                    alertPlayer.release();
                                    alertPlayer = null;
                                }
                            }

                            // When 'su' is "S" and the status is "active", sonido2 plays if
                            // 'emitirsonidoespera' is "S" and 'sonido2' isn't "N". A new player is
                            // made each time, releasing whatever soundPlayer held.
                            if (response.optString("su").equals("S")) {
                                if (response.optString("service_status").equals("active")) {
                                    if (Prefs.get(getApplicationContext(), "emitirsonidoespera").equals("S")) {
                                        if (!Prefs.get(getApplicationContext(), "sonido2").equals("N")) {
                                            if (soundPlayer != null) { soundPlayer.release(); soundPlayer = null; } // it may hold the trip-started sound
                                            if (soundPlayer == null) {
                                                soundPlayer = MediaPlayer.create(getApplicationContext(), R.raw.sonido2);

                                            }
                                            soundPlayer.seekTo(0);
                                            soundPlayer.start();
                                        }
                                    }
                                }
                            }

                            // 'li' is also stored as 'cantidad_reportada'. "0" clears notification
                            // 8000, while any other value, including "" from a missing key, shows
                            // it unless 'noti' is "N".
                            if (response.optString("li").equals("0")) {

                                cancelPendingNotification();
                            } else {

                                if (!Prefs.get(getApplicationContext(), "noti").equals("N")) {
                                    showPendingNotification("¡ Hay servicios pendientes !",
                                            "Presiona para ver la lista de servicios.");
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Outside the try, so the status is stored, and all WorkManager work
                        // cancelled on "offline", even when the handling above threw.
                        Prefs.put(getApplicationContext(), "estado_condu", response.optString("service_status"));
                        if (response.optString("service_status").equals("offline")) {
                            WorkManager.getInstance(getApplicationContext()).cancelAllWork();
                        }
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors are only logged; the next pass sends a fresh request about 3 s
                        // later.
                        Log.e("ERRORSRV", error.toString());
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("X-Requested-With", "XMLHttpRequest");
                        headers.put("Authorization", "Bearer " + accessToken);
                        return headers;
                    }
                };

                // Requests go through the application's shared queue. Passes don't wait for
                // earlier replies, so a slow reply can be handled after a later pass has started.
                XuberApplication.getInstance().addToRequestQueue(request);
            } else {

                Log.e("SININTERNET", "SIN INTERNET");
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    private void hideBubble() {


    }

    @Override
    public void onDestroy() {

        logger.log(TAG, "onDestroy");
        super.onDestroy();
        if(overlayView != null) {
            overlayView.setVisibility(View.GONE);
            Prefs.put(getApplicationContext(), "abierto", "N");
        }
        if(iconView != null) {
            iconView.setVisibility(View.GONE); }

        if(windowManager != null) {

            windowManager.removeView(overlayView);
            windowManager.removeView(iconView);
            windowManager = null;
        }

        if(overlayView != null) {
            overlayView = null; }
        if(iconView != null) {
            iconView = null; }

        if(textToSpeech != null){
            textToSpeech.shutdown();

        }
        // The 3 s status loop and the listeners' own poll timers end with the service.
        handler.removeCallbacksAndMessages(null);
        for (LocationUpdater updater : locationListeners) {
            updater.pollTimer.cancel();
            updater.uiHandler.removeCallbacksAndMessages(null);
        }
        if (locationManager != null) {
            // Failures are logged per listener, so the other listener is still removed.
            for (int i = 0; i < locationListeners.length; i++) {
                try {
                    locationManager.removeUpdates(locationListeners[i]);
                } catch (Exception e) {
                    Log.i(TAG, "fail to remove location listners, ignore", e);
                }
            }

        }
    }

    /**
     * Clears notification 8000 from O on. Below O, showPendingNotification posts nothing under
     * that id either.
     */
    public void cancelPendingNotification() {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);


            notificationManager.cancel(8000);

        }
    }

    TextToSpeech textToSpeech;

    /**
     * Queues the text behind whatever the engine is already saying, but only when audio focus is
     * granted. Focus is asked for again on every call with the same shared listener, as transient
     * from O on and as lasting below O. Exceptions are swallowed.
     */
    public void speakText(String text, String utteranceId) {
        try {
            if (audioFocusListener == null) {
                audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                    public void onAudioFocusChange(int focusChange) {

                        // This listener only logs a regained focus or a duckable transient loss;
                        // nothing is paused or resumed.
                        switch (focusChange) {
                            case AudioManager.AUDIOFOCUS_GAIN:
                                // El enfoque de audio ha sido otorgado
                                Log.e("musica", "de nuevo de nuevo de nuevo");
                                Log.e("musica", "de nuevo de nuevo de nuevo");
                                Log.e("musica", "de nuevo de nuevo de nuevo");
                                Log.e("musica", "de nuevo de nuevo de nuevo");
                                Log.e("musica", "de nuevo de nuevo de nuevo");
                                Log.e("musica", "de nuevo de nuevo de nuevo");
                                break;
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                // Se perdió el enfoque de audio temporalmente y se puede bajar el volumen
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
            }
            if (audioManager == null) {
                audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            }
            int status = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioFocusRequest audioFocusRequest =
                        new AudioFocusRequest.Builder(
                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                .setAudioAttributes(
                                        new AudioAttributes.Builder()
                                                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                                .build())
                                .setOnAudioFocusChangeListener(audioFocusListener)
                                .build();
                status = audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                status = audioManager.requestAudioFocus(audioFocusListener,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN);
            }

            // A refused focus request drops the text; it isn't retried.
            if (status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // El enfoque de audio se ha obtenido correctamente
                Bundle params = new Bundle();
                params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
                textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, params, utteranceId);
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Counts its calls in 'notificar', and an unparseable count restarts at 0. Example: a stored
     * 29 becomes 30, so notification 8000 is cancelled and the count reset to 0, after which this
     * call can post it anew. On other calls, an 8000 already showing makes it return and the
     * notification is left as it is.
     */
    public void showPendingNotification(String title, String message) {

        int cantidad = 0;

        try {
            cantidad = Integer.parseInt(Prefs.get(getApplicationContext(), "notificar"));
        } catch (Exception ex) {

        }

        cantidad++;

        Prefs.put(getApplicationContext(), "notificar", "" + cantidad);

        if (cantidad >= 30) {
            cancelPendingNotification();
            Prefs.put(getApplicationContext(), "notificar", "0");
        }

        // Below O nothing is shown, though the counter above still moves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StatusBarNotification[] activeNotifications = ((NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE)).getActiveNotifications();
            for (StatusBarNotification statusBarNotification : activeNotifications) {
                if (statusBarNotification.getId() == 8000) {
                    return;
                }
            }
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.putExtra("accion", "abrirlista");
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Request code 8000, apart from the code 1 of showCancelNotification: extras don't tell
            // PendingIntents apart, so a shared one would lose 'accion'.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 8000,
                    notificationIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
            Notification noti=null;
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Same channel id as showRequestNotification, which asks for IMPORTANCE_MAX.
                // Whichever call creates the channel first sets its importance, because creating
                // it again can't raise it.
                NotificationChannel channel = new NotificationChannel(CHANNEL_SERVICE_NOTIFICATIONS, "Notificaciones de servicio", NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);


            }

            // With 'vibracion' "S" the notification also carries the vibration pattern; otherwise
            // the two builders are the same.
            if (Prefs.get(getApplicationContext(), "vibracion").equals("S")) {

                noti = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_SERVICE_NOTIFICATIONS)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setLights(Color.RED, 3000, 3000)
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                        .setContentIntent(pendingIntent)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setOnlyAlertOnce(true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .build();
            } else {

                noti = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_SERVICE_NOTIFICATIONS)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setLights(Color.RED, 3000, 3000)
                        .setContentIntent(pendingIntent)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setOnlyAlertOnce(true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .build();
            }
            // Tapping opens MainActivity with 'accion' "abrirlista"; auto-cancel removes the
            // notification on tap.
            notificationManager.notify(8000 /* ID of notification */, noti);

        }

    }

    /**
     * CHANNEL_WAYS carries the cancellation notification; CHANNEL_SERVICE_NOTIFICATIONS is shared
     * by the pending-list and incoming-request notifications.
     */
    private static final String CHANNEL_WAYS = "servicio";
    private static final String CHANNEL_SERVICE_NOTIFICATIONS = "Notificaciones de servicio";

    /**
     * Target of the fused callback; it writes the same keys as LocationUpdater.onLocationChanged,
     * so the latest writer wins.
     */
    public void saveLocation(Location currentLocation) {
        Prefs.put(getApplicationContext(), "lat", String.valueOf(currentLocation.getLatitude()));
        Prefs.put(getApplicationContext(), "lon", String.valueOf(currentLocation.getLongitude()));
    }

    /**
     * Posts id 1 on channel 'servicio', whose visible name is the 'texto' argument. Unlike the
     * other two notifications it is also posted below O, where NotificationCompat ignores the
     * channel. Request code 1 keeps its PendingIntent apart from the 8000 used for the pending
     * list.
     */
    public void showCancelNotification(String title, String message, String texto) {

            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            Notification noti=null;
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel channel = new NotificationChannel(CHANNEL_WAYS, texto, NotificationManager.IMPORTANCE_HIGH);

                notificationManager.createNotificationChannel(channel);
            }

            noti = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_WAYS)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();

            notificationManager.notify(1 /* ID of notification */, noti);

    }

    /**
     * Posts notification 101 for an incoming request with reject and accept actions, from O on
     * only. Every path that ends the alert cancels it by that id.
     */
    public void showRequestNotification(String title, String message) {
        Log.e("SERV_", "paso1");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("SERV_", "paso2");
            NotificationCompat.Builder builder=null;

            Intent acceptIntent = new Intent(getApplicationContext(), ActionReceiver.class);

            acceptIntent.putExtra("servicio", currentRequestId);
            acceptIntent.putExtra("token", accessToken);
            acceptIntent.setAction("aceptar");

            Intent rejectIntent = new Intent(getApplicationContext(), ActionReceiver.class);
            rejectIntent.setAction("rechazar");
            rejectIntent.putExtra("servicio", currentRequestId);
            rejectIntent.putExtra("token", accessToken);
            // Both broadcasts use request code 1, and their different actions keep them distinct
            // PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras with the current request id
            // and token on each call.
            PendingIntent acceptPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_SERVICE_NOTIFICATIONS, CHANNEL_SERVICE_NOTIFICATIONS, NotificationManager.IMPORTANCE_MAX);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }

            if (Prefs.get(getApplicationContext(), "vibracion").equals("S")) {

                builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_SERVICE_NOTIFICATIONS)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setLights(Color.RED, 3000, 3000)
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setOnlyAlertOnce(true)
                        .setSmallIcon(R.mipmap.ic_launcher);

            } else {

                builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_SERVICE_NOTIFICATIONS)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setLights(Color.RED, 3000, 3000)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setOnlyAlertOnce(true)
                        .setSmallIcon(R.mipmap.ic_launcher);

            }


            // Reject is added before accept, so it is the first action shown.
            builder.addAction(R.drawable.no_funciona, androidx.core.text.HtmlCompat.fromHtml("<button style=\"width:200px; padding:20px; background:red; color:white;\">RECHAZAR</button>", androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY), rejectPendingIntent);

            builder.addAction(R.drawable.no_funciona, androidx.core.text.HtmlCompat.fromHtml("<button style=\"width:300px; padding:40px; background:green; color:blue; font-weight:bold;\">ACEPTAR</button>", androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY), acceptPendingIntent);


            notificationManager.notify(101 /* ID of notification */, builder.build());

        }
    }


    MediaPlayer cancelPlayer;



    /**
     * Returns without speaking while the alert tone is playing. Otherwise it replaces the engine
     * with a new one; once that is ready and Spanish is usable, a chain of utterances speaks the
     * message as its underscore-separated parts followed by its closing sentence.
     */
    public void speakMessage(String message) {


        if (alertPlayer != null) {
            if(alertPlayer.isPlaying()){
                return;
            }
        }


        // onInit runs once the engine is ready; nothing is spoken before that. The engine this one
        // replaces, idle by now, is shut down.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {

                    // Three-letter ISO codes. If the engine reports missing data or no support for
                    // them, no listener is set and nothing is spoken.
                    Locale spanish = new Locale("spa", "ESP");

                    // Establece la configuración regional a español
                    int result = textToSpeech.setLanguage(spanish);


                    if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {


                        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {

                                // Example: "Hola_amigo…Buen viaje" gives speechParts ["Hola",
                                // "amigo"] and pendingSpeechText "Buen viaje". Without the ellipsis
                                // character there is no sentence after the parts.
                                String[] message_text_array = message.split("\u2026");
                                String message_text = message_text_array[0];
                                speechParts = message_text.split("_");
                                pendingSpeechText = message_text_array.length > 1 ? message_text_array[1] : "";
                            }

                            @Override
                            public void onDone(String utteranceId) {
                                for (String part : speechParts) {
                                    String intInString = "" + 1;
                                    if (utteranceId.equals("" + 0)) {
                                        speakText(part, intInString);
                                    }
                                }

                                speakText(pendingSpeechText, "Oracion");


                                speakText("", "fin");
                                // stop() drops the surplus Oracion/fin pairs still queued; audio
                                // focus is released afterwards.
                                if (utteranceId.equals("fin")) {
                                    textToSpeech.stop();
                                    textToSpeech.shutdown();
                                    if (audioManager != null) {
                                        if (audioManager != audioFocusListener) {
                                            audioManager.abandonAudioFocus(audioFocusListener);
                                        }
                                    }

                                }


                            }

                            @Override
                            public void onError(String utteranceId) {
                                Log.i(TAG, "Error: " + utteranceId);
                            }
                        });
                        Log.i(TAG, "onInit exitoso");
                        // The empty utterance "0" starts the chain: onStart splits the message,
                        // and its onDone queues the parts.
                        speakText("", "0");
                    }
                } else {
                    // Initialization failures show only a toast; the 'leer' text was already
                    // recorded as spoken.
                    Toast.makeText(getApplicationContext(), "Falló la inicialización", Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    /**
     * Set in onStart from the message being spoken and read in onDone. They are held on the
     * service, so a newer speakMessage replaces them.
     */
    String speechParts[];
    String pendingSpeechText;

}
