/*
 * Main screen for a driver. On each creation it resets many preference flags to start values,
 * builds the navigation drawer and loads RideFragment into R.id.content. Drawer items check stored
 * preferences such as cod_ser before they swap fragments, start other activities or open system
 * settings, and most of them share one commit at the end of the item handler. When the activity
 * stops or is destroyed it cancels all WorkManager work, schedules a periodic UploadWorker and
 * starts the LocationTracking service if it is not running and a location permission is granted.
 * Logout runs from a confirmation dialog to a POST request, and on success clears session
 * preferences and opens BeginScreen.
 */
package com.pririrex.vipc.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.pririrex.vipc.Helper.XuberApplication;
import com.pririrex.vipc.R;
import com.pririrex.vipc.Utilities.LocationTracking;
import com.pririrex.vipc.Utilities.UploadWorker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import app.ride.ConfigFragment;
import app.ride.EarningsFragment;
import app.ride.HelpFragment;
import app.ride.IntermunicipalFragment;
import app.ride.LegalFragment;
import app.ride.MessagesFragment;
import app.ride.MovementsFragment;
import app.ride.RechargeFragment;
import app.ride.RideFragment;
import app.ride.SosFragment;
import app.ride.SummaryFragment;
import app.ride.WalletFragment;

import logging.AppLogger;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.util.Prefs;

/**
 * Most state is set in onCreate and then read by the drawer listener, the dialogs and the
 * lifecycle callbacks, so those depend on onCreate having finished.
 */
public class MainActivity extends AppCompatActivity {

