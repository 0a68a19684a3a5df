/*
 * Lets the user pick a receiving device, either by scanning a QR code or through the WiFi Direct
 * screen, then checks the server address and hands the current upload list to a background sender.
 * Both entry points need Wi-Fi to be on. When it is off, they only ask the app object to request a
 * connection, and the user has to start again. The results of both routes arrive in
 * onActivityResult, which passes an address to checkServer. checkServer stores that address in
 * serverUrl and starts AsyncServerChecker, whose onServerValid or onServerError callback ends the
 * wait. onServerValid reads serverUrl, so checkServer must set it before the checker runs.
 */
package com.talnotor.sublimemusicmanager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talnotor.sublimemusicmanager.FileManager;
import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.WMMApp;
import com.talnotor.sublimemusicmanager.workers.AsyncSender;
import com.talnotor.sublimemusicmanager.workers.AsyncServerChecker;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.List;

public class ShareFilesActivity extends AppCompatActivity implements AsyncServerChecker.OnServerCheckerListener {

    private FileManager fileManager;
    private WMMApp wmmApp;
    /**
     * Stays null until checkServer runs, and onServerValid passes this value to AsyncSender.
     */
    private String serverUrl = null; // Address of the server being checked

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_files);

        // The application context is cast to WMMApp, which holds the Wi-Fi state, the local and
        // remote IPs and the upload list used by this screen.
        wmmApp = (WMMApp) getApplicationContext();
        fileManager = wmmApp.getFileManager();

        Toolbar toolbar = findViewById(R.id.shareFilesToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.share_files_toolbar_title));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_share_activity, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();

        if (id == R.id.action_share_scan_qr) {
            // Menu actions reuse the button handlers, and null is passed as the View because
            // neither handler reads it.
            onScanQRCodeBtn(null);
        } else if (id == R.id.action_share_direct) {
            onDirectBtnClick(null);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    public void onScanQRCodeBtn(View view) {
        // With Wi-Fi off, no scan is started; the only action is the connection request.
        if (!wmmApp.isWifiEnabled()) {
            wmmApp.requestWifiConnection(ShareFilesActivity.this);
        } else {
            IntentIntegrator integrator = new IntentIntegrator(ShareFilesActivity.this);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
            integrator.setPrompt(getString(R.string.scan_qr_code));
            integrator.setOrientationLocked(false);
            integrator.setBeepEnabled(false);
            // The scan result comes back through onActivityResult with a request code other than
            // 21, so it takes the zxing branch there.
            integrator.initiateScan();
        }
    }

    public void onDirectBtnClick(View view) {
        if (!wmmApp.isWifiEnabled()) {
            wmmApp.requestWifiConnection(this);
        } else {
            Intent intent = new Intent(ShareFilesActivity.this, WiFiDirectActivity.class);
            // The scope goes out here and is expected back in the result; only DIRECT_SHARE leads
            // to a server check.
            intent.putExtra("SCOPE", WiFiDirectActivity.DIRECT_SHARE);
            // Request code 21 is the value onActivityResult matches for the WiFi Direct result.
            startActivityForResult(intent, 21);
        }
    }

    /**
     * Catch result from either QR code scanner or WiFi Direct connect activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 21) { // WiFi Direct Scan
            // A missing Intent counts as cancelled whatever the result code; an Intent that lacks
            // any of the three extras, or has a result other than RESULT_OK, reaches the error
            // toast.
            if (data == null) {
                Toast.makeText(this, getString(R.string.cancelled), Toast.LENGTH_LONG).show();
            } else if (
                    data.hasExtra("LOCAL_IP") && data.hasExtra("REMOTE_IP") && data.hasExtra("SCOPE")
                            && resultCode == RESULT_OK) {
                wmmApp.setLocalIP(data.getStringExtra("LOCAL_IP"));
                wmmApp.setRemoteIP(data.getStringExtra("REMOTE_IP"));

                // Only DIRECT_SHARE, which onDirectBtnClick sends, goes on to a server check. Other
                // scopes store the IPs and stop there.
                int scope = data.getIntExtra("SCOPE", WiFiDirectActivity.NO_SCOPE);
                if (scope == WiFiDirectActivity.DIRECT_SHARE) {
                    // The server address is derived from the remote peer's IP, which was stored
                    // just above, so both setters must run first.
                    checkServer(wmmApp.getDefaultServerAddressForIP(wmmApp.getRemoteIP()));
                }
            } else {
                Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
            }
        } else {
            // Every request code other than 21 is offered to the zxing parser, and a null result
            // means this was not a scan, so the base class handles it.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                if (result.getContents() == null) {
                    Toast.makeText(this, R.string.cancelled, Toast.LENGTH_LONG).show();
                } else {
                    Log.d("QR Scanned: ", result.getContents());
                    // The scanned text is used unchanged as the server address.
                    checkServer(result.getContents());
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void checkServer(String server) {
        showProgressBar();
        serverUrl = server;
        // The check runs in the background and answers later through this activity's listener
        // callbacks.
        new AsyncServerChecker(wmmApp, this).execute(server);
    }

    private void showProgressBar() {
        ProgressBar bar = findViewById(R.id.shareFilesProgressBar);
        bar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        ProgressBar bar = findViewById(R.id.shareFilesProgressBar);
        bar.setVisibility(View.GONE);
    }

    @Override
    public void onServerValid(String serverName) {
        hideProgressBar();
        // The upload list is wrapped in a one-element array because AsyncTask takes varargs, and
        // finish follows at once, so the send goes on after this screen closes.
        new AsyncSender(this, fileManager, serverUrl).execute(new List[]{wmmApp.getCurrentUploads()});
        finish();
    }

    @Override
    public void onServerError(int error) {
        hideProgressBar();
        // The error code is not inspected, so every failure gives the same toast and the user
        // stays on this screen.
        Toast toast = Toast.makeText(this, R.string.cant_connect_to_phone, Toast.LENGTH_SHORT);
        toast.show();
    }
}
