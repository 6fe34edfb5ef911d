/*
 * Starts the app. If the sign-in flag is already set, it opens MainActivity and finishes at once.
 * Otherwise it shows the form, prefilled with the last stored e-mail. A successful sign-in copies
 * each top-level field of the answer into Prefs, sets the flag and opens MainActivity; a failure
 * shows a snackbar chosen from the error. The register button opens RegisterActivity with the
 * isFromMailActivity extra set to "email".
 */
package com.pririrex.vipc.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.snackbar.Snackbar;
import com.pririrex.vipc.Helper.XuberApplication;
import com.pririrex.vipc.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import app.util.ApiUrls;
import app.util.Prefs;
import app.util.SessionManager;

/**
 * The launcher: a signed-in driver goes straight to MainActivity; anyone else signs in here with
 * e-mail and password, or opens the registration form.
 */
public class BeginScreen extends AppCompatActivity {

    EditText emailInput, passwordInput;
    Button signInButton, registerButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (new SessionManager(this).isLoggedIn()) {
            openMain();
            // Returning before setContentView leaves the view fields unset, so none of the code
            // below may run on this path.
            return;
        }
        setContentView(R.layout.activity_begin);
        emailInput = findViewById(R.id.email);
        passwordInput = findViewById(R.id.password);
        signInButton = findViewById(R.id.sign_in);
        registerButton = findViewById(R.id.register);
        // The stored e-mail comes from an earlier sign-in answer that carried an email field.
        emailInput.setText(Prefs.get(this, "email"));
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BeginScreen.this, RegisterActivity.class);
                intent.putExtra("isFromMailActivity", "email");
                startActivity(intent);
            }
        });
    }

    /**
     * Posts e-mail and password; every field of the answer is stored under its own name.
     */
    public void signIn() {
        JSONObject body = new JSONObject();
        try {
            body.put("email", emailInput.getText().toString());
            body.put("password", passwordInput.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XuberApplication.getInstance().addToRequestQueue(new JsonObjectRequest(Request.Method.POST, ApiUrls.LOGIN, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Iterator<String> keys = response.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Non-string values are stored as their text form, so a nested object is kept
                    // as its JSON text.
                    Prefs.put(BeginScreen.this, key, response.optString(key));
                }
                // Written after the loop, so it overwrites any answer field with the same name.
                Prefs.put(BeginScreen.this, "loggedIn", getString(R.string.True));
                openMain();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                String message = "";
                // A missing network response means no HTTP answer arrived at all, as with no
                // connection or a timeout.
                if (response == null) {
                    message = getString(R.string.oops_connect_your_internet);
                } else if (response.statusCode == 422 && response.data != null) {
                    // For example, a 422 body of {"email":["taken"]} gives "taken". Any other
                    // status, or a 422 whose message cannot be extracted, leaves the message
                    // empty, so the generic text is shown.
                    message = XuberApplication.extractErrorMessage(new String(response.data));
                }
                showMessage(message.equals("") ? getString(R.string.something_went_wrong) : message);
            }
        }));
    }

    public void showMessage(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
