/*
 * EarningsFragment with the wallet layout and the billetera page; the constructor's values replace
 * the parent's defaults.
 */
package app.ride;

import com.pririrex.vipc.R;

/**
 * Shows the driver's wallet page in a WebView, hidden until it finishes loading.
 */
public class WalletFragment extends EarningsFragment {

    public WalletFragment() {
        layout = R.layout.fragment_billetera;
        page = "billetera";
    }
}
