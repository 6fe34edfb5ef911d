/*
 * Shows a legal page in a WebView and sends the user back to the main activity when the back arrow
 * is tapped. onAttach stores the host activity and context. onCreateView then inflates the layout,
 * binds the views, wires the back arrow and starts the page load, in that order. bindViews reads
 * the activity field, so the fragment must be attached before its view is created, which the
 * fragment lifecycle ensures.
 */
package app.ride;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.pririrex.vipc.Activity.MainActivity;
import com.pririrex.vipc.R;

public class LegalFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity, saved in onAttach and used to build the session manager.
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
        rootView = inflater.inflate(R.layout.fragment_legal, container, false);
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
        // Relies on the activity saved during attach. The login state is read once here, when the
        // view is created, and is not refreshed by the code shown.
        this.sesion = new app.util.SessionManager(this.activity);
        this.backArrow = view.findViewById(R.id.backArrow);
        this.logged_in = this.sesion.isLoggedIn();
        this.webview = view.findViewById(R.id.webview);
    }


    public void loadContent(){
        // loadUrl returns before the page loads, so the client installed just after it is in place
        // before any link in the page is followed.
        webview.loadUrl("https://rideservice.example/legal/politicas_conductor.html");

        // Keep every followed link inside this WebView
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView carry on with the requested navigation itself
                // instead of handing it to another app.
                view.loadUrl(request.getUrl().toString());return false;

            }
        });
    }

    @Override
    public void onClick(View view) {

        this.getFragmentManager().beginTransaction();
        Fragment fragment = new Fragment();
        Bundle bundle = new Bundle();
        bundle.putString("toolbar", "true");
        if (view.getId() == R.id.backArrow) {
            // CLEAR_TOP brings an existing MainActivity in the task forward and closes the
            // activities above it. The zero transition and finish then close the hosting activity
            // without animation.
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
