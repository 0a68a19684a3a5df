package com.talnotor.sublimemusicmanager.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.fragments.SettingsFragment;

/**
 * Hosts the settings.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.settings);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
