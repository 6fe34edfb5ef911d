/*
 * Shows the approval-pending layout. The back arrow calls onBackPressed, which starts MainActivity
 * with CLEAR_TOP and finishes this screen.
 */
package com.pririrex.vipc.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.pririrex.vipc.R;

/**
 * Tells the driver the account is still waiting for approval; the back arrow returns to MainActivity.
 */
public class WaitingForApproval extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting_for_approval);
        findViewById(R.id.backArrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // This is the same return path as in EditProfile and HistoryActivity, so every way back
        // clears the activities above an existing MainActivity.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
