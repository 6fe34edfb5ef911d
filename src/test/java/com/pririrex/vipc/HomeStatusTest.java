/*
 * Robolectric tests that drive the driver's main screen against a local backend that AppRun starts
 * and stops around each test. signIn returns the main-screen intent. open() then starts
 * MainActivity, gives the home fragment a fixed map position and waits for the first status poll.
 * Between polls the tests change server state through AppRun.send and AppRun.passenger, then use
 * idleUntil to wait for the view, toast, dialog, speech, sound or notification the next poll
 * should produce. Some tests stop the backend and bind their own HttpServer to the server_url
 * port, so the app's next requests get a fixed or failing answer. tearDown releases that server.
 */
package com.pririrex.vipc;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Spinner;

import com.pririrex.vipc.Activity.BeginScreen;
import com.pririrex.vipc.Activity.MainActivity;
import com.pririrex.vipc.Activity.WaitingForApproval;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.offline.OfflineFragment;
import app.ride.RideFragment;
import app.util.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen (RideFragment): status poll, online/offline, incoming request, cancel, SOS. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.SpanishSpeech.class)
public class HomeStatusTest {

    /**
     * A JSON fragment without braces, so callers wrap it in "{" and "}" or add fields after a
     * comma. Its pickup point lies a few hundred metres from the fix open() gives home, which is
     * why the incoming-request test expects "0.3 km".
     */
    static final String NEAR = "\"s_address\":\"Calle 70 # 11-20\",\"s_latitude\":\"4.6500\",\"s_longitude\":\"-74.0600\",\"first_name\":\"Marta\"";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller of the live main activity. open() replaces it, and tears down the old one
     * first when the app has finished it.
     */
    ActivityController<MainActivity> screen;
    MainActivity main;
    RideFragment home;
    /**
     * Filled by the create listener in setUp, in creation order, so tests can ask which raw sound
     * resource was loaded.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Any failing server a test still has bound. tearDown stops it so the port is free for the
     * next test's backend.
     */
    HttpServer failing;

    @Before
    public void setUp() {
        AppRun.startBackend();
        // Every media source reports a 1000 ms length and no preparation delay, so the shadow
        // player can start the app's sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        // A test that fails midway leaves its failing server bound, so it is stopped here before
        // the backend is shut down.
        if (failing != null) {
            failing.stop(0);
        }
        AppRun.stopBackend();
    }

    // --- job 9: the status poll renders the server state

