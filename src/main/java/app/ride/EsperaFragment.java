/*
 * Shows the list of waiting services stored in the "esperas" preference, keeps it in step with
 * that preference, and lets the driver switch their service status and act on each entry.
 * onCreateView binds the views and wires the status toggle and the four range buttons. When a
 * session exists, it calls loadServices once and then starts two Handler loops, one for
 * refreshStatus and one for syncServices. The services array is the same object the adapter reads,
 * so syncServices edits it in place and then notifies the adapter. Entry buttons open confirmation
 * dialogs or send offers, and POST to the server with a bearer token; a confirmed accept or add
 * restarts MainActivity in a fresh task.
 */
package app.ride;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.snackbar.Snackbar;
import com.pririrex.vipc.Activity.MainActivity;
import com.pririrex.vipc.Helper.XuberApplication;
import com.pririrex.vipc.R;

import app.util.ApiUrls;
import app.util.LoadingDialog;
import app.util.Prefs;
import app.util.SessionManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Depends on onAttach having stored activity and context before onCreateView runs: the first
 * preference writes in onCreateView use the activity captured there, and only later lines fall
 * back to getActivity and getContext.
 */
public class EsperaFragment extends Fragment {

    // Just a View that has the XML Layout in it, to be able to reference the components, buttons, etc.
    View rootView;

    // Services stored under "esperas", as last read by syncServices.
    JSONArray esperas;

    // Access token sent in the Authorization header.
    String accessToken;

    // Host activity of this fragment.
    Activity activity;

    /**
     * Set in onAttach(Context). Used for every preference read and for building dialogs, so it has
     * to be non-null before any of those run.
     */
    Context context;

    //Layout with the header of the screen.
    LinearLayout titleLayout;

    //backArrow Button that takes the user back to the home screen.
    ImageView backArrow;

    //Buttons to refresh, toggle the availability and choose the search range.
    Button refreshButton, toggleButton, rangeButton1, rangeButton2, rangeButton3, rangeButton4;

    //Texts with the last update time and the search range.
    TextView lastUpdateText, rangeText;

    // JSonArray with the services we show to user on their list
    JSONArray services;

    //Session manager and whether there is a session.
    SessionManager sessionManager;
    /**
     * Filled by bindViews from SessionManager.isLoggedIn(). It is a boxed Boolean, so the session
     * check in onCreateView depends on bindViews having run first; unboxing an unset field would
     * throw.
     */
    Boolean hasSession;

    //List showing the services.
    RecyclerView servicesList;

    //Layout shown when there are no services.
    RelativeLayout errorLayout;

    //Handlers that rerun refreshStatus and syncServices every 5 seconds.
    Handler refreshHandler, listHandler;

    /**
     * Created by whichever of loadServices or syncServices runs first, and wrapped around the
     * services array itself. Changes made to services are therefore what the list shows, once the
     * matching notify call has been made.
     */
    EsperaAdapter adapter;

    /**
     * Kept as a field so both listeners of addToList's request can dismiss the dialog that
     * addToList showed.
     */
    LoadingDialog loadingDialog;

