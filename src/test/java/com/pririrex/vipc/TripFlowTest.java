package com.pririrex.vipc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririrex.vipc.Activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Map;

import app.util.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home screen trip flow (jobs 12, 14, 15): steps, place dialogs, neighbourhoods, fares. */
@RunWith(RobolectricTestRunner.class)
public class TripFlowTest {

    static int rideId;

    @Before
    public void setUp() {
        AppRun.startBackend();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        AppRun.stopBackend();
    }

    /** Ana at home; a passenger 100 m away asks for a ride; Ana accepts on the alert panel. */
    static MainActivity acceptedTrip(String fields) throws Exception {
        MainActivity offer = AppRun.mainScreen("ana@example.com", "ana123");
        AppRun.home(offer, 4.6486, -74.0628);
        String answer = AppRun.passenger("{\"s_address\":\"Calle 60 # 9-10\",\"s_latitude\":\"4.6480\",\"s_longitude\":\"-74.0620\","
                + "\"d_address\":\"Calle 26 # 13-19\",\"d_latitude\":\"4.6130\",\"d_longitude\":\"-74.0700\",\"first_name\":\"Marta\","
                + "\"last_name\":\"Rojas\",\"mobile\":\"+573101112233\"" + fields + "}");
        rideId = Integer.parseInt(answer.replaceAll("\\D*(\\d+).*", "$1"));
        View panel = offer.findViewById(R.id.ll_01_contentLayer_accept_or_reject_now);
        AppRun.idleUntil(() -> panel.getVisibility() == View.VISIBLE);
        return restarted(offer, offer.findViewById(R.id.btn_02_accept));
    }

    /** Answering the offer restarts the main screen, which gets its map and fix again. */
    static MainActivity restarted(MainActivity offer, View answer) throws Exception {
        answer.performClick();
        Intent[] next = new Intent[1];
        AppRun.idleUntil(() -> (next[0] = shadowOf(offer).getNextStartedActivity()) != null);
        MainActivity main = AppRun.<MainActivity>start(next[0]).get();
        AppRun.home(main, 4.6486, -74.0628);
        label(main, "LLEGUÉ");
        return main;
    }

    /** Waits until the status poll shows the step's button label. */
    static void label(MainActivity main, String text) {
        Button action = main.findViewById(R.id.btn_01_status);
        View card = main.findViewById(R.id.ll_03_contentLayer_service_flow);
        AppRun.idleUntil(() -> action.getText().toString().equals(text) && action.isEnabled()
                && (card.isShown() || main.findViewById(R.id.ll_04_contentLayer_payment).isShown()
                || main.findViewById(R.id.ll_05_contentLayer_feedback).isShown()), 30000);
    }

    /** Clicks and returns the dialog that opens. */
    static AlertDialog dialog(View button) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        button.performClick();
        AlertDialog[] d = new AlertDialog[1];
        AppRun.idleUntil(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != before && d[0].isShowing(), 30000);
        return d[0];
    }

    static AlertDialog press(AlertDialog d, int which) {
        return dialog(d.getButton(which));
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** Picks an entry of a dialog's spinner, as the driver would. */
    static void pick(Dialog d, int spinner, String item) {
        Spinner list = d.findViewById(spinner);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(item)) {
                list.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a value into a dialog's field and presses its button. */
    static AlertDialog enter(Dialog d, String value) {
        ((EditText) d.findViewById(R.id.reason_etxt)).setText(value);
        return dialog(d.findViewById(R.id.submit_btn));
    }

    static String pref(String key) {
        return Prefs.get(RuntimeEnvironment.getApplication(), key);
    }

    /** A field of the ride as the backend replacement holds it ("status" or a request field). */
    static String ride(String key) throws Exception {
        Object ride = ((Map<?, ?>) field(AppRun.backend, "rides")).get(rideId);
        return key.equals("status") ? (String) field(ride, key) : ((Map<?, ?>) field(ride, "f")).get(key) + "";
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String texts(MainActivity main) {
        return AppRun.texts(main.getWindow().getDecorView());
    }

    @Test
    public void tripFromArrivalToRatedPassenger() throws Exception {
        MainActivity main = acceptedTrip(",\"barrio\":\"Chapinero\",\"barriodestino\":\"Usaquén\"");
        Button action = main.findViewById(R.id.btn_01_status);
        assertTrue(texts(main).contains("Calle 60 # 9-10\nMarta Rojas\nLLEGUÉ"));

        AlertDialog start = dialog(action);
        assertEquals("¿Está seguro(a) que el servicio inicia en Chapinero?", message(start));
        start.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        label(main, "Toca al recoger al pasajero");
        assertEquals("ARRIVED", ride("status"));
        assertTrue(texts(main).contains("Esperando al pasajero: 0 min"));

        action.performClick();
        label(main, "FINALIZAR");
        AlertDialog end = dialog(action);
        assertEquals("¿Está seguro(a) que el servicio finaliza en Usaquén?", message(end));
        end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        label(main, "Toca cuando recibas el pago");
        assertEquals("DROPPED", ride("status"));
        String invoice = AppRun.texts(main.findViewById(R.id.ll_04_contentLayer_payment));
        assertTrue(invoice, invoice.startsWith("Factura SR" + (1000 + rideId) + "\nValor inicial\n$7900\n"));
        assertTrue(invoice, invoice.contains("Total\n$7900\nComisión\n$790\n"));

        main.findViewById(R.id.btn_confirm_payment).performClick();
        label(main, "Califica al pasajero");
        assertEquals("Califica el viaje Marta Rojas", ((TextView) main.findViewById(R.id.lblProviderName)).getText().toString());
        ((RatingBar) main.findViewById(R.id.rat05UserRating)).setRating(4);
        ((EditText) main.findViewById(R.id.edt05Comment)).setText("Muy amable");
        main.findViewById(R.id.btn_rate_submit).performClick();
        AppRun.idleUntil(() -> main.findViewById(R.id.lnrGoOffline).isShown() && texts(main).startsWith("Ana: disponible"), 30000);
        assertEquals("COMPLETED", ride("status"));
        assertEquals("4", ride("provider_rating"));
        assertEquals("Muy amable", ride("provider_comment"));
    }
}
