/*
 * Robolectric tests of the driver's home screen, each run against the local backend that AppRun
 * starts before the test and stops after it. The first test builds on the TripFlowTest helpers to
 * offer a trip and accept it. It then checks the passenger card's actions: the profile, the
 * history page, the call permission, the chat and navigation intents, and the waiting-time
 * stopwatch. The map test feeds location fixes straight into RideFragment and inspects the
 * markers, lines, style and camera that MapRenderer recorded. The last test walks through a denied
 * location permission and the prompts that lead to the app's settings page.
 */
package com.pririrex.vipc;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.navigation.NavigationView;
import com.pririrex.vipc.Activity.MainActivity;
import com.pririrex.vipc.Activity.ShowProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

import app.ride.RideFragment;
import app.util.PassengerInfo;
import renderer.MapRenderer;

import static com.pririrex.vipc.TripFlowTest.dialog;
import static com.pririrex.vipc.TripFlowTest.label;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home screen (jobs 16, 17): the passenger card and its actions, the map. */
@RunWith(RobolectricTestRunner.class)
public class PassengerAndMapTest {

    @Before
    public void setUp() {
        AppRun.startBackend();
        // Every sound the app plays gets a 1000 ms duration and no preparation delay, so
        // Robolectric's media player accepts sources the tests never registered one by one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // Stopping here lets the next test's setUp start a fresh backend.
        AppRun.stopBackend();
    }

