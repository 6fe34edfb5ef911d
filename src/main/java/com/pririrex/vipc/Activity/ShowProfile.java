package com.pririrex.vipc.Activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.pririrex.vipc.R;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import app.util.PassengerInfo;
import app.util.SessionManager;

public class ShowProfile extends AppCompatActivity {

    TextView firstNameText, lastNameText, emailText, mobileText;

    ImageView backArrow, profileImage;

    RatingBar ratingBar;

    Boolean isConnected;

    SessionManager session;

    String tag = "ShowActivity";
    public Activity activity = this;
    String defaultText1 = "", defaultText2 = "";
    public Context context = this;

    public void populateProfile() {

        emailText = findViewById(R.id.email);
        firstNameText = findViewById(R.id.first_name);
        lastNameText = findViewById(R.id.last_name);
        mobileText = findViewById(R.id.mobile_no);
        backArrow = findViewById(R.id.backArrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        profileImage = findViewById(R.id.img_profile);
        ratingBar = findViewById(R.id.ratingProvider);
        session = new SessionManager(context);
        isConnected = session.isConnected();
        // Callers must supply a PassengerInfo under "user"; the fields below read it without
        // checking for null.
        PassengerInfo profile = getIntent().getParcelableExtra("user");

        // The literal "null" check covers values that arrive as that text, so an email of "null"
        // is shown as blank.
        if (profile.getEmail() == null || profile.getEmail().equalsIgnoreCase("null") || profile.getEmail().length() <=0 )
            emailText.setText("");
        else
            emailText.setText(profile.getEmail());

        if (profile.getFirstName() == null || profile.getFirstName().equalsIgnoreCase("null") || profile.getFirstName().length() <=0 )
            firstNameText.setText("");
        else
            firstNameText.setText(profile.getFirstName());

        if (profile.getMobile() == null || profile.getMobile().equalsIgnoreCase("null") || profile.getMobile().length() <=0)
            mobileText.setText(getApplicationContext().getString(R.string.user_no_mobile));
        else
            mobileText.setText(profile.getMobile());

        if (profile.getLastName() == null || profile.getLastName().equalsIgnoreCase("null") || profile.getLastName().length() <=0 )
            lastNameText.setText("");
        else
            lastNameText.setText(profile.getLastName());

        // A present rating is parsed as a float, so "4.5" shows four and a half stars, while text
        // that is not a number makes parseFloat throw NumberFormatException.
        if (profile.getRating() == null || profile.getRating().equalsIgnoreCase("null") || profile.getRating().length() <=0 )
            ratingBar.setRating(1);
        else
            ratingBar.setRating(Float.parseFloat(profile .getRating()));
        // NO_CACHE skips reading and writing Picasso's memory cache, so the image is fetched again
        // each time; the same drawable is shown while loading and when loading fails.
        Picasso
                .with(context)
                .load(profile.getImageUrl())
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .placeholder(R.drawable.ic_dummy_user)
                .error(R.drawable.ic_dummy_user)
                .into(profileImage);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bar colours set below only take effect when the window draws system bar backgrounds
        // and the translucent status flag is cleared.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));

        setContentView(R.layout.activity_show_profile);
        // populateProfile runs after setContentView because its findViewById calls need the
        // inflated layout.
        populateProfile();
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

}
