package com.talnotor.sublimemusicmanager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;

import com.talnotor.sublimemusicmanager.model.TransferEntity;
import com.talnotor.sublimemusicmanager.model.Uploadable;

import org.json.JSONArray;
import org.json.JSONException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standins.PushMessagingStandIn;

/**
 * The application: holds the one FileManager and the state shared by the screens, the web server
 * and the workers (server state, addresses, file browser position, uploads, received transfers).
 */
public class WMMApp extends Application {

    public static final String NOTIFICATION_CHANNEL_ID = "sublime_channel_01";
    private static final String TRANSFERS_KEY = "transfers";
    private static final String RANDOM_CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    private FileManager fileManager;

    // Server state
    private boolean started = false;
    private int connectionType = 0; // 0: Wifi network, 1: Wifi Direct
    private String localIP = null;
    private String remoteIP = null;
    private boolean p2pConnected = false;

    // File browser state
    private DocumentFile currentRootDir = null;
    private String selectedFilename = null;

    private List<Uploadable> currentUploads = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();

        fileManager = new FileManager(this);

        // Follows the Wi-Fi Direct connection for as long as the app runs, with or without its screen.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                p2pConnected = info != null && info.isConnected();
            }
        }, new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public Locale getCurrentLocale() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? getResources().getConfiguration().getLocales().get(0)
                : getResources().getConfiguration().locale;
    }

    /**
     * @return a short random suffix, used to make file names unique
     */
    public static String generateRandomString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sb.append(RANDOM_CHARACTERS.charAt(random.nextInt(RANDOM_CHARACTERS.length())));
        }
        return sb.toString();
    }

    // Transfers (the inbox), kept in the preferences so they survive a restart //

    /**
     * Adds a transfer; a transfer with the same id (the "receiving" entry of an upload) is replaced.
     */
    public synchronized void addTransfer(TransferEntity transfer) {
        List<TransferEntity> transfers = loadTransfers();
        for (int i = 0; i < transfers.size(); i++) {
            if (transfers.get(i).getId().equals(transfer.getId())
                    && transfers.get(i).getStatus() == TransferEntity.STATUS_RECEIVING) {
                transfers.remove(i);
                break;
            }
        }
        transfers.add(transfer);
        saveTransfers(transfers);
    }

    public synchronized List<TransferEntity> loadTransfers() {
        List<TransferEntity> transfers = new ArrayList<>();
        String stored = getPreferences().getString(TRANSFERS_KEY, "[]");
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                transfers.add(TransferEntity.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return transfers;
    }

    public synchronized void resetTransfers() {
        saveTransfers(new ArrayList<TransferEntity>());
    }

    private void saveTransfers(List<TransferEntity> transfers) {
        JSONArray array = new JSONArray();
        for (TransferEntity transfer : transfers) {
            array.put(transfer.json());
        }
        getPreferences().edit().putString(TRANSFERS_KEY, array.toString()).commit();
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    // Wifi //

    private WifiManager getWifiManager() {
        return (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isWifiEnabled() {
        return getWifiManager().isWifiEnabled();
    }

    /**
     * Asks the user to turn Wifi on.
     */
    public void requestWifiConnection(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.turn_on_wifi, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                getWifiManager().setWifiEnabled(true);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setMessage(R.string.wifi_disabled_message).setTitle(R.string.wifi_disabled_title);
        builder.create().show();
    }

    /**
     * @return true when connected to a Wifi network
     */
    public boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isP2PConnected() {
        return p2pConnected;
    }

    /**
     * Turns Wifi off and on again.
     */
    public void resetWifiAdapter() {
        WifiManager wifiManager = getWifiManager();
        wifiManager.setWifiEnabled(false);
        wifiManager.setWifiEnabled(true);
    }

    // Server //

    public int getPORT() {
        return Integer.parseInt(getPreferences().getString(getString(R.string.server_port), "8080"));
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public String getLocalIP() {
        return localIP;
    }

    public void setLocalIP(String localIP) {
        this.localIP = localIP;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public void setRemoteIP(String remoteIP) {
        this.remoteIP = remoteIP;
    }

    public String getDefaultServerAddressForIP(String ip) {
        return "http://" + ip + ":" + getPORT();
    }

    // File browser //

    public DocumentFile getCurrentRootDir() {
        return currentRootDir;
    }

    public void setCurrentRootDir(DocumentFile currentRootDir) {
        this.currentRootDir = currentRootDir;
    }

    public String getSelectedFilename() {
        return selectedFilename;
    }

    public void setSelectedFilename(String selectedFilename) {
        this.selectedFilename = selectedFilename;
    }

    /**
     * Clears the selected filename shortly after the file browser has scrolled to it.
     */
    public void scheduleResetSelectedFilename() {
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                selectedFilename = null;
            }
        }, 1000);
    }

    public List<Uploadable> getCurrentUploads() {
        return currentUploads;
    }

    public void setCurrentUploads(List<Uploadable> currentUploads) {
        this.currentUploads = currentUploads;
    }

    // Push notifications //

    public void registerForNotifications() {
        PushMessagingStandIn.getInstance(this).register(Manifest.permission.C2D_MESSAGE);
    }

    public void unregisterForNotifications() {
        PushMessagingStandIn.getInstance(this).unregister();
    }
}
