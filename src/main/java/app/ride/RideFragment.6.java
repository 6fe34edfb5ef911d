package app.ride;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.pririrex.vipc.Activity.BeginScreen;
import com.pririrex.vipc.Activity.MainActivity;
import com.pririrex.vipc.Helper.XuberApplication;
import com.pririrex.vipc.R;
import app.util.ApiUrls;
import app.util.Prefs;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import location.LocationHelper2;
import logging.AppLogger;
import maps.LocationCallbacks;
import maps.MapController;
import org.json.JSONObject;

public class RideFragment extends Fragment  implements
        LocationCallbacks,
        LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        View.OnClickListener,
        MapController.LocationUpdateListener {

    TextView statusText,  batteryInfoText;
    String tripStatus=" ";
    ImageView sourceIconView, destinationIconView, avatarImage2, avatarImage3;
    String defaultNote=" ";
    LinearLayout bottomPanel, contactLayout, actionLayout2;
    AlertDialog barriosDialog;
    public LatLng currentLatLng2;
    Context appContext;
    public LatLng destinationLatLng;
    Intent trackingIntent;
    TextView additionalView;

    LocationHelper2 locationClient;
    GoogleApiClient apiClient;

    private ImageView compassImage;
    String neighborhood = "";
    TextToSpeech speech;
    Intent homeIntent;
    Activity activity;
    String destinationAddress;
    /**
     * Only isBusy is initialised to false. appInForeground stays null until assigned, so unboxing
     * it before then throws.
     */
    Boolean appInForeground, isBusy = false;
    Button cancelButton2, listPositionButton;
    ImageView driverIcon;
    Animation blinkAnimation;
    View rootView;
    Button searchPickUpButton, searchDropButton;
    Button arriveButton, callButton, actionButton;
    String rejectMessage="Lo acepté por error", distanceMessage="Distancia muy larga";
    public String currentLatText = "";
    public double totalDistance = 0.00;
    /**
     * The chosen spinner text becomes rejectMessage, which cancelRequest sends as cancel_reason.
     * If no selection event arrives, the initial "Lo acepté por error" is sent.
     */
    AdapterView.OnItemSelectedListener messageSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String item = (String) parent.getItemAtPosition(position);
            rejectMessage = item;

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    String assignmentMode = "";
    String requestId = " ";
    int retryCount = 0;

    AppLogger analytics = new AppLogger();
    /**
     * Amount entered for an extra or suggested price. It is reset to 0 after each confirmed send.
     */
    int extraAmount = 0;


    /**
     * Stores the logged-out flag before leaving. CLEAR_TOP plus finish() keep Back from returning
     * to this screen.
     */
    public void logout() {


        Prefs.put(activity, "loggedIn", getString(R.string.False));
        Intent intent = new Intent(activity, BeginScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        activity.finish();

    }

    /**
     * Only service type "1" may open the neighbourhood list, and every other type gets the denial
     * dialog. Any open list dialog is dismissed first, so at most one is showing.
     */
    public void openBarriosList() {
        if (barriosDialog != null && barriosDialog.isShowing()) {
            barriosDialog.dismiss();
        }
        if (Prefs.get(appContext, "tiposervicio").equals("1")) {
            fetchSuggestions("barrios");
        } else {
            showErrorDialog(appContext, "Accedo denegado");
        }
    }

    /**
     * This follows the same access rule and single-dialog rule as openBarriosList, but loads
     * destination suggestions.
     */
    public void openBarriosListSecondary() {
        if (barriosDialog != null && barriosDialog.isShowing()) {
            barriosDialog.dismiss();
        }
        if (Prefs.get(appContext, "tiposervicio").equals("1")) {
            fetchDestinationSuggestions("barrios");
        } else {
            showErrorDialog(appContext, "Accedo denegado");
        }

    }

    /**
     * Cancelling takes two steps: a yes/no confirmation, then the reason picker. Back and outside
     * taps cannot dismiss the confirmation because it is not cancelable.
     */
    public void cancelService() {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setTitle(getString(R.string.cancel_confirm));

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showCancelReasonDialog();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
            }
        });
        dialog.show();
    }


    @Override
    public void U0() {
        super.U0();
        // "primeravez" is stored as "S" and "hable" as "N", and tripStatus is set to "Null".
        String playNext = "S";
        Prefs.put(appContext, "primeravez", playNext);
        if (speech != null) {
            speech.stop();
            speech.shutdown();
        }
        tripStatus = "Null";
        playNext = "N";
        Prefs.put(appContext, "hable", playNext);
        super.U0();

    }

    public void showNotification(String title, String body, Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String NOTIFICATION_CHANNEL_ID = "task_channel2", channelName = "task_name2";
        intent.putExtra("message", "Texto");
        intent.putExtra("request_id", "1");
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent and
        // overwrites its extras. FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder = null;
        // The vibration pattern is only added when the "vibracion" preference is exactly "S".
        if (Prefs.get(appContext, "vibracion").equals("S")) {
            mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(body)

                    .setAutoCancel(true)
                    .setLights(Color.RED, 3000, 3000)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setSmallIcon(R.mipmap.ic_launcher);
        } else {
            mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setLights(Color.RED, 3000, 3000)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setSmallIcon(R.mipmap.ic_launcher);

        }
        // Android 8 and later need a channel before posting. There, the channel's importance and
        // settings govern sound, vibration and lights rather than the builder's values, and
        // IMPORTANCE_MIN posts without sound or a heads-up. Recreating an existing channel id does
        // not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel2 = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_MIN);
            notificationChannel2.enableLights(true);
            notificationChannel2.setLightColor(Color.RED);
            notificationChannel2.enableVibration(true);
            manager.createNotificationChannel(notificationChannel2);
        }

        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        manager.notify(1, mBuilder.build());
    }


    public void showWelcomeDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(appContext);

        builder.setTitle("BIenvenido(a) a VIP Driver");
        builder.setMessage("Versión 43.\n" +
                "+ Bienvenid@ a una app más estable y veloz Cambios en el diseño de los componentes.");
        builder.setIcon(R.mipmap.ic_launcher);

        builder.setPositiveButton("Gracias", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Dialog buttons exist only once the dialog is shown, so their colour is set in
                // onShow rather than on the builder.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorPrimaryDark));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorPrimaryDark));
            }
        });
        dialog.show();
    }

    public void onPriceAlert(String msg, String price){

    }



    /**
     * Each call builds and connects a new client. The connection callbacks arrive on this
     * fragment. The method is synchronized so concurrent callers do not interleave the assignment
     * and connect().
     */
    public synchronized void connectLocationClient() {
        this.apiClient = new GoogleApiClient.Builder(appContext).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        this.apiClient.connect();
    }

    /**
     * Submit dismisses the dialog and cancels the current requestId with whatever rejectMessage
     * holds at that moment.
     */
    public void showCancelReasonDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
        View layout = activity.getLayoutInflater().inflate(R.layout.cancel_dialog, null);
        Spinner messageSpinner = (Spinner) layout.findViewById(R.id.listaadicionalesx);
        ArrayAdapter<CharSequence> messageSpinnerAdapter = ArrayAdapter.createFromResource(appContext, R.array.cancelaciones_motivo, android.R.layout.simple_spinner_item);
        messageSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        messageSpinner.setAdapter(messageSpinnerAdapter);
        messageSpinner.setOnItemSelectedListener(messageSpinnerListener);
        alert.setView(layout);
        AlertDialog dialog1 = alert.create();
        // The transparent window background lets the inflated layout's own background and shape
        // show instead of the default dialog frame.
        dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button submitButton = (Button) layout.findViewById(R.id.submit_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
                cancelRequest(requestId, rejectMessage);
            }
        });
        dialog1.show();
    }


    public void showChangeDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
        View mView = activity.getLayoutInflater().inflate(R.layout.devuelta, null);
        TextView textView6 = (TextView) mView.findViewById(R.id.costototalx);
        // The stored total is formatted with the locale's digit grouping for the header.
        float inputValuey = Float.parseFloat(Prefs.get(appContext, "grantotal") + "");
        NumberFormat formatter = NumberFormat.getInstance(new Locale("co", "COP"));
        textView6.setText("$" + formatter.format(inputValuey));
        alert.setView(mView);
        final AlertDialog dialog1 = alert.create();
        dialog1.getWindow().setTitle("Titulo");
        final TextView textView4 = (TextView) mView.findViewById(R.id.textView4);
        Button payButton = (Button) mView.findViewById(R.id.button2);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();

            }
        });
        EditText inputCurrency = (EditText) mView.findViewById(R.id.editTextNumber);

        // The six-character cap means the typed amount is at most 999999. That keeps the parseInt
        // and the subtraction below well inside the int range.
        inputCurrency.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        inputCurrency.requestFocus();

        // Shows the change to return for the amount typed against the stored total
        inputCurrency.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                try {
                    // Clearing the field also clears the label. It returns before parseInt, which
                    // would throw on an empty string.
                    if (inputCurrency.getText().toString().equals("")) {
                        textView4.setText("");
                        return;
                    }
                    // Change due is the typed amount minus the stored "grantotal", both parsed as
                    // whole numbers. For example, a total of 15700 and 20000 typed shows 4300,
                    // while 10000 typed shows -5700. If either value is not a plain integer,
                    // parseInt throws, the empty catch swallows it, and the label keeps its
                    // previous text.
                    int inputValue = Integer.parseInt(inputCurrency.getText().toString()) - Integer.parseInt(Prefs.get(appContext, "grantotal") + "");
                    NumberFormat formatter = NumberFormat.getInstance(new Locale("co", "COP"));
                    textView4.setText("Devolver $" + formatter.format(inputValue));
                    // A negative result means the amount typed is less than the total, so it is
                    // shown in red. Zero or more is shown in green.
                    if (inputValue < 0) {
                        textView4.setTextColor(Color.parseColor("#ffcc0000"));
                    } else {
                        textView4.setTextColor(Color.parseColor("#355E00"));
                    }

                } catch (Exception ex) {
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        dialog1.show();
    }

    /**
     * Yes sends extraAmount and then zeroes it, so a later confirmation cannot resend the same
     * amount. No reopens showServiceDialog to enter it again.
     */
    public void confirmExtraCharge() {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        String str = NumberFormat.getInstance(new Locale("co", "COP")).format((long) extraAmount);
        builder.setTitle("¿ Está seguro que el costo del adicional es $" + str + " ?");

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendAdditional(requestId, extraAmount);
                extraAmount = 0;
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showServiceDialog();
            }
        });
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
            }
        });
        dialog.show();

    }

    /**
     * Sends the current requestId and neighborhood. On success it shows the server's "message"
     * field and closes the neighbourhood dialog. On failure the dialog stays open with a retry
     * message.
     */
    public void sendNeighborhoodChange() {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("id", requestId);
            jsonParams.put("barrio", neighborhood);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The body carries the trip id and the selected neighbourhood name.
        Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.POST, "https://rides.example/api/provider/cambiar1", jsonParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (response != null) {
                    showErrorDialog(appContext, response.optString("message"));
                }


                if (barriosDialog != null) {
                    barriosDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                showMessage(getString(R.string.please_try_again));
            }
        }) {

            @Override
            public Map getHeaders() {
                HashMap headers = new HashMap();
                headers.put("X-Requested-With", "XMLHttpRequest");
                // The token is read from preferences each time headers are built, so a token
                // stored after the request was created is still used.
                headers.put("Authorization", "Bearer " + Prefs.get(appContext, "access_token"));
                return headers;
            }

        };
        // Each retry grows the timeout by timeout times multiplier. With 15 s, 3 retries and a
        // multiplier of 1.0, that is up to four attempts timing out at 15, 30, 60 and 120 s.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                15 * 1000,
                3,
                1.0f));
        XuberApplication.getInstance().addToRequestQueue(jsonObjReq);

    }


    /**
     * Identical to sendNeighborhoodChange except for the endpoint it posts to.
     */
    public void sendNeighborhoodChangeAlt() {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("id", requestId);
            jsonParams.put("barrio", neighborhood);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.POST, "https://rides.example/api/provider/cambiar2", jsonParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    showErrorDialog(appContext, response.optString("message"));
                }


                if (barriosDialog != null) {
                    barriosDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                showMessage(getString(R.string.please_try_again));
            }
        }) {

            @Override
            public Map getHeaders() {
                HashMap headers = new HashMap();
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Authorization", "Bearer " + Prefs.get(appContext, "access_token"));
                return headers;
            }

        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                15 * 1000,
                3,
                1.0f));
        XuberApplication.getInstance().addToRequestQueue(jsonObjReq);

    }

    public void cancelRequest(String requestId, String reason) {
        // The button is disabled and the other actions are hidden before the request goes out.
        // This way a second tap cannot queue another cancellation while this one is pending. The
        // error path does not restore them.
        actionButton.setEnabled(false);
        cancelButton2.setVisibility(View.GONE);

        listPositionButton.setVisibility(View.GONE);

        actionButton.setText("Cancelando...");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("id", requestId);
            jsonParams.put("cancel_reason", reason);
            Log.e("", "request_id" + requestId);


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.POST, "https://rides.example/api/provider/cancel", jsonParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                analytics.log("CancelRequestResponse", response.toString());
                Toast.makeText(appContext, "" + T().getString(R.string.request_cancel), Toast.LENGTH_SHORT).show();
                resetState();
                hidePanels();
                contactLayout.setVisibility(View.VISIBLE);
                actionLayout2.setVisibility(View.GONE);
                defaultNote = "ONLINE";
                tripStatus = "NULL";
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                // Only a response that carries a body is parsed by status code. A timeout or a
                // missing connection has no networkResponse and falls through to the generic retry
                // message.
                if ((response != null) && (response.data != null)) {

                    try {
                        JSONObject errors = new JSONObject(new String(response.data));
                        switch (response.statusCode) {

                            case 400:
                            case 405:
                            case 500:
                                try {
                                    showMessage(errors.optString("message"));
                                } catch (Exception e) {
                                    showMessage(getString(R.string.something_went_wrong));
                                    e.printStackTrace();
                                }
                                break;
                            // A 401 means the stored bearer token was rejected. logout() marks the
                            // session as logged out and returns to the start screen.
                            case 401:
                                logout();

                                break;
                            // For 422 the readable text comes from
                            // XuberApplication.parseErrorMessage. Anything that yields no text
                            // falls back to the generic retry message.
                            case 422:
                                String json = null;
                                String displayMessage = "";
                                if (error.networkResponse.data != null) {
                                    json = new String(error.networkResponse.data);
                                    displayMessage = XuberApplication.extractErrorMessage(json);
                                }
                                if ((displayMessage != "") && (displayMessage != null)) {
                                    showMessage(displayMessage);
                                } else {
                                    showMessage(getString(R.string.please_try_again));
                                }
                                break;
                            case 503:
                                showMessage(getString(R.string.server_down));

                                break;
                            default:
                                showMessage(getString(R.string.please_try_again));
                                break;
                        }
                    } catch (Exception e) {
                        showMessage(getString(R.string.something_went_wrong));
                        e.printStackTrace();
                    }
                } else {
                    showMessage(getString(R.string.please_try_again));
                    Toast.makeText(appContext, getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                }

            }
        }) {

            @Override
            public Map getHeaders() {
                HashMap headers = new HashMap();
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Authorization", "Bearer " + Prefs.get(appContext, "access_token"));
                return headers;
            }

        };

        // Drop requests still pending before sending the cancellation
        XuberApplication.getInstance().cancelPendingRequests(XuberApplication.class.getSimpleName());
        // With Volley's DefaultRetryPolicy each retry grows the timeout by timeout times
        // multiplier. Here that gives at most two attempts, the first at 10 s and the retry at 20
        // s.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                1.0f));
        XuberApplication.getInstance().addToRequestQueue(jsonObjReq);
    }


    /**
     * The message and Yes button depend on tiposervicio: "1" confirms a route price and "300"
     * confirms a meter reading. Any other value gets only the title and the No button, and No
     * returns to showCostDialog.
     */
    public void showFarePriceConfirm() {
        NumberFormat formatter = NumberFormat.getInstance(new Locale("co", "COP"));
        String str = "$" + formatter.format((long) extraAmount);

        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
            LayoutInflater mInflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (Prefs.get(appContext, "tiposervicio").equals("1")) {
                alert.setMessage("¿Estás seguro(a) que de " + Prefs.get(appContext, "lugar1") + " hasta " + Prefs.get(appContext, "lugar2") + " cuesta " + str + "?")
                        .setPositiveButton("Si, eso vale", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                suggestPrice(requestId, extraAmount);
                                // Zeroed after sending so the next price entry starts from
                                // nothing.
                                extraAmount = 0;
                            }
                        });
            }
            if (Prefs.get(appContext, "tiposervicio").equals("300")) {

                alert.setMessage("¿Estás seguro(a) que el taximetro marcó un valor de " + str + "?")
                        .setPositiveButton("Si, eso marcó", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                suggestPrice(requestId, extraAmount);
                                extraAmount = 0;
                            }
                        });
            }
            alert.setTitle("Confirmación del precio.")
                    .setCancelable(true)
                    .setIcon(R.mipmap.ic_launcher)
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showCostDialog();
                        }
                    });
            alert.create().show();
        } catch (Exception f) {
            f.printStackTrace();
        }

    }

    public void showServerMessage() {
        // The response body is shown as-is in a short snackbar, and failures show nothing.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, ApiUrls.MESSAGE_URL + "?a=a", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Snackbar snackbar = Snackbar.make(rootView, (response), Snackbar.LENGTH_SHORT)
                        .setAction("Action", null);
                snackbar.show();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                NetworkResponse response = error.networkResponse;
                if ((response != null) && (response.data != null)) {

                    try {
                        JSONObject errors = new JSONObject(new String(response.data));
                    } catch (Exception e) {

                    }
                }

            }
        }) {

            @Override
            public Map getHeaders() {

                HashMap headers = new HashMap();
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Authorization", "Bearer " + Prefs.get(appContext, "access_token"));

                return headers;

            }


        };
        XuberApplication.getInstance().addToRequestQueue(stringRequest);

    }

}