    @Test
    public void statusPollRendersServerState() throws Exception {
        // Sign in first so token() returns the session token the seeding calls below need.
        Intent next = signIn("ana@example.com", "ana123");
        // The driver's own list (as the waiting list's "add" does): the scheduled seed ride and a parcel.
        AppRun.send("POST", "api/provider/agregaralista", "{\"id\":\"1\"}", token());
        // The service_type_id of 2 makes this the ride the parcel counter ("ENCOMIENDA") is
        // expected to count.
        String parcel = AppRun.passenger("{\"s_address\":\"Calle 170\",\"s_latitude\":\"4.7550\",\"s_longitude\":\"-74.0300\",\"first_name\":\"Pedro\",\"service_type_id\":\"2\"}");
        AppRun.send("POST", "api/provider/agregaralista", "{\"id\":\"" + id(parcel) + "\"}", token());
        AppRun.passenger("{" + NEAR + ",\"schedule_at\":\"2030-02-01 09:00:00\"}");
        // The screen opens only after all three rides are seeded, so the first poll already sees
        // the final counts.
        open(next);

        String texts = AppRun.texts(home.getView());
        for (String counter : new String[]{"TIENES 1 SERVICIOS PROGRAMADOS", "TIENES 1 SERVICIOS DE ENCOMIENDA",
                "2 SERVICIOS POR REALIZAR", "HAY 1 SERVICIOS BUSCANDO", "En lista: 1", "Ana: disponible"}) {
            // The failure message includes every visible text, so a missing counter shows what was
            // drawn instead.
            assertTrue(counter + " in\n" + texts, texts.contains(counter));
        }
        // With no trip under way only the sos3 icon shows. The trip SOS button, the restart
        // button, the update button and the waiting-time panel stay hidden.
        assertEquals(View.VISIBLE, view(R.id.sos3).getVisibility());
        assertEquals(View.GONE, view(R.id.sos).getVisibility());
        assertEquals(View.GONE, view(R.id.reiniciarapp).getVisibility());
        assertEquals(View.GONE, view(R.id.actualizar).getVisibility());
        assertEquals(View.GONE, view(R.id.idespera).getVisibility());

        // The spoken text ("parts_…sentence"), once per distinct text.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // speak() finishes the engine start and waits for shutdown. The empty strings are expected
        // entries between the spoken sentences.
        List<String> spoken = speak(tts);
        assertEquals(List.of("", "Servicios en espera", "1 cerca", "Revise la lista de espera", ""), spoken.subList(0, 5));

        // During a trip: waiting time and additionals.
        String ride = AppRun.passenger("{" + NEAR + "}");
        // An empty body takes the trip, and the second call, tunnelled as PATCH, moves it to
        // ARRIVED. The screen only learns of it from the following poll.
        AppRun.send("POST", "api/provider/trip/" + id(ride), "{}", token());
        AppRun.send("POST", "api/provider/trip/" + id(ride), "{\"_method\":\"PATCH\",\"status\":\"ARRIVED\"}", token());
        AppRun.idleUntil(() -> view(R.id.idespera).getVisibility() == View.VISIBLE);
        assertEquals("Esperando al pasajero: 0 min", text(R.id.tiempoespera));
        assertEquals("Adicionales: $0", text(R.id.totaladicionales));
        assertEquals("Ana: en servicio SR1004 (ARRIVED)", text(R.id.a1));
        // The trip poll speaks through the engine created earlier instead of opening a new one.
        assertSame(tts, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void notApprovedDriverIsSentToWaitingForApproval() throws Exception {
        // Only the start is needed. The unapproved account's first poll redirects, and
        // nextActivity() waits for that redirect.
        main = AppRun.<MainActivity>start(signIn("bruno@example.com", "bruno123")).get();
        assertEquals(WaitingForApproval.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void driverWithoutSosButtonGetsTheTripSosAndBannedOneTheRestartButton() throws Exception {
        Intent next = signIn("carla@example.com", "carla123"); // banned, botonsos N, cod_ser 820
        // The account is set active on the server so it can take the trip. The three steps below
        // take it through to PICKEDUP before the screen opens.
        AppRun.send("POST", "api/provider/service_status", "{\"service_status\":\"active\"}", token());
        String ride = id(AppRun.passenger("{" + NEAR + "}"));
        for (String step : new String[]{"{}", "{\"_method\":\"PATCH\",\"status\":\"ARRIVED\"}", "{\"_method\":\"PATCH\",\"status\":\"PICKEDUP\"}"}) {
            AppRun.send("POST", "api/provider/trip/" + ride, step, token());
        }
        open(next);
        // The trip SOS button appears only once a poll has rendered the trip. Two quick taps then
        // show the emergency text with the ride code, status and passenger.
        AppRun.idleUntil(() -> view(R.id.sos).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.sos3).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.reiniciarapp).getVisibility());
        assertEquals(View.GONE, view(R.id.switch_theme1).getVisibility());
        view(R.id.sos).performClick();
        view(R.id.sos).performClick();
        waitScreen("Línea de emergencia: 123. Servicio SR1002 en PICKEDUP, pasajero Marta");
    }

    @Test
    public void noInternetAndErrorAnswers() throws Exception {
        open(signIn("ana@example.com", "ana123"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the poll shows the connect message. The original info is put back
        // so later steps reach servers again.
        shadowOf(cm).setActiveNetworkInfo(null);
        waitScreen(app.getString(R.string.oops_connect_your_internet));
        shadowOf(cm).setActiveNetworkInfo(network);

        // An answer without "requests": the counters show, nothing else is drawn.
        AppRun.stopBackend();
        HttpServer bare = AppRun.answering(200, "{\"li\":\"3\",\"sp\":\"0\",\"sm\":\"0\",\"t\":\"0\"}", 0);
        waitScreen("HAY 3 SERVICIOS BUSCANDO");
        // Stopped before failingServer binds the same port.
        bare.stop(0);

        // 422: the server's first message; the poll shows its error layer.
        failing = failingServer(422);
        AppRun.idleUntil(() -> view(R.id.lnrErrorLayout).getVisibility() == View.VISIBLE);
        view(R.id.btn_go_offline).performClick();
        waitScreen("Rechazado: /api/provider/service_status");
        cancelWithReason(0);
        waitScreen("Rechazado: /api/provider/cancel");
        failing.stop(0);

        // 503: server down.
        failing = failingServer(503);
        view(R.id.btn_go_offline).performClick();
        waitScreen(app.getString(R.string.server_down));
        // Waiting for the message to clear first proves that the next one comes from the cancel
        // request and is not left over from the offline click.
        AppRun.idleUntil(() -> !screen().contains(app.getString(R.string.server_down)));
        cancelWithReason(0);
        waitScreen(app.getString(R.string.server_down));
        failing.stop(0);
        // Cleared so tearDown does not stop the same server again.
        failing = null;

        // 401: a backend that doesn't know the session's token; both paths sign the driver out.
        AppRun.startBackend();
        view(R.id.btn_go_offline).performClick();
        assertEquals(BeginScreen.class.getName(), nextActivity().getComponent().getClassName());
        // Signing out stores the text of the False string resource under loggedIn.
        assertEquals(app.getString(R.string.False), Prefs.get(app, "loggedIn"));
        cancelWithReason(0);
        assertEquals(BeginScreen.class.getName(), nextActivity().getComponent().getClassName());
    }

    // --- job 10 (and job 9's server-offline switch)

    @Test
    public void switchGoesOfflineAndOfflineScreenGoesOnline() throws Exception {
        open(signIn("ana@example.com", "ana123"));
        ((android.widget.CompoundButton) view(R.id.switch_theme1)).setChecked(false);
        AppRun.idleUntil(() -> content() instanceof OfflineFragment);

        content().getView().findViewById(R.id.go_online).performClick();
        AppRun.idleUntil(() -> content() instanceof RideFragment);
        // A poll of the home screen that went offline, coming after it has gone, does nothing.
        home.refreshStatus();
        // home must point at the new RideFragment, because view() and text() look up views in the
        // field's fragment.
        home = AppRun.home(main, 4.6486, -74.0628);
        AppRun.idleUntil(() -> text(R.id.a1).equals("Ana: disponible"));

        // The offline state is set on the server, not in the app, so only the next poll can move
        // the screen to OfflineFragment and store "offline" under molestar.
        AppRun.send("POST", "api/provider/service_status", "{\"service_status\":\"offline\"}", token());
        AppRun.idleUntil(() -> content() instanceof OfflineFragment);
        assertEquals("offline", Prefs.get(app, "molestar"));
    }

    // --- job 11: incoming request

    @Test
    public void incomingRequestAlertsThenRejectAndAccept() throws Exception {
        open(signIn("ana@example.com", "ana123"));
        // Kept to prove that the incoming request builds a new speech engine instead of reusing
        // this one.
        TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The passenger has no rating yet.
        AppRun.passenger("{" + NEAR + ",\"rating\":\"null\"}");
        AppRun.idleUntil(() -> view(R.id.ll_01_contentLayer_accept_or_reject_now).getVisibility() == View.VISIBLE);
        // The countdown starts at 30 at most and may already have ticked.
        assertTrue(Integer.parseInt(text(R.id.txt01Timer)) <= 30);
        assertEquals("Marta ", text(R.id.txt01UserName));
        assertEquals("0.3 km", text(R.id.cantidadServicios));
        assertEquals("Calle 70 # 11-20", text(R.id.txtPickup));
        assertTrue(players.stream().anyMatch(p -> p.getSourceResId() == R.raw.alert_tone));
        // The incoming alert asks the vibrator for 500000 ms.
        assertEquals(500000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Servicio entrante", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(notice.getChannelId()).getImportance());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertFalse(tts == before);
        // The request has no d_address, so the missing-destination phrase is spoken after the
        // pickup.
        assertEquals(List.of("", "Servicio entrante", "Calle 70 # 11-20", "Destino sin indicar"), speak(tts).subList(0, 4));

        // Reject with a reason: the screen starts again without the request.
        view(R.id.btn_02_reject).performClick();
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        // The reject dialog offers four reasons. Submitting with the spinner's default selection
        // restarts the main activity.
        assertEquals(4, ((Spinner) reasons.findViewById(R.id.listaadicionalesx)).getAdapter().getCount());
        reasons.findViewById(R.id.submit_btn).performClick();
        // open() ends the finishing activity and waits for the restarted screen's first poll.
        open(nextActivity());
        assertEquals(View.GONE, view(R.id.ll_01_contentLayer_accept_or_reject_now).getVisibility());
        AppRun.idleUntil(() -> AppRun.texts(home.getView()).contains("HAY 2 SERVICIOS BUSCANDO"));

        // A second request, accepted: the trip starts.
        AppRun.passenger("{" + NEAR.replace("Marta", "Luis") + "}");
        AppRun.idleUntil(() -> view(R.id.ll_01_contentLayer_accept_or_reject_now).getVisibility() == View.VISIBLE);
        view(R.id.btn_02_accept).performClick();
        // Accepting also restarts the main activity. The trip shows as STARTED once a poll renders
        // it.
        open(nextActivity());
        AppRun.idleUntil(() -> text(R.id.a1).endsWith("(STARTED)"));
        assertEquals(app.getString(R.string.tap_when_arrived), text(R.id.btn_01_status));
    }

    // --- job 13: cancel the trip with a reason

    @Test
    public void cancelTripWithReason() throws Exception {
        String ride = startedTrip();
        AppRun.idleUntil(() -> view(R.id.btn_cancel_ride).getVisibility() == View.VISIBLE);
        // Position 1 of the reason spinner must be the reason the backend is expected to store
        // below.
        cancelWithReason(1);
        AppRun.idleUntil(() -> app.getString(R.string.request_cancel).equals(ShadowToast.getTextOfLatestToast()));
        AppRun.idleUntil(() -> text(R.id.a1).equals("Ana: disponible"));
        assertEquals(View.VISIBLE, view(R.id.lnrGoOffline).getVisibility());
        // The backend keeps rides in a map keyed by Integer, so the string id from the request
        // must be converted before the lookup.
        Object stored = ((Map<?, ?>) field(AppRun.backend, "rides")).get(Integer.valueOf(ride));
        assertEquals("CANCELLED", field(stored, "status"));
        assertEquals("El pasajero no aparece", ((Map<?, ?>) field(stored, "f")).get("cancel_reason"));
    }

    @Test
    public void refusedCancelGivesTheCancelButtonBack() throws Exception {
        startedTrip();
        AppRun.idleUntil(() -> view(R.id.btn_cancel_ride).getVisibility() == View.VISIBLE);
        // A server that keeps answering the poll with this trip but refuses to cancel it.
        String trip = AppRun.send("GET", "api/provider/version2", null, token());
        AppRun.stopBackend();
        // HttpServer picks the context with the longest matching prefix, so only cancel requests
        // get the 400 and every other path still gets the trip.
        AppRun.answering(200, trip, 0).createContext("/api/provider/cancel", exchange -> {
            byte[] body = "{\"message\":\"No se puede cancelar ahora\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        cancelWithReason(1);
        waitScreen("No se puede cancelar ahora");
        AppRun.idleUntil(() -> view(R.id.btn_cancel_ride).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.tap_when_arrived), text(R.id.btn_01_status));
        // The trip-answering server is stopped and the normal backend started again, so tearDown
        // has a backend to stop.
        AppRun.stopBackend();
        AppRun.startBackend();
    }

    @Test
    public void startedTripGoneFromServerIsAnnouncedAsCancelledOnce() throws Exception {
        String ride = startedTrip();
        AppRun.idleUntil(() -> text(R.id.a1).endsWith("(STARTED)"));
        // The cancel goes straight to the server with the driver's token, so the app only learns
        // of it from a poll.
        AppRun.send("POST", "api/provider/cancel", "{\"id\":\"" + ride + "\",\"cancel_reason\":\"Pasajero\"}", token());
        String notice = "El servicio ha sido cancelado. Por favor aborte desplazamiento";
        AppRun.idleUntil(() -> notice.equals(ShadowToast.getTextOfLatestToast()));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Servicio cancelado", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // Counted after the first announcement. Four more seconds of polls must add no toast,
        // proving the cancellation is announced once.
        int toasts = ShadowToast.shownToastCount();
        AppRun.idleUntil(() -> text(R.id.a1).equals("Ana: disponible"));
        long end = System.currentTimeMillis() + 4000;
        AppRun.idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    // --- job 18: SOS icon, double tap

    @Test
    public void sosDoubleTapShowsServerMessage() throws Exception {
        open(signIn("ana@example.com", "ana123"));
        // A single tap followed by more than a second of waiting must not show the message. Only
        // two taps in quick succession do.
        view(R.id.sos3).performClick();
        long end = System.currentTimeMillis() + 1000;
        AppRun.idleUntil(() -> System.currentTimeMillis() > end);
        assertFalse(screen().contains("Línea de emergencia"));
        view(R.id.sos3).performClick();
        view(R.id.sos3).performClick();
        waitScreen("Línea de emergencia: 123");
    }

    // --- helpers

    /** Signs in through the launcher with location granted; returns the intent of the main screen. */
    Intent signIn(String email, String password) {
        // Location is granted before the launcher runs, so sign-in is not held up by a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return AppRun.signIn(email, password);
    }

    /**
     * Opens the main screen (ending the one the app finished, as Android would), gives home its
     * map and fix at Ana's place, and waits for the first poll.
     */
    void open(Intent intent) throws Exception {
        // Android would destroy an activity the app finished. Doing it here leaves only one live
        // main activity.
        if (screen != null && main.isFinishing()) {
            screen.pause().stop().destroy();
        }
        screen = AppRun.start(intent);
        main = screen.get();
        home = AppRun.home(main, 4.6486, -74.0628);
        // The home view shows text starting with "conectando" until the first poll has been
        // rendered.
        AppRun.idleUntil(() -> !text(R.id.a1).startsWith("conectando"));
    }

    String token() {
        return Prefs.get(app, "access_token");
    }

    /** Ana has taken the trip of a passenger near her; her home screen shows it. Returns the ride's id. */
    String startedTrip() throws Exception {
        Intent next = signIn("ana@example.com", "ana123");
        String ride = id(AppRun.passenger("{" + NEAR + "}"));
        AppRun.send("POST", "api/provider/trip/" + ride, "{}", token());
        open(next);
        return ride;
    }

    static String id(String answer) {
        // The leading greedy .* makes this return the last unquoted numeric id in the answer, so
        // {"id":12,"x":1} gives "12". A line with no match is returned unchanged.
        return answer.replaceAll(".*\"id\":(\\d+).*", "$1");
    }

    View view(int id) {
        // Uses the current home field, so the lookup always targets the fragment open() attached
        // most recently.
        return home.getView().findViewById(id);
    }

    String text(int id) {
        return ((android.widget.TextView) view(id)).getText().toString();
    }

    androidx.fragment.app.Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    String screen() {
        // Reads the whole decor view, so text outside the home fragment, such as error banners,
        // also counts. Toasts are not part of it.
        return AppRun.texts(main.getWindow().getDecorView());
    }

    void waitScreen(String text) {
        AppRun.idleUntil(() -> screen().contains(text));
    }

    Intent nextActivity() {
        // A one-element array lets the lambda store the intent. getNextStartedActivity removes
        // each intent it returns, so every call consumes one start.
        Intent[] next = new Intent[1];
        AppRun.idleUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Completes the engine's start as the device would and returns what it has spoken. */
    static List<String> speak(TextToSpeech tts) {
        // Speech queued before init is only spoken once the engine reports SUCCESS. Waiting for
        // shutdown ensures the spoken list is complete.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        AppRun.idleUntil(() -> shadowOf(tts).isShutdown());
        return shadowOf(tts).getSpokenTextList();
    }

    /** Cancel button, yes, the reason at the position given, send. */
    void cancelWithReason(int reason) {
        view(R.id.btn_cancel_ride).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) reasons.findViewById(R.id.listaadicionalesx)).setSelection(reason);
        // Idling lets the spinner's selection listener run before submit, so the chosen reason is
        // the one sent.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        reasons.findViewById(R.id.submit_btn).performClick();
    }

    /** A field of the backend replacement's state. */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField only finds fields declared on the object's own class, not inherited
        // ones. setAccessible reads them even when private.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A server that answers every request with the status given and a validation message naming the path. */
    static HttpServer failingServer(int status) throws Exception {
        // Binds to the port of the app's server_url so the app's requests reach it. The backend
        // must already be stopped or the bind fails.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort()), 0);
        server.createContext("/", exchange -> {
            // Every path gets a body whose error array holds one message naming the path, which
            // the app shows as its first message.
            byte[] body = ("{\"error\":[\"Rechazado: " + exchange.getRequestURI().getPath() + "\"]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