    /**
     * Order matters here: the layout must be inflated before bindViews looks up views in rootView,
     * and bindViews must run before the session check because it fills hasSession.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //debo marcar que estoy listo para el ambiente
        Prefs.put(activity, "refrescarlista", "S");
        // Set back to "S" in onPause.
        Prefs.put(activity, "emitirsonidoespera", "N");

        Log.e("espera", "llegamos a espera papi");

        // Read once per view creation. setServiceActive and setServiceOffline send this copy,
        // while the adapter's requests read the preference again on every call.
        accessToken = Prefs.get(context, "access_token");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_esperas, container, false);
        bindViews();

        //Fall back to the host activity if it wasn't attached yet.
        if (activity == null) {
            activity = getActivity();
        }
        //Fall back to the host context if it wasn't attached yet.
        if (context == null) {
            context = getContext();
        }

        // Only the exact value "offline" shows the red OCULTO state; every other stored value
        // shows the green ACTIVO state. The same test decides which request the toggle sends.
        if(Prefs.get(context, "molestar").equals("offline")){
            toggleButton.setText("OCULTO");
            toggleButton.setBackgroundColor(Color.rgb(176,24,24));
        }else{
            toggleButton.setText("ACTIVO");
            toggleButton.setBackgroundColor(Color.rgb(33,86,14));
        }

        // The label and color do not change on tap. They change only inside the response listener
        // of setServiceActive or setServiceOffline, once the server reports the new status.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Prefs.get(context, "molestar").equals("offline")){
                    setServiceActive();
                }else{
                    setServiceOffline();
                }
            }
        });

        // Each of the four range buttons stores its distance under "rangoesperaok" (2, 3, 4 or 6)
        // and builds the label from the stored value read back. For example, the third button
        // stores "4" and shows "Servicios a una distancia de 4 KM". Each then runs syncServices
        // right away.
        rangeButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rangeText.setText("...");
                Prefs.put(context, "rangoesperaok", "2");
                rangeText.setText("Servicios a una distancia de "+Prefs.get(context, "rangoesperaok")+" KM");
                // syncServices declares JSONException when the stored "esperas" text does not
                // parse, so the click handler catches it and the list simply stays as it was.
                try {
                    syncServices();
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

        rangeButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rangeText.setText("...");
                Prefs.put(context, "rangoesperaok", "3");
                rangeText.setText("Servicios a una distancia de "+Prefs.get(context, "rangoesperaok")+" KM");
                try {
                    syncServices();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        rangeButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rangeText.setText("...");
                Prefs.put(context, "rangoesperaok", "4");
                rangeText.setText("Servicios a una distancia de "+Prefs.get(context, "rangoesperaok")+" KM");
                try {
                    syncServices();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        rangeButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rangeText.setText("...");
                Prefs.put(context, "rangoesperaok", "6");
                rangeText.setText("Servicios a una distancia de "+Prefs.get(context, "rangoesperaok")+" KM");
                try {
                    syncServices();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        //When there is a session, load the services and start refreshing them periodically.
        if (hasSession) {
            // loadServices has to run before either loop, because syncServices does nothing while
            // services is null. If loadServices throws, the same try skips the setup of both
            // handlers, so no loop starts.
            try {
                Prefs.put(activity, "refrescarlista", "S");
                loadServices();

                // The status loop first runs with no delay. After each run it posts itself again
                // 5000 ms later. The repost sits inside the try, so an exception from
                // refreshStatus ends this loop.
                refreshHandler = new Handler();
                refreshHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            refreshStatus();
                            refreshHandler.postDelayed(this, 5000);
                        } catch (Exception e) {
                            Log.e("error2", e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }, 0);

                // new Handler() binds to the looper of the current thread, here the main thread,
                // which these runnables need because syncServices touches views. The first run
                // waits 1000 ms, then each run reposts 5000 ms after it finishes. A JSONException
                // skips the repost and stops the loop.
                listHandler = new Handler();
                listHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            syncServices();
                            listHandler.postDelayed(this, 5000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 1000);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //The back arrow opens the MainActivity.
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts MainActivity with no intent flags; the host activity is not finished
                // here.
                startActivity(new Intent(activity, MainActivity.class));
            }
        });


        //The refresh button has no action.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        if(Prefs.get(context, "rangoespera").equals("")){

        }else {
        }
        //Show the title bar when a "toolbar" argument is given.
        Bundle arguments = getArguments();
        // The title bar stays at the layout's own visibility unless the arguments carry a
        // non-empty "toolbar" string.
        String toolbar = null;
        if (arguments != null) {
            toolbar = arguments.getString("toolbar");
        }
        if (toolbar != null && toolbar.length() > 0) {
            titleLayout.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // The status and list loops that onCreateView starts end with its view.
    @Override
    public void onDestroyView() {
        // The loops are only created when a session exists, hence the null checks. Passing null to
        // removeCallbacksAndMessages drops every pending runnable, so neither loop touches the
        // views after they are gone.
        super.onDestroyView();
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }
        if (listHandler != null) {
            listHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Prefs.put(activity, "emitirsonidoespera", "S");
    }

    //Brings the shown list in line with the stored services.
    public void syncServices() throws JSONException {
        // Rereads "esperas" on every call and reconciles the shown list with it in two passes. The
        // first pass removes shown entries whose id is no longer stored. The second appends new
        // ids and replaces entries whose fields changed. The array is edited in place so
        // RecyclerView can animate single changes.
        Log.e("agregar", "llegamos a agregar");
        String fecha = "";

        // services is null until loadServices has run, so calls from a range button before that do
        // nothing.
        if (services == null) {
            //El cuento no hay servicios listo mostrados así que no tiene sentido revisar.
        }else{
            // The stored text is parsed on each run rather than cached, so it reflects whatever
            // was last written to the preference.
            String esperasencurso = Prefs.get(context, "esperas");
            if (adapter == null) {
                adapter = new EsperaAdapter(services);
            }
            esperas = new JSONArray(esperasencurso);

            // Parsing above has already succeeded, so text this short can only be an empty array
            // such as "[]"; that case swaps the list for the error layout.
            if (esperasencurso.length() <= 2) {
                errorLayout.setVisibility(View.VISIBLE);
                if(servicesList!=null){
                    servicesList.setVisibility(View.GONE);
                }
            } else {
                errorLayout.setVisibility(View.GONE);
                if(servicesList!=null){
                    servicesList.setVisibility(View.VISIBLE);
                }
            }
            //borramos de la lista mostrada, los items que ya no estan en la lista
            //recorremos de lado a lado.
            for (int i = 0; i < services.length(); i++) {
                // For each shown entry, scans every stored entry for the same "id". An entry is
                // removed when no match is found. Because services is also the adapter's items,
                // the removal changes what the list reads at once, and notifyItemRemoved tells
                // RecyclerView which row went away.
                boolean encontrado = false;
                for (int j = 0; j < esperas.length(); j++) {
                    if (services.optJSONObject(i).optString("id").equals(esperas.optJSONObject(j).optString("id"))) {
                        encontrado = true;
                    }
                }
                if (encontrado == false) {
                    services.remove(i);//lo eliminamos
                    adapter.notifyItemRemoved(i);
                    adapter.notifyItemRangeChanged(i, services.length() - i); // the entries after it bind again at their new positions
                    // After a removal the next entry has shifted into index i, so i is stepped
                    // back to check it. Example: shown ids [a,b,c], stored [a,c]: at i=1, b is
                    // removed, services becomes [a,c], the notifications cover position 1 and one
                    // later row, and i returns to 1 to check c.
                    i--;
                }
            }

            //Aqui revisaremos que la informacion que estamos recibiendo es la misma que tenemos cargada
            JSONObject comparado = new JSONObject();

            // For each stored entry, finds the shown entry with the same id. If there is none, the
            // stored entry is appended; if there is one, its eight displayed fields are compared.
            // Fields outside these eight, such as "wp", never trigger a replacement. New entries
            // always go to the end, whatever their position in the stored array.
            for (int i = 0; i < esperas.length(); i++) {
                boolean igual = true;
                JSONObject objeto = esperas.optJSONObject(i);
                boolean existe = false;
                // Index of the matching shown entry. When several shown entries share an id, the
                // last match wins, both for this index and for igual, which is reset on each
                // match.
                int esteesigual = 0;
                for (int j = 0; j < services.length(); j++) {
                    if (esperas.optJSONObject(i).optString("id").equals(services.optJSONObject(j).optString("id"))) {
                        igual = true;
                        if(esperas.optJSONObject(i).optString("html").equals(services.optJSONObject(j).optString("html"))){}else{igual = false;}
                        if(esperas.optJSONObject(i).optString("costo").equals(services.optJSONObject(j).optString("costo"))){}else{igual = false;}
                        if(esperas.optJSONObject(i).optString("coston").equals(services.optJSONObject(j).optString("coston"))){}else{igual = false;}
                        if(esperas.optJSONObject(i).optString("dir").equals(services.optJSONObject(j).optString("dir"))){}else{igual = false;}
                        if(esperas.optJSONObject(i).optString("o1").equals(services.optJSONObject(j).optString("o1"))){}else{igual = false;}
                        if(esperas.optJSONObject(i).optString("o2").equals(services.optJSONObject(j).optString("o2"))){}else{igual = false;}
                        if(esperas.optJSONObject(i).optString("o1n").equals(services.optJSONObject(j).optString("o1n"))){}else{igual = false;}
                        if(esperas.optJSONObject(i).optString("o2n").equals(services.optJSONObject(j).optString("o2n"))){}else{igual = false;}
                        existe = true;
                        esteesigual = j;
                    }
                }
                // Example: stored ids [a,c,d] against shown [a,c]: d has no match, is put at index
                // 2, and notifyItemInserted(2) adds only that row.
                if (existe == false) {
                    services.put(services.length(), objeto);
                    adapter.notifyItemInserted(services.length() - 1);
                }else{
                    if(igual){}else{
                        // JSONArray.put with an index replaces the element at that position
                        // instead of inserting one. Because a changed field can alter text, button
                        // visibility and labels, the whole list is rebound instead of a single
                        // row.
                        services.put(esteesigual, objeto);
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            try {
                // Date.toString gives the default date format, which becomes the "últ act" label.
                // The range label is rewritten here too, so it follows the latest "rangoesperaok"
                // on every sync.
                Date d = new Date();
                fecha = "" + d;
            } catch (Exception e) {
                e.printStackTrace();
            }
            lastUpdateText.setText("últ act: " + fecha);
            rangeText.setText("Servicios a una distancia de " + Prefs.get(context, "rangoesperaok") + " KM");
        }

    }

    /**
     * Asks the server to set the status to active. Only a response whose "service.status" equals
     * active, ignoring case, stores "online" under "molestar" and turns the toggle green. Any
     * other status shows a toast and a snackbar.
     */
    public void setServiceActive(){
        JSONObject parametros = new JSONObject();

        try {
            // "aceptaterminos" is sent only when going active; the offline request carries only
            // the status.
            parametros.put("service_status", "active");
            parametros.put("aceptaterminos", "S");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /*
         * Inicio: hacemos el request
         * */
        XuberApplication.getInstance().addToRequestQueue(new JsonObjectRequest(Request.Method.POST, ApiUrls.SERVICE_STATUS, parametros, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    try {
                        // A response without a "service" object makes optJSONObject return null.
                        // The resulting exception is caught below, so nothing is shown and the
                        // toggle keeps its state.
                        if (response.optJSONObject("service").optString("status").equalsIgnoreCase("active")) {
                            Prefs.put(getActivity(), "molestar", "online");
                            toggleButton.setText("ACTIVO");
                            toggleButton.setBackgroundColor(Color.rgb(33,86,14));
                        } else {
                            Toast.makeText(activity, "no conectado", Toast.LENGTH_SHORT).show();
                            showMessage(getString(R.string.something_went_wrong));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // getString needs the fragment to be attached, and showMessage needs its view, so
                // the error path only reports while the fragment is added.
                if (isAdded()) {
                    showMessage(getString(R.string.something_went_wrong));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built per request; the token is the accessToken copy read in
                // onCreateView.
                Map<String, String> params = new HashMap<>();
                params.put("X-Requested-With", "XMLHttpRequest");
                params.put("Authorization", "Bearer " + accessToken);
                return params;
            }
        });

    }
    /**
     * Mirror of setServiceActive for the offline status. On a confirmed response it stores
     * "offline", which is the value onCreateView and the toggle test for the red OCULTO state.
     */
    public void setServiceOffline(){
        JSONObject parametros = new JSONObject();

        try {
            parametros.put("service_status", "offline");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /*
         * Inicio: hacemos el request
         * */
        XuberApplication.getInstance().addToRequestQueue(new JsonObjectRequest(Request.Method.POST, ApiUrls.SERVICE_STATUS, parametros, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    try {
                        // The comparison ignores case, matching the active path.
                        if (response.optJSONObject("service").optString("status").equalsIgnoreCase("offline")) {
                            Prefs.put(getActivity(), "molestar", "offline");
                            toggleButton.setText("OCULTO");
                            toggleButton.setBackgroundColor(Color.rgb(176,24,24));
                        } else {
                            Toast.makeText(activity, "no conectado", Toast.LENGTH_SHORT).show();
                            showMessage(getString(R.string.something_went_wrong));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    showMessage(getString(R.string.something_went_wrong));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("X-Requested-With", "XMLHttpRequest");
                params.put("Authorization", "Bearer " + accessToken);
                return params;
            }
        });
    }

    //Empty.
    public void refreshStatus() {

    }

    //Shows a short snackbar with the given message.
    public void showMessage(String toast) {
        // Snackbar.make needs a view; getView returns one only while the fragment's view exists.
        Snackbar.make(getView(), toast, Snackbar.LENGTH_SHORT)
                .setAction("Action", null).show();
    }

    //Here we set the variables that will bring references to the screen components.
    public void bindViews() {

        //The list and the layout shown when it is empty, hidden at first.
        servicesList = rootView.findViewById(R.id.recyclerView);
        // Hidden at first; loadServices and syncServices decide later whether it shows, based on
        // the stored services.
        errorLayout = rootView.findViewById(R.id.errorLayout);
        errorLayout.setVisibility(View.GONE);

        //Whether there is a session decides if the services get loaded.
        sessionManager = new SessionManager(activity);
        hasSession = sessionManager.isLoggedIn();

        //referencing the title layout.
        titleLayout = rootView.findViewById(R.id.lnrTitle);

        //The backArrow
        backArrow = rootView.findViewById(R.id.backArrow);

        //The refresh button and the ON/OFF button.
        refreshButton = rootView.findViewById(R.id.actualizar);
        // This button carries the status label and color set in onCreateView and in the status
        // responses.
        toggleButton = rootView.findViewById(R.id.molestar);

        // These ids are looked up in the fragment layout. ItemHolder looks up ids with the same
        // names in each row's own layout, and the lookups do not mix because each searches a
        // different root view.
        rangeButton1 = rootView.findViewById(R.id.boton1);
        rangeButton2 = rootView.findViewById(R.id.boton2);
        rangeButton3 = rootView.findViewById(R.id.boton3);
        rangeButton4 = rootView.findViewById(R.id.boton4);

        //reference for the last update text box.
        lastUpdateText = rootView.findViewById(R.id.ultimaactualizacion);
        rangeText = rootView.findViewById(R.id.d);

    }

    //We populate the recycler view with the services, the initial filling; syncServices keeps the
    //list up to date afterwards.
    public void loadServices() throws JSONException {
        // Fills the list for the first time: stores "N" under "refrescarlista", parses "esperas"
        // into a new services array, and attaches the adapter. Throws JSONException when the
        // stored text is not a JSON array; onCreateView then skips starting the loops.
        String fecha = "";
        Prefs.put(activity, "refrescarlista", "N");
        Log.e("esperas", "Informacion: " + Prefs.get(context, "esperas"));
        services = new JSONArray(Prefs.get(context, "esperas"));
        if (servicesList != null) {
            servicesList.setVisibility(View.VISIBLE);
        }
        if (adapter == null) {
            adapter = new EsperaAdapter(services);
        }

        // Entry changes never resize the RecyclerView itself, which lets it skip a full layout
        // pass on each notify.
        servicesList.setHasFixedSize(true);
        // Rows get full width and wrap their height unless their own layout says otherwise.
        servicesList.setLayoutManager(new LinearLayoutManager(activity) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        // The error layout is shown only when the adapter has no items, for example when "esperas"
        // holds an empty array.
        errorLayout.setVisibility(RecyclerView.GONE);
        if (adapter == null || adapter.getItemCount() <= 0) {
            errorLayout.setVisibility(RecyclerView.VISIBLE);
        }
        servicesList.setAdapter(adapter);

        try {
            Date d = new Date();
            fecha = "" + d;
        } catch (Exception e) {
        }
        lastUpdateText.setText("últ act: " + fecha);

    }

    //Keeps the activity this fragment is attached to.
    @Override
    public void onAttach(Activity activity) {
        // The Context overload below calls super.onAttach(context), which in turn calls this
        // overload when the host is an activity, so both fields get set.
        super.onAttach(activity);
        this.activity = activity;
    }

    //Keeps the context this fragment is attached to.
    @Override
    public void onAttach(Context context) {
        // Stored before onCreateView runs, which reads preferences through this field.
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //The adapter that fills the list with the services.
    private class EsperaAdapter extends RecyclerView.Adapter {
        JSONArray items;

        public EsperaAdapter(JSONArray arreglo) {
            items = arreglo;
        }

        /**
         * Inflates the item view of one service.
         */
        @Override
        public EsperaAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The parent is passed so the row gets layout params from the RecyclerView, but it is
            // not attached because RecyclerView adds rows itself.
            return new EsperaAdapter.ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_espera1, parent, false));
        }


        /**
         * Shows a yes/no dialog naming the entry's "dir" value. Only the positive button calls
         * acceptService with the entry id; the negative button just closes the dialog.
         */
        public void confirmStart(String cual, String id) {
            try {

                androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Cancelable, so a back press or an outside tap closes the dialog without
                // accepting.
                dialogBuilder
                        .setMessage("¿Está seguro(a) de iniciar este servicio en " + cual + "?")
                        .setTitle("Confirmación.")
                        .setCancelable(true)
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton("Si, seguro(a)", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                acceptService(id);
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Same dialog flow as confirmStart, but the positive button calls addToList instead.
         */
        public void confirmAdd(String cual, String id) {
            try {

                androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                dialogBuilder
                        .setMessage("¿Está seguro(a) de agregar a tu lista este servicio en " + cual + "?")
                        .setTitle("Confirmación.")
                        .setCancelable(true)
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton("Si, seguro(a)", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                addToList(id);
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Gets the number of services on the list.
         *
         * @return services.length()
         */
        @Override
        public int getItemCount() {
            // Counts the live array, so any change to services must be followed by a notify call
            // before RecyclerView asks again.
            return items.length();
        }

        /**
         * Populates the Item with some data on the service.
         *
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates ItemHolder.
            bindItem((EsperaAdapter.ItemHolder) holder, position);
        }


        /**
         * A failed accept asks the driver to try again.
         */
        public void acceptService(String id) {
            // POSTs the entry id with a token read fresh from preferences. Only a "message" of
            // exactly "OK" counts as success: it stores "active" under "molestar" and restarts
            // MainActivity. Any other message is shown as a toast, and a network error asks the
            // driver to retry.
            Toast.makeText(activity, "aceptando servicio...", Toast.LENGTH_SHORT).show();
            JSONObject parametros = new JSONObject();
            try {
                parametros.put("id", id);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.e("justoantes", "Justo antes de aceptar");
            JsonObjectRequest r = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://service.example/api/provider/aceptarespera1",
                    parametros,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response == null) {
                                return;
                            }

                            // "active" is not "offline", so the toggle shows ACTIVO the next time
                            // this screen is built.
                            if (response.optString("message").equals("OK")) {
                                Prefs.put(activity, "molestar", "active");
                                Toast.makeText(activity, "Servicio aceptado correctamente", Toast.LENGTH_SHORT).show();
                                // Once the driver has left the screen there is nothing to restart.
                                if (!isAdded()) {
                                    return;
                                }
                                // NEW_TASK together with CLEAR_TASK starts MainActivity as the
                                // only activity of a fresh task, after this activity is finished.
                                Intent intent = new Intent(activity, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                activity.finish();
                                startActivity(intent);
                                // getActivity still returns the host here because the fragment is
                                // added, as checked above; passing 0, 0 turns off the transition
                                // animation.
                                getActivity().overridePendingTransition(0, 0);
                            } else {
                                Toast.makeText(activity, response.optString("message"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            NetworkResponse response = error.networkResponse;
                            Log.e("errorpana", "viene el error");
                            error.printStackTrace();
                            if (isAdded()) {
                                showMessage(getString(R.string.please_try_again));
                            }
                        }
                    }
            ) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("X-Requested-With", "XMLHttpRequest");
                    params.put("Authorization", "Bearer " + Prefs.get(context, "access_token"));
                    return params;
                }
            };
            // A retry count of zero means Volley does not resend this POST after a failure, so one
            // tap sends one accept request at most.
            r.setRetryPolicy(new DefaultRetryPolicy(0,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            XuberApplication.getInstance().addToRequestQueue(r);
        }

        public void addToList(String id) {
            // Not cancelable, so the driver cannot dismiss the dialog; each listener below
            // dismisses it before doing anything else.
            loadingDialog = new LoadingDialog(context);
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            JSONObject parametros = new JSONObject();
            try {
                parametros.put("id", id);
            } catch (Exception e) {
                e.printStackTrace();
            }

            JsonObjectRequest r = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://service.example/api/provider/agregaralista",
                    parametros,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Dismissing first closes the dialog on every outcome, including a
                            // null response.
                            if(loadingDialog != null && loadingDialog.isShowing()){
                                loadingDialog.dismiss();
                            }
                            if (response == null) {
                                return;
                            }

                            //si es ok, repintamos lista
                            if(response.optString("message").equals("OK")){
                                Toast.makeText(activity, "Servicio agregado correctamente", Toast.LENGTH_SHORT).show();
                                if (!isAdded()) {
                                    return;
                                }
                                Intent intent = new Intent(activity, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                activity.finish();
                                startActivity(intent);
                                getActivity().overridePendingTransition(0, 0);
                            }else{
                                Toast.makeText(activity, response.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            NetworkResponse response = error.networkResponse;
                            if(loadingDialog != null && loadingDialog.isShowing()){
                                loadingDialog.dismiss();
                            }
                            error.printStackTrace();
                            if (isAdded()) {
                                showMessage(getString(R.string.please_try_again));
                            }
                        }
                    }
            ) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("X-Requested-With", "XMLHttpRequest");
                    params.put("Authorization", "Bearer " + Prefs.get(context, "access_token"));
                    return params;
                }
            };
            // One retry is allowed here, so after a timeout Volley may send the add request a
            // second time.
            r.setRetryPolicy(new DefaultRetryPolicy(0,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            XuberApplication.getInstance().addToRequestQueue(r);
        }

        /**
         * Builds a dialog that loads the user's history page into a WebView, using the entry's
         * "wp" value as the query parameter. Its two buttons lead into the same confirmStart and
         * confirmAdd flows as the row's buttons.
         */
        public void showHistory(String dir, String id, String wp) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            // Inflated with a null parent because the dialog supplies the window that holds this
            // view.
            View dialogView = activity.getLayoutInflater().inflate(R.layout.historial_espera, null);

            Button acepta = dialogView.findViewById(R.id.aceptar1);
            Button agenda = dialogView.findViewById(R.id.amilista);

            acepta.setText("Aceptar");
            agenda.setText("A mi lista");

            acepta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmStart(dir, id);
                }
            });

            agenda.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmAdd(dir, id);
                }
            });
            final TextView loadingText = dialogView.findViewById(R.id.cargando);

            WebView wv = dialogView.findViewById(R.id.webview);
            wv.setScrollbarFadingEnabled(false);
            // JavaScript is enabled so scripted history pages render. The loading text stays
            // visible until onPageFinished hides it.
            wv.getSettings().setJavaScriptEnabled(true);
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    loadingText.setVisibility(View.GONE);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Toast.makeText(activity, "Oh no!, no pudimos cargar el historial del usuaario.", Toast.LENGTH_SHORT).show();
                }
            });
            // wp is appended to the query as it is, with no encoding.
            wv.loadUrl("https://www.service.example/componentes/historial.php?usuario=" + wp);

            dialogBuilder.setView(dialogView);
            AlertDialog alertDialog = dialogBuilder.create();
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });

            // A transparent window background lets the inflated layout's own background define how
            // the dialog looks; getWindow is available because create() has already run.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.getWindow().setTitle("Titulo");

            alertDialog.show();

        }

