package app.ride;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.LatLng;
import com.pririrex.vipc.Helper.XuberApplication;
import com.pririrex.vipc.R;

import app.util.LoadingDialog;
import app.util.Prefs;
import logging.AppLogger;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ride screen fragment: map styling, neighborhood and side suggestions, spoken prompts with audio
 * focus, and calls to the provider.
 */
public class RideFragment extends Fragment implements j5.e_2, com.google.android.gms.location.q_2,
        com.google.android.gms.common.api.e_2.b_2, com.google.android.gms.common.api.e_2.c_2, View.OnClickListener,
        j5.c_2.a_2 {

    Context appContext;
    Activity activity;
    AppLogger analytics = new AppLogger();
    TextToSpeech speech;
    Vibrator vibrator;
    AudioManager.OnAudioFocusChangeListener audioFocusListener;
    public LoadingDialog loadingDialog;
    AlertDialog barriosDialog, alertDialog2;
    AudioManager audioManager;
    public j5.c_2 map;
    String distanceMessage = "Distancia muy larga";
    /**
     * Set back to 0 each time the fragment's setup in w0 runs.
     */
    int retryCount = 0;
    l5.q_2 mapOverlay;
    public String currentLatText = "", currentLngText = "";
    String latitude = "", destinationAddress;
    /**
     * alertShown is cleared during setup when fromPush is true.
     */
    boolean active = false, alertShown = false, fromPush = false;
    l5.l_2 driverMarker;
    public double defaultLat = 0.0, defaultLng = 0.0, originLat = 0.0, originLng = 0.0, destinationLat = 0.0, destinationLng = 0.0;
    /**
     * tripStatus is set to "NULL" during setup, not left at its " " default.
     */
    String tripStatus = " ", barriosList = "";
    public LatLng currentLatLng2;
    /**
     * Holds the text of the selected spinner item, or the placeholder while nothing has been
     * chosen.
     */
    String neighborhood = ""; // Variable para almacenar el barrio seleccionado
    boolean isNavigating = false;

    LinearLayout headerPanel, contactLayout, buttonsLayout, actionLayout2, background1Layer, actionPanel, bottomLayout, bottomPanel2;
    TextView headerText, driverNameText, addressText2, invoiceLabel, paymentModeText, labelVehicle, labelCommissionValue, labelCommission,
            labelSurcharge, commissionTotalText, additionalView, discountText, discountAmountText;
    TextView addressText, addressText3, dropoffText, totalText, tipText, fareText2, distanceText, distanceText2, basePriceText, detailsText,
            statusText, extraText, actionLabel, infoText;

    TextView etaText;

    RatingBar ratingBar;

    Button callButton, acceptButton2, cancelButton, moreButton;

    Switch emergencySwitch;

    ImageView avatarImage;

    /**
     * Loads neighborhood or side suggestions for the start of the service; the neighborhood dialog
     * submits through sendNeighborhoodChange.
     */
    public void fetchSuggestions(String side) {

        String tipo_servicio = Prefs.get(appContext, "tiposervicio");
        // Only a stored service type of "1" may load suggestions; anything else gets an error
        // dialog and sends no request.
        if (!tipo_servicio.equals("1")) {
            showErrorDialog(appContext, "Accedo denegado");
        } else {
            // Only "barrios" takes the asynchronous Volley path and opens a dialog; any other
            // value reads the response synchronously and stores it under a key equal to side.
            if (side.equals("barrios")) {
                StringRequest postRequest2 = new StringRequest(Request.Method.GET,
                        "https://service.example/api/provider/barrioscerca?a=a",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {


                                barriosList = response.toString();

                                // An empty body only shows a message; the loading dialog is left
                                // as it is, because it is dismissed only in the branch below.
                                if (barriosList.equals("")) {

                                    analytics.show(appContext, "La lista de  barrios o sitios se encuentra vacia. Intentalo de nuevo por favor");

                                } else {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext);
                                    LayoutInflater inflater = LayoutInflater.from(appContext);
                                    View dialogView = inflater.inflate(R.layout.fragment_apoyo, null);

                                    final EditText editText4 = dialogView.findViewById(R.id.observaciones_cliente);
                                    final EditText editText42 = dialogView.findViewById(R.id.telefono_cliente);
                                    CheckBox bodegaCheckBox = dialogView.findViewById(R.id.bodega);
                                    CheckBox polRead = dialogView.findViewById(R.id.polarizado);//polarizado
                                    Spinner spinner = dialogView.findViewById(R.id.mapeos);
                                    spinner.setOnItemSelectedListener(itemSelectedListener);

                                    // split takes a regex, so the pipe is escaped; "A|B|" gives
                                    // ["A","B"] because trailing empty strings are dropped, and
                                    // the empty-response check above means this never splits "".
                                    String[] ciudadarray = barriosList.split("\\|");
                                    List<String> spinnerArray = new ArrayList<String>();

                                    // Reset to the placeholder text at index 0, so a choice from
                                    // an earlier dialog does not carry over before the user picks
                                    // again.
                                    neighborhood = "Seleccione barrio / lugar";

                                    spinnerArray.add("Seleccione barrio / lugar");
                                    for (String elemento : ciudadarray) {
                                        spinnerArray.add(elemento);
                                    }

                                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_item, spinnerArray);
                                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                    spinner.setAdapter(spinnerArrayAdapter);

                                    Button button2 = dialogView.findViewById(R.id.traer_apoyo);

                                    button2.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            // Rellena dirección y teléfono de apoyo guardados

                                            editText4.setText(""+Prefs.get(appContext,"direccion_apoyo"));
                                            editText42.setText(""+Prefs.get(appContext,"telefono_apoyo"));

                                        }
                                    });


                                    alertDialogBuilder.setIcon(2131230807)
                                            .setTitle(Prefs.get(appContext, "service_type_sel_name"))
                                            .setMessage("Si el barrio o lugar de inicio del servicio no coincide puede cambiarlo aquí")
                                            .setView(dialogView)
                                            .setCancelable(true);
                                    barriosDialog = alertDialogBuilder.create();
                                    Button submitButton = dialogView.findViewById(R.id.submit_btn);

                                    submitButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            sendNeighborhoodChange();

                                        }
                                    });

                                    // Dismissed only if it exists and is showing, so the
                                    // neighborhood dialog never opens on top of it.
                                    if (loadingDialog != null){
                                        if (loadingDialog.isShowing()){
                                            loadingDialog.dismiss();
                                        }

                                    }

                                    barriosDialog.show();

                                }


                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("error", "error obt barrios");

                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("X-Requested-With", "XMLHttpRequest");
                        // Built at request time, so the token is whatever is stored when Volley
                        // sends the request.
                        headers.put("Authorization", "Bearer " + Prefs.get(appContext, "access_token"));
                        return headers;
                    }

                };

                int socketTimeout = 30000;
                // 30 s timeout with zero retries, so the backoff multiplier never applies; a
                // failed fetch only logs and shows no dialog.
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
                postRequest2.setRetryPolicy(policy);
                XuberApplication.getInstance().addToRequestQueue(postRequest2);
            } else {
                StringBuilder stringBuilder = new StringBuilder();

                try {

                    String parameters = "?id="+ Prefs.get(appContext,"id");
                    String parameters2 = "&"+"lado"+"="+side;
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);

                    URL url2 = new URL("https://service.example/api/autocompletarv81.php"+parameters+parameters2);
                    HttpURLConnection httpConnection = (HttpURLConnection) url2.openConnection();

                    Reader inputStreamReader = new InputStreamReader(httpConnection.getInputStream());

                    char[] buffer = new char[1024];
                    int read;
                    // Reads in 1024-char chunks until read returns -1 at end of stream.
                    while ((read = inputStreamReader.read(buffer)) != -1) {
                        stringBuilder.append(buffer, 0, read);
                    }

                    String result = "";

                    if (!stringBuilder.toString().equals("")) {
                        result = result + stringBuilder.toString();

                    }

                    // Stored under the side value itself, so readers use Prefs.get(context, side);
                    // an empty body stores "".
                    Prefs.put(this.appContext, side, result);

                } catch (Exception ignored) {


                }
            }
        }



    }

    /**
     * One listener is shared by the spinners of both neighborhood dialogs, so neighborhood holds
     * the last selection from whichever dialog was shown last.
     */
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Obtener el valor seleccionado del Spinner
            neighborhood = (String) parent.getItemAtPosition(position);

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Same flow as fetchSuggestions, but for the end of the service: the dialog submits through
     * sendNeighborhoodChangeAlt and the side fetch uses a different host.
     */
    void fetchDestinationSuggestions(String side) {

        String tipo_servicio = Prefs.get(appContext, "tiposervicio");
        if (!tipo_servicio.equals("1")) {
            showErrorDialog(appContext, "Accedo denegado");
        } else {
            if (side.equals("barrios")) {
                StringRequest postRequest2 = new StringRequest(Request.Method.GET,
                        "https://service.example/api/provider/barrioscerca?a=a",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {


                                barriosList = response.toString();

                                if (barriosList.equals("")) {

                                    analytics.show(appContext, "La lista de  barrios o sitios se encuentra vacia. Intentalo de nuevo por favor");

                                } else {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext);
                                    LayoutInflater inflater = LayoutInflater.from(appContext);
                                    View dialogView = inflater.inflate(R.layout.fragment_apoyo, null);

                                    final EditText editText4 = dialogView.findViewById(R.id.observaciones_cliente);
                                    final EditText editText42 = dialogView.findViewById(R.id.telefono_cliente);
                                    CheckBox bodegaCheckBox = dialogView.findViewById(R.id.bodega);
                                    CheckBox polRead = dialogView.findViewById(R.id.polarizado);//polarizado
                                    Spinner spinner = dialogView.findViewById(R.id.mapeos);
                                    spinner.setOnItemSelectedListener(itemSelectedListener);

                                    String[] ciudadarray = barriosList.split("\\|");
                                    List<String> spinnerArray = new ArrayList<String>();

                                    neighborhood = "Seleccione barrio / lugar";

                                    spinnerArray.add("Seleccione barrio / lugar");
                                    for (int i = 0; i < ciudadarray.length; i++) {
                                        spinnerArray.add(ciudadarray[i]);
                                    }

                                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_item, spinnerArray);
                                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                    spinner.setAdapter(spinnerArrayAdapter);

                                    Button button2 = dialogView.findViewById(R.id.traer_apoyo);

                                    button2.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            // Rellena dirección y teléfono de apoyo guardados

                                            editText4.setText(""+Prefs.get(appContext,"direccion_apoyo"));
                                            editText42.setText(""+Prefs.get(appContext,"telefono_apoyo"));

                                        }
                                    });

                                    // Looking the button up before create() is fine; the view was
                                    // already inflated.
                                    Button submitButton = dialogView.findViewById(R.id.submit_btn);

                                    alertDialogBuilder.setIcon(2131230807)
                                            .setTitle(Prefs.get(appContext, "service_type_sel_name"))
                                            .setMessage("Si el barrio o lugar de finalización del servicio no coincide puede cambiarlo aquí")
                                            .setView(dialogView)
                                            .setCancelable(true);
                                    barriosDialog = alertDialogBuilder.create();

                                    submitButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            sendNeighborhoodChangeAlt();

                                        }
                                    });

                                    if (loadingDialog != null){
                                        if (loadingDialog.isShowing()){
                                            loadingDialog.dismiss();
                                        }

                                    }

                                    barriosDialog.show();

                                }


                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("error", "error obt barrios");

                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("X-Requested-With", "XMLHttpRequest");
                        headers.put("Authorization", "Bearer " + Prefs.get(appContext, "access_token"));
                        return headers;
                    }

                };

                int socketTimeout = 30000;
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
                postRequest2.setRetryPolicy(policy);
                XuberApplication.getInstance().addToRequestQueue(postRequest2);
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                try {

                    String parameters = "?id="+ Prefs.get(appContext,"id");
                    String parameters2 = "&"+"lado"+"="+side;
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);

                    URL url2 = new URL("https://branch.example/api/autocompletarv81.php"+parameters+parameters2);
                    URLConnection urlConnection = (HttpURLConnection) url2.openConnection();

                    Reader inputStreamReader = new InputStreamReader(urlConnection.getInputStream());

                    char[] buffer = new char[1024];
                    int read;
                    while ((read = inputStreamReader.read(buffer)) != -1) {
                        stringBuilder.append(buffer, 0, read);
                    }

                    String result = "";

                    if (!stringBuilder.toString().equals("")) {
                        result = result + stringBuilder.toString();

                    }

                    Prefs.put(this.appContext, side, result);

                } catch (Exception ignored) {


                }
            }
        }



    }

    /**
     * Matches on the fully qualified class name. Since API 26 getRunningServices returns only this
     * app's own services, which is all this check needs.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the stored per-session flags every time this runs, so nothing from an earlier ride
     * screen survives.
     */
    @Override
    public void w0(Bundle savedInstanceState) {
        super.w0(savedInstanceState);

        vibrator = (Vibrator) q().getSystemService(Context.VIBRATOR_SERVICE);

        Prefs.put(appContext, "emitirsonidoespera", "S");
        Prefs.put(appContext, "primeravez", "S");
        Prefs.put(appContext, "servicioentranteinfo", "");
        Prefs.put(appContext, "servicioactivo", "N");
        Prefs.put(appContext, "princesa", "N");
        Prefs.put(appContext, "ultimanavegacion", "");
        Prefs.put(appContext, "tiempochecks1", "0");
        // Current time in milliseconds as a decimal string; the parse round trip returns the same
        // value.
        String validofecha = "" + Long.parseLong("" + System.currentTimeMillis());
        Prefs.put(appContext, "tiemposingps", validofecha);
        Prefs.put(appContext, "plano", "primer");

        tripStatus = "NULL";
        retryCount = 0;

        Bundle args = v();
        // Notification 101 is cancelled only on API 26 and above; any exception is swallowed so
        // setup carries on.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                NotificationManager notificationManager = (NotificationManager) q().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(101);
            }
            catch (Exception w){

            }


        }
        // getBoolean returns false when the key is absent, so without arguments fromPush stays
        // false.
        if (args != null){
            fromPush = args.getBoolean("push");
        }
        // When opened from a push, the alert may be shown again.
        if (fromPush){
            alertShown = false;
        }


    }

    /**
     * Speaks the text through text-to-speech after asking for audio focus: transient focus on API
     * 26 and above, plain gain below. Every exception is swallowed, including one from a null
     * speech engine, so a call never throws.
     */
    public void speakWithAudioFocus(String comando, String id) {

        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        try {

            // Built once and reused, so every focus request passes the same listener instance.
            if (audioFocusListener == null) {
                // Crear un nuevo listener si no hay uno existente
                audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                        String xtx = "de nuevo de nuevo de nuevo";

                        switch (focusChange) {

                            // Falls through on purpose: the duck case sets its own text and then
                            // shares the logging of the gain case. Other focus changes, such as a
                            // full loss, do nothing.
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                // Lost focus for a short time, but it's ok to keep playing
                                // at an attenuated level
                                xtx = "apagar musica";
                                Log.e("musica", xtx);
                                // fall through

                            case AudioManager.AUDIOFOCUS_GAIN:
                                Log.e("musica", xtx);
                                Log.e("musica", xtx);
                                Log.e("musica", xtx);
                                Log.e("musica", xtx);
                                Log.e("musica", xtx);
                                Log.e("musica", xtx);
                                break;
                        }
                    }
                };
            }
            if (audioManager == null) {
                audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            }
            int result;

            if (SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setLegacyStreamType(3)
                        .build();

                AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(audioAttributes)
                        .setOnAudioFocusChangeListener(audioFocusListener)
                        .build();

                result = audioManager.requestAudioFocus(audioFocusRequest);

            } else {
                result = audioManager.requestAudioFocus(audioFocusListener,
                        3, AudioManager.AUDIOFOCUS_GAIN);
            }

            // When focus is refused the text is dropped, not queued for later.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Bundle params = new Bundle();
                params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, 3);
                // QUEUE_ADD appends to what is already being spoken instead of cutting it off. The
                // same stream type 3 is used here and in the focus request.
                speech.speak(comando, TextToSpeech.QUEUE_ADD, params, id);




            }

        } catch (Exception e) {

        }


    }


    public void callProvider(){
        String phone = Prefs.get(appContext, "provider_mobile_no");
        // The stored number is rejected if it is null, the text "null" in any case, or empty;
        // request code 2 identifies the permission result.
        if (phone != null && !phone.equalsIgnoreCase("null") && phone.length() > 0) {
            // ask for permission
            requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, 2);
        }
        else {
            showMessage(appContext.getString(R.string.user_no_mobile));
        }
    }

    /**
     * Colors and the stored mode are applied only when the map accepts the style; a false result
     * leaves the current colors untouched.
     */
    public void applyLightMapStyle() {
        try {
            boolean googleMapsStyled = map.i(l5.k_2.d(activity, R.raw.style_json));

            if (googleMapsStyled) {
                Prefs.put(appContext, "modoluz", "luz");
                headerText.setBackgroundColor(Color.parseColor("#FFFFFF"));
                headerText.setTextColor(Color.parseColor("#000000"));
                emergencySwitch.setTextColor(Color.parseColor("#000000"));
                driverNameText.setTextColor(Color.parseColor("#000000"));
                addressText2.setTextColor(Color.parseColor("#000000"));
                actionLabel.setTextColor(Color.parseColor("#000000"));
                contactLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                buttonsLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                headerPanel.setBackgroundColor(Color.parseColor("#FFFFFF"));
                actionLayout2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                background1Layer.setBackgroundColor(Color.parseColor("#FFFFFF"));
                actionPanel.setBackgroundColor(Color.parseColor("#FFFFFF"));
                bottomPanel2.setBackgroundColor(Color.parseColor("#F1EEF7"));
                bottomLayout.setBackgroundColor(Color.parseColor("#F1EEF7"));
                ratingBar.setBackgroundColor(Color.parseColor("#030303"));
                callButton.setBackgroundColor(Color.parseColor("#030303"));
                labelCommission.setTextColor(Color.parseColor("#000000"));
                distanceText.setTextColor(Color.parseColor("#000000"));
                statusText.setTextColor(Color.parseColor("#000000"));
                labelVehicle.setTextColor(Color.parseColor("#000000"));
                dropoffText.setTextColor(Color.parseColor("#000000"));
                extraText.setTextColor(Color.parseColor("#000000"));
                addressText3.setTextColor(Color.parseColor("#000000"));
                tipText.setTextColor(Color.parseColor("#000000"));
                detailsText.setTextColor(Color.parseColor("#000000"));
                etaText.setTextColor(Color.parseColor("#000000"));
                acceptButton2.setBackgroundColor(Color.parseColor("#030303"));
                cancelButton.setBackgroundColor(Color.parseColor("#030303"));
                moreButton.setBackgroundColor(Color.parseColor("#030303"));
                commissionTotalText.setTextColor(Color.parseColor("#000000"));
                invoiceLabel.setTextColor(Color.parseColor("#000000"));
                addressText.setTextColor(Color.parseColor("#000000"));
                discountText.setTextColor(Color.parseColor("#000000"));
                discountAmountText.setTextColor(Color.parseColor("#000000"));
                totalText.setTextColor(Color.parseColor("#000000"));
                paymentModeText.setTextColor(Color.parseColor("#000000"));
                labelSurcharge.setTextColor(Color.parseColor("#000000"));
                additionalView.setTextColor(Color.parseColor("#000000"));
                fareText2.setTextColor(Color.parseColor("#000000"));
                labelCommissionValue.setTextColor(Color.parseColor("#000000"));
                basePriceText.setTextColor(Color.parseColor("#000000"));
                distanceText2.setTextColor(Color.parseColor("#000000"));

            }



        } catch (Resources.NotFoundException e) {
            // Invalid style_json. Fail gracefully.
        }

    }

    /**
     * Zeroes the origin and default coordinates and drops the driver marker reference. The
     * destination coordinates are kept.
     */
    public void resetState(){

        if(!latitude.equalsIgnoreCase("")){
            latitude.equalsIgnoreCase("");
        }

        // map can be null before it is ready, so the call is guarded.
        if (map != null){
            map.d();
        }

        originLat = originLng = defaultLat = defaultLng = 0.0;
        driverMarker = null;

    }

    /**
     * Fires onDoubleClick when two taps come less than 200 ms apart. The timestamp updates on
     * every tap, so three quick taps fire twice; elapsedRealtime is monotonic, so clock changes do
     * not affect it.
     */
    public abstract static class DebouncedClickListener implements View.OnClickListener {
        private long lastClickTime = 0;
        private long intervalMs = 200;
        public abstract void onDoubleClick();

        @Override
        public void onClick(View v) {
            // The first tap compares against 0, so it fires only within 200 ms of boot.
            if (SystemClock.elapsedRealtime() - lastClickTime < intervalMs) {
                onDoubleClick();
            }
            lastClickTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Same behavior as DebouncedClickListener: two taps under 200 ms apart call onDoubleClick.
     */
    public abstract static class DebouncedTapListener implements View.OnClickListener {
        private long lastClickTime = 0;
        private long intervalMs = 200;
        public abstract void onDoubleClick();

        @Override
        public void onClick(View v) {
            if (SystemClock.elapsedRealtime() - lastClickTime < intervalMs) {
                onDoubleClick();
            }
            lastClickTime = SystemClock.elapsedRealtime();
        }
    }


}
