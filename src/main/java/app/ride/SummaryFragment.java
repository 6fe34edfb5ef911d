/*
 * EarningsFragment with the summary layout and the resumen page; the constructor's values replace
 * the parent's defaults.
 */
package app.ride;

import com.pririrex.vipc.R;

/**
 * Shows the driver's summary page in a WebView, hidden until it finishes loading.
 */
public class SummaryFragment extends EarningsFragment {

    public SummaryFragment() {
        layout = R.layout.fragment_resumen;
        page = "resumen";
    }
}
