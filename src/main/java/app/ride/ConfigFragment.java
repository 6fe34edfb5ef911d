/*
 * Shows a settings screen whose five switches mirror string flags in Prefs and save them again
 * when toggled, plus two controls that return to MainActivity. onAttach stores the host activity
 * and context, then onCreateView inflates the layout, runs initViews and attaches the back-arrow
 * listener. initViews first sets each switch from its stored flag and only afterwards registers
 * change listeners, so restoring the saved state writes nothing back. Each listener stores one
 * fixed pair of strings for its key.
 */
package app.ride;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pririrex.vipc.Activity.MainActivity;
import com.pririrex.vipc.R;
import app.util.Prefs;
import app.util.SessionManager;

public class ConfigFragment extends Fragment implements View.OnClickListener {

    View rootView;
    Activity hostActivity;
    Context context;
    SessionManager session;
    ImageView  backButton;
    Boolean loggedIn;
    Button returnButton;
    Switch themeSwitch;
    Switch notificationsSwitch;
    Switch soundSwitch;
    Switch mariamSwitch;
    Switch vibrationSwitch;
    TextView walletAmount;

    /**
     * Only the back arrow goes to this fragment's own onClick; the return button gets its own
     * listener inside initViews.
     */
    private void bindListeners() {

        backButton.setOnClickListener(this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_config, container, false);
        // initViews must run before bindListeners, which dereferences backButton and would throw a
        // NullPointerException if it were still unset.
        initViews(rootView);
        bindListeners();

        return rootView;

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set when the fragment is hosted by an activity; initViews hands it to SessionManager,
        // and attach always precedes onCreateView.
        hostActivity = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Prefs reads in initViews use this context, which is already set by the time onCreateView
        // runs.
        this.context = context;
    }


    public void initViews(View rootView) {

        session = new SessionManager(hostActivity);
        backButton = rootView.findViewById(R.id.backArrow);
        loggedIn = session.isLoggedIn();
        walletAmount = rootView.findViewById(R.id.walletAmt);
        returnButton = rootView.findViewById(R.id.volver);
        themeSwitch =  rootView.findViewById(R.id.switch_theme);
        notificationsSwitch = rootView.findViewById(R.id.notificaciones);
        soundSwitch = rootView.findViewById(R.id.soni1);
        mariamSwitch = rootView.findViewById(R.id.mariam);
        vibrationSwitch = rootView.findViewById(R.id.vibrador);

        // The theme switch is on only for the exact value "nocturno"; any other stored value, such
        // as the "luz" its listener writes, leaves it off.
        if( Prefs.get(context, "modoluznew").equals("nocturno")){
            themeSwitch.setChecked(true);

        } else{
            themeSwitch.setChecked(false);

        }

        // Notifications and the mariam switch default to on: only a stored "N" turns them off, so
        // any other value shows them checked.
        if( !Prefs.get(context, "noti").equals("N")){
            notificationsSwitch.setChecked(true);

        } else{
            notificationsSwitch.setChecked(false);

        }

        // Sound and vibration work the other way round: they are on only for an exact "S", so any
        // other stored value shows them off.
        if( Prefs.get(context, "sonido2").equals("S")){
            soundSwitch.setChecked(true);

        } else{
            soundSwitch.setChecked(false);

        }

        if( !Prefs.get(context, "mariam").equals("N")){
            mariamSwitch.setChecked(true);

        } else{
            mariamSwitch.setChecked(false);

        }

        if( Prefs.get(context, "vibracion").equals("S")){
            vibrationSwitch.setChecked(true);

        } else{
            vibrationSwitch.setChecked(false);

        }


        // Listeners are attached after the initial setChecked calls; attached earlier, those calls
        // would fire them and re-save every value on each screen open.
        themeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if (isChecked) {
                    // Stores "nocturno" when checked and "luz" otherwise; nothing in this class
                    // applies a theme, it only records the choice.
                    Prefs.put(getContext(), "modoluznew", "nocturno");

                } else {
                    Prefs.put(getContext(), "modoluznew", "luz");

                }



            }
        });

        notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if (isChecked) {
                    Prefs.put(getContext(), "noti", "S");

                } else {
                    Prefs.put(getContext(), "noti", "N");

                }



            }
        });

        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if (isChecked) {
                    Prefs.put(getContext(), "sonido2", "S");

                } else {
                    Prefs.put(getContext(), "sonido2", "N");

                }



            }
        });

        mariamSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if (isChecked) {
                    Prefs.put(getContext(), "mariam", "S");

                } else {
                    Prefs.put(getContext(), "mariam", "N");

                }



            }
        });

        vibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if (isChecked) {
                    Prefs.put(getContext(), "vibracion", "S");

                } else {
                    Prefs.put(getContext(), "vibracion", "N");

                }



            }
        });

        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing MainActivity in
                // the task instead of stacking another copy on top; the host is then finished so
                // this screen does not stay behind it.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                // Passing 0, 0 suppresses the enter and exit animations, so returning looks
                // instant.
                getActivity().overridePendingTransition(0, 0);
                getActivity().finish();
                return;

            }
        });
    }



    @Override
    public void onClick(View v) {
        getFragmentManager().beginTransaction();

        Fragment home = new Fragment();
        Bundle bundle = new Bundle();
        bundle.putString("toolbar", "true");
        // The back arrow is the only view registered with this listener; it does the same
        // navigation as the return button in initViews.
        if (v.getId() == R.id.backArrow) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            getActivity().overridePendingTransition(0, 0);
            getActivity().finish();
            return;

        }

    }



}