    /** Clicks and returns the intent the app starts. */
    static Intent started(MainActivity main, View view) {
        // Robolectric's getNextStartedActivity removes the intent it returns, so each call yields
        // the next one. The one-slot array carries the result out of the lambda, which cannot
        // assign a local. A click that starts nothing leaves idleUntil polling until it gives up.
        view.performClick();
        Intent[] next = new Intent[1];
        AppRun.idleUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void passengerCardHistoryCallsAndChronometer() throws Exception {
        // The extra fields are appended to the passenger's request JSON, so both start and
        // destination places are known from the outset.
        ActivityController<MainActivity> offer = TripFlowTest.offered(",\"barrio\":\"Chapinero\",\"barriodestino\":\"Usaquén\"");
        Intent profile = started(offer.get(), offer.get().findViewById(R.id.img01User));
        assertEquals(ShowProfile.class.getName(), profile.getComponent().getClassName());
        // dialog() clicks the view and returns the new AlertDialog once it is showing.
        AlertDialog history = dialog(offer.get().findViewById(R.id.historial));
        WebView page = history.findViewById(R.id.webview);
        // The history page is loaded for the passenger's user id, which the backend replacement
        // numbers as 500 plus the ride id; ride 3 would load user 503.
        assertEquals("https://www.service.example/componentes/historial.php?usuario=" + (500 + TripFlowTest.rideId), shadowOf(page).getLastLoadedUrl());
        TextView left = history.findViewById(R.id.tiempo);
        // This waits until the answer countdown has written its text at least once, which shows
        // the timer is running.
        AppRun.idleUntil(() -> left.getText().toString().endsWith(" segundos para contestar..."));
        // Accepting from the history dialog restarts the main screen, the same way the panel's
        // accept button does.
        MainActivity main = TripFlowTest.restarted(offer, history.findViewById(R.id.aceptar1));

        profile = started(main, main.findViewById(R.id.img03User));
        // The profile intent carries the passenger as a PassengerInfo parcel under the key "user".
        PassengerInfo user = profile.getParcelableExtra("user");
        assertEquals("Marta", user.getFirstName());
        ShowProfile card = AppRun.<ShowProfile>start(profile).get();
        // ShowProfile lists the first name, the last name and the phone number in that order at
        // the top of its window.
        assertTrue(AppRun.texts(card.getWindow().getDecorView()).startsWith("Marta\nRojas\n+573101112233\n"));

        // Denied, the call is not asked for again at once: the driver is told.
        main.findViewById(R.id.img03Call).performClick();
        // The click only records a CALL_PHONE request, because Robolectric never answers requests
        // by itself. The denial is therefore handed to onRequestPermissionsResult by hand.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Idling the looper lets the denial's message be posted before the window is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The same request object still being the last one proves that the denial triggered no
        // second request.
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
        assertTrue(AppRun.texts(main.getWindow().getDecorView()).contains("Sin permiso para hacer llamadas"));
        // Any intents left in the queue are dropped, so the next started() call returns the call
        // intent and not an older one.
        shadowOf(main).clearNextStartedActivities();

        // Granting CALL_PHONE at application level lets the next click go straight to an
        // ACTION_CALL intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Intent call = started(main, main.findViewById(R.id.img03Call));
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+573101112233", call.getDataString());
        Intent chat = started(main, main.findViewById(R.id.imgwhatsapp));
        assertEquals("https://api.whatsapp.com/send?phone=+573101112233", chat.getDataString());
        Intent toPickup = started(main, main.findViewById(R.id.imgNavigationToSource));
        // The navigation intent uses the pickup coordinates, 4.6480 and -74.0620, printed without
        // their trailing zeros.
        assertEquals("geo:4.648,-74.062?q=4.648,-74.062", toPickup.getDataString());

        Button action = main.findViewById(R.id.btn_01_status);
        // This confirms arrival at the known start place, then picks the passenger up with a plain
        // click. After that, the same navigation icon points to the destination at 4.613, -74.07.
        dialog(action).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        label(main, "Toca al recoger al pasajero");
        action.performClick();
        label(main, "FINALIZAR");
        assertEquals("geo:4.613,-74.07?q=4.613,-74.07", started(main, main.findViewById(R.id.imgNavigationToSource)).getDataString());

        // The waiting-time stopwatch keeps the time counted before a stop.
        AlertDialog watch = dialog(main.findViewById(R.id.cronometro));
        // The Chronometer lives inside the stopwatch dialog, not on the main screen.
        Chronometer time = watch.findViewById(R.id.chronometro);
        watch.findViewById(R.id.btn_start).performClick();
        // Starting from zero, the chronometer reads 00:00 before any time has passed.
        assertEquals("00:00", time.getText().toString());
        TripFlowTest.pause(1000);
        watch.findViewById(R.id.btn_stop).performClick();
        // The time counted before the stop is read right after the stop: the current elapsed time
        // minus the base.
        long counted = SystemClock.elapsedRealtime() - time.getBase();
        TripFlowTest.pause(1000);
        watch.findViewById(R.id.btn_start).performClick();
        assertTrue(counted >= 1000);
        // After the restart, the chronometer shows the kept time as minutes and seconds: 1200 ms
        // reads 00:01, and 61500 ms reads 01:01.
        assertEquals(String.format("%02d:%02d", counted / 60000, counted / 1000 % 60), time.getText().toString());
        // button2 closes the stopwatch dialog.
        watch.findViewById(R.id.button2).performClick();
        assertTrue(!watch.isShowing());
    }

    static String json(MapStyleOptions style) throws Exception {
        // The style's JSON text is read by reflection on the field zzdl of MapStyleOptions.
        return (String) TripFlowTest.field(style, "zzdl");
    }

    /**
     * This builds a "gps" Location and hands it straight to RideFragment.onLocationChanged,
     * bypassing any provider, so each test decides every position exactly.
     */
    static void fix(RideFragment home, double latitude, double longitude) {
        Location fix = new Location("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        home.onLocationChanged(fix);
    }

    static Object option(MapRenderer.Shape shape) {
        // Each recorded shape keeps the options object the app passed, such as a MarkerOptions or
        // a PolylineOptions, under the property "Options".
        return shape.props.get("Options");
    }

    @Test
    public void mapDriverPickupRouteCameraAndStyle() throws Exception {
        MainActivity main = AppRun.mainScreen("ana@example.com", "ana123");
        RideFragment home = AppRun.home(main, 4.6486, -74.0628);
        MapRenderer map = AppRun.map;
        // With no theme chosen, the map gets the style that contains the colour #232f3d.
        assertTrue(json(map.style).contains("#232f3d"));
        // The taxi at the driver's position; with no trip the camera follows each fix at street zoom.
        assertEquals(1, map.markers.size());
        MarkerOptions driver = (MarkerOptions) option(map.markers.get(0));
        // The marker's icon descriptor unwraps to the resource id it was built from, which must be
        // the taxi drawable.
        assertEquals((Object) R.drawable.taxi_icono, ObjectWrapper.unwrap(driver.getIcon().zzb()));
        assertEquals(new LatLng(4.6486, -74.0628), map.markers.get(0).props.get("Position"));
        TextView header = main.findViewById(R.id.a1);
        // The header's status text appears only after the first status poll has answered.
        AppRun.idleUntil(() -> header.getText().toString().equals("Ana: disponible"));
        // Due north along one meridian: the taxi follows each fix to the last one.
        fix(home, 4.6490, -74.0590);
        // The three fixes step due north along one meridian. The CameraPosition arguments are
        // target, zoom, tilt and bearing, so the camera must end on the last fix at zoom 16, flat
        // and facing north.
        fix(home, 4.6500, -74.0590);
        fix(home, 4.6510, -74.0590);
        assertEquals(new CameraPosition(new LatLng(4.6510, -74.0590), 16, 0, 0), map.camera);
        assertEquals(new LatLng(4.6510, -74.0590), map.markers.get(0).props.get("Position"));

        // A request nearby: the pickup with its distance, a dashed line to it, the camera once at zoom 15.
        AppRun.passenger("{\"s_address\":\"Calle 60 # 9-10\",\"s_latitude\":\"4.6480\",\"s_longitude\":\"-74.0620\",\"first_name\":\"Marta\"}");
        View panel = main.findViewById(R.id.ll_01_contentLayer_accept_or_reject_now);
        AppRun.idleUntil(() -> panel.getVisibility() == View.VISIBLE);
        // The pickup marker and its line are drawn on the next fix after the panel shows, not when
        // the request arrives.
        fix(home, 4.6510, -74.0590);
        assertEquals(2, map.markers.size());
        assertEquals(new LatLng(4.648, -74.062), map.markers.get(1).props.get("Position"));
        // The fix and the pickup are 0.003 degrees apart in each axis. That is about 334 m north
        // and 332 m east, roughly 0.47 km in all, shown with one decimal as 0.5km.
        assertEquals("(Radio 0.5km) - Calle 60 # 9-10", ((MarkerOptions) option(map.markers.get(1))).getTitle());
        PolylineOptions line = (PolylineOptions) option(map.lines.get(0));
        assertEquals(Arrays.asList(new LatLng(4.651, -74.059), new LatLng(4.648, -74.062)), line.getPoints());
        // The line's pattern is a dot, a 20 px dash, a 20 px gap and another 20 px dash.
        assertEquals(Arrays.asList(new Dot(), new Dash(20), new Gap(20), new Dash(20)), line.getPattern());
        assertEquals(Color.YELLOW, line.getColor());
        assertEquals(new CameraPosition(new LatLng(4.651, -74.059), 15, 0, 0), map.camera);
        // A further fix still leaves one line and does not move the camera, because the camera
        // jumps to the pickup view only once per request.
        fix(home, 4.6520, -74.0580);
        assertEquals(1, map.lines.size());
        assertEquals(new LatLng(4.651, -74.059), map.camera.target);

        // The light theme chosen in the settings: light map, black line.
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Each pause gives the fragment change time to run before the next view is looked up.
        drawer.getMenu().performIdentifierAction(R.id.ajustes, 0);
        TripFlowTest.pause(500);
        main.findViewById(R.id.switch_theme).performClick();
        drawer.getMenu().performIdentifierAction(R.id.nav_home, 0);
        TripFlowTest.pause(500);
        // Coming back home builds a new RideFragment, so AppRun.map must be read again after this
        // call, not from the earlier local.
        home = AppRun.home(main, 4.6520, -74.0580);
        // The light style is told apart from the dark one by its "poi" entry.
        assertTrue(json(AppRun.map.style).contains("\"poi\""));
        View panel2 = main.findViewById(R.id.ll_01_contentLayer_accept_or_reject_now);
        // The request is still pending, so the alert panel shows again on the new home fragment.
        AppRun.idleUntil(() -> panel2.getVisibility() == View.VISIBLE);
        fix(home, 4.6530, -74.0570);
        // The pickup line is drawn on the next fix, this time in black.
        assertEquals(Color.BLACK, ((PolylineOptions) option(AppRun.map.lines.get(0))).getColor());
    }

    @Test
    public void locationPermissionAndSettingsPrompts() throws Exception {
        // Unlike TripFlowTest.offered, this grants no location permission, so the home fragment
        // must ask for it.
        MainActivity main = AppRun.<MainActivity>start(AppRun.signIn("ana@example.com", "ana123")).get();
        RideFragment home = AppRun.home(main, 4.6486, -74.0628);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        // Fine and background location are asked for together, under request code 1, which the
        // answer below reuses.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION), Arrays.asList(asked.requestedPermissions));
        // Denied, it is not asked for again at once; the notice below tells the driver.
        home.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(main).getLastRequestedPermission());
        TextView header = main.findViewById(R.id.a1);
        View settings = main.findViewById(R.id.config1);
        // The settings button appears once the fragment has handled the denial.
        AppRun.idleUntil(() -> settings.isShown());
        assertEquals("Sin acceso a la ubicación. Por favor presiona botón 'Abrir ajustes' para configurar los permisos de ubicación.", header.getText().toString());
        // The permission request itself is the first intent in the started queue, and it is
        // drained here. That way started() below returns the intent of the settings button.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());

        // "Abrir ajustes": first the advice to allow location all the time, then a reminder; both open the app's settings page.
        AlertDialog first = dialog(settings);
        assertEquals("Para un optimo funcionamiento de tu app, por favor selecciona la opcion 'Permitir todo el tiempo' en los permisos de ubicación.", TripFlowTest.message(first));
        Intent page = started(main, first.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", page.getAction());
        // The settings page is opened for this app's own package.
        assertEquals("package:com.pririrex.vipc", page.getDataString());
        // A second press of the same button shows the reminder instead of the advice.
        AlertDialog again = dialog(settings);
        assertEquals("VIP Driver necesita de tu ubicación en todo momento para poder enviarte solicitudes de servicio de taxi cerca a tu ubicación.", TripFlowTest.message(again));
        assertEquals(page.getDataString(), started(main, again.getButton(AlertDialog.BUTTON_POSITIVE)).getDataString());

        // Once the driver allows it, the status poll goes on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // No answer to the request is delivered here. The screen recovers only because the granted
        // permission is noticed, and the header returns to the available status.
        AppRun.idleUntil(() -> !settings.isShown() && header.getText().toString().equals("Ana: disponible"));
    }
}
