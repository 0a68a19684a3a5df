/*
 * Exercises the server's life cycle from ControlPanelActivity. It covers automatic start from a
 * stored preference, toggling through the menu, stopping when Wi-Fi is turned off, and failing
 * when the port is already bound. After each action host.run lets queued work run before the app's
 * started flag, the toasts and the start button label are checked.
 */
package com.talnotor.sublimemusicmanager;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnotor.sublimemusicmanager.activities.ControlPanelActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerControlTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * Reads the current text of the activity's TextView with the given id.
     */
    private String text(ControlPanelActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Automatic start shows address and QR code; the menu item stops and starts; Wi-Fi off or a taken port stops it with an error. */
    @Test
    public void serverStartsAutomaticallyTogglesByMenuAndStopsWithoutWifi() throws Exception {
        AppHost host = new AppHost(storage.getRoot(), 18303);
        host.grantStorage();
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the preference is in place before the activity is
        // created and reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.start_server_automatically), true).commit();
        WMMApp wmmApp = (WMMApp) app;

        ControlPanelActivity activity = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        host.run(500);
        assertTrue(wmmApp.isStarted());
        assertEquals("http://127.0.0.1:18303", text(activity, R.id.ip_label));
        assertNotNull(((ImageView) activity.findViewById(R.id.qrCodeImageView)).getDrawable());
        assertEquals(activity.getString(R.string.stop_server), text(activity, R.id.startBtn));

        // The same menu item stops a running server and starts a stopped one.
        shadowOf(activity).clickMenuItem(R.id.action_start_server);
        host.run(200);
        assertFalse(wmmApp.isStarted());
        assertEquals(activity.getString(R.string.start_server), text(activity, R.id.startBtn));
        shadowOf(activity).clickMenuItem(R.id.action_start_server);
        host.run(200);
        assertTrue(wmmApp.isStarted());

        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Wi-Fi is switched off while the server runs, and 3 s are given for the app to notice and
        // stop it.
        host.run(3000);
        assertFalse(wmmApp.isStarted());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_wifi_not_enabled)));
        assertEquals(activity.getString(R.string.start_server), text(activity, R.id.startBtn));

        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // The socket holds the server port while the start button is clicked and queued work runs,
        // so the start fails; leaving the try block closes it again.
        try (ServerSocket taken = new ServerSocket(18303)) {
            activity.findViewById(R.id.startBtn).performClick();
            host.run(300);
        }
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_server_not_started)));
        assertFalse(wmmApp.isStarted());
        assertEquals(activity.getString(R.string.start_server), text(activity, R.id.startBtn));
    }
}
