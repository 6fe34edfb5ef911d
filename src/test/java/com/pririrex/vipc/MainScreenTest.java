/*
 * Robolectric tests for the main screen's drawer and launch behaviour, each run against the
 * backend that setUp starts and tearDown stops. Most tests drive drawer items through pick and
 * read back a toast, a started screen or the shown fragment. Access depends on the preference
 * values stored through Prefs, so tests change those values between picks to move through the
 * access rules. Later tests cover the launch extras, the share, battery and background items, the
 * back key, and the upload work and location service that stop and destroy leave running.
 */
package com.pririrex.vipc;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.navigation.NavigationView;
import com.pririrex.vipc.Activity.ListaEspera;
import com.pririrex.vipc.Activity.MainActivity;
import com.pririrex.vipc.Utilities.LocationTracking;
import com.pririrex.vipc.Utilities.UploadWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.ride.EsperaFragment;
import app.util.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The shared application context that Prefs, WorkManager and the system services are read from
     * in every test.
     */
    Context app = RuntimeEnvironment.getApplication();
    /**
     * Toast text expected for every item that the current service code locks.
     */
    static final String DENIED = "Acceso denegado.";

    @Before
    public void setUp() {
        // Each test signs in against this backend through AppRun, so it has to be running before
        // any main screen is built.
        AppRun.startBackend();
    }

    @After
    public void tearDown() {
        AppRun.stopBackend();
    }

    /**
     * Picks a drawer item as the driver would and says what came of it: the toast's text, the
     * screen started (class or action), or the fragment then shown in the main screen.
     */
    static String pick(MainActivity main, int item) {
        // Both resets drop what an earlier pick left behind, so a stale toast or intent is never
        // taken as this item's result.
        ShadowToast.reset();
        shadowOf(main).clearNextStartedActivities();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // A toast is checked before the looper idles, so a locked item returns its text without
        // any fragment work being run.
        if (ShadowToast.getLatestToast() != null) {
            return ShadowToast.getTextOfLatestToast();
        }
        // Idling runs the posted fragment transaction or activity start, so its result can be read
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        // Peeking leaves the intent queued, so a caller such as the share test can still read its
        // extras after pick returns.
        Intent next = shadowOf(main).peekNextStartedActivity();
        if (next != null) {
            // The greedy regex strips everything up to the last dot, so
            // "com.pririrex.vipc.Activity.ListaEspera" becomes "ListaEspera"; intents with no
            // component report their action instead.
            return next.getComponent() != null ? next.getComponent().getClassName().replaceAll(".*\\.", "") : next.getAction();
        }
        // If nothing was started, the fragment in R.id.content is reported, and it may be the one
        // a previous pick left there.
        return main.getSupportFragmentManager().findFragmentById(R.id.content).getClass().getSimpleName();
    }

    static void openDrawer(MainActivity main) {
        // Closing first, with no animation, makes each call a fresh open, so the header is filled
        // again on every call.
        main.drawerLayout.closeDrawer(Gravity.START, false);
        main.drawerLayout.openDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerHeaderShowsNameAndApprovalStateAnewEachTimeItOpens() throws Exception {
        MainActivity main = AppRun.mainScreen("ana@example.com", "ana123");
        TextView name = main.findViewById(R.id.usernameTxt), state = main.findViewById(R.id.status_txt);
        openDrawer(main);
        assertEquals("Ana Gómez", name.getText().toString());
        assertEquals("Aprobado", state.getText().toString());
        assertEquals(Color.GREEN, state.getCurrentTextColor());
        // Each row pairs a stored approval_status with the label expected; an empty status counts
        // as approved, and the colours array below lines up with the rows by index.
        String[][] states = {{"new", "Esperando aprobación"}, {"onboarding", "Esperando aprobación"}, {"banned", "Bloqueado"}, {"", "Aprobado"}};
        int[] colours = {Color.YELLOW, Color.YELLOW, Color.RED, Color.GREEN};
        for (int i = 0; i < states.length; i++) {
            Prefs.put(app, "approval_status", states[i][0]);
            // A changed first name on each pass shows the header reads Prefs again on every open
            // rather than keeping the first values.
            Prefs.put(app, "first_name", "Ana" + i);
            openDrawer(main);
            assertEquals("Ana" + i + " Gómez", name.getText().toString());
            assertEquals(states[i][1], state.getText().toString());
            assertEquals(colours[i], state.getCurrentTextColor());
        }
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        MainActivity main = AppRun.mainScreen("ana@example.com", "ana123");
        assertEquals("EarningsFragment", pick(main, R.id.nav_earnings));
        assertEquals("LegalFragment", pick(main, R.id.legal));
        assertEquals("MovementsFragment", pick(main, R.id.nav_movimientos));
        assertEquals("SummaryFragment", pick(main, R.id.nav_wallet));
        assertEquals("ConfigFragment", pick(main, R.id.ajustes));
        assertEquals("WalletFragment", pick(main, R.id.nav_billetera));
        assertEquals("RechargeFragment", pick(main, R.id.nav_recargar));
        assertEquals("HelpFragment", pick(main, R.id.nav_help));
        assertEquals("SosFragment", pick(main, R.id.botonsos));
        assertEquals("MessagesFragment", pick(main, R.id.mensajeria));
        assertEquals("IntermunicipalFragment", pick(main, R.id.intermunicipal));
        assertEquals("RideFragment", pick(main, R.id.nav_home));
        // Opening the waiting list also stores "0" under "ver", and opening the trip history
        // stores "S" under "reabra"; both values are checked right after the pick that sets them.
        assertEquals("ListaEspera", pick(main, R.id.nav_lista));
        assertEquals("0", Prefs.get(app, "ver"));
        assertEquals("HistoryActivity", pick(main, R.id.nav_yourtrips));
        assertEquals("S", Prefs.get(app, "reabra"));
    }

    @Test
    public void drawerAccessRules() throws Exception {
        MainActivity main = AppRun.mainScreen("ana@example.com", "ana123");
        // Carla's account (banned): cod_ser 820, no SOS button, courier only.
        Prefs.put(app, "cod_ser", "820");
        Prefs.put(app, "botonsos", "N");
        Prefs.put(app, "tipo_servicio_conductor", "NO");
        Prefs.put(app, "tipo_servicio_mensajero", "SI");
        for (int item : new int[]{R.id.nav_earnings, R.id.nav_lista, R.id.nav_movimientos, R.id.nav_wallet, R.id.nav_billetera, R.id.nav_recargar, R.id.nav_yourtrips}) {
            assertEquals(DENIED, pick(main, item));
        }
        assertEquals("No tienes habilitada está funcionalidad. Contacta al administrador.", pick(main, R.id.botonsos));
        assertEquals("Su cuenta no está configurada para realizar servicios intermunicipales ", pick(main, R.id.intermunicipal));
        assertEquals("MessagesFragment", pick(main, R.id.mensajeria));
        assertEquals("HelpFragment", pick(main, R.id.nav_help));
        // Bruno's account (waiting): cod_ser 601, driver only.
        Prefs.put(app, "cod_ser", "601");
        Prefs.put(app, "tipo_servicio_conductor", "SI");
        Prefs.put(app, "tipo_servicio_mensajero", "NO");
        for (int item : new int[]{R.id.nav_earnings, R.id.nav_movimientos, R.id.nav_wallet, R.id.nav_billetera, R.id.nav_yourtrips, R.id.mensajeria, R.id.intermunicipal}) {
            assertEquals(DENIED, pick(main, item));
        }
        assertEquals("ListaEspera", pick(main, R.id.nav_lista));
        assertEquals("RechargeFragment", pick(main, R.id.nav_recargar));
        // Any other code: the service flags decide; with no code at all the waiting list stays shut.
        Prefs.put(app, "cod_ser", "100");
        assertEquals("Su cuenta no está configurada para realizar mensajeria / domicilios ", pick(main, R.id.mensajeria));
        assertEquals("IntermunicipalFragment", pick(main, R.id.intermunicipal));
        Prefs.put(app, "cod_ser", "");
        // With an empty code nothing is started, so pick reports the intermunicipal fragment still
        // showing from the previous pick.
        assertEquals("IntermunicipalFragment", pick(main, R.id.nav_lista));
    }

    @Test
    public void shareBatteryBackgroundNoticeAndBack() throws Exception {
        MainActivity main = AppRun.mainScreen("ana@example.com", "ana123");
        assertEquals(Intent.ACTION_SEND, pick(main, R.id.nav_share));
        // The share intent is still queued because pick only peeked at it.
        Intent share = shadowOf(main).peekNextStartedActivity();
        assertEquals("text/plain", share.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.pririrex.vipc&hl=es_419 -via Conductor", share.getStringExtra(Intent.EXTRA_TEXT));

        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations("com.pririrex.vipc", false);
        // When the app is not exempt, two screens are started in order: the app's notification
        // settings, then the request to ignore battery optimizations for the package.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, pick(main, R.id.nav_bateria));
        assertEquals("com.pririrex.vipc", shadowOf(main).getNextStartedActivity().getStringExtra(Settings.EXTRA_APP_PACKAGE));
        Intent exemption = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, exemption.getAction());
        assertEquals("package:com.pririrex.vipc", exemption.getDataString());
        // Once the app is exempt, only the notification settings open.
        shadowOf(power).setIgnoringBatteryOptimizations("com.pririrex.vipc", true);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, pick(main, R.id.nav_bateria));
        // This takes the notification settings intent; the null that follows shows no exemption
        // request was queued.
        shadowOf(main).getNextStartedActivity();
        assertNull(shadowOf(main).getNextStartedActivity());

        // The background item opens an alert dialog; its text is read from every view in the
        // dialog window.
        pick(main, R.id.segundoplano);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(notice.getWindow().getDecorView()).startsWith("Autorización en segundo plano.\nEsta aplicación recopila datos de ubicación"));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notice.isShowing());

        shadowOf(main).clearNextStartedActivities();
        // Back starts a new main screen with FLAG_ACTIVITY_CLEAR_TOP and finishes the current one.
        main.onBackPressed();
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void launchExtrasMarkTheAcceptedServiceOrOpenTheWaitingList() throws Exception {
        Intent launch = AppRun.signIn("ana@example.com", "ana123");
        // Copying the signed-in launch intent keeps each start's "accion" extra from being carried
        // into the next start.
        MainActivity main = AppRun.<MainActivity>start(new Intent(launch).putExtra("accion", "aceptarservicio")).get();
        assertEquals("S", Prefs.get(app, "aceptarservicio"));
        // Accepting a service only stores the flag and starts no other screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        // The pending-list reminder of LocationTracking opens the main screen with "abrirlista".
        main = AppRun.<MainActivity>start(new Intent(launch).putExtra("accion", "abrirlista")).get();
        // The list action resets "aceptarservicio" to "N" and starts ListaEspera, which is then
        // built to check that EsperaFragment fills its container.
        assertEquals("N", Prefs.get(app, "aceptarservicio"));
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(ListaEspera.class.getName(), list.getComponent().getClassName());
        ListaEspera lista = AppRun.<ListaEspera>start(list).get();
        assertTrue(lista.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EsperaFragment);
        // Without a service code the list stays shut.
        Prefs.put(app, "cod_ser", "");
        main = AppRun.<MainActivity>start(new Intent(launch).putExtra("accion", "abrirlista")).get();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Returns the upload work tagged with the UploadWorker class name that is not yet finished, so
     * work that was cancelled or has completed is left out.
     */
    static List<WorkInfo> pendingUploads(Context app) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(UploadWorker.class.getName()).get()
                .stream().filter(w -> !w.getState().isFinished()).toList();
    }

    @Test
    public void stopAndDestroyKeepTheUploadAndTrackingGoing() throws Exception {
        // Location permission is granted before the start, so the screen finds it already held
        // when it stops.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> main = AppRun.start(AppRun.signIn("ana@example.com", "ana123"));
        // Stopping starts the LocationTracking service and leaves exactly one upload pending.
        main.pause().stop();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationTracking.class.getName(), service.getComponent().getClassName());
        List<WorkInfo> uploads = pendingUploads(app);
        assertEquals(1, uploads.size());
        // Tracking already running: destroy only renews the periodic upload.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LocationTracking.class);
        // The faked running-service list makes LocationTracking look active, and the
        // started-services queue is cleared so that any start made by destroy would show up.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        main.destroy();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        List<WorkInfo> renewed = pendingUploads(app);
        assertEquals(1, renewed.size());
        // After destroy, one upload is still pending but with a new id, so the earlier request has
        // been replaced rather than kept.
        assertFalse(renewed.get(0).getId().equals(uploads.get(0).getId()));
    }
}
