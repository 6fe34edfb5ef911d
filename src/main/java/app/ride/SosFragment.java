/*
 * Shows a web page for the current user inside a WebView, with a back arrow that returns to
 * MainActivity. onCreateView inflates the layout, looks up views in initViews, wires the back
 * arrow and then starts the page load. The WebView stays hidden while loading and is made visible
 * by the client's onPageFinished; load errors appear as a toast with the error description.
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
import app.util.Prefs;
import app.util.SessionManager;

public class SosFragment extends Fragment implements View.OnClickListener {

    View rootView;
    Activity hostActivity;
    Context context;
    SessionManager session;
    ImageView  backButton;
    Boolean loggedIn;
    WebView webView;

    private void bindListeners() {

        backButton.setOnClickListener(this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_sos, container, false);
        initViews(rootView);
        bindListeners();
        // loadWebPage dereferences webView, so it must come after initViews has found it.
        loadWebPage();

        return rootView;


    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }


    public void initViews(View rootView) {

        session = new SessionManager(hostActivity);
        backButton = rootView.findViewById(R.id.backArrow);
        loggedIn = session.isLoggedIn();
        webView = rootView.findViewById(R.id.webview);
    }

    public void loadWebPage() {
        Toast.makeText(this.getActivity(), "cargando información...", Toast.LENGTH_SHORT).show();
        // JavaScript is off by default in a WebView, so without this line scripts on the page
        // would not run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Reveals the view hidden at the end of loadWebPage; since a client is set, links
                // followed in the page also load here and trigger this again.
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only shows a toast with the description appended; it neither reloads nor changes
                // visibility.
                Toast.makeText(SosFragment.this.getActivity(), "Oh no!, no pudimos cargar la página. Intenta de nuevo por favor " + description, Toast.LENGTH_SHORT).show();
            }
        });

        // The stored "id" preference is appended to the query string as is, without encoding.
        webView.loadUrl("https://www.app.example/componentes/sos.php?id=" + Prefs.get(hostActivity, "id"));

        // Hidden until the page has finished loading
        webView.setVisibility(View.GONE);
    }


    @Override
    public void onClick(View v) {
        getFragmentManager().beginTransaction();

        Fragment home = new Fragment();
        Bundle bundle = new Bundle();
        bundle.putString("toolbar", "true");
        // Same navigation as ConfigFragment's back arrow: MainActivity is brought forward with the
        // activities above it cleared, without animation, and then the host is finished.
        if (v.getId() == R.id.backArrow) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            getActivity().overridePendingTransition(0, 0);
            getActivity().finish();
            return;

        }

    }



}
