package com.pririrex.vipc;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririrex.vipc.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ride.RideFragment;
import renderer.MapRenderer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its users do, here: the backend replacement running, the launcher opened and
 * a seeded driver signed in; prints what the main screen shows. Run with
 * mvn -q test -Dtest=StartApp [-Demail=... -Dpassword=...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRun.startBackend();
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            Intent next = AppRun.signIn(System.getProperty("email", "ana@example.com"), System.getProperty("password", "ana123"));
            MainActivity main = AppRun.<MainActivity>start(next).get();
            RideFragment home = (RideFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
            home.onMapReady(MapRenderer.create().map());
            Location fix = new Location("gps");
            fix.setLatitude(4.6486);
            fix.setLongitude(-74.0628);
            home.onLocationChanged(fix);
            long end = System.currentTimeMillis() + 8000;
            AppRun.idleUntil(() -> System.currentTimeMillis() > end);
            System.out.println("== " + main.getSupportActionBar().getTitle());
            print(main.getWindow().getDecorView());
        } finally {
            AppRun.stopBackend();
        }
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
