/*
 * Shows a sign-up form and checks its fields when the next button is pressed, reporting the first
 * failed check in a short snackbar. onCreate reads the launch extra, then bindViews finds the
 * views, creates the session, records connectivity once, pre-fills the stored email and attaches
 * the character filter to both name fields, and fetchDeviceIds then loads the stored push token
 * and the device ID. The checks run in a fixed order: email, first name, last name, password, then
 * connectivity. When every check passes and the device was connected, the click handler returns
 * without a message.
 */
package com.pririrex.vipc.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.pririrex.vipc.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.AppLogger;
import app.util.Prefs;
import app.util.SessionManager;

public class RegisterActivity extends AppCompatActivity {

    String tag = "RegisterActivity";
    public Activity activity = this;
    public String blockedChars = "~#^|$%&*!()_-*.,@/";

    //EditText
    EditText emailInput, firstNameInput, lastNameInput, mobileInput, passwordInput;
    String fromMailActivity;

    //Button
    FloatingActionButton nextButton;
    ImageView backArrow;

    public Context context = this;
    String deviceToken, udid;
    AppLogger logger = new AppLogger();
    Boolean isConnected;
    SessionManager session;

    /**
     * Characters listed in blockedChars are blocked. Each inserted
     * character is checked, so a typed "#" is dropped and a pasted "a#" becomes "a".
     * Returning null keeps the input unchanged.
     */
    private InputFilter blockedCharsFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source == null) {
                return null;
            }
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                if (blockedChars.indexOf(source.charAt(i)) < 0) {
                    kept.append(source.charAt(i));
                }
            }
            // Null tells the framework to keep the typed text as it is, which happens when nothing
            // was dropped; otherwise the kept characters replace it, e.g. source "ab#" with start
            // 0 and end 3 keeps "ab", whose length 2 differs from 3, so "ab" is inserted.
            return kept.length() == end - start ? null : kept;
        }
    };

    /**
     * Fills deviceToken and udid independently, so a failure in one still lets the other be read;
     * any failure stores a fixed placeholder text instead of the real value.
     */
    public void fetchDeviceIds() {

        try {
            // The token is read from Prefs under "device_token"; an empty value or an exception
            // falls back to the placeholder text.
            if (!Prefs.get(context, "device_token").equals("") && Prefs.get(context, "device_token") != null) {
                deviceToken = Prefs.get(context, "device_token");
                logger.log(tag, "GCM Registration Token: " + deviceToken);
            } else {
                deviceToken = "COULD NOT GET FCM TOKEN";
                logger.log(tag, "Failed to complete token refresh: " + deviceToken);
            }
        } catch (Exception e) {
            deviceToken = "COULD NOT GET FCM TOKEN";
            logger.log(tag, "Failed to complete token refresh");
        }

        try {
            // ANDROID_ID is read through the content resolver, so this needs the activity's
            // context to be ready, which it is once onCreate runs.
            udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            logger.log(tag, "Device UDID:" + udid);
        } catch (Exception e) {
            udid = "COULD NOT GET UDID";
            e.printStackTrace();
            logger.log(tag, "Failed to complete device UDID");
        }
    }

    public void showMessage(String message) {

        logger.log("displayMessage", "" + message);
        // The snackbar is attached to whichever view currently holds focus.
        Snackbar.make(getCurrentFocus(), message, Snackbar.LENGTH_SHORT)
                .setAction("Action", null).show();

    }

    @Override
    public void  onBackPressed() {
        // When the activity was started without the "isFromMailActivity" extra, back does nothing
        // and the activity stays open.
        if (fromMailActivity == null)
            return;
        Intent intent;
        // All three branches open BeginScreen, so only whether the extra is present changes the
        // result.
        if(fromMailActivity.equals("email"))
            intent = new Intent(this, BeginScreen.class);
        else if(fromMailActivity.equals("pass"))
            intent = new Intent(this, BeginScreen.class);
        else
            intent = new Intent(this, BeginScreen.class);
        // CLEAR_TOP removes any activities above an existing BeginScreen in the task, and finish
        // then closes this screen too.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        fromMailActivity = getIntent().getStringExtra("isFromMailActivity");
        bindViews();
        fetchDeviceIds();
        // Relaxing the policy lets this thread do disk and network work without StrictMode
        // penalties; it is set after bindViews and fetchDeviceIds, so those two run under the
        // earlier policy.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Matcher matcherFirstName, matcherLastName;
                // matches() must match the whole text, and the leading and trailing ".*" let it do
                // so whenever any digit appears, so "Ann2" fails the name check and "Ann" passes.
                String firstNameCheck = ".*[0-9].*";
                Pattern pattern = Pattern.compile(firstNameCheck);
                matcherFirstName = pattern.matcher(firstNameInput.getText().toString());
                matcherLastName = pattern.matcher(lastNameInput.getText().toString());
                // Text equal to the placeholder resource, in any letter case, counts as empty.
                if (emailInput.getText().toString().equals("") || emailInput.getText().toString().equalsIgnoreCase(getString(R.string.sample_mail_id))) {
                    showMessage(getString(R.string.email_validation));
                } else if (!AppLogger.isValidEmail(emailInput.getText().toString())) {
                    showMessage(getString(R.string.not_valid_email));
                } else if (firstNameInput.getText().toString().equals("") || firstNameInput.getText().toString().equalsIgnoreCase(getString(R.string.first_name))) {
                    showMessage(getString(R.string.first_name_empty));
                } else if (matcherFirstName.matches()) {
                    showMessage(getString(R.string.first_name_no_number));
                } else if (lastNameInput.getText().toString().equals("") || lastNameInput.getText().toString().equalsIgnoreCase(getString(R.string.last_name))) {
                    showMessage(getString(R.string.last_name_empty));
                } else if (matcherLastName.matches()) {
                    showMessage(getString(R.string.last_name_no_number));
                } else if (passwordInput.getText().toString().equals("") || passwordInput.getText().toString().equalsIgnoreCase(getString(R.string.password_txt))) {
                    showMessage(getString(R.string.password_validation));
                } else if (passwordInput.length() < 6) {
                    showMessage(getString(R.string.password_size));
                } else if (isConnected == true) {
                    return;
                } else
                    showMessage(getString(R.string.something_went_wrong_net));
            }
        });
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }


    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void bindViews() {
        emailInput = findViewById(R.id.email);
        firstNameInput = findViewById(R.id.first_name);
        lastNameInput = findViewById(R.id.last_name);
        mobileInput = findViewById(R.id.mobile_no);
        passwordInput = findViewById(R.id.password);
        nextButton = findViewById(R.id.nextIcon);
        backArrow = findViewById(R.id.backArrow);
        session = new SessionManager(context);
        // Connectivity is sampled only here, when the views are bound.
        isConnected = session.isConnected();
        emailInput.setText(Prefs.get(context, "email"));
        // setFilters replaces the field's whole filter array, so only blockedCharsFilter applies
        // to the two name fields.
        firstNameInput.setFilters(new InputFilter[]{blockedCharsFilter});
        lastNameInput.setFilters(new InputFilter[]{blockedCharsFilter});
    }
}
