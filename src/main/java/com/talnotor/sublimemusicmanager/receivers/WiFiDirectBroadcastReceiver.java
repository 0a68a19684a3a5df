package com.talnotor.sublimemusicmanager.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import com.talnotor.sublimemusicmanager.activities.WiFiDirectActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Follows the Wi-Fi Direct broadcasts for WiFiDirectActivity: whether Wi-Fi Direct is on, the peer
 * list, and the connection, whose two addresses (this device's and the other's) are handed back
 * once a group is formed.
 */
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "WiFiDirectReceiver";
    private static final String P2P_INTERFACE_PREFIX = "p2p";

    private final WifiP2pManager manager;
    private final WifiP2pManager.Channel channel;
    private final WiFiDirectActivity activity;

    public WiFiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
                                       WiFiDirectActivity activity) {
        this.manager = manager;
        this.channel = channel;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            activity.setIsWifiP2pEnabled(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);

        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            manager.requestPeers(channel, activity);

        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            boolean connected = networkInfo != null && networkInfo.isConnected();

            if (connected) {
                manager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
                    @Override
                    public void onConnectionInfoAvailable(WifiP2pInfo info) {
                        onConnectionInfo(info);
                    }
                });
            }
        }
    }

    /**
     * Works out both addresses of a formed group. The group owner's address is known to both
     * sides; the owner learns its client's address from the ARP table of the p2p interface.
     */
    private void onConnectionInfo(WifiP2pInfo info) {
        if (info == null || !info.groupFormed || info.groupOwnerAddress == null) {
            activity.receiveError();
            return;
        }

        String ownerAddress = info.groupOwnerAddress.getHostAddress();
        String local;
        String remote;
        if (info.isGroupOwner) {
            local = ownerAddress;
            remote = findP2pClientAddress();
        } else {
            local = findP2pLocalAddress();
            remote = ownerAddress;
        }

        if (local == null || remote == null) {
            Log.d(TAG, "Missing address, local " + local + ", remote " + remote);
            activity.receiveError();
        } else {
            activity.receiveIPAddresses(local, remote);
        }
    }

    /**
     * This device's IPv4 address on its p2p interface, or null.
     */
    private static String findP2pLocalAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.getName().startsWith(P2P_INTERFACE_PREFIX)) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            // getNetworkInterfaces returns null when the device has no interface at all.
            Log.d(TAG, "Cannot list the network interfaces", e);
        }
        return null;
    }

    /**
     * The first client's IPv4 address in the ARP table of a p2p interface, or null. Columns of
     * /proc/net/arp: IP address, HW type, flags, HW address, mask, device.
     */
    private static String findP2pClientAddress() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            reader.readLine(); // Column titles
            String line;
            while ((line = reader.readLine()) != null) {
                String[] columns = line.trim().split("\\s+");
                boolean complete = columns.length >= 6 && !"0x0".equals(columns[2])
                        && !"00:00:00:00:00:00".equals(columns[3]);
                if (complete && columns[5].startsWith(P2P_INTERFACE_PREFIX)) {
                    return columns[0];
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "Cannot read the ARP table", e);
        }
        return null;
    }
}
