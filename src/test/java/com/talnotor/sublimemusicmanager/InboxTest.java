/*
 * Drives the inbox tab of ControlPanelActivity, using transfers added to WMMApp before the
 * activity starts. One test checks the rows, both kinds of tap and the clear menu item. The other
 * closes the panel while a jump to a received file and a song list reload are still pending, then
 * sends a SERVER_TRANSFER broadcast with no panel left. Each check comes after host.run has let
 * queued work run for the stated time.
 */
package com.talnotor.sublimemusicmanager;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotor.sublimemusicmanager.activities.ControlPanelActivity;
import com.talnotor.sublimemusicmanager.fragments.SongListFragement;
import com.talnotor.sublimemusicmanager.model.TransferEntity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * Builds a transfer with only the fields the inbox shows or uses: id, name, status, date and
     * path.
     */
    private static TransferEntity transfer(String id, String name, int status, long date, String path) {
        TransferEntity transfer = new TransferEntity();
        transfer.setId(id);
        transfer.setName(name);
        transfer.setStatus(status);
        transfer.setDate(date);
        transfer.setPath(path);
        return transfer;
    }

    private static String line(ListView list, int position, int id) {
        // Builds a fresh row view for the position through the adapter and reads the TextView with
        // the given id, independent of what the ListView has on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Received transfers are listed; a tap shows the file in the browser or says it is not there yet; clear empties. */
    @Test
    public void inboxListsOpensAndClears() throws Exception {
        AppHost host = new AppHost(storage.getRoot(), 18304);
        host.grantStorage();
        // The received file must exist under SublimeDownloads so the browser can list it after the
        // tap.
        File report = new File(storage.newFolder("SublimeDownloads"), "report.pdf");
        assertTrue(report.createNewFile());
        WMMApp app = (WMMApp) RuntimeEnvironment.getApplication();
        app.addTransfer(transfer("a", "report.pdf", TransferEntity.STATUS_RECEIVED, 1000, report.getPath()));
        // A transfer still being received has no path yet.
        app.addTransfer(transfer("b", "song.mp3", TransferEntity.STATUS_RECEIVING, 2000, null));

        ControlPanelActivity activity = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        host.run(3000); // songs, files and inbox load one after another
        ListView inbox = activity.findViewById(R.id.shareTabListView);
        assertEquals(2, inbox.getAdapter().getCount());
        // song.mp3, dated 2000, is first and report.pdf, dated 1000, is second, so the newer
        // transfer is on top.
        assertEquals("song.mp3", line(inbox, 0, R.id.firstLine));
        assertEquals(activity.getString(R.string.receiving), line(inbox, 0, R.id.secondLine));
        assertEquals(activity.getString(R.string.received), line(inbox, 1, R.id.secondLine));

        // Tapping the row that is not yet received only shows a toast; the row view passed is
        // null, and the position picks the row.
        inbox.performItemClick(null, 0, 0);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.file_not_received_yet)));
        inbox.performItemClick(null, 1, 1);
        // The tap records the file name on the app at once, before the switch to the files tab
        // completes in the following run.
        assertEquals("report.pdf", app.getSelectedFilename());
        host.run(500);
        assertEquals(ControlPanelActivity.TAB_FILES, ((ViewPager) activity.findViewById(R.id.controlPanelPager)).getCurrentItem());
        // The browser's root becomes the folder holding the file, and it lists only that file.
        assertEquals("SublimeDownloads", app.getCurrentRootDir().getName());
        ListView files = activity.findViewById(R.id.fileListView);
        assertEquals(1, files.getAdapter().getCount());
        assertEquals("report.pdf", line(files, 0, R.id.firstLine));

        shadowOf(activity).clickMenuItem(R.id.action_inbox_clear);
        host.run(300);
        // Clearing empties the list and shows the empty-inbox text view.
        assertEquals(0, inbox.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inboxTextView).getVisibility());
    }

    /** The panel is left while the browser goes to a received file and the songs reload at an edited one; a later transfer finds no screen. */
    @Test
    public void panelLeftWhileListsLoad() throws Exception {
        AppHost host = new AppHost(storage.getRoot(), 18305);
        host.grantStorage();
        AppHost.song(new File(storage.getRoot(), "Music"), "one.mp3", "Yellow", "Abba", "First", false);
        File report = new File(storage.newFolder("SublimeDownloads"), "report.pdf");
        assertTrue(report.createNewFile());
        WMMApp app = (WMMApp) RuntimeEnvironment.getApplication();
        app.addTransfer(transfer("a", "report.pdf", TransferEntity.STATUS_RECEIVED, 1000, report.getPath()));

        ActivityController<ControlPanelActivity> panel = Robolectric.buildActivity(ControlPanelActivity.class).setup();
        host.run(3000);
        ((ListView) panel.get().findViewById(R.id.shareTabListView)).performItemClick(null, 0, 0);
        ((SongListFragement) panel.get().getSupportFragmentManager().getFragments().get(0)).requestSongListViewPopulation(app.getFileManager().getSong("one.mp3").getId(), 1000);
        // The panel is torn down right after the tap and the reload request, before host.run lets
        // either finish.
        panel.pause().stop().destroy();
        host.run(2500);
        // The selected file name is cleared even though the panel that would show it is gone.
        assertNull(app.getSelectedFilename());
        // A transfer broadcast arrives with no panel alive; the test passes as long as running the
        // queue afterwards throws nothing.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("SERVER_TRANSFER"));
        host.run(100);
    }
}
