/*
 * Lists nearby Wi-Fi Direct peers, connects to the one the user taps and returns the resulting IP
 * addresses to the calling activity as its result. onCreate prepares the intent filter, the
 * manager channel and a WiFiDirectBroadcastReceiver. It renames this device from a saved
 * preference when one exists, then starts discovery with a listener that also drives retries. Peer
 * lists arrive in onPeersAvailable, which refills the shared peers list and rebuilds the list
 * view, and a tap goes to connectToDevice. receiveIPAddresses and receiveError finish with
 * RESULT_OK or RESULT_CANCELED, and the SCOPE value read at creation is echoed back on success.
 */
package com.talnotor.sublimemusicmanager.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.WMMApp;
import com.talnotor.sublimemusicmanager.adapters.WifiDirectListAdapter;
import com.talnotor.sublimemusicmanager.receivers.WiFiDirectBroadcastReceiver;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class WiFiDirectActivity extends AppCompatActivity implements WifiP2pManager.PeerListListener, AdapterView.OnItemClickListener {

    private static final String p2pInt = "p2p-p2p0";
    /**
     * Values of the SCOPE extra; whichever the caller sends is stored in scope and returned
     * unchanged with the IP addresses.
     */
    public final static int DIRECT_SERVER = 0, DIRECT_SHARE = 1, NO_SCOPE = 2;
    private final IntentFilter intentFilter = new IntentFilter();
    private WifiP2pManager.Channel mChannel;
    private WifiP2pManager mManager;
    /**
     * Replaced in onCreate by the intent extra or the saved state, which default to NO_SCOPE when
     * the key is absent; it stays DIRECT_SERVER only when there is no intent.
     */
    private int scope = DIRECT_SERVER;

    /**
     * Cleared and refilled in place on each peer update; populateListView hands this same list to
     * every new adapter.
     */
    private List<WifiP2pDevice> peers = new ArrayList<>();
    private BroadcastReceiver receiver = null;
    private boolean isWifiP2pEnabled = false;

    /**
     * Shared by the first discoverPeers call and by restartDiscovery, so a retry reports success
     * and failure the same way.
     */
    WifiP2pManager.ActionListener actionListener;

    private WMMApp wmmApp;

    private boolean isSearchingForPeers = true;

    @SuppressLint("PrivateApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wi_fi_direct);

        wmmApp = (WMMApp) getApplicationContext();

        /*Toolbar Setup Start*/
        Toolbar toolbar = (Toolbar) findViewById(R.id.wifiDirectToolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getString(R.string.wifi_direct_activity_title));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        /*Toolbar Setup End*/

        ProgressBar progBar = (ProgressBar) findViewById(R.id.wifiDirectProgressBar);
        if (progBar != null) {
            progBar.setVisibility(View.VISIBLE);
            progBar.setIndeterminate(true);
            progBar.getIndeterminateDrawable().setColorFilter(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.SRC_ATOP);
        }

        ListView listView = (ListView) findViewById(R.id.wifiDirectListView);
        listView.setOnItemClickListener(this);

        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        mManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        mChannel = mManager.initialize(this, getMainLooper(), null);

        //Change this p2p's name
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // A null result means no server name was saved, and the device keeps its current name.
        String deviceName = sharedPref.getString(getString(R.string.server_name), null);

        if (deviceName != null)
            changeWifiDeviceName(mManager, mChannel, deviceName);

        receiver = new WiFiDirectBroadcastReceiver(mManager, mChannel, this);

        actionListener = new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                String message = getString(R.string.searching_for_devices);
                if (wmmApp.isP2PConnected())
                    message = getString(R.string.connecting);
                Toast.makeText(WiFiDirectActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int reasonCode) {
                // Failures are ignored while connected; otherwise a BUSY reason starts a restart,
                // and since the restart reuses this listener a further BUSY failure schedules
                // another one.
                if (!wmmApp.isP2PConnected()) {
                    Toast.makeText(WiFiDirectActivity.this, R.string.having_some_problems, Toast.LENGTH_SHORT).show();
                    if (reasonCode == WifiP2pManager.BUSY) {
                        restartDiscovery();
                    }
                }
            }
        };

        mManager.discoverPeers(mChannel, actionListener);

        // A fresh launch reads SCOPE from the intent, while a recreated activity reads the value
        // onSaveInstanceState stored.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                scope = intent.getIntExtra("SCOPE", NO_SCOPE);
            }
        } else {
            scope = savedInstanceState.getInt("SCOPE", NO_SCOPE);
        }

        showMainProgressBar();
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peerList) {
        // The device list is copied so the shared peers list can be cleared and refilled without
        // touching the framework's collection.
        List<WifiP2pDevice> refreshedPeers = new ArrayList<WifiP2pDevice>(peerList.getDeviceList());

        peers.clear();
        peers.addAll(refreshedPeers);

        // The spinner shows while no peers are known and also while any peer is CONNECTED; for
        // example, two peers with one CONNECTED leave it visible, because the loop shows it again
        // after the hide.
        if (peers.size() == 0)
            showMainProgressBar();
        else
            hideMainProgressBar();

        for (WifiP2pDevice device : peers) {
            if (device.status == WifiP2pDevice.CONNECTED) {
                showMainProgressBar();
            }
        }

        // A new adapter is built on every update rather than notifying the old one.
        populateListView();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        WifiP2pDevice device = (WifiP2pDevice) adapterView.getItemAtPosition(i);
        connectToDevice(device);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SCOPE", scope);
    }

    /**
     * Runs on its own thread so the 3-second wait does not block the UI: it resets the Wi-Fi
     * adapter through the app, waits, then starts discovery again. An interrupt only cuts the wait
     * short, and discovery still restarts.
     */
    private void restartDiscovery() {
        Runnable restarter = new Runnable() {
            @Override
            public void run() {
                wmmApp.resetWifiAdapter();

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                mManager.discoverPeers(mChannel, actionListener);
            }
        };

        Thread t = new Thread(restarter);
        t.start();
    }

    /**
     * Ends the activity with RESULT_OK, passing both addresses and the current scope under the
     * LOCAL_IP, REMOTE_IP and SCOPE extras.
     */
    public void receiveIPAddresses(String myIPAddress, String targetIPAddress) {
        Log.d("WIFI_DIRECT", "OK");
        Log.d("LOCAL_IP", myIPAddress);
        Log.d("REMOTE_IP", targetIPAddress);

        Intent returnIntent = new Intent();
        returnIntent.putExtra("LOCAL_IP", myIPAddress);
        returnIntent.putExtra("REMOTE_IP", targetIPAddress);
        returnIntent.putExtra("SCOPE", scope);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Ends the activity with RESULT_CANCELED and an intent with no extras; connectToDevice calls
     * it when the connect request is refused.
     */
    public void receiveError() {
        Log.d("WIFI_DIRECT", "ERROR");
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    /**
     * A successful connect is followed by receiveIPAddresses; a refused one ends in receiveError.
     */
    private void connectToDevice(WifiP2pDevice device) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;

        // onSuccess only means the framework accepted the request, so nothing happens there; a
        // failure ends the whole activity through receiveError.
        mManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
                receiveError();
            }
        });
    }

    private void populateListView() {
        ListView listView = (ListView) findViewById(R.id.wifiDirectListView);
        WifiDirectListAdapter adapter = new WifiDirectListAdapter(this, peers);
        listView.setAdapter(adapter);
    }

    private void showMainProgressBar() {
        ((ProgressBar) findViewById(R.id.wifiDirectMainProgressBar)).setVisibility(View.VISIBLE);
    }

    private void hideMainProgressBar() {
        ((ProgressBar) findViewById(R.id.wifiDirectMainProgressBar)).setVisibility(View.GONE);
    }

    /**
     * Registration here pairs with unregisterReceiver in onPause, so broadcasts reach this
     * activity only while it is in the foreground.
     */
    public void onResume() {
        super.onResume();
        registerReceiver(receiver, intentFilter);
    }

    public void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    public boolean isWifiP2pEnabled() {
        return isWifiP2pEnabled;
    }

    public void setIsWifiP2pEnabled(boolean isWifiP2pEnabled) {
        this.isWifiP2pEnabled = isWifiP2pEnabled;
    }

    /**
     * Looks up setDeviceName(Channel, String, ActionListener) by reflection and calls it with an
     * empty listener, so the outcome is not reported. If the method is missing or the call throws,
     * the exception is printed and the name stays as it was.
     */
    public void changeWifiDeviceName(final WifiP2pManager manager, WifiP2pManager.Channel channel, String newName) {
        try {
            Method m = manager.getClass().getMethod(
                    "setDeviceName",
                    new Class[]{WifiP2pManager.Channel.class, String.class,
                            WifiP2pManager.ActionListener.class});

            m.invoke(manager, channel, newName, new WifiP2pManager.ActionListener() {
                public void onSuccess() {
                }

                public void onFailure(int reason) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
