/*
 * Robolectric tests of an accepted trip's steps, from arrival and pick-up through the drop and
 * payment to the rating, plus the place lists, the suggested price, extras and the taximeter fare.
 * offered signs in, posts a passenger request and records its id in rideId. restarted then accepts
 * it and reopens the main screen, and acceptedTrip joins the two steps. ride() reads the backend
 * replacement's private state by reflection, to check what the server stored for that ride.
 * PassengerAndMapTest builds on these static helpers as well.
 */
package com.pririrex.vipc;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.android.controller.ActivityController;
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

    /**
     * Set by each call to offered and read by ride() and PassengerAndMapTest. It holds only the
     * last ride posted, so ride() is valid only after offered.
     */
    static int rideId;

    @Before
    public void setUp() {
        AppRun.startBackend();
        // Every sound the app plays gets a 1000 ms duration, so Robolectric's media player accepts
        // it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        AppRun.stopBackend();
    }

    /** Ana at home; a passenger 100 m away asks for a ride; Ana accepts on the alert panel. */
    static MainActivity acceptedTrip(String fields) throws Exception {
        ActivityController<MainActivity> offer = offered(fields);
        return restarted(offer, offer.get().findViewById(R.id.btn_02_accept));
    }

    /** Ana's main screen (as AppRun.mainScreen, keeping the controller) showing a passenger's request. */
    static ActivityController<MainActivity> offered(String fields) throws Exception {
        // Both location permissions are granted first, so the home screen reaches the request
        // instead of stopping at a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> offer = AppRun.start(AppRun.signIn("ana@example.com", "ana123"));
        AppRun.home(offer.get(), 4.6486, -74.0628);
        // The extra fields are pasted in after the mobile number, so they must start with a comma
        // or be empty.
        String answer = AppRun.passenger("{\"s_address\":\"Calle 60 # 9-10\",\"s_latitude\":\"4.6480\",\"s_longitude\":\"-74.0620\","
                + "\"d_address\":\"Calle 26 # 13-19\",\"d_latitude\":\"4.6130\",\"d_longitude\":\"-74.0700\",\"first_name\":\"Marta\","
                + "\"last_name\":\"Rojas\",\"mobile\":\"+573101112233\"" + fields + "}");
        // The pattern keeps only the first run of digits in the backend's answer, so an answer
        // like {"id":42,...} gives 42. An answer with no digit stays unchanged and makes parseInt
        // throw.
        rideId = Integer.parseInt(answer.replaceAll("\\D*(\\d+).*", "$1"));
        View panel = offer.get().findViewById(R.id.ll_01_contentLayer_accept_or_reject_now);
        // The request reaches the screen through the status poll, so the test waits for the alert
        // panel.
        AppRun.idleUntil(() -> panel.getVisibility() == View.VISIBLE);
        return offer;
    }

    /** Accepting finishes the main screen and starts a new one, which gets its map and fix again. */
    static MainActivity restarted(ActivityController<MainActivity> offer, View accept) throws Exception {
        accept.performClick();
        Intent[] next = new Intent[1];
        AppRun.idleUntil(() -> (next[0] = shadowOf(offer.get()).getNextStartedActivity()) != null);
        assertTrue(offer.get().isFinishing());
        // The finished activity is moved through the rest of its lifecycle by hand, because
        // Robolectric's finish only marks it.
        offer.pause().stop().destroy();
        MainActivity main = AppRun.<MainActivity>start(next[0]).get();
        // The new main screen needs its map and a location fix again before the trip card works.
        AppRun.home(main, 4.6486, -74.0628);
        // LLEGUÉ on an enabled button shows that the trip card is ready for arrival.
        label(main, "LLEGUÉ");
        return main;
    }

    /** Takes an accepted trip, its places known, through arrival and pick-up to the drop. */
    static void drop(MainActivity main) {
        Button action = main.findViewById(R.id.btn_01_status);
        // With both places known, arrival and drop each ask for a confirmation, while pick-up is a
        // plain click.
        dialog(action).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        label(main, "Toca al recoger al pasajero");
        action.performClick();
        label(main, "FINALIZAR");
        dialog(action).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Waits until the status poll shows the step's button label. */
    static void label(MainActivity main, String text) {
        Button action = main.findViewById(R.id.btn_01_status);
        View card = main.findViewById(R.id.ll_03_contentLayer_service_flow);
        // The label alone is not enough: the button must also be enabled, and the trip, payment or
        // feedback panel must be showing. The wait gives up after 30 s.
        AppRun.idleUntil(() -> action.getText().toString().equals(text) && action.isEnabled()
                && (card.isShown() || main.findViewById(R.id.ll_04_contentLayer_payment).isShown()
                || main.findViewById(R.id.ll_05_contentLayer_feedback).isShown()), 30000);
    }

    /** Clicks and returns the dialog that opens. */
    static AlertDialog dialog(View button) {
        // The dialog that was latest before the click is remembered, so only a new dialog that is
        // showing counts.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        button.performClick();
        AlertDialog[] d = new AlertDialog[1];
        AppRun.idleUntil(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != before && d[0].isShowing(), 30000);
        return d[0];
    }

    /**
     * press clicks one of the dialog's buttons and returns the next dialog that opens.
     */
    static AlertDialog press(AlertDialog d, int which) {
        return dialog(d.getButton(which));
    }

    static String message(AlertDialog d) {
        // String.valueOf turns a missing message into the text "null" instead of failing.
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** Picks an entry of a dialog's spinner, as the driver would. */
    static void pick(Dialog d, int spinner, String item) {
        Spinner list = d.findViewById(spinner);
        // Every entry equal to the item is selected, so with duplicates the last one wins, and an
        // absent item changes nothing.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(item)) {
                list.setSelection(i);
            }
        }
        // Idling lets the spinner's selection listener run before the dialog is submitted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a value into a dialog's field and presses its button. */
    static AlertDialog enter(Dialog d, String value) {
        ((EditText) d.findViewById(R.id.reason_etxt)).setText(value);
        // This works only on dialogs that have the reason_etxt field and the submit_btn button.
        return dialog(d.findViewById(R.id.submit_btn));
    }

    static String pref(String key) {
        return Prefs.get(RuntimeEnvironment.getApplication(), key);
    }

    /** A field of the ride as the backend replacement holds it ("status" or a request field). */
    static String ride(String key) throws Exception {
        // The backend's rides map is keyed by ride id. "status" is a field of the ride, and the
        // request fields sit in its map f; a key that is absent there reads as "null".
        Object ride = ((Map<?, ?>) field(AppRun.backend, "rides")).get(rideId);
        return key.equals("status") ? (String) field(ride, key) : ((Map<?, ?>) field(ride, "f")).get(key) + "";
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Lets the status poll run for a while. */
    static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The deadline is wall-clock time, and the looper keeps turning, so polls run meanwhile.
        AppRun.idleUntil(() -> System.currentTimeMillis() > end);
    }

    static String texts(MainActivity main) {
        return AppRun.texts(main.getWindow().getDecorView());
    }

    /** The invoice panel as the driver reads it: a line a row, its texts side by side. */
    static String invoice(MainActivity main) {
        ViewGroup panel = main.findViewById(R.id.ll_04_contentLayer_payment);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < panel.getChildCount(); i++) {
            // Each child of the panel is one row: its texts are trimmed and their line breaks
            // become spaces, so "Total\n$7900" reads "Total $7900".
            rows.append(AppRun.texts(panel.getChildAt(i)).trim().replace('\n', ' ')).append('\n');
        }
        return rows.toString();
    }

    @Test
    public void tripFromArrivalToRatedPassenger() throws Exception {
        MainActivity main = acceptedTrip(",\"barrio\":\"Chapinero\",\"barriodestino\":\"Usaquén\"");
        Button action = main.findViewById(R.id.btn_01_status);
        assertTrue(texts(main).contains("Calle 60 # 9-10\nMarta Rojas\nLLEGUÉ"));

        AlertDialog start = dialog(action);
        // The arrival confirmation names the start place from the request's barrio field.
        assertEquals("¿Está seguro(a) que el servicio inicia en Chapinero?", message(start));
        start.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        label(main, "Toca al recoger al pasajero");
        assertEquals("ARRIVED", ride("status"));
        // Right after arrival, the waiting counter starts at 0 min.
        assertTrue(texts(main).contains("Esperando al pasajero: 0 min"));

        action.performClick();
        label(main, "FINALIZAR");
        AlertDialog end = dialog(action);
        assertEquals("¿Está seguro(a) que el servicio finaliza en Usaquén?", message(end));
        end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        label(main, "Toca cuando recibas el pago");
        assertEquals("DROPPED", ride("status"));
        String invoice = invoice(main);
        // The invoice number is SR followed by 1000 plus the ride id. The base fare of $7900 is
        // the total, and the commission of $790 is 10% of it.
        assertTrue(invoice, invoice.startsWith("Factura SR" + (1000 + rideId) + "\nValor inicial $7900\nAdicionales $0\n"
                + "Recargos $0\nDescuentos -$0\nTotal $7900\nComisión $790\n"));

        // Confirming the cash payment leads to the rating panel.
        main.findViewById(R.id.btn_confirm_payment).performClick();
        label(main, "Califica al pasajero");
        assertEquals("Califica el viaje Marta Rojas", ((TextView) main.findViewById(R.id.lblProviderName)).getText().toString());
        ((RatingBar) main.findViewById(R.id.rat05UserRating)).setRating(4);
        ((EditText) main.findViewById(R.id.edt05Comment)).setText("Muy amable");
        main.findViewById(R.id.btn_rate_submit).performClick();
        // After the rating, the go-offline control and the available status show again.
        AppRun.idleUntil(() -> main.findViewById(R.id.lnrGoOffline).isShown() && texts(main).startsWith("Ana: disponible"), 30000);
        assertEquals("COMPLETED", ride("status"));
        // The rating is stored as text, so 4 stars read "4".
        assertEquals("4", ride("provider_rating"));
        assertEquals("Muy amable", ride("provider_comment"));
    }

    @Test
    public void paidByCardTheTripGoesStraightToTheRating() throws Exception {
        // A CARD payment skips the payment panel after the drop.
        MainActivity main = acceptedTrip(",\"barrio\":\"Chapinero\",\"barriodestino\":\"Usaquén\",\"payment_mode\":\"CARD\"");
        drop(main);
        label(main, "Califica al pasajero");
        assertEquals("DROPPED", ride("status"));
        assertEquals("Califica el viaje Marta Rojas", ((TextView) main.findViewById(R.id.lblProviderName)).getText().toString());
        main.findViewById(R.id.btn_rate_submit).performClick();
        AppRun.idleUntil(() -> texts(main).startsWith("Ana: disponible"), 30000);
        assertEquals("COMPLETED", ride("status"));
        // Sending the rating without touching the stars stores 5.
        assertEquals("5", ride("provider_rating"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void droppedCashTripPaidInThePassengersAppOpensTheRating() throws Exception {
        MainActivity main = acceptedTrip(",\"barrio\":\"Chapinero\",\"barriodestino\":\"Usaquén\"");
        drop(main);
        label(main, "Toca cuando recibas el pago");

        // The passenger pays in their app: the trip stays DROPPED, now paid, and the rating opens.
        ((Map<String, String>) field(((Map<?, ?>) field(AppRun.backend, "rides")).get(rideId), "f")).put("paid", "1");
        AppRun.idleUntil(() -> main.findViewById(R.id.ll_05_contentLayer_feedback).isShown());
        assertEquals("Califica el viaje Marta Rojas", ((TextView) main.findViewById(R.id.lblProviderName)).getText().toString());
        assertEquals("DROPPED", ride("status"));
    }

    @Test
    public void stepsWaitForThePlacesAndFollowTheServer() throws Exception {
        // The request carries "cer" set to S and no places, so both place lists must be filled
        // during the trip.
        MainActivity main = acceptedTrip(",\"cer\":\"S\"");
        Button action = main.findViewById(R.id.btn_01_status);
        // No start place: ARRIVED is not sent, and OK opens the server's list.
        AlertDialog missing = dialog(action);
        assertEquals("El barrio o lugar de inicio del servicio no ha sido seleccionado. Por favor elijalo de la lista.", message(missing));
        AlertDialog list = press(missing, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Si el barrio o lugar de inicio del servicio no coincide puede cambiarlo aquí", message(list));
        // The list's placeholder is refused (422): the driver is asked to try again, the list stays.
        list.findViewById(R.id.submit_btn).performClick();
        AppRun.idleUntil(() -> texts(main).contains("Intenta de nuevo por favor"));
        assertTrue(list.isShowing());
        pick(list, R.id.mapeos, "Chapinero");
        assertEquals("Barrio o lugar de inicio cambiado a Chapinero.", message(dialog(list.findViewById(R.id.submit_btn))));
        // Choosing the start place does not move the step on: the ride is still STARTED.
        assertEquals("STARTED", ride("status"));
        // The pref bio turns S once the start place is set.
        AppRun.idleUntil(() -> pref("bio").equals("S"));

        // "No, errado" on the place confirmation sends nothing.
        dialog(action).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The 4 s pause lets polls run, to show that nothing was sent and the label stayed the
        // same.
        pause(4000);
        assertEquals("STARTED", ride("status"));
        assertEquals("LLEGUÉ", action.getText().toString());

        // The trip moved on in another session: the stale step is refused (400), the screen follows the server.
        AppRun.send("POST", "api/provider/trip/" + rideId, "{\"_method\":\"PATCH\",\"status\":\"ARRIVED\"}", pref("access_token"));
        dialog(action).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        label(main, "Toca al recoger al pasajero");
        assertEquals("ARRIVED", ride("status"));

        // No destination place: DROPPED is not sent, and OK opens the destination list.
        action.performClick();
        label(main, "FINALIZAR");
        AlertDialog noEnd = dialog(action);
        assertEquals("El barrio o lugar de destino del servicio no ha sido seleccionado. Por favor elijalo de la lista.", message(noEnd));
        // Without a destination the drop is not sent, so the ride stays PICKEDUP.
        assertEquals("PICKEDUP", ride("status"));
        list = press(noEnd, AlertDialog.BUTTON_POSITIVE);
        pick(list, R.id.mapeos, "Usaquén");
        assertEquals("Barrio o lugar de destino cambiado a Usaquén.", message(dialog(list.findViewById(R.id.submit_btn))));
        // The pref bfo turns S once the destination place is set.
        AppRun.idleUntil(() -> pref("bfo").equals("S"));
        // A price the fare committee certified cannot be changed.
        assertEquals("Este precio no se puede modificar. Fue certificado por el comité de tarifas.",
                message(dialog(main.findViewById(R.id.sugerirprecio))));
    }

    @Test
    public void neighbourhoodsChangeFromTheServerList() throws Exception {
        MainActivity main = acceptedTrip("");
        Button action = main.findViewById(R.id.btn_01_status);
        AlertDialog list = dialog(main.findViewById(R.id.cambiarbarrio1));
        Spinner places = list.findViewById(R.id.mapeos);
        // Seven entries: the placeholder first, then six places.
        assertEquals(7, places.getCount());
        assertEquals("Seleccione barrio / lugar", places.getItemAtPosition(0));
        assertEquals("Chapinero", places.getItemAtPosition(1));
        pick(list, R.id.mapeos, "Teusaquillo");
        assertEquals("Barrio o lugar de inicio cambiado a Teusaquillo.", message(dialog(list.findViewById(R.id.submit_btn))));
        assertEquals("Teusaquillo", ride("barrio"));
        // The chosen start place is saved in the pref lugar1, and the next confirmation uses it.
        AppRun.idleUntil(() -> pref("lugar1").equals("Teusaquillo"));
        AlertDialog start = dialog(action);
        assertEquals("¿Está seguro(a) que el servicio inicia en Teusaquillo?", message(start));
        start.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        label(main, "Toca al recoger al pasajero");
        action.performClick();
        label(main, "FINALIZAR");

        // The second place button changes the destination and saves it in lugar2.
        list = dialog(main.findViewById(R.id.cambiarbarrio2));
        assertEquals("Si el barrio o lugar de finalización del servicio no coincide puede cambiarlo aquí", message(list));
        pick(list, R.id.mapeos, "Usaquén");
        assertEquals("Barrio o lugar de destino cambiado a Usaquén.", message(dialog(list.findViewById(R.id.submit_btn))));
        assertEquals("Usaquén", ride("barriodestino"));
        AppRun.idleUntil(() -> pref("lugar2").equals("Usaquén"));
        assertEquals("¿Está seguro(a) que el servicio finaliza en Usaquén?", message(dialog(action)));
    }

    @Test
    public void suggestedPriceExtraChargeAndChange() throws Exception {
        MainActivity main = acceptedTrip(",\"barrio\":\"Chapinero\",\"barriodestino\":\"Usaquén\"");
        Button action = main.findViewById(R.id.btn_01_status);
        dialog(action).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        label(main, "Toca al recoger al pasajero");
        action.performClick();
        label(main, "FINALIZAR");

        AlertDialog sure = enter(dialog(main.findViewById(R.id.sugerirprecio)), "12000");
        // The same 12000 is written with a comma in the question and with a dot in the
        // confirmation below.
        assertEquals("¿Estás seguro(a) que de Chapinero hasta Usaquén cuesta $12,000?", message(sure));
        assertEquals("Precio sugerido registrado: $12.000.", message(press(sure, AlertDialog.BUTTON_POSITIVE)));

        // An extra of 0 is refused before any question is asked.
        assertEquals("Por favor ingrese un valor diferente a 0", message(enter(dialog(main.findViewById(R.id.adicional)), "0")));
        AlertDialog extra = dialog(main.findViewById(R.id.adicional));
        pick(extra, R.id.listaadicionalesx, "Peaje");
        sure = enter(extra, "2000");
        // For extras, the confirmation's question is the dialog's title, not its message.
        assertEquals("¿ Está seguro que el costo del adicional es $2,000 ?", shadowOf(sure).getTitle());
        assertEquals("Adicional registrado: $2.000 (Peaje). Total adicionales: $2.000.", message(press(sure, AlertDialog.BUTTON_POSITIVE)));

        dialog(action).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        label(main, "Toca cuando recibas el pago");
        String invoice = invoice(main);
        // The total is the suggested price plus the extras: 12000 + 2000 = 14000.
        assertTrue(invoice, invoice.contains("Valor inicial $12000\nAdicionales $2000\nRecargos $0\nDescuentos -$0\nTotal $14000\n"));
        AlertDialog change = dialog(main.findViewById(R.id.devuelta));
        ((EditText) change.findViewById(R.id.editTextNumber)).setText("20000");
        assertEquals("$14,000", ((TextView) change.findViewById(R.id.costototalx)).getText().toString());
        // The change dialog subtracts the total from the cash received: 20000 - 14000 = 6000.
        assertEquals("Devolver $6,000", ((TextView) change.findViewById(R.id.textView4)).getText().toString());
    }

    @Test
    public void taximeterValueIsTheFare() throws Exception {
        // Service type 300 with an initial cost of 0 makes the fare the taximeter value.
        MainActivity main = acceptedTrip(",\"service_type_id\":\"300\",\"costoinicial\":\"0\"");
        Button action = main.findViewById(R.id.btn_01_status);
        // Here, arrival and pick-up go through with plain clicks and no confirmation dialog.
        action.performClick();
        label(main, "Toca al recoger al pasajero");
        action.performClick();
        label(main, "FINALIZAR");
        // Without the taximeter value the trip cannot end.
        assertEquals("Por favor, ingrese el valor marcado por el taximetro.", message(dialog(action)));
        assertEquals("PICKEDUP", ride("status"));

        Button meter = main.findViewById(R.id.sugerirprecio);
        // In this mode, the price button asks for the taximeter value.
        assertEquals("INGRESAR VALOR DEL TAXIMETRO", meter.getText().toString());
        AlertDialog entry = dialog(meter);
        assertEquals("¿Cuanto dinero marcó el taximetro?", ((EditText) entry.findViewById(R.id.reason_etxt)).getHint().toString());
        assertEquals("Por favor ingrese un valor válido", message(enter(entry, "0")));
        AlertDialog sure = enter(dialog(meter), "9500");
        assertEquals("¿Estás seguro(a) que el taximetro marcó un valor de $9,500?", message(sure));
        // "No" asks for the value again.
        sure = enter(press(sure, AlertDialog.BUTTON_NEGATIVE), "9800");
        assertEquals("Precio sugerido registrado: $9.800.", message(press(sure, AlertDialog.BUTTON_POSITIVE)));
        pause(4000);
        // The entered value reaches the pref costoinicial only after the backend has answered, so
        // the test waits for it.
        AppRun.idleUntil(() -> pref("costoinicial").equals("9800"));
        action.performClick();
        label(main, "Toca cuando recibas el pago");
        String invoice = invoice(main);
        // The invoice shows dashes instead of amounts, and the total is the taximeter value. The
        // commission of $980 is 10% of 9800, which is also saved as grantotal.
        assertTrue(invoice, invoice.contains("Valor inicial --\nAdicionales --\nRecargos --\nDescuentos --\n"
                + "Total Valor del taximetro\nComisión $980\n"));
        assertEquals("9800", pref("grantotal"));
    }
}
