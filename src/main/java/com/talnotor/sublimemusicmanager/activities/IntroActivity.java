/*
 * Runs the first-launch walkthrough as a series of slides and asks for external storage write
 * permission. A slide about the SD card is added only when FileManager reports an external card.
 * In that case, reaching the last slide opens SDCardActivationActivity. Pressing Done stores a
 * preference flag saying the intro was shown, returns result 1 and closes.
 */
package com.talnotor.sublimemusicmanager.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.talnotor.sublimemusicmanager.FileManager;
import com.talnotor.sublimemusicmanager.R;
import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class IntroActivity extends AppIntro2 {

    /**
     * The slides are kept as fields so onSlideChanged can tell the last slide apart by identity.
     */
    Fragment slide1, slide2, slide3, slide4;

    /**
     * Created during construction with this activity, before onCreate runs.
     */
    FileManager fileManager = new FileManager(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        slide1 = AppIntroFragment.newInstance(getString(R.string.welcome_to_sublime), getString(R.string.welcome_intro_string1), R.drawable.list, getResources().getColor(R.color.colorPrimary));
        slide2 = AppIntroFragment.newInstance(getString(R.string.storage_permissions), getString(R.string.intro_storage_permissions), R.drawable.folders, getResources().getColor(R.color.colorPrimary));
        addSlide(slide1);
        addSlide(slide2);

        // The SD card slide is only shown when an external card is present
        if (fileManager.hasExternalSdCard()){
            slide3 = AppIntroFragment.newInstance(getString(R.string.sd_card_detected), getString(R.string.intro_sd_explanation), R.drawable.floppy, getResources().getColor(R.color.colorPrimary));
            addSlide(slide3);
        }

        slide4 = AppIntroFragment.newInstance(getString(R.string.ready_to_go), getString(R.string.intro_ready_message), R.drawable.spaceship, getResources().getColor(R.color.colorPrimary));
        addSlide(slide4);

        showSkipButton(false);
        setProgressButtonEnabled(true);

        // The permission request is tied to slide number 2, the storage permissions slide added
        // second.
        askForPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},2);
    }

    /**
     * The skip button is hidden, so this only delegates.
     */
    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(getString(R.string.intro_already_shown), true);
        // commit writes the flag synchronously, so it is stored before the activity finishes.
        editor.commit();

        setResult(1);

        finish();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);

        // This fires each time the last slide is shown, so paging back and forward again opens the
        // activation screen again. Without an SD card, nothing is launched.
        if (newFragment == slide4 && fileManager.hasExternalSdCard()){
            Intent intent = new Intent(IntroActivity.this, SDCardActivationActivity.class);
            startActivity(intent);
        }
    }
}
