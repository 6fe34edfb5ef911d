/*
 * Robolectric tests of sign-in, registration and logout against the local backend that AppRun
 * starts and stops around each test. Prefs is read directly to check what the app saved or
 * cleared. The helpers poll the looper until a text shows, and type into fields with focus set as
 * a real tap would. The logout tests cover the confirmed logout, a server that is down or never
 * answers, and a token that the backend no longer accepts.
 */
package com.pririrex.vipc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.pririrex.vipc.Activity.BeginScreen;
import com.pririrex.vipc.Activity.MainActivity;
import com.pririrex.vipc.Activity.RegisterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import app.util.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAndSessionTest {

    /**
     * Robolectric's application context is shared by the Prefs reads in every test.
     */
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppRun.startBackend();
    }

    @After
    public void tearDown() {
        AppRun.stopBackend();
    }

    /** Turns the looper until the activity's window shows the text (a snackbar's, say). */
    static void shows(Activity activity, String text) {
        // The helper reads every text in the decor view, so messages attached to the window, such
        // as snackbars, are found too.
        AppRun.idleUntil(() -> AppRun.texts(activity.getWindow().getDecorView()).contains(text));
    }

    /** Taps into a field and types, as the driver would. */
    static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field); // Robolectric's getCurrentFocus doesn't follow focus
        field.setText(text);
    }

    @Test
    public void signInOpensTheMainScreenAndTheLauncherSkipsTheFormOnceSignedIn() throws Exception {
        // signIn returns the intent that the launcher starts after a good login.
        Intent next = AppRun.signIn("ana@example.com", "ana123");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Ana", Prefs.get(app, "first_name"));
        assertEquals("true", Prefs.get(app, "loggedIn"));
        // The token is only checked for being non-empty, since its value comes from the backend.
        assertTrue(Prefs.get(app, "access_token").length() > 0);
        MainActivity main = AppRun.<MainActivity>start(next).get();
        assertTrue(AppRun.texts(main.getWindow().getDecorView()).length() > 0);

        // A second launcher, opened while the session's flags are saved, forwards to the main
        // screen and finishes without showing its form.
        BeginScreen again = Robolectric.buildActivity(BeginScreen.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheBackendsMessage() {
        BeginScreen begin = Robolectric.buildActivity(BeginScreen.class).setup().get();
        type(begin, R.id.email, "ana@example.com");
        type(begin, R.id.password, "wrong1");
        begin.findViewById(R.id.sign_in).performClick();
        shows(begin, "El correo o la contraseña no son correctos.");
        // A failed login saves nothing, and Prefs.get returns "" for a key that was never written.
        assertEquals("", Prefs.get(app, "loggedIn"));
    }

    @Test
    public void registrationChecksItsRulesInOrder() throws Exception {
        BeginScreen begin = Robolectric.buildActivity(BeginScreen.class).setup().get();
        // Offline, so that a form passing every rule reaches the connection message.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The register button on the launcher opens RegisterActivity.
        begin.findViewById(R.id.register).performClick();
        Intent intent = shadowOf(begin).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        RegisterActivity form = AppRun.<RegisterActivity>start(intent).get();
        // Each row gives a field id as text, the value to type and the message expected after
        // pressing next. Fields keep what earlier rows typed, so each row fixes one rule, and the
        // next rule's message proves the order. For example, "ana@" fails the email format, and a
        // valid email then moves on to the missing first name.
        String[][] steps = {
                {"" + R.id.email, "", "Escribe tu correo electrónico"},
                {"" + R.id.email, "ana@", "El correo electrónico no es válido"},
                {"" + R.id.email, "ana@example.com", "Escribe tu nombre"},
                {"" + R.id.first_name, "Ana2", "El nombre no puede tener números"},
                {"" + R.id.first_name, "Ana", "Escribe tu apellido"},
                {"" + R.id.last_name, "Gómez3", "El apellido no puede tener números"},
                {"" + R.id.last_name, "Gómez", "Escribe tu contraseña"},
                {"" + R.id.password, "ana12", "La contraseña debe tener al menos 6 caracteres"},
                {"" + R.id.password, "ana123", "Algo salió mal, revisa tu conexión"},
        };
        for (String[] step : steps) {
            // The id is stored as text because the table is a String array, so it is parsed back
            // here.
            type(form, Integer.parseInt(step[0]), step[1]);
            form.findViewById(R.id.nextIcon).performClick();
            // With every rule met, the last row reaches the network check, which fails because of
            // the offline setup above.
            shows(form, step[2]);
        }
    }

    @Test
    public void logoutAsksThenEndsTheSessionHereAndOnTheBackend() throws Exception {
        MainActivity main = AppRun.mainScreen("ana@example.com", "ana123");
        // The token is kept before logging out, to show afterwards that the backend no longer
        // accepts it.
        String token = Prefs.get(app, "access_token");
        // Old intents are cleared so the wait below catches only the one that logout starts.
        shadowOf(main).clearNextStartedActivities();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(dialog.getWindow().getDecorView()).contains("¿Seguro que quieres cerrar sesión?"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        AppRun.idleUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(BeginScreen.class.getName(), next[0].getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Logout writes "false" to loggedIn and empties the token and the email.
        assertEquals("false", Prefs.get(app, "loggedIn"));
        assertEquals("", Prefs.get(app, "access_token"));
        assertEquals("", Prefs.get(app, "email"));
        // The backend answering "Unauthenticated." with the old token shows that the session ended
        // there too.
        assertTrue(AppRun.send("GET", "api/provider/help", null, token).contains("Unauthenticated."));
        // The launcher shows its form again.
        assertTrue(AppRun.start(next[0]).get().findViewById(R.id.sign_in).isShown());
    }

    @Test
    public void logoutWithoutTheServerOrItsAnswerKeepsTheSession() throws Exception {
        MainActivity main = AppRun.mainScreen("ana@example.com", "ana123");
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // From the settings page, where no status poll runs (a poll cancels the requests pending).
        drawer.getMenu().performIdentifierAction(R.id.ajustes, 0);
        // Idling lets the settings fragment replace home before the backend goes away.
        shadowOf(Looper.getMainLooper()).idle();
        // With the backend stopped, the logout request fails to connect and the connection message
        // shows.
        AppRun.stopBackend();
        drawer.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shows(main, app.getString(R.string.oops_connect_your_internet));

        // A server that never answers: the logout is sent three times, then the driver is asked to try again.
        ServerSocket silent = AppRun.silent();
        drawer.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> AppRun.texts(main.getWindow().getDecorView()).contains(app.getString(R.string.please_try_again)), 40000);
        // After a failed logout the activity stays open and loggedIn is still "true".
        assertFalse(main.isFinishing());
        assertEquals("true", Prefs.get(app, "loggedIn"));
        silent.close();
        // The silent socket is closed and the backend started again, so tearDown has a running
        // backend to stop.
        AppRun.startBackend();
    }

    @Test
    public void aTokenTheBackendNoLongerKnowsEndsTheSession() throws Exception {
        MainActivity main = AppRun.mainScreen("ana@example.com", "ana123");
        // Signing in on another device gives the driver a new token; the help page asks with the old one.
        AppRun.send("POST", "api/provider/login", "{\"email\":\"ana@example.com\",\"password\":\"ana123\"}", null);
        shadowOf(main).clearNextStartedActivities();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_help, 0);
        Intent[] next = new Intent[1];
        // The session ends by starting the launcher, so the test waits for that intent.
        AppRun.idleUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(BeginScreen.class.getName(), next[0].getComponent().getClassName());
        assertEquals("false", Prefs.get(app, "loggedIn"));
        assertTrue(main.isFinishing());
    }
}
