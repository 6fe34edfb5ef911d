/*
 * Shows a recharge web page in a WebView, built by appending the stored "id" preference to a fixed
 * address. onCreateView inflates the layout, then runs initViews, bindListeners and
 * loadRechargePage in that order, since the later two use views found by initViews. The WebView
 * stays hidden until the page finishes loading, and load errors show a toast. The back arrow
 * returns to MainActivity and finishes the current activity.
 */
package app.ride;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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

import app.util.Prefs;
import app.util.SessionManager;

public class RechargeFragment extends Fragment implements View.OnClickListener {


    /**
     * Host activity set in onAttach(Activity); initViews and loadRechargePage use it as the
     * context for SessionManager and Prefs.
     */
    Activity activity;
    Context context;
    SessionManager session;
    ImageView backArrow;
    /**
     * Read once in initViews, so later login changes are not reflected here.
     */
    Boolean isLoggedIn;
    WebView webView;
    View rootView;

    public RechargeFragment() {

    }

    private void bindListeners() {
        backArrow.setOnClickListener(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.recargas, container, false);
        initViews(rootView);
        bindListeners();
        loadRechargePage();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();


    }


    /**
     * Must run before bindListeners and loadRechargePage, which dereference backArrow and webView
     * found here.
     */
    public void initViews(View rootView) {
        session = new SessionManager(activity);
        backArrow = rootView.findViewById(R.id.backArrow);
        isLoggedIn = session.isLoggedIn();

        webView = rootView.findViewById(R.id.webview);
    }


    public void loadRechargePage() {
        Toast.makeText(getActivity(), "cargando informaci\u00f3n...", Toast.LENGTH_SHORT).show();
        // Hidden until onPageFinished makes it visible again, so a half-loaded page is not shown.
        this.webView.setVisibility(View.GONE);
        this.webView.getSettings().setJavaScriptEnabled(true);

        // Keep the page hidden until it has finished loading
        webView.setWebViewClient(new WebViewClient() {


            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
                webView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {

                // Appends the WebView's error description to the message.
                Toast.makeText(getActivity(), "Oh no!, no pudimos cargar la página. Intenta de nuevo por favor " + description, Toast.LENGTH_SHORT).show();
            }
        });

        this.webView.getSettings().setJavaScriptEnabled(true);
        Log.e("recargar", "https://www.recharge-service.example/componentes/recargar.php?id=" + Prefs.get(activity, "id"));
        webView.loadUrl("https://www.recharge-service.example/componentes/recargar.php?id=" + Prefs.get(activity, "id"));

    }

    @Override
    public void onClick(View v) {
        getFragmentManager().beginTransaction();
        Fragment fragment = new Fragment();
        Bundle bundle = new Bundle();
        bundle.putString("toolbar", "true");
        // bindListeners registers this listener only on the back arrow, so this branch handles
        // every click that arrives here.
        if (v.getId() == R.id.backArrow) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // If MainActivity is already in the task, the activities above it are finished and it
            // is brought to the front.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Zero animation resources switch screens without a transition.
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
