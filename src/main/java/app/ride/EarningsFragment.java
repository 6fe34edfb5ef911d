/*
 * Inflates the layout named by the layout field and loads the page named by page with the stored
 * driver id. The WebView stays hidden until loading finishes. The back arrow restarts MainActivity
 * with CLEAR_TOP and closes the host activity without a transition. Subclasses change only layout
 * and page, so every such layout must hold the backArrow and webview views.
 */
package app.ride;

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

/**
 * Shows the driver's earnings page in a WebView, hidden until it finishes loading. The summary and
 * wallet pages are the same screen with another layout title and page.
 */
public class EarningsFragment extends Fragment implements View.OnClickListener {

    ImageView backArrow;
    WebView webview;
    /**
     * These are the defaults for the earnings screen. SummaryFragment and WalletFragment overwrite
     * both in their constructors, which run after these initialisers and before onCreateView reads
     * them.
     */
    int layout = R.layout.fragment_ganancias;
    String page = "ganancias";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(layout, container, false);
        backArrow = rootView.findViewById(R.id.backArrow);
        webview = rootView.findViewById(R.id.webview);
        backArrow.setOnClickListener(this);
        loadContent();
        return rootView;
    }

    public void loadContent() {
        Toast.makeText(getActivity(), "cargando información...", Toast.LENGTH_SHORT).show();
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(getActivity(), "Oh no!, no pudimos cargar la página. Intenta de nuevo por favor " + description, Toast.LENGTH_SHORT).show();
            }
        });
        // loadUrl returns before the page arrives, so the GONE set just after it still comes
        // before onPageFinished, which shows the view. For example, with page "resumen" and a
        // stored id of 42 the address ends in resumen.php?id=42.
        webview.loadUrl("https://www.rideservice.example/componentes/" + page + ".php?id=" + Prefs.get(getActivity(), "id"));
        // Hidden until the page has finished loading
        webview.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.backArrow) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Called after startActivity, so the switch to MainActivity runs without an animation
            // before this activity finishes.
            getActivity().overridePendingTransition(0, 0);
            getActivity().finish();
        }
    }
}
