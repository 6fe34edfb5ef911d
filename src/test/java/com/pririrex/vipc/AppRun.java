package com.pririrex.vipc;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.location.Location;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pririrex.vipc.Activity.BeginScreen;
import com.pririrex.vipc.Activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import app.ride.RideFragment;
import backend.BackendServer;
import renderer.MapRenderer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run: the backend replacement on the server setting's port, the main
 * looper turned while Volley's answers come back, and the driver signed in through the launcher.
 */
public class AppRun {

    /**
     * The device's speech engine with Spanish installed. The app asks for Locale("spa", "ESP"),
     * which Android takes; the JVM's Locale under Robolectric throws on the three-letter region.
     */
    @Implements(TextToSpeech.class)
    public static class SpanishSpeech extends ShadowTextToSpeech {
        /**
         * Every locale counts as available with country, so the app's speech setup accepts
         * whatever locale it asks for.
         */
        @Implementation
        protected int isLanguageAvailable(Locale locale) {
            return TextToSpeech.LANG_COUNTRY_AVAILABLE;
        }

        @Implementation
        protected int setLanguage(Locale locale) {
            return TextToSpeech.LANG_COUNTRY_AVAILABLE;
        }
    }

    public static BackendServer backend;
    public static MapRenderer map;

    public static void startBackend() {
        Application app = RuntimeEnvironment.getApplication();
        // The port comes from server_url, where XuberApplication's queue sends every rewritten
        // request.
        backend = BackendServer.start(Uri.parse(app.getString(R.string.server_url)).getPort());
    }

    /** Servers standing in the backend's place, closed with it. */
    static final List<AutoCloseable> standIns = new ArrayList<>();

    public static void stopBackend() {
        backend.stop();
        for (AutoCloseable standIn : standIns) {
            try {
                standIn.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        standIns.clear();
    }

    static int port() {
        return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
    }

    /** In the backend's place: a server that answers every request with this status and body, after a delay. */
    public static HttpServer answering(int status, String body, long delayMillis) throws Exception {
        // Binds the server_url port itself, so the backend must not be listening there at the same
        // time.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
        server.createContext("/", exchange -> {
            try {
                // The delay passes on the server's thread before any byte of the reply is sent.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // An empty body gives length 0, which HttpServer treats as a chunked reply; closing
            // the exchange ends it.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        standIns.add(() -> server.stop(0));
        return server;
    }

    /** In the backend's place: a server that takes every connection and never answers, so requests time out. */
    public static ServerSocket silent() throws Exception {
        // Up to 50 connections complete at the system level even though accept is never called, so
        // a client connects and then waits for a reply that never comes.
        ServerSocket server = new ServerSocket(port(), 50, InetAddress.getByName("127.0.0.1"));
        standIns.add(server);
        return server;
    }

    /** Turns the main looper (and its clock, 100 ms a step) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        idleUntil(condition, 15000);
    }

    public static void idleUntil(BooleanSupplier condition, long millis) {
        // The deadline is wall-clock time, while each step moves the looper clock 100 ms. With the
        // 15000 ms default and a 10 ms sleep per step, there are at most about 1500 steps, roughly
        // 150 s of looper time. The condition is checked first, so one that already holds returns
        // without turning the looper.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                // The real sleep gives Volley's network threads time to finish and post their
                // answers to the main looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the launcher, signs in and returns the intent it started. */
    public static Intent signIn(String email, String password) {
        // setup takes the launcher through create, start and resume. The sign-in flag must not be
        // set yet, or the form is never inflated and the lookups below find nothing.
        ActivityController<BeginScreen> begin = Robolectric.buildActivity(BeginScreen.class).setup();
        final BeginScreen screen = begin.get();
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.sign_in).performClick();
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the array holds it for the
        // return; the lambda cannot assign a local variable directly.
        idleUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Signs in with location granted, as the driver would, and opens the main screen. */
    public static MainActivity mainScreen(String email, String password) throws Exception {
        // Both permissions are granted before MainActivity starts, so its checks already see them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return AppRun.<MainActivity>start(signIn(email, password)).get();
    }

    /** The home screen of a main screen, given the map and a position fix as Play services would. */
    public static RideFragment home(MainActivity main, double latitude, double longitude) {
        // Expects a RideFragment in R.id.content; anything else fails the cast.
        RideFragment home = (RideFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
        map = MapRenderer.create();
        home.onMapReady(map.map());
        Location fix = new Location("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        home.onLocationChanged(fix);
        return home;
    }

    /** The visible texts under a view, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Invisible and gone views are skipped along with everything under them, and empty
        // TextViews add nothing. For example, a visible layout holding visible TextViews with "A"
        // and "" gives "A\n".
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }

    /** Starts the activity an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        // Needs an explicit intent naming an activity class. The same intent is passed on, so the
        // activity sees its extras.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The passenger side: asks the backend for a ride and returns its answer. */
    public static String passenger(String json) throws Exception {
        return send("POST", "passenger/request", json, null);
    }

    public static String send(String method, String path, String json, String token) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // path is appended to server_url, so passenger's call goes to server_url followed by
        // passenger/request.
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.server_url) + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Codes below 400 are read from the normal stream and all others from the error stream, so
        // an error body is returned rather than thrown.
        try (Scanner in = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8")) {
            // The \A delimiter makes the whole stream a single token, and an empty reply yields no
            // token, so the method returns an empty string.
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }
}
