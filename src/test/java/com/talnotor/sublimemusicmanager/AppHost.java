package com.talnotor.sublimemusicmanager;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.talnotor.sublimemusicmanager.services.WebServerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import standins.MediaStoreStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone around the app under Robolectric: a folder of this machine as its storage, the media
 * provider stand-in, a Wi-Fi network whose address is the loopback, and the service host that
 * runs the services the app starts and stops.
 */
public class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<WebServerService> server;

    /**
     * @param storage the folder that is the phone's storage
     * @param port the web server's port
     */
    public AppHost(File storage, int port) throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.server_port), String.valueOf(port))
                .putBoolean(app.getString(R.string.intro_already_shown), true)
                .commit();

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        setWifiNetworkConnected(true);
    }

    public void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void setWifiNetworkConnected(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(manager);
        shadow.setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Runs the services the app started or stopped, as Android would.
     */
    public void runServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (server == null) {
                server = Robolectric.buildService(WebServerService.class, started).create();
            }
            server.withIntent(started).startCommand(0, 1);
        }
        boolean stopped = shadowOf(app).getNextStoppedService() != null;
        if (server != null && (stopped || shadowOf(server.get()).isStoppedBySelf())) {
            server.destroy();
            server = null;
        }
    }

    /**
     * Lets the app run for a while: the main looper's messages, the services, real time passing.
     */
    public void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            runServices();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
