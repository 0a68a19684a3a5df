/*
 * Checks the song list that ControlPanelActivity builds from the storage root. Only the two music
 * files are listed and notes.txt is ignored. Rows show the title on firstLine and "artist, album"
 * on secondLine, the default order is by title, the artist sort comes from the menu, and
 * SongListFragement's query filters the rows. row builds a fresh row view through the adapter with
 * no view to reuse, so it reads the binding for that position directly.
 */
package com.talnotor.sublimemusicmanager;

import android.widget.ListView;
import android.widget.TextView;

import com.talnotor.sublimemusicmanager.activities.ControlPanelActivity;
import com.talnotor.sublimemusicmanager.fragments.SongListFragement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongListTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private String row(ListView list, int position, int line) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(line)).getText().toString();
    }

    /** The storage's songs are listed with their tags, sorted by title or artist, searched. */
    @Test
    public void songsAreListedSortedAndSearched() throws Exception {
        AppHost host = new AppHost(storage.getRoot(), 18232);
        host.grantStorage();
        File music = new File(storage.getRoot(), "Music");
        AppHost.song(music, "one.mp3", "Yellow", "Abba", "First", true);
        AppHost.song(music, "two.mp3", "Blue", "Zed", "Second", false);
        new FileWriter(new File(storage.getRoot(), "notes.txt")).append("not a song").close();

        ControlPanelActivity activity = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        host.settle(activity);
        ListView list = activity.findViewById(R.id.song_list_view);
        assertEquals(2, list.getAdapter().getCount());
        // By title, Blue sorts before Yellow.
        assertEquals("Blue", row(list, 0, R.id.firstLine));
        assertEquals("Zed, Second", row(list, 0, R.id.secondLine));

        shadowOf(activity).clickMenuItem(R.id.action_song_sort_artist);
        // After the sort by artist, Abba comes before Zed, so Yellow moves to the top once the
        // host settles.
        host.settle(activity);
        assertEquals("Yellow", row(list, 0, R.id.firstLine));

        // The first fragment in the manager is taken to be the song list.
        SongListFragement songs = (SongListFragement) activity.getSupportFragmentManager().getFragments().get(0);
        // "zed" matches only Blue's artist, so a single row remains.
        songs.updateSongListViewForQuery("zed");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Blue", row(list, 0, R.id.firstLine));
    }
}