        /**
         * Sends an offer straight away, with no confirmation dialog. "cuanto" is the o1n or o2n
         * value that bindItem captured, not the o1 or o2 text on the button. Success shows that
         * amount after "$"; any other "message" is shown as it is.
         */
        public void makeOffer(String id, String cuanto) {
            Toast.makeText(activity, "ofertando...", Toast.LENGTH_SHORT).show();
            JSONObject parametros = new JSONObject();
            try {
                parametros.put("id", id);
                parametros.put("cuanto", cuanto);
            } catch (Exception e) {
                e.printStackTrace();
            }

            JsonObjectRequest r = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://service.example/api/provider/ofertar",
                    parametros,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response == null) {
                                return;
                            }
                            if (response.optString("message").equals("OK")) {
                                Toast.makeText(activity, "Oferta enviada por $" + cuanto, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity, response.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            NetworkResponse response = error.networkResponse;
                            if (isAdded()) {
                                showMessage(getString(R.string.please_try_again));
                            }
                        }
                    }
            ) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("X-Requested-With", "XMLHttpRequest");
                    params.put("Authorization", "Bearer " + Prefs.get(context, "access_token"));
                    return params;
                }
            };
            // Zero retries, so a tap sends one offer at most.
            r.setRetryPolicy(new DefaultRetryPolicy(0,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            XuberApplication.getInstance().addToRequestQueue(r);
        }

        /**
         * Fills one row from the entry at position and wires its six buttons. Rows are recycled,
         * so every value set here must be set on each path, or a reused row keeps the previous
         * entry's state.
         */
        public void bindItem(EsperaAdapter.ItemHolder holder, final int position) {

            // Removing the key listener keeps the EditText from being edited while it still shows
            // the HTML-formatted description.
            holder.descriptionField.setKeyListener(null);

            String html = items.optJSONObject(position).optString("html");
            String costo = items.optJSONObject(position).optString("costo");
            String coston = items.optJSONObject(position).optString("coston");
            String o1 = items.optJSONObject(position).optString("o1");
            String o2 = items.optJSONObject(position).optString("o2");
            String o1n = items.optJSONObject(position).optString("o1n");
            String o2n = items.optJSONObject(position).optString("o2n");

            holder.descriptionField.setText(Html.fromHtml(html));

            // Both visibility states are set explicitly because a recycled row may have hidden a
            // button for its last entry. An offer value of "0" hides its button; any other value
            // becomes the button label.
            if (o1.equals("0")) {
                holder.offerButton1.setText("");
                holder.offerButton1.setVisibility(View.GONE);
            }
            if (o2.equals("0")) {
                holder.offerButton2.setText("");
                holder.offerButton2.setVisibility(View.GONE);
            }

            if (!o1.equals("0")) {
                holder.offerButton1.setText(o1);
                holder.offerButton1.setVisibility(View.VISIBLE);
            }
            if (!o2.equals("0")) {
                holder.offerButton2.setText(o2);
                holder.offerButton2.setVisibility(View.VISIBLE);
            }

            // The test uses "costo", but the label shows "coston". Example: costo "0" gives
            // "Aceptar"; costo "10" with coston "12" gives "Aceptar por $12".
            if (costo.equals("0")) {
                holder.acceptButton.setText("Aceptar");
            } else {
                holder.acceptButton.setText("Aceptar por $" + coston);
            }

            // Listeners capture position at bind time and read the entry again on click.
            // syncServices' range notifications rebind later rows after a removal, so their
            // captured positions stay current. The start and accept buttons both lead to
            // confirmStart.
            holder.startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmStart(items.optJSONObject(position).optString("dir"), items.optJSONObject(position).optString("id"));
                }
            });
            holder.historyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHistory(items.optJSONObject(position).optString("dir"), items.optJSONObject(position).optString("id"), items.optJSONObject(position).optString("wp"));
                }
            });
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmAdd(items.optJSONObject(position).optString("dir"), items.optJSONObject(position).optString("id"));
                }
            });
            holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmStart(items.optJSONObject(position).optString("dir"), items.optJSONObject(position).optString("id"));
                }
            });
            // The offer amounts o1n and o2n are captured at bind time, while the id is read again
            // on click.
            holder.offerButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    makeOffer(items.optJSONObject(position).optString("id"), o1n);
                }
            });
            holder.offerButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    makeOffer(items.optJSONObject(position).optString("id"), o2n);
                }
            });
        }

        //Holds references to the views of one item.
        public class ItemHolder extends RecyclerView.ViewHolder {
            /**
             * The description is an EditText made read-only in bindItem. The six buttons are
             * described at their lookups below.
             */
            EditText descriptionField;
            Button startButton, historyButton, addButton, acceptButton, offerButton1, offerButton2;

            public ItemHolder(View itemView) {
                super(itemView);
                // and now, setup the references!
                descriptionField = itemView.findViewById(R.id.dato11);
                startButton = itemView.findViewById(R.id.boton1);
                historyButton = itemView.findViewById(R.id.historial);
                addButton = itemView.findViewById(R.id.boton2);
                // Of the three price ids, the middle one is the accept button, and the first and
                // third are the two offer buttons that bindItem hides when their value is "0".
                offerButton1 = itemView.findViewById(R.id.precio1);
                acceptButton = itemView.findViewById(R.id.precio2);
                offerButton2 = itemView.findViewById(R.id.precio3);
                return;
            }
        }
    }
}
