/*
 * Runs Robolectric tests of the waiting-list screen against a local backend that each test starts
 * in setUp and stops in tearDown, with a seeded driver signed in through MainActivity. Each test
 * reaches ListaEspera either from the drawer or from the home screen's count of listed services.
 * On the way, the main screen is pushed behind the list so its location service can be built from
 * the intent it starts. The list is then driven by tapping buttons inside the RecyclerView row
 * whose text holds an address. Server state is read back through poll and trip with the access
 * token saved at login. Tests that stop the backend midway start it again before they return.
 */
package com.pririrex.vipc;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.pririrex.vipc.Activity.ListaEspera;
import com.pririrex.vipc.Activity.MainActivity;
import com.pririrex.vipc.Utilities.LocationTracking;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import app.util.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 20 and 21: ListaEspera with the nearby waiting services and the driver's own list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // a tall screen, so a list shows its entries without scrolling
public class WaitingListsTest {

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> main;
    /**
     * Controller of the list screen opened last; tests destroy the screen through it to check that
     * work tied to the screen stops with it.
     */
    ActivityController<ListaEspera> listScreen;
    /**
     * Built only once, from the first service intent found after the main screen stops; later
     * screens reuse it and leave any new intent unused.
     */
    LocationTracking service;

    @Before
    public void setUp() throws Exception {
        AppRun.startBackend();
        // Every media source is reported as 1000 ms long with no preparation delay, so any sound
        // the app plays can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Location permissions are granted up front, so the app's location code runs without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        main = AppRun.start(AppRun.signIn("ana@example.com", "ana123"));
    }

    @After
    public void tearDown() {
        AppRun.stopBackend();
    }

    /**
     * Text of the main screen's content view, used to wait for the counters the home screen shows.
     */
    String home() {
        return AppRun.texts(main.get().findViewById(R.id.content));
    }

    /** Opens the screen the main screen asked for, the main screen going behind it (its service started). */
    ListaEspera behindMain(Intent next) throws Exception {
        // The service intent is read only after the main screen is paused and stopped, which is
        // when the list screen goes in front of it.
        main.pause().stop();
        Intent started = shadowOf(app).getNextStartedService();
        if (service == null && started != null) {
            service = Robolectric.buildService(LocationTracking.class, started).create().get();
        }
        listScreen = AppRun.start(next);
        return listScreen.get();
    }

