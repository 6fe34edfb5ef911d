/*
 * Starts the backend, signs in a driver given by the email and password system properties (or the
 * seeded defaults), and places the home map. It then turns the looper for 8 seconds of wall time,
 * so that some status polls answer, and prints the action bar title and all window texts. The
 * finally block stops the backend even when signing in fails.
 */
package com.pririrex.vipc;

import com.pririrex.vipc.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its users do, here: the backend replacement running, the launcher opened and
 * a seeded driver signed in; prints what the main screen shows after a few status polls. Run with
 * mvn -q test -Dtest=StartApp [-Demail=... -Dpassword=...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRun.startBackend();
        try {
            MainActivity main = AppRun.mainScreen(System.getProperty("email", "ana@example.com"), System.getProperty("password", "ana123"));
            AppRun.home(main, 4.6486, -74.0628);
            // The deadline is wall-clock time, not Robolectric's clock.
            long end = System.currentTimeMillis() + 8000;
            AppRun.idleUntil(() -> System.currentTimeMillis() > end);
            System.out.println("== " + main.getSupportActionBar().getTitle());
            System.out.print(AppRun.texts(main.getWindow().getDecorView()));
        } finally {
            AppRun.stopBackend();
        }
    }
}
