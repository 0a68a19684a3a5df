/*
 * Drives the launcher, intro and SD-card activities under Robolectric, with a temporary folder
 * passed to AppHost as the storage root, and checks when storage permission is asked for and when
 * the app's folders appear. Each test builds its own AppHost with a port no other test here uses.
 * initialised() is the shared check that storage was set up. The tests read Robolectric's records
 * of started activities, requested permissions, dialogs, toasts and log entries rather than a real
 * screen.
 */
package com.talnotor.sublimemusicmanager;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.talnotor.sublimemusicmanager.activities.ControlPanelActivity;
import com.talnotor.sublimemusicmanager.activities.IntroActivity;
import com.talnotor.sublimemusicmanager.activities.SDCardActivationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorageAccessTest {
    /**
     * JUnit gives each test a fresh, empty folder and deletes it afterwards, so every test starts
     * with storage not yet set up.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * True only when both SublimeMusic and SublimeDownloads exist as directories under the root;
     * if either is missing or is a plain file, the result is false.
     */
    private boolean initialised() {
        return new File(storage.getRoot(), "SublimeMusic").isDirectory()
                && new File(storage.getRoot(), "SublimeDownloads").isDirectory();
    }

    /** First start opens the intro; its slides ask for storage; Done remembers it and storage is set up. */
    @Test
    public void introShownOnFirstStartThenRemembered() throws Exception {
        AppHost host = new AppHost(storage.getRoot(), 18410);
        // Forces the intro flag to false, so the launcher treats this run as a first start
        // whatever preferences were left before.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.intro_already_shown), false).commit();
        ControlPanelActivity activity = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        // The launcher opens the intro for a result; this recorded intent is used both to build
        // IntroActivity and to hand its result back.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IntroActivity.class.getName(), started.intent.getComponent().getClassName());

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, started.intent).setup().get();
        // There are three slides, and the permission request is checked only after the second Next
        // click.
        assertEquals(3, intro.getSlides().size());
        intro.findViewById(R.id.next).performClick();
        host.run(100);
        intro.findViewById(R.id.next).performClick();
        assertArrayEquals(new String[]{WRITE}, shadowOf(intro).getLastRequestedPermission().requestedPermissions);
        // The permission result is delivered by hand after host.grantStorage(), so the intro is
        // told of a grant that the host has already made.
        host.grantStorage();
        intro.onRequestPermissionsResult(shadowOf(intro).getLastRequestedPermission().requestCode,
                new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run(100);
        // After the grant the pager is at index 2, the last of the three slides, where Done is
        // clicked.
        assertEquals(2, intro.getPager().getCurrentItem());
        intro.findViewById(R.id.done).performClick();
        assertTrue(intro.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(intro).getBoolean(intro.getString(R.string.intro_already_shown), false));

        // The intro's result code is passed back to the launcher, and the check right after it
        // expects the storage folders to exist by then.
        shadowOf(activity).receiveResult(started.intent, shadowOf(intro).getResultCode(), null);
        assertTrue(initialised());
        host.settle(activity);
    }

    /** Without the permission the launcher asks for it (request 1); granted, storage is set up. */
    @Test
    public void storagePermissionDialogThenInitialised() throws Exception {
        AppHost host = new AppHost(storage.getRoot(), 18411);
        ControlPanelActivity activity = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        View songsPermission = activity.findViewById(R.id.songListPermissionsContainer);
        assertEquals(View.VISIBLE, songsPermission.getVisibility());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the newest dialog was clicked just above; the host is then run
        // before the request code is read.
        host.run(50);
        // Request code 1 is the launcher's storage request, and nothing is set up while the
        // permission has not been granted.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(initialised());

        host.grantStorage();
        // The result uses the same code 1 the launcher asked with, after the host grants storage.
        activity.onRequestPermissionsResult(1, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(initialised());
        host.settle(activity);
        // Once storage is set up and the activity has settled, the permission notice in the song
        // list is hidden.
        assertEquals(View.GONE, songsPermission.getVisibility());
    }

    /** Without access the lists keep looking for it, and stop when the panel is left. */
    @Test
    public void accessPollStopsWithThePanel() throws Exception {
        AppHost host = new AppHost(storage.getRoot(), 18413);
        ActivityController<ControlPanelActivity> panel = Robolectric.buildActivity(ControlPanelActivity.class).setup();
        // Running 1200 without access must leave CHECKING_PERM log entries, showing that the lists
        // are polling.
        host.run(1200);
        assertFalse(ShadowLog.getLogsForTag("CHECKING_PERM").isEmpty());
        panel.pause().stop().destroy();
        // The log is cleared after destroy, so only entries written during the 2500 run that
        // follows count.
        ShadowLog.clear();
        host.run(2500);
        assertTrue(ShadowLog.getLogsForTag("CHECKING_PERM").isEmpty());
    }

    /** SD card authorisation opens the tree picker and rejects a non-root or built-in pick. */
    @Test
    public void sdCardPickMustBeCardRoot() throws Exception {
        new AppHost(storage.getRoot(), 18412);
        SDCardActivationActivity activity = Robolectric.buildActivity(SDCardActivationActivity.class).setup().get();
        // The content view's first child is the activity's layout; its last child is the button
        // clicked, so the test depends on that layout order.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // 42 is the request code that the activity uses for the document tree picker.
        assertEquals(42, picker.requestCode);

        // Two picks are tried: a Music subfolder on a card volume, which is not a root, and the
        // root of built-in storage ("primary"); %3A is the URL-encoded colon.
        String tree = "content://com.android.externalstorage.documents/tree/";
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree + "1234-5678%3AMusic")));
        assertEquals(activity.getString(R.string.uri_selected_not_root), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree + "primary%3A")));
        assertEquals(activity.getString(R.string.uri_selected_not_sd_card), ShadowToast.getTextOfLatestToast());
        // Both picks are rejected with a toast, and the activity stays open.
        assertFalse(activity.isFinishing());
    }
}
