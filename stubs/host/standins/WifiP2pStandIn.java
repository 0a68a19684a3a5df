package standins;

import android.app.Application;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's Wi-Fi Direct radio in the app's host (Robolectric, registered in
 * robolectric.properties), whose own WifiP2pManager cannot discover peers. Discovery succeeds;
 * the devices near this phone are those the host places (none by default); connect remembers the
 * device asked for and succeeds. The group's connection info stays Robolectric's own.
 */
@Implements(WifiP2pManager.class)
public class WifiP2pStandIn extends ShadowWifiP2pManager {

    private static final List<WifiP2pDevice> nearby = new ArrayList<>();
    private static String connectedTo;
    private static Application owner;

    /** The devices near this phone, kept for one run of the app. */
    public static List<WifiP2pDevice> nearby() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            nearby.clear();
            connectedTo = null;
        }
        return nearby;
    }

    /** The address of the device last connected to in this run, or null. */
    public static String connectedTo() {
        nearby();
        return connectedTo;
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        listener.onSuccess();
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        listener.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<>(nearby())));
    }

    @Implementation
    @Override
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        nearby();
        connectedTo = config.deviceAddress;
        super.connect(channel, config, listener);
    }
}
