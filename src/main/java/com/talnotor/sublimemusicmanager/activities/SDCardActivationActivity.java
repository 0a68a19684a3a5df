/*
 * Keeps the user on this screen until access to the SD card's root folder is granted. The button
 * finishes at once if FileManager already has the permission. Otherwise it opens the folder picker
 * through FileManager. The chosen tree URI comes back in onActivityResult, where FileManager
 * checks it, and only a valid SD card root closes the screen.
 */
package com.talnotor.sublimemusicmanager.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.talnotor.sublimemusicmanager.FileManager;
import com.talnotor.sublimemusicmanager.R;

public class SDCardActivationActivity extends AppCompatActivity {
    /**
     * Created during construction with this activity, before onCreate runs.
     */
    FileManager fileManager = new FileManager(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdcard_activation);
    }

    public void onAuthorizeBtnClick(View view) {
        boolean result = fileManager.hasExternalPermissions();

        if (result){
            finish();
        } else {
            fileManager.openSdCardAuthorizeDialog(SDCardActivationActivity.this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled picker returns a result other than OK and is ignored, so the screen stays
        // open for another try.
        if (resultCode == Activity.RESULT_OK) {
        /*
         * When the user has selected a directory, the Intent value
         * in resultData contains a content: URI for that directory.
         */
            Uri treeUri = resultData.getData();

            //Result manager
            int result = fileManager.receiveRootURI(treeUri);

            if (result == FileManager.SD_VALIDATION_OK) { //no error
                Toast toast = Toast.makeText(this, getString(R.string.sd_card_authorized), Toast.LENGTH_SHORT);
                toast.show();
                finish();
            } else if (result == FileManager.SD_VALIDATION_NOT_ROOT) { //not a root error
                Toast toast = Toast.makeText(this, getString(R.string.uri_selected_not_root), Toast.LENGTH_LONG);
                toast.show();
            } else if (result == FileManager.SD_VALIDATION_NOT_SD_CARD) { //not an SD card
                Toast toast = Toast.makeText(this, getString(R.string.uri_selected_not_sd_card), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never closes this screen. It only shows a reminder.
        Toast toast = Toast.makeText(this, getString(R.string.complete_the_procedure), Toast.LENGTH_SHORT);
        toast.show();
    }
}
