/*
 * Drives ControlPanelActivity's song list under Robolectric to check the per-song action dialog,
 * sending several selected songs and automatic tagging, and also checks the MusicEntityComparator
 * orders and ITunesParser's keyword and artwork-URL helpers. Each UI test builds an AppHost over a
 * TemporaryFolder root, grants storage and writes tagged songs into its Music folder before
 * calling open, so the list is built from files already on disk. The helpers list, title,
 * longPress and pick all read the activity field, so open must run first. pick also expects the
 * action dialog to have been raised already. The tagging tests point the app at a local search
 * service through SongEditTest.search and stop it in finally, so a failed assertion does not leave
 * its port bound.
 */
package com.talnotor.sublimemusicmanager;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotor.sublimemusicmanager.activities.ControlPanelActivity;
import com.talnotor.sublimemusicmanager.activities.ShareFilesActivity;
import com.talnotor.sublimemusicmanager.activities.SongEditActivity;
import com.talnotor.sublimemusicmanager.comparators.MusicEntityComparator;
import com.talnotor.sublimemusicmanager.fragments.SongListFragement;
import com.talnotor.sublimemusicmanager.model.MusicEntity;
import com.talnotor.sublimemusicmanager.model.Uploadable;
import com.talnotor.sublimemusicmanager.song_actions.SongAction;
import com.talnotor.sublimemusicmanager.song_parsing.ITunesParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standins.SearchServiceStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongActionsTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * Assigned only by open; every row helper reads it.
     */
    private ControlPanelActivity activity;
    /**
     * Each test assigns its own host before open, and pick and open step it so that posted work
     * can complete.
     */
    private AppHost host;

    private ListView list() {
        // Looked up anew on each call from the current activity instead of being kept.
        return activity.findViewById(R.id.song_list_view);
    }

    private String title(int position) {
        // The position is an adapter position, so after a re-sort or a retag this returns
        // whichever song now sits there.
        return ((MusicEntity) list().getAdapter().getItem(position)).getTitle();
    }

    private void longPress(int position) {
        // Calls the listener directly instead of simulating a touch, with a null view and the
        // position reused as the row id.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, position, position);
    }

    /** Picks the action of that code in the action dialog; returns how many actions it offered. */
    private int pick(int code) throws Exception {
        // Runs the host first so that the dialog fragment has been committed before it is looked
        // up by tag.
        host.run(100);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("song_action_select_dialog");
        ListView actions = dialog.getDialog().findViewById(R.id.actionListView);
        // Clicks every entry whose code matches rather than stopping at the first. If no entry
        // matches, nothing is clicked and the count is still returned.
        for (int i = 0; i < actions.getCount(); i++) {
            if (((SongAction) actions.getItemAtPosition(i)).getActionCode() == code) {
                actions.performItemClick(null, i, i);
            }
        }
        // Lets the chosen action start its work, such as launching an activity, before the caller
        // inspects the result.
        host.run(100);
        return actions.getCount();
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        host.settle(activity);
    }

    /** Long press plays, the row's button edits, several selected songs are sent. */
    @Test
    public void songActionsPlayEditAndSend() throws Exception {
        host = new AppHost(storage.getRoot(), 18360);
        host.grantStorage();
        File music = new File(storage.getRoot(), "Music");
        AppHost.song(music, "one.mp3", "Blue", "Abba", "First", false);
        AppHost.song(music, "two.mp3", "Red", "Zed", "Second", false);
        open();
        ShadowActivity shadow = shadowOf(activity);

        longPress(0);
        // A long press on row 0 offers five actions, and the play action must fire an ACTION_VIEW
        // intent that carries a data Uri.
        assertEquals(5, pick(SongListFragement.ACTION_PLAY_SONG));
        Intent play = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertNotNull(play.getData());

        // Builds row 1's view and clicks its openMenu button, which raises the same dialog for
        // that song. Edit must start SongEditActivity for a result with request code 20 and that
        // row's id as SONG_ID.
        list().getAdapter().getView(1, null, list()).findViewById(R.id.openMenu).performClick();
        pick(SongListFragement.ACTION_EDIT_TAGS);
        ShadowActivity.IntentForResult edit = shadow.getNextStartedActivityForResult();
        assertEquals(20, edit.requestCode);
        assertEquals(SongEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(((MusicEntity) list().getAdapter().getItem(1)).getId(), edit.intent.getIntExtra("SONG_ID", -1));

        // Selection mode from the menu. Rows 0 and 1 are clicked, and between the clicks a
        // recycled view is rebound, yet both songs must still count as selected at the end.
        shadow.clickMenuItem(R.id.action_song_select);
        list().performItemClick(null, 0, 0);
        list().getAdapter().getView(1, list().getAdapter().getView(0, null, list()), list()); // 0's row reused for 1
        list().performItemClick(null, 1, 1);
        activity.findViewById(R.id.songSelectBtn).performClick();
        // With several songs selected, the dialog offers only two actions. Send opens
        // ShareFilesActivity and fills WMMApp's current uploads with both file names in list
        // order.
        assertEquals(2, pick(SongListFragement.ACTION_SEND_SONG));
        assertEquals(ShareFilesActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        List<String> sent = new ArrayList<>();
        for (Uploadable upload : ((WMMApp) activity.getApplication()).getCurrentUploads()) {
            sent.add(upload.getName());
        }
        assertEquals(Arrays.asList("one.mp3", "two.mp3"), sent);
    }

    /** Songs tagged from the menu and by long press get the best match; one without stays. */
    @Test
    public void automaticTagging() throws Exception {
        host = new AppHost(storage.getRoot(), 18361);
        host.grantStorage();
        File music = new File(storage.getRoot(), "Music");
        // The list sorts these by title as blue, nothing, yellow (live), at positions 0, 1 and 2.
        // Blue/zed should match "Blue Sky" and yellow (live)/abba should match "Yellow", while
        // nothing/nobody matches no catalogue line.
        File blue = AppHost.song(music, "b.mp3", "blue", "zed", "x", false);
        File none = AppHost.song(music, "n.mp3", "nothing", "nobody", "x", true);
        File yellow = AppHost.song(music, "y.mp3", "yellow (live)", "abba", "x", false);
        // Captured before tagging, so that the file with no match can be shown to be left
        // byte-for-byte in its tags.
        Object[] untouched = SongEditTest.tags(none);
        // The covers are numbered in order, so gold.png holds the 0xFF101010 image and sky.png
        // holds the 0xFF202020 image asserted below.
        SearchServiceStandIn standIn = SongEditTest.search(storage.newFolder(), 18362,
                "Yellow\tABBA\tGold\tgold.png\nBlue Sky\tZed\tSky\tsky.png\n", "gold.png", "sky.png");
        try {
            open();
            // Autotag mode: pick rows 0 and 1, confirm with the select button, then give the
            // tagging time to finish.
            shadowOf(activity).clickMenuItem(R.id.action_song_autotag);
            list().performItemClick(null, 0, 0);
            list().performItemClick(null, 1, 1);
            activity.findViewById(R.id.songSelectBtn).performClick();
            host.run(3000);
            assertArrayEquals(new Object[]{"Blue Sky", "Zed", "Sky", AppHost.image(0xFF202020)}, SongEditTest.tags(blue));
            assertArrayEquals(untouched, SongEditTest.tags(none));
            // "Blue Sky" still sorts first, so row 0 shows the new title after the list refreshes.
            assertEquals("Blue Sky", title(0));

            longPress(2);
            pick(SongListFragement.ACTION_AUTOMATIC_TAG);
            host.run(3000);
            assertArrayEquals(new Object[]{"Yellow", "ABBA", "Gold", AppHost.image(0xFF101010)}, SongEditTest.tags(yellow));
            assertEquals("Yellow", title(2));
        } finally {
            standIn.stop();
        }
    }

    /** After tagging, the list is back at the song it showed at its top. */
    @Test
    public void taggingKeepsTheListPlace() throws Exception {
        host = new AppHost(storage.getRoot(), 18363);
        host.grantStorage();
        FileManager files = ((WMMApp) RuntimeEnvironment.getApplication()).getFileManager();
        // Creating 20.mp3 with title t20 down to 1.mp3 with title t01 produces 20 songs. Sorted by
        // title, position 3 is t04.
        for (int i = 20; i > 0; i--) { // ids follow the scans, titles run the other way
            AppHost.song(new File(storage.getRoot(), "Music"), i + ".mp3", String.format("t%02d", i), "a", "b", false);
            files.getMusic();
        }
        // The catalogue is empty, so tagging finds no match. The test checks only that the first
        // visible row is t04 again afterwards.
        SearchServiceStandIn standIn = SongEditTest.search(storage.newFolder(), 18364, "");
        try {
            open();
            list().setSelection(3);
            host.run(300);
            assertEquals("t04", title(list().getFirstVisiblePosition()));
            longPress(3);
            pick(SongListFragement.ACTION_AUTOMATIC_TAG);
            host.run(3000);
            assertEquals("t04", title(list().getFirstVisiblePosition()));
        } finally {
            standIn.stop();
        }
    }

    private static MusicEntity song(String title, String artist) {
        MusicEntity song = new MusicEntity();
        song.setTitle(title);
        song.setArtist(artist);
        return song;
    }

    /** Songs sort case-insensitively by title (also for an unknown order) or by artist. */
    @Test
    public void songOrders() {
        // By title, ignoring case, the order is alpha, Beta, gamma, which is a, b, c. By artist it
        // is abba, Mike, Zed, which is b, c, a. Code 7 is neither constant and falls back to title
        // order.
        MusicEntity a = song("alpha", "Zed"), b = song("Beta", "abba"), c = song("gamma", "Mike");
        List<MusicEntity> songs = Arrays.asList(c, b, a);
        Collections.sort(songs, new MusicEntityComparator(MusicEntityComparator.SORT_BY_TITLE));
        assertEquals(Arrays.asList(a, b, c), songs);
        Collections.sort(songs, new MusicEntityComparator(MusicEntityComparator.SORT_BY_AUTHOR));
        assertEquals(Arrays.asList(b, c, a), songs);
        Collections.sort(songs, new MusicEntityComparator(7));
        assertEquals(Arrays.asList(a, b, c), songs);
    }

    /** Search words drop the extension, track number, brackets, "feat" and repeats; art URLs go to 600x600. */
    @Test
    public void searchWordsAndArtworkSize() {
        ITunesParser parser = new ITunesParser(RuntimeEnvironment.getApplication());
        // The title "03 - Yellow Submarine (Live) [HD].MP3" reduces to yellow and submarine. "ABBA
        // feat. Zed & abba" reduces to abba and zed, lowercased, with the second abba dropped as a
        // repeat.
        assertArrayEquals(new String[]{"yellow", "submarine", "abba", "zed"},
                parser.getKeywordsForTitleAndAuthor("03 - Yellow Submarine (Live) [HD].MP3", "ABBA feat. Zed & abba"));
        // Only the final 100x100bb file name becomes 600x600bb; the 100x100 folder earlier in the
        // path is left as it was.
        assertEquals("http://h/100x100/600x600bb.jpg", ITunesParser.getHighQualityUrlFromLowRes("http://h/100x100/100x100bb.jpg"));
    }
}