    public DrawerLayout drawerLayout;
    /**
     * Checked by onStop and onDestroy before they start LocationTracking; starts true and is not
     * changed by the code here.
     */
    public boolean trackingEnabled=true;
    /**
     * Written by each drawer case that swaps in a fragment; two cases that load different
     * fragments can leave the same label, e.g. legal and ajustes both set "legal".
     */
    public String currentSection="home";
    /**
     * Set per drawer case; several cases share an index, e.g. legal, movimientos, ajustes and SOS
     * all set 6, and the default case resets it to 0.
     */
    public  int pageIndex=0;
    /**
     * Taken from the launching intent's "push" extra in onCreate and handed to the RideFragment
     * that the home drawer item builds, as its "push" argument.
     */
    boolean  fromPush=false;
    /**
     * Intent for LocationTracking. onStop creates it the first time it finds it null and keeps it
     * for later stops and for onDestroy.
     */
    Intent serviceIntent;
    /**
     * Static, assigned inside loadHomeFragment and used by the recharge drawer item. onCreate
     * loads the home fragment before it installs the drawer listener, so the field is set before
     * that item can be tapped.
     */
    public static FragmentManager fragmentManager;
    Toolbar toolbar;
    private TextView usernameText;
    private TextView statusText;
    private ImageView statusIcon;
    private ImageView profileImage;
    private NavigationView navigationView;
    private View headerView;
    /**
     * Replaced on each signOutOfGoogle call; the connection and result callbacks read this field
     * to sign out and disconnect.
     */
    GoogleApiClient googleApiClient;
    // Timeouts of the logout request so far; it is sent again up to twice.
    int logoutTimeouts;
    private boolean firstLaunch = true;
    /**
     * Fragment that the shared commit at the end of the drawer handler puts in place. Every case
     * that breaks out of the switch must assign it first.
     */
    Fragment currentFragment;
    private NotificationManager notificationManager;
    Context appContext;
    /**
     * Replaced in onStop and in onDestroy by a new periodic request, after all earlier work has
     * been cancelled.
     */
    PeriodicWorkRequest uploadWorkRequest;
    /**
     * Set to this in onCreate and used as the context for dialogs, intents and the loggedIn
     * preference.
     */
    Activity activity;
    AppLogger logger = new AppLogger();
    /**
     * Fills the drawer and header view fields that updateNavHeader and setupNavigation use.
     */
    private void initViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        // Header index 0, so the activity_main layout must give the navigation view a header, or
        // the lookups below have nothing to search.
        headerView = navigationView.getHeaderView(0);
        usernameText = headerView.findViewById(R.id.usernameTxt);
        statusText = headerView.findViewById(R.id.status_txt);
        profileImage = headerView.findViewById(R.id.img_profile);
        statusIcon = headerView.findViewById(R.id.status);
    }
    /**
     * Returns true when a running service has the same fully qualified class name as serviceClass.
     * For example, LocationTracking matches only if the system lists that exact class as running.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry the system will report. From Android O the list
        // holds only the caller's own services, which is enough for checking this app's
        // LocationTracking.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Puts the first RideFragment into R.id.content with no arguments and no back-stack entry,
     * then stores the support fragment manager in the static field.
     */
    private void loadHomeFragment() {
        // Called from onCreate, which runs on the UI thread, so runOnUiThread runs the body at
        // once and not later.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Initialize the current fragment after UI is ready
                currentFragment =new RideFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                // Replace the container with the fragment
                fragmentTransaction.replace(R.id.content, currentFragment);
                fragmentTransaction.commit();
                // Set after the commit, so fragmentManager is the same manager the first fragment
                // was added through.
                fragmentManager = getSupportFragmentManager();
            }
        });
    }
    /**
     * Installs the drawer item handler and the toggle that links the drawer to the toolbar; needs
     * initViews to have filled drawerLayout and navigationView first.
     */
    private void setupNavigation() {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Each case either returns early (access denied, another activity started, a
                // dialog or settings screen shown) or sets currentFragment and breaks to the
                // shared commit after the switch.
                switch (item.getItemId()) {
                    case R.id.nav_earnings:
                        // cod_ser 820 is refused here with the drawer closed. 601 is refused by
                        // the inner check with the drawer left open. Any other value, empty
                        // included, opens EarningsFragment.
                        if(Prefs.get(getApplication(),"cod_ser").equals("820")) {
                            drawerLayout.closeDrawers();
                            Toast.makeText(getApplication(),"Acceso denegado.", Toast.LENGTH_SHORT).show();
                            return true;
                        }else{
                            if(!Prefs.get(getApplication(),"cod_ser").equals("601")){
                                pageIndex = 4;
                                currentSection="earnings";
                                currentFragment=new EarningsFragment();
                                drawerLayout.closeDrawers();
                            }else{
                                Toast.makeText(getApplication(),"Acceso denegado.", Toast.LENGTH_SHORT).show();
                                return true;
                            }
                        }
                        break;

                   // Legal has no cod_ser check and always falls through to the shared commit.
                   case R.id.legal:
                           pageIndex = 6;
                           currentSection="legal";
                           currentFragment=new LegalFragment();
                           drawerLayout.closeDrawers();
                   break;
                   // With cod_ser set (and not 820), ver is reset to 0 and ListaEspera opens as a
                   // separate activity. With an empty cod_ser the drawer only closes.
                   case R.id.nav_lista:
                       if(Prefs.get(getApplication(),"cod_ser").equals("820")) {
                           drawerLayout.closeDrawers();
                           Toast.makeText(getApplication(),"Acceso denegado.", Toast.LENGTH_SHORT).show();
                           return true;
                       }else{
                           if(!Prefs.get(getApplication(),"cod_ser").equals("")){
                               drawerLayout.closeDrawers();
                               Prefs.put(getApplication(), "ver", "0");
                               startActivity(new Intent(getApplication(), ListaEspera.class));
                               return true;
                           }else{
                               drawerLayout.closeDrawers();
                               return true;
                           }
                       }
                    // Same cod_ser gating as earnings: 820 and 601 are refused, and any other
                    // value opens MovementsFragment.
                    case R.id.nav_movimientos:
                       if(Prefs.get(getApplication(),"cod_ser").equals("820")) {
                           drawerLayout.closeDrawers();
                           Toast.makeText(getApplication(),"Acceso denegado.", Toast.LENGTH_SHORT).show();
                           return true;
                       }else{
                           if(!Prefs.get(getApplication(),"cod_ser").equals("601")){
                               pageIndex = 6;
                               currentSection="movimientos";
                               currentFragment=new MovementsFragment();
                               drawerLayout.closeDrawers();
                           }else{
                               Toast.makeText(getApplication(),"Acceso denegado.", Toast.LENGTH_SHORT).show();
                               return true;
                           }

                       }

                    break;
                    // This item loads SummaryFragment under the "summary" label; WalletFragment
                    // comes from the billetera item below.
                    case R.id.nav_wallet:
                        if(Prefs.get(getApplication(),"cod_ser").equals("820")) {
                            drawerLayout.closeDrawers();
                            Toast.makeText(getApplication(),"Acceso denegado.", Toast.LENGTH_SHORT).show();
                            return true;
                        } else{
                            if(!Prefs.get(getApplication(),"cod_ser").equals("601")){
                                pageIndex = 2;
                                currentSection="summary";
                                currentFragment=new SummaryFragment();
                                drawerLayout.closeDrawers();
                            }else{
                                Toast.makeText(getApplication(),"Acceso denegado.", Toast.LENGTH_SHORT).show();
                                return true;
                            }

                        }
                        break;
                    // Settings reuses the "legal" label and index 6 but loads ConfigFragment, with
                    // no cod_ser check.
                    case R.id.ajustes:
                        pageIndex = 6;
                        currentSection="legal";
                        currentFragment=new ConfigFragment();
                        drawerLayout.closeDrawers();
                    break;
                    // Same 820/601 gating as earnings, then WalletFragment with index 5.
                    case R.id.nav_billetera:
                        if(Prefs.get(getApplication(),"cod_ser").equals("820")) {
                            drawerLayout.closeDrawers();
                            Toast.makeText(getApplication(),"Acceso denegado.", Toast.LENGTH_SHORT).show();
                            return true;
                        } else{
                            if(!Prefs.get(getApplication(),"cod_ser").equals("601")){
                                pageIndex = 5;
                                currentSection="billetera";
                                currentFragment=new WalletFragment();
                                drawerLayout.closeDrawers();
                            }else{
                                Toast.makeText(getApplication(),"Acceso denegado.", Toast.LENGTH_SHORT).show();
                                return true;
                            }
                        }
                        break;

                    // Recharge commits its own replace through the static fragmentManager and
                    // returns, so the shared commit is skipped and currentFragment keeps its old
                    // value.
                    case R.id.nav_recargar:
                        if(Prefs.get(getApplication(),"cod_ser").equals("820")) {
                            drawerLayout.closeDrawers();
                            Toast.makeText(getApplication(),"Acceso denegado.", Toast.LENGTH_SHORT).show();
                            return true;
                        }else{
                            drawerLayout.closeDrawers();
                            Fragment recarga = new RechargeFragment();
                            FragmentTransaction rechargeTransaction = fragmentManager.beginTransaction();
                            rechargeTransaction.replace(R.id.content, recarga);
                            // commitAllowingStateLoss lets the replace go through even after state
                            // is saved; no back-stack entry is added for recharge.
                            rechargeTransaction.commitAllowingStateLoss();
                            return true;


                        }
                    case R.id.nav_help:
                        pageIndex = 3;
                        currentSection="help";
                        currentFragment=new HelpFragment();
                        drawerLayout.closeDrawers();
                        break;
                    // Home builds a new RideFragment whose "push" argument carries fromPush,
                    // unlike the argument-less one from loadHomeFragment.
                    case R.id.nav_home:
                        pageIndex = 0;
                        currentSection="home";
                        currentFragment=new RideFragment();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("push", fromPush);
                        currentFragment.setArguments(bundle);
                        drawerLayout.closeDrawers();
                    break;

                    // Shares the app's store page through shareText, which adds the app name.
                    case R.id.nav_share:
                        drawerLayout.closeDrawers();
                        shareText("https://play.google.com/store/apps/details?id=com.pririrex.vipc&hl=es_419");
                        return true;
                    // The drawer is left open, and the dialog's No button reopens it in any case.
                    case R.id.nav_logout:
                        showLogoutDialog();
                        return true;
                    // Opens the battery-optimization exemption request only when the app is not
                    // yet exempt, then opens notification settings either way, so two settings
                    // screens can open one after the other.
                    case R.id.nav_bateria:
                        drawerLayout.closeDrawers();
                        Intent intent = new Intent();
                        String packageName = getPackageName();
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

                        // isIgnoringBatteryOptimizations needs Android M, and this code does not
                        // check the SDK level.
                        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + packageName));
                            startActivity(intent);
                        }
                        // A null channel id opens the app-level notification page. appContext is
                        // an application context, and openNotificationSettings adds FLAG_ACTIVITY_NEW_TASK for that.
                        openNotificationSettings(null, appContext);
                        return true;
                    // SOS depends only on the botonsos preference being exactly "S". cod_ser is
                    // not checked, and any other value shows the message.
                    case R.id.botonsos:

                            if(!Prefs.get(getApplication(),"botonsos").equals("S")) {
                                drawerLayout.closeDrawers();
                                Toast.makeText(getApplication(), "No tienes habilitada está funcionalidad. Contacta al administrador.", Toast.LENGTH_SHORT).show();
                                return true;
                            }else {
                                pageIndex = 6;
                                currentSection = "SOS";
                                currentFragment=new SosFragment();
                                drawerLayout.closeDrawers();
                            }
                        break;
                    // Same 820/601 gating. reabra is set to S before HistoryActivity starts, and
                    // onCreate puts it back to N.
                    case R.id.nav_yourtrips:
                        if(Prefs.get(getApplication(),"cod_ser").equals("820")) {
                            drawerLayout.closeDrawers();
                            Toast.makeText(getApplication(),"Acceso denegado.", Toast.LENGTH_SHORT).show();
                            return true;
                        } else{
                            if(!Prefs.get(getApplication(),"cod_ser").equals("601")){
                                Prefs.put(appContext, "reabra", "S");
                                drawerLayout.closeDrawers();
                                startActivity(new Intent(MainActivity.this, HistoryActivity.class));
                                return true;

                            }else{
                                Toast.makeText(getApplication(),"Acceso denegado.", Toast.LENGTH_SHORT).show();
                                return true;
                            }
                        }
                    // Shows the background-location disclosure dialog; nothing is committed.
                    case R.id.segundoplano:
                        drawerLayout.closeDrawers();
                        showBackgroundLocationNotice();
                        return true;
                    // Only 601 is refused here, without closing the drawer. 820 passes on to the
                    // tipo_servicio_mensajero check, which must be exactly "SI".
                    case R.id.mensajeria:
                        if(Prefs.get(getApplication(),"cod_ser").equals("601")) {
                            Toast.makeText(getApplication(),"Acceso denegado.", Toast.LENGTH_SHORT).show();
                            return true;
                        } else {

                            if (Prefs.get(getApplication(), "tipo_servicio_mensajero").equals("SI")) {
                                pageIndex = 1000;
                                currentSection = "movimientos";
                                currentFragment = new MessagesFragment();
                                drawerLayout.closeDrawers();
                            } else {
                                drawerLayout.closeDrawers();
                                Toast.makeText(getApplication(), "Su cuenta no está configurada para realizar mensajeria / domicilios ", Toast.LENGTH_SHORT).show();
                                return true;
                            }
                        }

                    break;
                    // Same pattern as messaging, but the gate is tipo_servicio_conductor being
                    // "SI".
                    case R.id.intermunicipal:
                        if(Prefs.get(getApplication(),"cod_ser").equals("601")) {
                            Toast.makeText(getApplication(),"Acceso denegado.", Toast.LENGTH_SHORT).show();
                            return true;
                        } else{

                            if(Prefs.get(getApplication(),"tipo_servicio_conductor").equals("SI")) {
                                pageIndex =100;
                                currentSection="movimientos";
                                currentFragment=new IntermunicipalFragment();
                                drawerLayout.closeDrawers();
                            }else{
                                drawerLayout.closeDrawers();
                                Toast.makeText(getApplication(), "Su cuenta no está configurada para realizar servicios intermunicipales ", Toast.LENGTH_SHORT).show();
                                return true;
                            }
                        }
                    break;
                    // Item ids not listed above only reset pageIndex and commit nothing.
                    default:
                        pageIndex=0;
                        return true;
                }
                // Reached only by cases that break. It replaces the content with currentFragment,
                // so a case that broke out without assigning it would recommit the previous
                // fragment.
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.content, currentFragment);
                // Each swap is recorded on the back stack, but onBackPressed is overridden without
                // calling super, so Back restarts the activity and does not pop these entries.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                return true;
            }
        });

        // The toggle redraws the header on every open, so name and approval status changed since
        // onCreate show up without a restart.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close
        ) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                    // Only the start drawer refreshes the header; another drawer opening does not.
                    if (drawerLayout.isDrawerOpen(Gravity.START)) {
                        updateNavHeader();

                    }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        // setDrawerListener replaces any listener set earlier, and syncState makes the toolbar's
        // drawer icon match whether the drawer is open.
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();
    }

    /**
     * Logs the message at error level and shows it in a short snackbar on the screen's content,
     * whether or not a view has focus. The "Action" button has no click handler.
     */
    public void displayMessage(String message) {
        Log.e("displayMessage",""+message);
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT)
                .setAction("Action", (View.OnClickListener) null).show();
    }

    /**
     * Adds nothing to the superclass handling of results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }

    @Override
    public void onBackPressed() {
        // Restart this activity instead of closing the application
        Intent intent = new Intent();
        // CLEAR_TOP, together with finish before startActivity, replaces this instance with a
        // fresh one.
        intent.setClass(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The restart runs onCreate again, so the preference resets repeat, the fragment back
        // stack is lost and RideFragment is shown again. overridePendingTransition(0, 0) hides the
        // switch animation.
        finish();
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Creation order matters: preferences, appContext, layout and views, extras, home
        // fragment, header and drawer, then the second look at the extras.
        super.onCreate(savedInstanceState);

        // Keys written without a guard are reset on every creation, whatever the last session
        // left; guarded keys only get a value when blank.
        Prefs.put(getApplicationContext(), "ver", "0");
        // rangoesperaok becomes 3 only when it is blank or 0. Any other stored value, e.g. 5, is
        // kept.
        if(Prefs.get(getApplicationContext(), "rangoesperaok").equals("")||Prefs.get(getApplicationContext(), "rangoesperaok").equals("0")){
            Prefs.put(getApplicationContext(), "rangoesperaok", "3");
        }
        // These flags and counters restart on each creation: counters at 0, the list flags at S,
        // and cro, ve and cer at N.
        Prefs.put(getApplicationContext(), "primeravez", "S");
        Prefs.put(getApplicationContext(), "cantidad_reportada", "0");
        Prefs.put(getApplicationContext(), "cantidad_reportada2", "0");
        Prefs.put(getApplicationContext(), "cantidad_reportada3", "0");
        Prefs.put(getApplicationContext(), "cro", "N");
        Prefs.put(getApplicationContext(), "ve", "N");
        Prefs.put(getApplicationContext(), "cer", "N");
        Prefs.put(getApplicationContext(), "revisarlista", "S");
        Prefs.put(getApplicationContext(), "refrescarlista", "S");
        // mariam, vibracion, sonido2, burbuja, _ver43 and modoluznew get a default only when
        // blank, so a value the user changed survives restarts.
        if (Prefs.get(getApplicationContext(), "mariam").equals("")) {
            Prefs.put(getApplicationContext(), "mariam", "S");
        }
        if (Prefs.get(getApplicationContext(), "vibracion").equals("")) {
            Prefs.put(getApplicationContext(), "vibracion", "S");
        }
        if (Prefs.get(getApplicationContext(), "sonido2").equals("")) {
            Prefs.put(getApplicationContext(), "sonido2", "S");
        }
        if (Prefs.get(getApplicationContext(), "burbuja").equals("")) {
            Prefs.put(getApplicationContext(), "burbuja", "N");
        }
        if (Prefs.get(getApplicationContext(), "_ver43").equals("")) {
            Prefs.put(getApplicationContext(), "_ver43", "N");
        }
        // abiertover28 goes to N and bio, bfo and muestre go to S on every creation, whatever was
        // stored.
        Prefs.put(getApplicationContext(), "abiertover28", "N");
        Prefs.put(getApplicationContext(), "bio", "S");
        Prefs.put(getApplicationContext(), "bfo", "S");
        Prefs.put(getApplicationContext(), "muestre", "S");
        if (Prefs.get(getApplicationContext(), "ultimo_texto_a_leer").equals("")) {
            Prefs.put(getApplicationContext(), "ultimo_texto_a_leer", "");
        }
        if (Prefs.get(getApplicationContext(), "modoluznew").equals("")) {
            Prefs.put(getApplicationContext(), "modoluznew", "nocturno");
        }

        Prefs.put(getApplicationContext(), "parada", "N");
        Prefs.put(getApplicationContext(), "msg_video_add", "");
        Prefs.put(getApplicationContext(), "pest1", "0");
        Prefs.put(getApplicationContext(), "notificar", "0");
        Prefs.put(getApplicationContext(), "actualizado_request1", "S");
        Prefs.put(getApplicationContext(), "enservicio", "N");
        Prefs.put(getApplicationContext(), "ultimavez", "0");
        activity=this;
        Prefs.put(getApplicationContext(), "tiempocheck", "0");
        // The three check timestamps start at the current time in milliseconds, while tiempocheck
        // and tiempochecks1 start at 0.
        Prefs.put(getApplicationContext(), "tiempochecks",""+System.currentTimeMillis());
        Prefs.put(getApplicationContext(), "tiempocheckl",""+System.currentTimeMillis());
        Prefs.put(getApplicationContext(), "tiempochecka",""+System.currentTimeMillis());

        Prefs.put(getApplicationContext(), "ultimaejecucion", "0");
        Prefs.put(getApplicationContext(), "ultimaejecuciongps", "0");
        Prefs.put(getApplicationContext(), "tiempochecks1","0");
        Prefs.put(getApplicationContext(), "reabra","N");
        // appContext is assigned here. updateNavHeader, setupNavigation, the drawer cases and the lifecycle
        // methods read it, so this must stay ahead of them.
        appContext = getApplicationContext();
        Prefs.put(appContext, "tiempo", "0");
        Prefs.put(appContext, "tiempol", "0");
        Prefs.put(appContext, "tiempos", "0");
        // Keeps the screen on while this window is visible; the flag belongs to the window, so it
        // ends when the activity does.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        // Must follow setContentView, since it looks up views in that layout. Must also precede updateNavHeader
        // and setupNavigation, which use the fields it fills.
        initViews();
        // Null when the launching intent has no extras; both blocks that read it check for that.
        Bundle bundle = getIntent().getExtras();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, including the one that may have launched
        // the activity.
        notificationManager.cancelAll();
        // accion "aceptarservicio" stores S and any other non-null value stores N, except
        // "abrirlista111", which leaves the key alone. A missing accion also leaves it unchanged.
        if (bundle != null) {
            fromPush = bundle.getBoolean("push");
            String accion = bundle.getString("accion");
            if ((accion != null)&& (!(accion.equals("abrirlista111")))) {
                if (accion.equals("aceptarservicio")) {
                    Prefs.put(appContext, "aceptarservicio", "S");
                } else {
                    Prefs.put(appContext, "aceptarservicio", "N");
                }
            }
        }

            // Runs before setupNavigation, so the static fragmentManager is set before any drawer
            // item can use it.
            loadHomeFragment();
            events.EventRegistry.register( new listeners.EventListener() {

            });
        // Fills the header once before the drawer is first shown; the toggle refreshes it on each
        // later open.
        updateNavHeader();
        setupNavigation();
        // The header tap closes the drawer and opens EditProfile.
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                Intent intent = new Intent(activity, EditProfile.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // This instance finishes before EditProfile starts, so leaving EditProfile does
                // not come back to this screen.
                finish();
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        // A second pass over the same extras runs after the drawer is ready, so ListaEspera can
        // open on top of a screen that is already set up.
        if (bundle != null) {
            fromPush = bundle.getBoolean("push");
            String accion = bundle.getString("accion");
            // Only the exact value "abrirlista" opens the list, and only when cod_ser is set;
            // "abrirlista111" does not open it.
            if ((accion != null)&& (accion.equals("abrirlista"))) {
                if(!Prefs.get(getApplication(), "cod_ser").equals("")) {
                    Prefs.put(getApplication(), "ver", "0");
                    startActivity(new Intent(getApplication(), ListaEspera.class));

                }
            }
        }


    }



    /**
     * Marks the app as closed (abierto N) and sets emitirsonidoespera to S, then repeats onStop's
     * work scheduling and service start.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // appContext is an application context, so these writes still work while the activity is
        // being torn down.
        Prefs.put(appContext, "emitirsonidoespera", "S");
        Prefs.put(appContext, "abierto", "N");

        // cancelAllWork cancels every request this app has enqueued, not only UploadWorker, so
        // afterwards only the newly built request is pending.
        WorkManager.getInstance(appContext).cancelAllWork();
        WorkManager workManager = WorkManager.getInstance(appContext);

        // Crear solicitud periódica
        uploadWorkRequest = new PeriodicWorkRequest.Builder(UploadWorker.class, 15, TimeUnit.MINUTES)
                .build();

        // Encolar trabajo
        workManager.enqueue(uploadWorkRequest);

        // Observar estado del trabajo
        workManager.getWorkInfoByIdLiveData(uploadWorkRequest.getId())
                .observe(this, new Observer<WorkInfo>() {
                    @Override
                    public void onChanged(WorkInfo workInfo) {
                        handleWorkInfo(workInfo);
                    }

                    // For every non-null status update it shows the WorkInfo text in a short
                    // toast.
                    public void handleWorkInfo(WorkInfo workInfo) {
                        if (workInfo != null) {
                            workInfo.getId();
                            Toast.makeText(getApplicationContext(), workInfo.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        // Returns early when LocationTracking is already running, so the service is not started a
        // second time.
        if ( isServiceRunning(LocationTracking.class)) {
            return;
        }
        // Either fine or coarse location permission is enough to start tracking; with neither,
        // nothing is started.
        if (trackingEnabled == true) {
            // Start Location Update Service
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                // From Android O a background start needs startForegroundService, and the service
                // must then call startForeground within a few seconds; older versions use
                // startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //Start Location tracking service
                    getApplicationContext().startForegroundService(serviceIntent);
                } else {
                    getApplicationContext().startService(serviceIntent);
                }
            }
        }
    }






    /**
     * Runs whenever the activity leaves the screen. It sets hable to N and notificar to 30,
     * reschedules UploadWorker, then starts LocationTracking if the same checks as onDestroy pass.
     */
    @Override
    public void onStop() {
        super.onStop();
        Prefs.put(getApplicationContext(), "hable", "N");
        Prefs.put(getApplicationContext(), "notificar", "30");
        // Same cancel-then-enqueue order as onDestroy, so repeated stops leave one periodic
        // UploadWorker request, not a growing pile.
        WorkManager.getInstance(appContext).cancelAllWork();
        WorkManager workManager = WorkManager.getInstance(appContext);

        // Crear solicitud periódica
        uploadWorkRequest = new PeriodicWorkRequest.Builder(UploadWorker.class, 15, TimeUnit.MINUTES)
                .build();

        // Encolar trabajo
        workManager.enqueue(uploadWorkRequest);

        // Observar estado del trabajo
        workManager.getWorkInfoByIdLiveData(uploadWorkRequest.getId())
                .observe(this, new Observer<WorkInfo>() {
                    @Override
                    public void onChanged(WorkInfo workInfo) {
                        handleWorkInfo(workInfo);
                    }

                    public void handleWorkInfo(WorkInfo workInfo) {
                        if (workInfo != null) {
                            workInfo.getId();
                        }
                    }
                });
        // serviceIntent is built on the first stop and kept, so later stops and onDestroy reuse
        // the same intent.
        if (serviceIntent == null) {
            serviceIntent = new Intent(getApplicationContext(), LocationTracking.class);
        }
        // Placed after the intent is built, so the intent already exists even when the service is
        // running.
        if ( isServiceRunning(LocationTracking.class)) {
            return;
        }

        if (trackingEnabled == true) {
            // Start Location Update Service
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //Start Location tracking service
                    getApplicationContext().startForegroundService(serviceIntent);
                } else {
                    getApplicationContext().startService(serviceIntent);
                }
            }
        }
    }


    /**
     * Chooses the settings page by SDK level. From O, a channelId opens that channel's page and
     * null opens the app page, both with EXTRA_APP_PACKAGE. Below O the app page always opens:
     * N_MR1 passes EXTRA_APP_PACKAGE, and older versions pass the app_package and app_uid extras.
     */
    public void openNotificationSettings(String channelId, Context context){
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // P and above, and the O to O_MR1 branch further down, run the same code; below O,
        // channelId is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (channelId == null) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            } else {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            }
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            } else {
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            }
        } else {
            if (channelId == null) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            } else {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            }
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        }
        // Started through the given context, so the NEW_TASK flag set above is what lets an
        // application context start it.
        context.startActivity(intent);
    }

    /**
     * Shows the stored first and last name joined by a space, then picks status colour, text and
     * icon from approval_status.
     */
    public void updateNavHeader() {
        usernameText.setText(Prefs.get(appContext, "first_name")+" "+ Prefs.get(appContext, "last_name"));
        // "new" and "onboarding" both show the yellow waiting state.
        if (Prefs.get(appContext, "approval_status").equals("new") || Prefs.get(appContext, "approval_status").equals("onboarding")) {
            statusText.setTextColor(Color.YELLOW);
            statusText.setText(getText(R.string.waiting_for_approval));
            statusIcon.setImageResource(R.drawable.newuser);
        } else if (Prefs.get(appContext, "approval_status").equals("banned")) {
            statusText.setTextColor(Color.RED);
            statusText.setText(getText(R.string.banned));
            statusIcon.setImageResource(R.drawable.banned);
        } else {
            statusText.setTextColor(Color.GREEN);
            statusText.setText(getText(R.string.approved));
            statusIcon.setImageResource(R.drawable.approved);
        }
    }

    /**
     * Sends the logout for the stored id. If building the body throws, the request still goes out
     * without an id.
     */
    public void sendLogoutRequest() {
        // Body holding only the stored id; the auth token goes in the headers.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", Prefs.get(appContext, "id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Volley calls both listeners on the main thread, so they can close the drawer, show
        // snackbars and start activities directly.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://rides.example/api/provider/logout", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onLogoutSuccess(response);
            }

            // Runs on any successful response without reading the body. It signs out of the
            // provider named by login_by, clears session keys, then opens BeginScreen and finishes
            // this activity.
            public void onLogoutSuccess(JSONObject response) {
                drawerLayout.closeDrawers();
                // Only "facebook" and "google" trigger a provider sign-out; any other login_by
                // value skips both.
                if (Prefs.get(appContext, "login_by").equals("facebook")) {
                    LoginManager.getInstance().logOut();
                }
                if (Prefs.get(appContext, "login_by").equals("google")) {
                    signOutOfGoogle();
                }
                // account_kit_token is written only when it holds a value; an empty one is left as
                // it is.
                if (!Prefs.get(MainActivity.this, "account_kit_token").equalsIgnoreCase(""))
                    Prefs.put(MainActivity.this, "account_kit_token", "");
                // Clearing the data from shared preferences
                Prefs.put(appContext, "access_token", "");
                Prefs.put(appContext, "updateperfil", "");
                Prefs.put(appContext, "current_status", "");
                // loggedIn is stored as the text of R.string.False, not as a boolean.
                Prefs.put(activity, "loggedIn", activity.getString(R.string.False));
                Prefs.put(appContext, "email", "");
                // CLEAR_TOP with finish afterwards means this activity is gone once BeginScreen
                // shows.
                Intent intent = new Intent(activity, BeginScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A response with a body is decoded as JSON first; if that parse fails, the outer
                // catch shows something_went_wrong whatever the status code.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    try {
                        JSONObject json = null;
                        // Decoded with the platform default charset.
                        String responseBody = new String(response.data);
                        json = new JSONObject(responseBody);


                        // 400, 405 and 500 show the server's message field, falling back to
                        // something_went_wrong when it is missing. 503 shows server_down, and any
                        // unlisted code shows please_try_again.
                        switch (response.statusCode) {
                            case 400:
                            case 405:
                            case 500:
                                try {
                                    displayMessage(json.getString("message"));
                                } catch (Exception e) {
                                    displayMessage(getString(R.string.something_went_wrong));
                                }
                                break;
                            // 401 shows nothing and leaves the session as it is.
                            case 401:
                                break;
                            // 422 reparses the raw body through extractErrorMessage and shows
                            // please_try_again when that yields null or an empty text.
                            case 422:

                                String error_message = XuberApplication.extractErrorMessage(new String(response.data));
                                if (error_message != null && !error_message.isEmpty()) {
                                    displayMessage(error_message);
                                } else {
                                    displayMessage(getString(R.string.please_try_again));
                                }
                                break;

                            case 503:

                                displayMessage(getString(R.string.server_down));
                                break;
                            default:
                                displayMessage(getString(R.string.please_try_again));

                        }
                    } catch (Exception e) {
                        displayMessage(getString(R.string.something_went_wrong));
                    }

                } else if ((error instanceof NoConnectionError) || (error instanceof NetworkError)) {
                    // With no response body, connection and network errors show the
                    // connect-your-internet message.
                    displayMessage(getString(R.string.oops_connect_your_internet));
                } else if (error instanceof TimeoutError) {
                    // A timeout sends the whole logout again, twice at most; the third one asks
                    // the driver to try again.
                    if (++logoutTimeouts < 3) {
                        // Trace: with the counter at 0 and then 1, the increments give 1 and 2 and
                        // the request is sent again; at 2 it becomes 3 and the message shows.
                        sendLogoutRequest();
                    } else {
                        displayMessage(getString(R.string.please_try_again));
                    }
                }
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map getHeaders() {
                // Raw HashMap, matching the raw Map return type of this override.
                HashMap headers = new HashMap();
                headers.put("X-Requested-With", "XMLHttpRequest");
                // The token is read each time Volley asks for headers, so a resent request uses
                // the token stored at that moment.
                headers.put("Authorization", "Bearer " + Prefs.get(appContext, "access_token"));
                return headers;
            }
        };
        // Queued on the application-wide queue, so the request keeps running if this activity
        // finishes meanwhile.
        XuberApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }


    /**
     * Sends the text with " -via " and the app name added, e.g. "link -via AppName", straight to
     * ACTION_SEND with no chooser.
     */
    public void shareText(String plainText) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The suffix is added here, so callers pass only the content.
        shareIntent.putExtra(Intent.EXTRA_TEXT, plainText + " -via " + getString(R.string.app_name));
        shareIntent.setType("text/plain");
        startActivity(shareIntent);
    }

    public void showLogoutDialog() {
        // Skips the dialog while the activity is finishing, so no dialog is attached to a window
        // that is going away.
        if (isFinishing()) {
            return;
        }
        // Yes only starts the logout request; the dialog closes on the click and this code does
        // not show progress.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.logout));
        builder.setMessage(getString(R.string.exit_confirm));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Yes only sends the request; the session is cleared in sendLogoutRequest's success path.
                sendLogoutRequest();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // No reopens the drawer after dismissing, so the driver returns to the menu the
                // dialog came from.
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.openDrawer(Gravity.START);
            }
        });
        // Not cancelable, so Back or an outside tap cannot close it; only Yes or No can.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        // Button colours are set in onShow because getButton returns the buttons only once the
        // dialog has been shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // Colours are read through appContext; both buttons get colorPrimaryDark.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorPrimaryDark));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(ContextCompat.getColor(appContext, R.color.colorPrimaryDark));
            }
        });
        dialog.show();
    }

    public void showBackgroundLocationNotice() {
        // Uses activity rather than appContext, since an AlertDialog needs an activity context to
        // get a window.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Autorización en segundo plano.");
        builder.setMessage("Esta aplicación recopila datos de ubicación para habilitar la recepción de servicios; incluso cuando la aplicación está cerrada o no está en uso. ¿ Desea continuar ?");
        // Both buttons only dismiss the dialog; no choice is stored and nothing else is started
        // here.
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        // Not cancelable, so the notice closes only through one of its two buttons.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorPrimaryDark));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(ContextCompat.getColor(appContext, R.color.colorPrimaryDark));
            }
        });
        dialog.show();
    }


    public void signOutOfGoogle() {

        // A new client with default sign-in and an email request is built on every call and
        // replaces any earlier one in the field.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(
                        Auth.GOOGLE_SIGN_IN_API,
                        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestEmail()
                                .build())
                .build();
        // The callbacks are registered after connect. registerConnectionCallbacks calls
        // onConnected at once if the client has already connected, so the event is not lost.
        googleApiClient.connect();
        // The callbacks read googleApiClient from the field, so another call to this method before
        // they run would point them at the newer client.
        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                // Firebase sign-out runs as soon as the client connects, before and apart from the
                // Google sign-out result.
                FirebaseAuth.getInstance().signOut();
                // Google sign-out is requested only while still connected; otherwise the client is
                // left as it is.
                if (googleApiClient.isConnected()) {
                    Auth.GoogleSignInApi.signOut(googleApiClient)
                            .setResultCallback(new ResultCallback() {
                                @Override
                                public void onResult(Result res) {
                                    handleResult((Status) res);
                                }

                                public void handleResult(Status status) {
                                    // Success is only logged; a failed sign-out is not reported to
                                    // the driver.
                                    if (status.isSuccess()) {
                                        Log.d("MainAct", "Google User Logged out");
                                    }
                                    // Disconnects whether or not sign-out succeeded, so each
                                    // call's client does not stay connected.
                                    googleApiClient.disconnect();
                                }
                            });
                }
            }

            @Override
            public void onConnectionSuspended(int i) {
                Log.d("MAin", "Google API Client Connection Suspended");
            }

        });
    }
}
