/*
 * Robolectric tests for the screens reached from the drawer: the web pages, help, settings, and
 * the profile and approval screens. Each test signs in through AppRun against its backend and then
 * drives the current main screen's controller. Drawer picks go through drawer. back taps a
 * screen's back arrow and swaps in the new main screen it starts, so every later call acts on that
 * new instance. Some tests stop the backend or put a late or silent server in its place to check
 * network failures, then start the backend again before tearDown.
 */
package com.pririrex.vipc;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.Switch;

import com.google.android.material.navigation.NavigationView;
import com.pririrex.vipc.Activity.BeginScreen;
import com.pririrex.vipc.Activity.EditProfile;
import com.pririrex.vipc.Activity.HistoryActivity;
import com.pririrex.vipc.Activity.MainActivity;
import com.pririrex.vipc.Activity.ShowProfile;
import com.pririrex.vipc.Activity.WaitingForApproval;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.ServerSocket;

import app.util.Prefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 22-25: the web pages, help, settings and the profile screens. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * The shared application used for permissions, Prefs and the started-service queue.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by signIn and by back, so it always holds the main screen now in use.
     */
    ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        AppRun.startBackend();
        // Every media source reports a 1000 ms length and no preparation delay, so any sound the
        // screens play can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        AppRun.stopBackend();
    }

    void signIn(String email, String password) throws Exception {
        // Both location permissions are granted before the screen starts, so it finds them already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        main = AppRun.start(AppRun.signIn(email, password));
    }

    /** Picks a drawer item and returns what the main screen's content then shows. */
    View drawer(int item) {
        ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Idling commits the fragment transaction, so the returned content view holds the newly
        // picked page.
        shadowOf(Looper.getMainLooper()).idle();
        return main.get().findViewById(R.id.content);
    }

    static String loaded(View page) {
        WebView web = page.findViewById(R.id.webview);
        // Waits through AppRun.idleUntil until the page's WebView has loaded a URL, since some
        // pages first wait for a server answer.
        AppRun.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Taps the back arrow of a screen: a new main screen takes its place. */
    void back(Activity screen, View page) throws Exception {
        page.findViewById(R.id.backArrow).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // When the main screen itself is left, its controller is run to destroy so the old
        // instance does not stay alive beside the new one.
        if (screen == main.get()) {
            main.pause().stop().destroy();
        }
        // The next intent must be a MainActivity start, because main is rebuilt from it.
        main = AppRun.start(next);
    }

    @Test
    public void drawerPagesLoadTheDriversPagesAndGoBack() throws Exception {
        signIn("ana@example.com", "ana123");
        String site = "https://www.rideservice.example/componentes/";
        int[] items = {R.id.legal, R.id.mensajeria, R.id.nav_movimientos, R.id.nav_recargar, R.id.botonsos,
                R.id.nav_earnings, R.id.nav_wallet, R.id.nav_billetera};
        // Entries line up by index with items, and each URL carries the signed-in driver's id 1.
        String[] pages = {"https://rideservice.example/legal/politicas_conductor.html", site + "mensajeria.php?id=1",
                site + "movimientos3.php?id=1", "https://www.recharge-service.example/componentes/recargar.php?id=1",
                "https://www.app.example/componentes/sos.php?id=1", site + "ganancias.php?id=1", site + "resumen.php?id=1",
                site + "billetera.php?id=1"};
        for (int i = 0; i < items.length; i++) {
            View shown = drawer(items[i]);
            assertEquals(pages[i], loaded(shown));
            back(main.get(), shown);
        }
        // Intermunicipal asks the server for a summary token first.
        View shown = drawer(R.id.intermunicipal);
        // The token is checked only by its form: 32 lowercase hex digits after the driver id.
        assertTrue(loaded(shown).matches("https://www\\.service\\.example/componentes/intermunicipal\\.php\\?id=1&token=[0-9a-f]{32}"));
        back(main.get(), shown);

        drawer(R.id.nav_yourtrips);
        // Trip history is a separate activity, so it is built from the intent queued by the pick,
        // and its WebView is found under the activity's content.
        HistoryActivity trips = AppRun.<HistoryActivity>start(shadowOf(main.get()).getNextStartedActivity()).get();
        assertEquals(site + "historial.php?usuario=1", loaded(trips.findViewById(android.R.id.content)));
        back(trips, trips.findViewById(android.R.id.content));
    }

    @Test
    public void helpMailsWhatsAppAndCallsTheContacts() throws Exception {
        signIn("ana@example.com", "ana123");
        View help = drawer(R.id.nav_help);
        // The mail goes to the address the server gave once it has answered.
        Intent[] chooser = new Intent[1];
        // Taps are repeated until a chooser is started, because the mail button starts nothing
        // until the server has supplied the address.
        AppRun.idleUntil(() -> {
            help.findViewById(R.id.img_mail).performClick();
            return (chooser[0] = shadowOf(main.get()).getNextStartedActivity()) != null;
        });
        // The chooser wraps the mail intent in EXTRA_INTENT, where the recipient list is read.
        Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"soporte@rides.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        help.findViewById(R.id.img_web).performClick();
        assertEquals("https://api.whatsapp.com/send?phone=573001112233", shadowOf(main.get()).getNextStartedActivity().getDataString());

        // The call waits for the permission, which the driver grants.
        help.findViewById(R.id.img_phone).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The result is delivered by hand with the request's own code; a grant makes the screen
        // place the call at once.
        main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:+573001112233", call.getAction() + " " + call.getDataString());
    }

    @Test
    public void helpCallPermissionInterruptedOrDenied() throws Exception {
        signIn("ana@example.com", "ana123");
        View help = drawer(R.id.nav_help);
        help.findViewById(R.id.img_phone).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
        // Asked again while the first request is open, Android answers at once with no results.
        help.findViewById(R.id.img_phone).performClick();
        // The second tap's request is kept so the check below can show that the denial adds no
        // newer request.
        ShadowActivity.PermissionsRequest second = shadowOf(main.get()).getLastRequestedPermission();
        shadowOf(main.get()).clearNextStartedActivities();
        // Denied: the driver is told and not asked again at once; nothing is dialed.
        main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(second, shadowOf(main.get()).getLastRequestedPermission());
        assertTrue(AppRun.texts(main.get().getWindow().getDecorView()).contains("Sin permiso para hacer llamadas"));
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void helpWithTheSessionEndedElsewhereOrWithoutTheServer() throws Exception {
        signIn("ana@example.com", "ana123");
        // Signed in on another phone: this session's token is refused and the driver is signed out.
        AppRun.send("POST", "api/provider/login", "{\"email\":\"ana@example.com\",\"password\":\"ana123\"}", null);
        drawer(R.id.nav_help);
        // The refusal stores loggedIn as "false", finishes the screen and opens BeginScreen.
        AppRun.idleUntil(() -> main.get().isFinishing());
        assertEquals("false", Prefs.get(app, "loggedIn"));
        assertEquals(BeginScreen.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        main.pause().stop().destroy();

        signIn("ana@example.com", "ana123");
        // With the backend stopped, the help request cannot connect and the offline message is
        // shown; the backend is started again for tearDown.
        AppRun.stopBackend();
        drawer(R.id.nav_help);
        AppRun.idleUntil(() -> AppRun.texts(main.get().getWindow().getDecorView()).contains("Sin conexión, revisa tu internet"));
        AppRun.startBackend();
    }

    @Test
    public void helpAndIntermunicipalAnswersThatComeLateOrNever() throws Exception {
        signIn("ana@example.com", "ana123");
        AppRun.stopBackend();
        // An error that arrives after the driver has left the page is dropped.
        HttpServer late = AppRun.answering(500, "{\"message\":\"Error del servidor\"}", 1500);
        for (int page : new int[]{R.id.nav_help, R.id.intermunicipal}) {
            drawer(page);
            drawer(R.id.ajustes);
            // Idling for 2500 ms, longer than the 1500 ms delay, lets the late error arrive before
            // the check that it never reaches the screen.
            LocationTrackingTest.idle(2500);
            assertFalse(AppRun.texts(main.get().getWindow().getDecorView()).contains("Error del servidor"));
        }
        late.stop(0);

        // A server that never answers: each page asks three times, then asks the driver to try again.
        ServerSocket silent = AppRun.silent();
        for (int page : new int[]{R.id.nav_help, R.id.intermunicipal}) {
            // Waits for the previous retry message to clear first, so the check below cannot pass
            // on the last page's message.
            AppRun.idleUntil(() -> !AppRun.texts(main.get().getWindow().getDecorView()).contains("Intenta de nuevo por favor"));
            drawer(page);
            // Three unanswered requests take a long time, hence the 40000 limit.
            AppRun.idleUntil(() -> AppRun.texts(main.get().getWindow().getDecorView()).contains("Intenta de nuevo por favor"), 40000);
        }
        silent.close();
        AppRun.startBackend();
    }

    @Test
    public void settingsSwitchesAreStoredAndShownAgain() throws Exception {
        signIn("ana@example.com", "ana123");
        int[] switches = {R.id.switch_theme, R.id.notificaciones, R.id.soni1, R.id.mariam, R.id.vibrador};
        View settings = drawer(R.id.ajustes);
        for (int id : switches) {
            // All five switches start checked; one tap each turns them off and stores the values
            // read by stored.
            assertTrue(((Switch) settings.findViewById(id)).isChecked());
            settings.findViewById(id).performClick();
        }
        // Unchecking the theme switch stores "luz" and the other switches store "N"; after a new
        // main screen they show unchecked, and tapping them again stores "nocturno" and "S".
        assertEquals("luz N N N N", stored());
        back(main.get(), settings);
        View again = drawer(R.id.ajustes);
        for (int id : switches) {
            assertFalse(((Switch) again.findViewById(id)).isChecked());
            again.findViewById(id).performClick();
        }
        assertEquals("nocturno S S S S", stored());
    }

    /**
     * Joins the five stored settings in the order of the switches array, so a single string
     * comparison checks all of them.
     */
    String stored() {
        return String.join(" ", Prefs.get(app, "modoluznew"), Prefs.get(app, "noti"), Prefs.get(app, "sonido2"),
                Prefs.get(app, "mariam"), Prefs.get(app, "vibracion"));
    }

    @Test
    public void passengerAndOwnProfiles() throws Exception {
        signIn("ana@example.com", "ana123");
        // The driver's position and a passenger's request, given as JSON, are fed in before the
        // passenger photo is expected.
        AppRun.home(main.get(), 4.6486, -74.0628);
        AppRun.passenger("{\"s_address\":\"Calle 67 # 7-35\",\"s_latitude\":\"4.6550\",\"s_longitude\":\"-74.0600\",\"first_name\":\"Marta\","
                + "\"last_name\":\"Rojas\",\"email\":\"marta@example.com\",\"mobile\":\"+573101234567\",\"rating\":\"4.5\"}");
        View photo = main.get().findViewById(R.id.img01User);
        // The photo is shown only once the request has been handled, so the test waits for it
        // before tapping.
        AppRun.idleUntil(photo::isShown);
        photo.performClick();
        ShowProfile passenger = AppRun.<ShowProfile>start(shadowOf(main.get()).getNextStartedActivity()).get();
        // The profile's texts are read in view order and joined by newlines, and the rating bar
        // takes the passenger's 4.5.
        assertEquals("Marta\nRojas\nmarta@example.com\n+573101234567\n", AppRun.texts(passenger.findViewById(android.R.id.content)));
        assertEquals(4.5f, ((RatingBar) passenger.findViewById(R.id.ratingProvider)).getRating(), 0);

        ((NavigationView) main.get().findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        assertTrue(main.get().isFinishing());
        EditProfile own = AppRun.<EditProfile>start(shadowOf(main.get()).getNextStartedActivity()).get();
        assertTrue(AppRun.texts(own.findViewById(android.R.id.content)).contains("Ana\nGómez\nana@example.com\n+573001112233\n"));
        back(own, own.findViewById(android.R.id.content));
    }

    @Test
    public void newAccountIsToldItAwaitsApproval() throws Exception {
        signIn("bruno@example.com", "bruno123");
        Intent[] next = new Intent[1];
        // Intents are taken one at a time until the WaitingForApproval start appears; earlier
        // starts are consumed and skipped.
        AppRun.idleUntil(() -> (next[0] = shadowOf(main.get()).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(WaitingForApproval.class.getName()));
        WaitingForApproval notice = AppRun.<WaitingForApproval>start(next[0]).get();
        assertTrue(AppRun.texts(notice.findViewById(android.R.id.content)).contains("Esperando aprobación"));
        back(notice, notice.findViewById(android.R.id.content));
    }
}
