/*
 * Answers two checks from the context it is given: the sign-in flag stored in Prefs and the
 * current network state.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pririrex.vipc.R;

/**
 * Whether the driver is signed in (the "loggedIn" preference) and whether the device has a network.
 */
public class SessionManager {

    Context context;

    public SessionManager(Context context) {
        this.context = context;
    }

    public boolean isLoggedIn() {
        // Matches only the exact text of the True string resource, which BeginScreen writes after
        // a successful sign-in.
        return Prefs.get(context, "loggedIn").equals(context.getString(R.string.True));
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
