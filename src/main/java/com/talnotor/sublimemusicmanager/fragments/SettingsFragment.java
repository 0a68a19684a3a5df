/*
 * Shows the preference screen from the preferences resource and rejects server ports outside an
 * allowed range with a warning dialog. When the notifications switch changes, it turns
 * notification registration on the application object on or off. The change listener is registered
 * in onCreate and onResume and removed in onPause, so switch changes are acted on while the
 * fragment is resumed.
 */
package com.talnotor.sublimemusicmanager.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.WMMApp;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private WMMApp wmmApp;

    public SettingsFragment() {
        // Required empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Application object, used to register or unregister notifications.
        wmmApp = (WMMApp) getActivity().getApplicationContext();

        // Register to changes in the preference file
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Register hooks
        Preference serverPortButton = findPreference(getString(R.string.server_port));
        // Only values strictly between 1024 and 65535 pass: 8080 is kept, while 1024, 65535 and
        // non-numeric text fail. Returning false makes the preference keep its old value, and the
        // dialog tells the user why.
        serverPortButton.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int newPort;
                try {
                    newPort = Integer.parseInt(newValue.toString());
                } catch (NumberFormatException e) {
                    // Treat non-numeric input as an invalid port
                    newPort = -1;
                }
                boolean okay = false;

                if (newPort > 1024 && newPort < 65535) {
                    okay = true;
                } else {
                    // Display warning message
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setPositiveButton(R.string.ok_i_got_it, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // do nothing
                        }
                    });

                    builder.setMessage(R.string.wrong_port_message)
                            .setTitle(R.string.wrong_port_title);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

                return okay;
            }
        });

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Check value and respond accordingly
        if (key.equals(getString(R.string.receive_notifications))) {
            // Only the notifications switch is handled and other keys are ignored; a missing value
            // reads as off.
            boolean notificationEnabled = sharedPreferences.getBoolean(key, false);

            Log.d("NOTIFICATIONS", String.valueOf(notificationEnabled));
            if (notificationEnabled) {
                wmmApp.registerForNotifications();
            } else {
                wmmApp.unregisterForNotifications();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the listener again after onPause removed it.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
