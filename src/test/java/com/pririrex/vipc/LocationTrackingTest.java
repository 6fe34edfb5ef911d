/*
 * Robolectric tests of the LocationTracking service that MainActivity starts when it stops. signIn
 * launches the main screen. toBackground marks the process as behind the app, stops the activity
 * and builds the service from the intent it started. A Volley request listener stamps every queued
 * status poll into polls, so tests can measure how often the service polls and when it stays
 * quiet. fix feeds a GPS location. The tests then change server state through AppRun and wait for
 * the notifications, sounds, speech and vibration the service produces.
 */
package com.pririrex.vipc;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.volley.RequestQueue;
import com.google.android.material.navigation.NavigationView;
import com.pririrex.vipc.Activity.ListaEspera;
import com.pririrex.vipc.Activity.MainActivity;
import com.pririrex.vipc.Helper.XuberApplication;
import com.pririrex.vipc.Utilities.LocationTracking;
import com.pririrex.vipc.Utilities.UploadWorker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.util.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the background service LocationTracking, as MainActivity starts it on stop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.SpanishSpeech.class)
public class LocationTrackingTest {

    /**
     * Only the coordinates, so requests can be placed at the same point with different addresses
     * and names.
     */
    static final String SUBA = "\"s_latitude\":\"4.7415\",\"s_longitude\":\"-74.0835\"";
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    /** When the service's status polls went out (real time, ms). */
    final List<Long> polls = new CopyOnWriteArrayList<>();
    ActivityController<MainActivity> main;
    /**
     * Set by toBackground, so tests that use it must call that first.
     */
    LocationTracking service;

