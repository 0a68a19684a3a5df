/*
 * Opens SettingsActivity and works its preference list by clicking rows by position: row 1 opens
 * the server port dialog and row 3 toggles receive notifications. Port values are typed into the
 * dialog and confirmed. A rejected value brings up a separate alert and leaves the stored port as
 * AppHost set it.
 */
package com.talnotor.sublimemusicmanager;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.talnotor.sublimemusicmanager.activities.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standins.PushMessagingStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    /**
     * Set by the test before click or wrongPort is used.
     */
    private ListView list;

    private void click(int position) {
        // Clicks with a real row view so the preference behind that position handles it, then runs
        // main-thread work so its dialog or change takes effect.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a port into the port preference's dialog; true when the wrong-port dialog comes up. */
    private boolean wrongPort(EditTextPreference port, String value) {
        // Clears recorded dialogs so only a dialog shown during this attempt can count.
        ShadowDialog.reset();
        click(1);
        port.getEditText().setText(value);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Checks for the support-library AlertDialog, a different class from the platform dialog
        // the preference itself opens, so only the wrong-port alert matches.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog;
    }

    /** The port accepts 1025..65534 only; receive notifications registers and unregisters. */
    @Test
    public void portRangeAndNotifications() throws Exception {
        new AppHost(storage.getRoot(), 18420);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        list = settings.getView().findViewById(android.R.id.list);
        EditTextPreference port = (EditTextPreference) settings.findPreference(activity.getString(R.string.server_port));

        for (String wrong : new String[]{"1024", "65535", "port"}) {
            assertTrue(wrong, wrongPort(port, wrong));
            // Each rejected value (below range, above range or not a number) leaves the port text
            // at the 18420 given to AppHost.
            assertEquals("18420", port.getText());
        }
        assertFalse(wrongPort(port, "1025"));
        assertFalse(wrongPort(port, "65534"));
        // The last accepted value reaches the app's port as an int.
        assertEquals(65534, ((WMMApp) activity.getApplication()).getPORT());

        PushMessagingStandIn push = PushMessagingStandIn.getInstance(activity);
        // The first click registers and sets a registration id; the second unregisters and clears
        // it.
        click(3);
        assertNotNull(push.getRegistrationId());
        click(3);
        assertNull(push.getRegistrationId());
    }
}
