/*
 * Hosts one waiting-list fragment in R.id.container, chosen from the stored "ver" value when the
 * activity is first created.
 */
package com.pririrex.vipc.Activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pririrex.vipc.R;

import app.ride.EsperaFragment;
import app.ride.WaitingListFragment;
import app.util.Prefs;

/**
 * Waiting lists: "ver" = "1" shows the driver's own list (WaitingListFragment), any other value the
 * nearby waiting services (EsperaFragment). The "toolbar" argument shows the fragment's own title
 * bar with its back arrow.
 */
public class ListaEspera extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_espera);
        // On recreation the fragment manager restores the fragment already in the container, so
        // adding one again here would stack a second.
        if (savedInstanceState == null) {
            Fragment fragment;
            if (Prefs.get(getApplicationContext(), "ver").equals("1")) {
                fragment = new WaitingListFragment();
            } else {
                fragment = new EsperaFragment();
            }
            Bundle bundle = new Bundle();
            // Both fragments get the same flag, stored as the text "true".
            bundle.putString("toolbar", "true");
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }
}