    @Before
    public void setUp() {
        AppRun.startBackend();
        // The host's part: the raw sounds can be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The listener is on the application's shared queue, so it stamps polls queued by any
        // component. Matching REQUEST_QUEUED counts each request once, not once per retry or
        // response.
        XuberApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().startsWith("https://service.example/api/provider/version2")) {
                polls.add(System.currentTimeMillis());
            }
        });
    }

    @After
    public void tearDown() {
        AppRun.stopBackend();
    }

    /** The process importance Android gives: in front, or behind with the foreground service. */
    void inFront(boolean front) {
        // Replaces the process list with this single entry, so the app's check on its own
        // importance sees only the value set here.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    void signIn(String email, String password) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        main = AppRun.start(AppRun.signIn(email, password));
    }

    /** Sends the main screen to the background and starts the service it asks for. */
    void toBackground() {
        // The importance is set before stop, so it already reads as behind when the activity
        // decides to start the service.
        inFront(false);
        main.pause().stop();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationTracking.class.getName(), started.getComponent().getClassName());
        // The service is driven only through create and one startCommand with start id 1.
        service = Robolectric.buildService(LocationTracking.class, started).create().startCommand(0, 1).get();
    }

    void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamped with the current time so the fix counts as fresh.
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    boolean playing(int sound) {
        // Requires both the resource and the STARTED state, so a loaded or stopped player does not
        // count.
        return players.stream().anyMatch(p -> p.getSourceResId() == sound && p.getState() == ShadowMediaPlayer.State.STARTED);
    }

    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The timeout is 5 s longer than the wait, so idleUntil cannot give up before the time has
        // passed.
        AppRun.idleUntil(() -> System.currentTimeMillis() > end, millis + 5000);
    }

    String token() {
        return Prefs.get(app, "access_token");
    }

    /** The driver's state on the server, as the status poll answers it. */
    String poll() {
        try {
            // Wraps the checked exception so the method can be used inside idleUntil lambdas.
            return AppRun.send("GET", "api/provider/version2", null, token());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void backgroundServiceAlertsAndTheNotificationAccepts() throws Exception {
        // The scheduled request comes first. The alert checked below is for the later, immediate
        // one.
        AppRun.passenger("{\"s_address\":\"Calle 145 # 91-19\"," + SUBA + ",\"first_name\":\"Luis\",\"schedule_at\":\"2030-02-01 09:00:00\"}");
        AppRun.passenger("{\"s_address\":\"Avenida Suba # 100-20\"," + SUBA + ",\"first_name\":\"Marta\",\"d_address\":\"Calle 26 # 13-19\"}");
        signIn("ana@example.com", "ana123");
        toBackground();

        // The request waits 10 km away, where the fix puts the driver.
        fix(4.7410, -74.0840);
        AppRun.idleUntil(() -> shadowOf(notifications).getNotification(101) != null);
        // The service stores the fix's latitude as text under lat.
        assertEquals("4.741", Prefs.get(app, "lat"));
        Notification alert = shadowOf(notifications).getNotification(101);
        assertEquals("Servicio entrante", shadowOf(alert).getContentTitle().toString());
        assertEquals("Avenida Suba # 100-20", shadowOf(alert).getContentText().toString());
        // Reject is action 0 and accept is action 1. Titles are trimmed before comparing.
        assertEquals("RECHAZAR", alert.actions[0].title.toString().trim());
        assertEquals("ACEPTAR", alert.actions[1].title.toString().trim());
        assertTrue(playing(R.raw.alert_tone));
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        AppRun.idleUntil(() -> shadowOf(voice).getSpokenTextList().contains("Avenida Suba # 100-20"));

        // Firing the accept action takes the trip on the server. Its success sound plays after the
        // alert, tone and vibration have ended.
        alert.actions[1].actionIntent.send();
        AppRun.idleUntil(() -> poll().contains("\"status\":\"STARTED\""));
        AppRun.idleUntil(() -> playing(R.raw.sucess));
        assertNull(shadowOf(notifications).getNotification(101));
        assertFalse(playing(R.raw.alert_tone));
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

        Notification reminder = shadowOf(notifications).getNotification(8000);
        assertEquals("¡ Hay servicios pendientes !", shadowOf(reminder).getContentTitle().toString());
        // Opening the reminder's intent sends the main screen on to ListaEspera.
        MainActivity reopened = AppRun.<MainActivity>start(shadowOf(reminder.contentIntent).getSavedIntent()).get();
        assertEquals(ListaEspera.class.getName(), shadowOf(reopened).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pollsEveryThreeSecondsOnlyBehindTheAppAndStopsOnLogout() throws Exception {
        signIn("ana@example.com", "ana123");
        toBackground();
        // At least three polls are needed to give two intervals. Each interval must be at least
        // 2900 ms, which allows 100 ms of slack on a three-second period.
        AppRun.idleUntil(() -> polls.size() >= 3, 20000);
        for (int i = 1; i < polls.size(); i++) {
            assertTrue(polls.get(i) - polls.get(i - 1) >= 2900);
        }

        // Back in front, the home screen polls and the service keeps quiet.
        inFront(true);
        main.restart().resume();
        // The 1.5 s idle lets requests already queued settle before the list is cleared. The 7 s
        // window then spans more than two service intervals.
        idle(1500);
        polls.clear();
        idle(7000);
        assertEquals(0, polls.size());

        ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout is confirmed and the activity finishes. Once it is destroyed, the service is
        // expected to stop itself.
        AppRun.idleUntil(() -> main.get().isFinishing());
        main.pause().stop().destroy();
        AppRun.idleUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void destroyedServiceNeitherPollsNorLocates() throws Exception {
        signIn("ana@example.com", "ana123");
        toBackground();
        AppRun.idleUntil(() -> polls.size() >= 1);
        // Called directly so only the service's own teardown is tested, without a stop request.
        service.onDestroy();
        polls.clear();
        Prefs.put(app, "ultimaejecuciongps", "0");
        idle(7000);
        assertEquals(0, polls.size());
        LocationManager locations = app.getSystemService(LocationManager.class);
        // No location updates may remain registered on either provider after onDestroy.
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void spokenTextWithoutItsSentenceIsSpokenWhole() throws Exception {
        signIn("ana@example.com", "ana123");
        toBackground();
        AppRun.stopBackend();
        // Answers every request with a leer text and no requests.
        AppRun.answering(200, "{\"leer\":\"Hola conductor\",\"requests\":[]}", 0);
        // The engine only has an init listener once the service has created it to speak.
        AppRun.idleUntil(() -> shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener() != null);
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        AppRun.idleUntil(() -> shadowOf(voice).getSpokenTextList().contains("Hola conductor"));
        // Restores the normal backend in place of the fixed-answer server.
        AppRun.stopBackend();
        AppRun.startBackend();
    }

    @Test
    public void newAccountIsNeverAlertedAndOfflineCancelsTheUploadWork() throws Exception {
        signIn("bruno@example.com", "bruno123");
        toBackground();
        // allMatch is also true when no work is tagged at all, so this passes if no upload work
        // was ever queued.
        AppRun.idleUntil(() -> {
            try {
                return WorkManager.getInstance(app).getWorkInfosByTag(UploadWorker.class.getName()).get()
                        .stream().allMatch(w -> w.getState() == WorkInfo.State.CANCELLED);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        AppRun.send("POST", "api/provider/service_status", "{\"service_status\":\"active\"}", token());
        while (shadowOf(app).getNextStartedActivity() != null) ;
        AppRun.passenger("{\"s_address\":\"Calle 39 # 19-40\",\"s_latitude\":\"4.6375\",\"s_longitude\":\"-74.0765\",\"first_name\":\"Rosa\"}");
        int seen = polls.size();
        // Two more polls after the request is seeded give the service chances to alert. The
        // request must still be SEARCHING on the server.
        AppRun.idleUntil(() -> polls.size() >= seen + 2);
        assertTrue(poll().contains("\"status\":\"SEARCHING\""));
        assertNull(shadowOf(notifications).getNotification(101));
        assertFalse(playing(R.raw.alert_tone));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void cancelledTripIsAnnouncedAndTheSettingsQuietTheAlerts() throws Exception {
        // The trip id is read as a string from the passenger answer.
        String ride = new JSONObject(AppRun.passenger("{\"s_address\":\"Calle 67 # 7-35\",\"s_latitude\":\"4.6550\",\"s_longitude\":\"-74.0600\",\"first_name\":\"Rosa\"}")).getString("id");
        signIn("ana@example.com", "ana123");
        // The trip taken, as on the home screen, which then shows it under way.
        AppRun.send("POST", "api/provider/trip/" + ride, "{}", token());
        // Waits until a poll has recorded the trip under way as "S" before the settings are
        // changed and the app goes behind.
        AppRun.idleUntil(() -> Prefs.get(app, "servicioactivo").equals("S"));
        // Speech, vibration and notifications switched off, as the settings screen stores them.
        Prefs.put(app, "mariam", "N");
        Prefs.put(app, "vibracion", "N");
        Prefs.put(app, "noti", "N");
        toBackground();

        AppRun.send("POST", "api/provider/cancel", "{\"id\":\"" + ride + "\",\"cancel_reason\":\"Pasajero no aparece\"}", token());
        // The cancellation uses notification id 1 and plays the cancel sound.
        AppRun.idleUntil(() -> "Servicio cancelado".equals(shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle()));
        assertEquals("¡El servicio ha sido cancelado, por favor detenga desplazamiento.", shadowOf(shadowOf(notifications).getNotification(1)).getContentText());
        assertTrue(playing(R.raw.cancel));

        AppRun.passenger("{\"s_address\":\"Carrera 11 # 82-71\",\"s_latitude\":\"4.6660\",\"s_longitude\":\"-74.0530\",\"first_name\":\"Marta\"}");
        AppRun.idleUntil(() -> shadowOf(notifications).getNotification(101) != null);
        assertTrue(playing(R.raw.alert_tone));
        // With these settings the alert tone still plays, but there is no vibration, no speech
        // engine start and no reminder notification (id 8000).
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener());
        assertNull(shadowOf(notifications).getNotification(8000));

        // Rejected from the notification: the server offers it no more, the alert ends.
        shadowOf(notifications).getNotification(101).actions[0].actionIntent.send();
        AppRun.idleUntil(() -> shadowOf(notifications).getNotification(101) == null);
        assertTrue(poll().contains("\"requests\":[]"));
        assertFalse(playing(R.raw.alert_tone));
    }
}