    ListaEspera fromDrawer() throws Exception {
        // Waits for the home screen's searching counter before choosing the list item in the
        // drawer menu; the activity that menu item starts is then opened with the main screen
        // behind it.
        AppRun.idleUntil(() -> home().contains("SERVICIOS BUSCANDO"));
        ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_lista, 0);
        return behindMain(shadowOf(main.get()).getNextStartedActivity());
    }

    /**
     * Text of every row the RecyclerView has laid out, which on this tall screen is the whole
     * list.
     */
    static String shown(ListaEspera list) {
        return AppRun.texts(list.findViewById(R.id.recyclerView));
    }

    /** Taps a button of the list's entry at an address. */
    static void tap(ListaEspera list, String address, int button) {
        RecyclerView entries = list.findViewById(R.id.recyclerView);
        // Only rows currently laid out are searched, and the first row whose text contains the
        // address is the one tapped.
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (AppRun.texts(entries.getChildAt(i)).contains(address)) {
                entries.getChildAt(i).findViewById(button).performClick();
                return;
            }
        }
        // An address that no row shows fails the test, rather than tapping nothing.
        throw new AssertionError(address + " not shown");
    }

    /**
     * Presses the positive button of the most recent dialog, the confirmation that an accept or
     * add asks for; it must follow the tap that opens that dialog.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Creates a ride at the given address and latitude with a fixed longitude and returns its id
     * as text; schedule_at is set, so the backend only lists the ride and never offers it straight
     * to the driver in a poll.
     */
    static String passenger(String address, String latitude) throws Exception {
        return new JSONObject(AppRun.passenger("{\"s_address\":\"" + address + "\",\"s_latitude\":\"" + latitude
                + "\",\"s_longitude\":\"-74.0628\",\"first_name\":\"Luis\",\"schedule_at\":\"2030-02-01 09:00:00\"}")).getString("id");
    }

    /**
     * Calls the provider poll endpoint as the signed-in driver; checked exceptions become
     * RuntimeException so callers need no throws clause. This poll is not read-only on the
     * backend: with the driver active, located and free it can offer the nearest unscheduled ride,
     * and it updates the set of rides marked as seen.
     */
    String poll() {
        try {
            return AppRun.send("GET", "api/provider/version2", null, Prefs.get(app, "access_token"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The driver's trip on the server: its address and status. */
    String trip() throws Exception {
        // requests holds at most the driver's current ride, the one held or else the one offered,
        // so index 0 throws a JSONException when there is none.
        JSONObject trip = new JSONObject(poll()).getJSONArray("requests").getJSONObject(0).getJSONObject("request");
        return trip.getString("s_address") + " " + trip.getString("status");
    }

    @Test
    public void nearbyWaitingServicesFromTheDrawerSyncWithTheRange() throws Exception {
        ListaEspera list = fromDrawer();
        AppRun.idleUntil(() -> shown(list).contains("Calle 63 # 9-40"));
        assertEquals("ACTIVO", ((Button) list.findViewById(R.id.molestar)).getText().toString());

        // One new service 1 km away, one 5 km away: only the first is within the 3 km range.
        passenger("Calle 74 # 11-20", "4.6576");
        passenger("Calle 116 # 15-20", "4.6936");
        AppRun.idleUntil(() -> shown(list).contains("Calle 74 # 11-20"), 30000);
        assertFalse(shown(list).contains("Calle 116 # 15-20"));
        // boton4 widens the range; once the label reads 6 km, the ride about 5 km away must appear
        // on a later sync.
        list.findViewById(R.id.boton4).performClick();
        assertEquals("Servicios a una distancia de 6 KM", ((TextView) list.findViewById(R.id.d)).getText().toString());
        AppRun.idleUntil(() -> shown(list).contains("Calle 116 # 15-20"), 30000);

        // Taken by another driver, a service leaves the list; accepting one opens the main screen.
        AppRun.send("POST", "api/provider/aceptarespera1", "{\"id\":\"1\"}", "token-bruno");
        AppRun.idleUntil(() -> !shown(list).contains("Calle 63 # 9-40"), 30000);
        tap(list, "Calle 116 # 15-20", R.id.boton1);
        confirm();
        AppRun.idleUntil(list::isFinishing);
        assertEquals("Servicio aceptado correctamente", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // A successful take sets the ride to STARTED on the backend, and trip() reads that status
        // from the poll.
        assertEquals("Calle 116 # 15-20 STARTED", trip());

        // Gone with the screen, the list no longer syncs.
        listScreen.pause().stop().destroy();
        // Logs are cleared first, so only entries written after the screen is destroyed count; an
        // empty agregar tag after six seconds shows that no sync logged anything in that time.
        ShadowLog.clear();
        LocationTrackingTest.idle(6000);
        assertTrue(ShadowLog.getLogsForTag("agregar").isEmpty());
    }

    @Test
    public void offerAcceptAndAddAnswers() throws Exception {
        ListaEspera list = fromDrawer();
        AppRun.idleUntil(() -> shown(list).contains("Calle 63 # 9-40"));
        // The first row's precio1 label is read before tapping, and only its digits must appear in
        // the toast: a label such as Ofertar $6.000 gives 6000 after replaceAll drops every
        // non-digit.
        String offer = ((Button) ((RecyclerView) list.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.precio1)).getText().toString();
        tap(list, "Calle 63 # 9-40", R.id.precio1);
        AppRun.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Oferta"));
        assertEquals("Oferta enviada por $" + offer.replaceAll("\\D", ""), ShadowToast.getTextOfLatestToast());

        // With a trip already taken, accepting another is refused and the list stays.
        String far = passenger("Calle 116 # 15-20", "4.6936");
        // The driver takes another ride directly, so the backend refuses any second ride with the
        // message awaited below.
        AppRun.send("POST", "api/provider/aceptarespera1", "{\"id\":\"" + far + "\"}", Prefs.get(app, "access_token"));
        tap(list, "Calle 63 # 9-40", R.id.precio2);
        confirm();
        AppRun.idleUntil(() -> ShadowToast.getTextOfLatestToast().equals("Termine el servicio actual antes de tomar otro."));
        assertFalse(list.isFinishing());

        // Adding to the driver's own list through boton2 still succeeds while a ride is held,
        // because the backend's addToList checks only that the ride is open.
        tap(list, "Calle 63 # 9-40", R.id.boton2);
        confirm();
        AppRun.idleUntil(list::isFinishing);
        assertEquals("Servicio agregado correctamente", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // info_es2 is the driver's own list in the poll answer.
        assertTrue(new JSONObject(poll()).getJSONArray("info_es2").toString().contains("Calle 63 # 9-40"));
    }

    @Test
    public void toggleHistoryAndAnswersWithoutTheServer() throws Exception {
        ListaEspera list = fromDrawer();
        AppRun.idleUntil(() -> shown(list).contains("Calle 63 # 9-40"));
        Button toggle = list.findViewById(R.id.molestar);
        toggle.performClick();
        AppRun.idleUntil(() -> toggle.getText().toString().equals("OCULTO"));
        // The backend echoes offline as set, because the driver holds no ride; with a ride held it
        // would report riding instead.
        assertTrue(poll().contains("\"service_status\":\"offline\""));
        toggle.performClick();
        AppRun.idleUntil(() -> toggle.getText().toString().equals("ACTIVO"));
        assertTrue(poll().contains("\"service_status\":\"active\""));

        tap(list, "Calle 63 # 9-40", R.id.historial);
        // The history page is keyed by the row's user id, which the backend sets to 500 plus the
        // ride id, so ride 1 gives usuario=501.
        android.app.Dialog history = ShadowDialog.getLatestDialog();
        assertEquals("https://www.service.example/componentes/historial.php?usuario=501",
                shadowOf((WebView) history.findViewById(R.id.webview)).getLastLoadedUrl());
        history.dismiss();

        // With the backend down, both the add and the toggle fail; the toggle must keep its ACTIVO
        // label rather than switch.
        AppRun.stopBackend();
        tap(list, "Calle 63 # 9-40", R.id.boton2);
        confirm();
        AppRun.idleUntil(() -> AppRun.texts(list.getWindow().getDecorView()).contains("Intenta de nuevo por favor"));
        toggle.performClick();
        AppRun.idleUntil(() -> AppRun.texts(list.getWindow().getDecorView()).contains("Algo salió mal"));
        assertEquals("ACTIVO", toggle.getText().toString());
        AppRun.startBackend();
    }

    /** My list, opened from the home screen's "N SERVICIOS POR REALIZAR". */
    ListaEspera myList(String ride) throws Exception {
        // Lists the ride for this driver on the server directly; the expected count of 1 holds
        // only while no other ride is listed by this driver.
        AppRun.send("POST", "api/provider/agregaralista", "{\"id\":\"" + ride + "\"}", Prefs.get(app, "access_token"));
        AppRun.idleUntil(() -> home().contains("1 SERVICIOS POR REALIZAR"));
        main.get().findViewById(R.id.serv4).performClick();
        ListaEspera list = behindMain(shadowOf(main.get()).getNextStartedActivity());
        AppRun.idleUntil(() -> shown(list).contains("Calle 63 # 9-40"));
        return list;
    }

    @Test
    public void myListFromHomeRefreshesAndAccepts() throws Exception {
        ListaEspera list = myList("1");
        // One more added to the list (from the waiting list on another phone): refresh shows it.
        AppRun.send("POST", "api/provider/agregaralista", "{\"id\":\"" + passenger("Calle 74 # 11-20", "4.6576") + "\"}", Prefs.get(app, "access_token"));
        // Taps Actualizar until the list shows it.
        AppRun.idleUntil(() -> shown(list).contains("Calle 74 # 11-20") || !list.findViewById(R.id.actualizar).performClick(), 30000);

        tap(list, "Calle 63 # 9-40", R.id.boton1);
        confirm();
        AppRun.idleUntil(list::isFinishing);
        assertEquals("Servicio aceptado correctamente", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Calle 63 # 9-40 STARTED", trip());
    }

    @Test
    public void myListAcceptRefusedOrWithoutTheServer() throws Exception {
        ListaEspera list = myList("1");
        // The driver first takes the 5 km ride directly, so accepting from the list must be
        // refused while the list stays open.
        AppRun.send("POST", "api/provider/aceptarespera1", "{\"id\":\"" + passenger("Calle 116 # 15-20", "4.6936") + "\"}", Prefs.get(app, "access_token"));
        tap(list, "Calle 63 # 9-40", R.id.boton1);
        confirm();
        AppRun.idleUntil(() -> "Termine el servicio actual antes de tomar otro.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(list.isFinishing());

        AppRun.stopBackend();
        tap(list, "Calle 63 # 9-40", R.id.boton1);
        confirm();
        AppRun.idleUntil(() -> AppRun.texts(list.getWindow().getDecorView()).contains("Intenta de nuevo por favor"));
        assertFalse(list.isFinishing());

        // The driver leaves the screen before the failure arrives: nothing is shown.
        HttpServer late = AppRun.answering(500, "{}", 1500);
        tap(list, "Calle 63 # 9-40", R.id.boton1);
        confirm();
        // Running the main looper once lets the tap's request go out before the screen is
        // destroyed; the failure then arrives with no screen left to show it on.
        shadowOf(Looper.getMainLooper()).idle();
        listScreen.pause().stop().destroy();
        LocationTrackingTest.idle(2500);
        late.stop(0);
        AppRun.startBackend();
    }
}
