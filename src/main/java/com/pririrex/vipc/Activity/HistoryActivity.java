/*
 * Loads the trip history page for the stored driver id into a WebView with JavaScript on. The back
 * arrow and the system back both return to MainActivity and finish this screen.
 */
package com.pririrex.vipc.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.pririrex.vipc.R;

import app.util.Prefs;

/**
 * "Your trips": the driver's history page in a WebView; the back arrow returns to MainActivity.
 */
public class HistoryActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial);
        findViewById(R.id.backArrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        WebView webview = findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        // Setting any WebViewClient keeps link navigation inside this WebView instead of handing
        // it to a browser.
        webview.setWebViewClient(new WebViewClient());
        // The stored id goes into the usuario parameter; for example, id 42 gives
        // historial.php?usuario=42.
        webview.loadUrl("https://www.rideservice.example/componentes/historial.php?usuario=" + Prefs.get(this, "id"));
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
