/*
 * Fills four text views with first_name, last_name, email and mobile as BeginScreen stored them
 * from the sign-in answer; a missing key shows as empty text. The back arrow and the system back
 * both return to MainActivity.
 */
package com.pririrex.vipc.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pririrex.vipc.R;

import app.util.Prefs;

/**
 * The driver's own data as stored at sign-in; the back arrow returns to MainActivity.
 */
public class EditProfile extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        ((TextView) findViewById(R.id.first_name)).setText(Prefs.get(this, "first_name"));
        ((TextView) findViewById(R.id.last_name)).setText(Prefs.get(this, "last_name"));
        ((TextView) findViewById(R.id.email)).setText(Prefs.get(this, "email"));
        ((TextView) findViewById(R.id.mobile_no)).setText(Prefs.get(this, "mobile"));
        findViewById(R.id.backArrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        // When MainActivity is already in the task, the activities above it are cleared before it
        // is shown, and this screen is then finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
