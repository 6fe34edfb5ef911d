/*
 * Shows a waiting list of services stored as a JSON array under the "milista" preference; the list
 * itself is never fetched from the network here. onCreateView binds the views and, for a logged-in
 * session, posts loadList to the main looper. The refresh button calls loadList again, which
 * re-reads the preference. The inner adapter renders the html field of each element, and its
 * button asks for confirmation and then POSTs the element's id to accept that service. An OK
 * answer sets the "molestar" preference to active and restarts MainActivity in a fresh task; other
 * answers are shown as a toast, and failures as a snackbar.
 */
package app.ride;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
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

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.LoadingDialog;
import app.util.Prefs;
import app.util.SessionManager;

public class WaitingListFragment extends Fragment {

    View rootView;
    SessionManager session;
    Boolean loggedIn;
    ImageView backArrow;
    RecyclerView recyclerView;
    WaitingAdapter adapter;
    Context context;
    RelativeLayout errorLayout;
    /**
     * The array last read by loadList; each non-empty load hands a new array to a new adapter.
     */
    JSONArray items;
    /**
     * Read only on the accept error path, where it is dismissed if it is showing.
     */
    LoadingDialog loadingDialog;
    TextView lastUpdateText;
    Button refreshButton;
    LinearLayout titleLayout;
    Activity activity;
    /**
     * Created on each onCreateView, on the main thread's looper, to defer the first load.
     */
    Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_esperas2, container, false);
        // bindViews builds the session from activity, which onAttach sets before this method runs.
        bindViews();

        if (activity == null) {
            activity = getActivity();
        }

        if (context == null) {
            context = getContext();
        }

        // Only a logged-in session loads the list on creation; otherwise the list stays as the
        // layout inflated it.
        if (loggedIn) {
            //cargar la lista
            try {
                handler = new Handler();
                // A zero delay still defers the load until after onCreateView has returned. A
                // JSONException or any other failure is dropped, and the list stays as it was.
                handler.postDelayed(new Runnable(){
                    public void run(){
                        try {
                            loadList();
                        } catch (Exception ex) {
                            //ignorar
                        }
                    }
                }, 0);
            } catch (Exception e) {
            }
        }

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back starts MainActivity without flags and without finishing the host.
                startActivity(new Intent(activity, MainActivity.class));
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //actualizar la lista
                try {
                    // Refresh re-reads the stored array; if the stored text is not a valid array,
                    // the list is left unchanged.
                    loadList();
                } catch (Exception e) {
                }
            }
        });

        String titulo = null;
        Bundle bundle = getArguments();

        if (bundle != null) {
            titulo = bundle.getString("toolbar");
        }

        // The title bar is made visible only when the arguments carry a non-empty "toolbar"
        // string; otherwise it keeps its layout visibility.
        if (titulo != null && titulo.length() > 0) {
            titleLayout.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void showSnackbar(String message) {
        Snackbar.make(requireView(), message, Snackbar.LENGTH_SHORT)
                .setAction("Action", null).show();
    }

    public void bindViews() {
        recyclerView = rootView.findViewById(R.id.recyclerView);
        errorLayout = rootView.findViewById(R.id.errorLayout);
        // The error layout starts hidden.
        errorLayout.setVisibility(View.GONE);
        session = new SessionManager(activity);
        loggedIn = session.isLoggedIn();
        titleLayout = rootView.findViewById(R.id.lnrTitle);
        backArrow = rootView.findViewById(R.id.backArrow);
        refreshButton = rootView.findViewById(R.id.actualizar);
        lastUpdateText = rootView.findViewById(R.id.ultimaactualizacion);
    }

    public void loadList() throws JSONException {
        // Throws JSONException when the stored text is not a JSON array; both callers catch it.
        items = new JSONArray(Prefs.get(context, "milista"));
        Log.e("data", "tamaño del array: "+items.length());

        // An empty array hides the list and writes a short time stamp; the error layout is left as
        // it was.
        if (items.length() == 0) {
            String fecha = "";
            try {
                Date date = new Date();
                // Concatenation uses Date.toString, which gives the current time in the device's
                // default time zone.
                fecha = ""+date;
            } catch (Exception e) {
            }

            lastUpdateText.setText("últ act: " + fecha);

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            if (recyclerView != null) {
                recyclerView.setVisibility(View.GONE);
            }
        } else {
            if (recyclerView != null) {
                recyclerView.setVisibility(View.VISIBLE);
            }

            // Each non-empty load builds a new adapter and a new layout manager, so the rows are
            // rebuilt from the new array instead of updated in place.
            adapter = new WaitingAdapter(items);
            recyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = new
                    LinearLayoutManager(activity) {
                        @Override
                        public RecyclerView.LayoutParams generateDefaultLayoutParams() {

                            return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                                    RecyclerView.LayoutParams.WRAP_CONTENT);
                        }
                    };
            recyclerView.setLayoutManager(layoutManager);

            if (adapter == null || adapter.getItemCount() <= 0) {
                errorLayout.setVisibility(View.VISIBLE);
            } else {
                errorLayout.setVisibility(View.GONE);
                // setAdapter on each load replaces the previous adapter.
                recyclerView.setAdapter(adapter);
            }

            String fecha = "";
            try {
                Date date = new Date();
                fecha = ""+date;
            } catch (Exception e) {
            }

            // The non-empty path writes the long label, so the label text shows which case ran
            // last.
            lastUpdateText.setText("última actualización: " + fecha);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Binds rows from its own array reference, given at construction, not from the fragment's
     * items field.
     */
    private class WaitingAdapter extends RecyclerView.Adapter<WaitingAdapter.ItemViewHolder> {
        JSONArray items;

        public WaitingAdapter(JSONArray items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // One row for each array element.
            return items.length();
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            bindItem(holder, position);
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_espera2, parent, false));
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            EditText dataField;
            Button actionButton;

            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                dataField = itemView.findViewById(R.id.dato11);
                actionButton = itemView.findViewById(R.id.boton1);
            }
        }

        public void bindItem(ItemViewHolder itemViewHolder, int i) {
            // Removing the key listener keeps the EditText from taking typed input while it still
            // shows the text.
            itemViewHolder.dataField.setKeyListener(null);
            // The element's html field is rendered as styled text; for example, <b>Centro</b>
            // shows Centro in bold.
            itemViewHolder.dataField.setText(Html.fromHtml(items.optJSONObject(i).optString("html")));

            // The listener captures i, so a press acts on the element that was at that position
            // when the row was bound.
            itemViewHolder.actionButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The dir field goes into the question text and the id field into the accept
                    // request.
                    confirmService(items.optJSONObject(i).optString("dir"),
                            items.optJSONObject(i).optString("id"));
                }
            });
        }

        /**
         * The dialog uses the context captured in onAttach. It can be cancelled with back or by
         * touching outside it, and only the positive button sends the request. An exception while
         * building it is printed, and no dialog appears.
         */
        public void confirmService(String message, String id) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                builder.setMessage("¿Está seguro(a) de iniciar este servicio en " + message + "?")
                        .setTitle("Confirmación.").setCancelable(true).setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton("Si, seguro(a)", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                acceptService(id);
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void acceptService(String id) {
            Log.e("llegamos", "llegamos con " + id);
            JSONObject parametros = new JSONObject();

            try {
                // The request body is {"id": id}.
                parametros.put("id", id);
            } catch (Exception e) {
                e.printStackTrace();
            }

            JsonObjectRequest acceptaEspera = new JsonObjectRequest(Request.Method.POST,
                    "https://service.example/api/provider/aceptarespera1", parametros, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleResponse(response);
                }

                public void handleResponse(JSONObject response) {
                    if (response == null) {
                        return;
                    }

                    // Only an exact, case-sensitive "OK" message counts as accepted; any other
                    // message is shown as a toast.
                    if (response.optString("message").equals("OK")) {
                        // The preference and the toast are set before the isAdded check, so they
                        // take effect even after the screen is gone.
                        Prefs.put(activity, "molestar", "active");
                        Toast.makeText(activity, "Servicio aceptado correctamente", Toast.LENGTH_SHORT).show();
                        // Once the driver has left the screen there is nothing to restart.
                        if (!isAdded()) {
                            return;
                        }
                        Intent intent = new Intent(activity, MainActivity.class);
                        // CLEAR_TASK together with NEW_TASK starts MainActivity as the root of a
                        // fresh task, removing every activity of the current one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        //finaliza el activity actual
                        activity.finish();
                        //inicia el Main
                        startActivity(intent);
                        //elimina la animacion de finalizar el activity
                        getActivity().overridePendingTransition(0,0);
                    } else {
                        Toast.makeText(activity, response.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Every failure gets the same generic snackbar, whatever its status.
                            NetworkResponse response = error.networkResponse;
                            if (loadingDialog != null && loadingDialog.isShowing())
                                loadingDialog.dismiss();
                            // Nothing is shown once the driver has left the screen.
                            if (isAdded()) {
                                showSnackbar(getString(R.string.please_try_again));
                            }
                        }
                    }) {
                //This is for Headers If You Needed
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("X-Requested-With", "XMLHttpRequest");
                    // The token is read when the request is sent, through the context captured in
                    // onAttach.
                    params.put("Authorization", "Bearer " + Prefs.get(context, "access_token"));
                    Log.e("", "Access_Token");
                    return params;
                }
            };
            // An initial timeout of zero, with Volley's default retry count and backoff
            // multiplier.
            acceptaEspera.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            XuberApplication.getInstance().addToRequestQueue(acceptaEspera);
        }
    }
}
