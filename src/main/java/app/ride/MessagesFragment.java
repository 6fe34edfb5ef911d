/*
 * Shows the user's messages page in a WebView, passing the stored user id as a query parameter,
 * and returns to the main activity from the back arrow. Attachment stores the host activity and
 * context. onCreateView then inflates the layout, binds the views, wires the back arrow and starts
 * the load. While the page loads, a toast is shown and the WebView is kept hidden until the client
 * reports that loading has finished. Load errors appear as a toast carrying the error description.
 */
package app.ride;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pririrex.vipc.Activity.MainActivity;
import com.pririrex.vipc.R;

public class MessagesFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity, set during attach and needed by bindViews to build the session manager.
     */
    Activity activity;
    Context context;
    View rootView;
    app.util.SessionManager sesion;
    ImageView backArrow;
    Boolean logged_in;
    WebView webview;



    private void setupBackButton() {
        backArrow.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mensajeria, container, false);
        bindViews(rootView);
        setupBackButton();
        loadContent();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void bindViews(View view) {
        // Works only after onAttach has stored the activity, which the lifecycle does before
        // onCreateView.
        this.sesion = new app.util.SessionManager(this.activity);
        this.backArrow = view.findViewById(R.id.backArrow);
        // Read once when the view is created and not refreshed afterwards.
        this.logged_in = this.sesion.isLoggedIn();
        this.webview = view.findViewById(R.id.webview);
    }


    public void loadContent(){
        Toast.makeText(getActivity(),"cargando información, por favor espere...", Toast.LENGTH_SHORT).show();

        // Set before loadUrl so that the first load already runs with scripts allowed.
        webview.getSettings().setJavaScriptEnabled(true);

        webview.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Undoes the GONE set right after loadUrl. This callback is delivered later on the
                // UI thread, so it runs after that hide has taken effect.
                webview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // Only a toast is shown here, and visibility is left unchanged. The description
                // from the WebView is appended to the message.
                Toast.makeText(getActivity(),"Oh no!, no pudimos cargar la página. Intenta de nuevo por favor " + description, Toast.LENGTH_SHORT).show();
            }

        });

        // The id is read from preferences through the context saved in onAttach and appended as-is
        // to the query string.
        webview.loadUrl("https://www.rideservice.example/componentes/mensajeria.php?id=" + app.util.Prefs.get(context, "id"));
        // Hidden until the page has finished loading
        webview.setVisibility(View.GONE);

    }

    @Override
    public void onClick(View view) {

        this.getFragmentManager().beginTransaction();
        Fragment fragment = new Fragment();
        Bundle bundle = new Bundle();
        bundle.putString("toolbar", "true");
        if (view.getId() == R.id.backArrow) {
            // CLEAR_TOP reuses an existing MainActivity in the task and drops the activities above
            // it. The zero transition and finish then remove this host without animation.
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().overridePendingTransition(0, 0);
            getActivity().finish();
        }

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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



}
