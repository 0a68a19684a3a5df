/*
 * Exercises SongEditActivity and FileManager's tag saving against real files, reading them back
 * with jaudiotagger. It covers manual edits, the unsaved-changes prompt, unsupported formats,
 * online tag search, gallery covers and the extension checks. The static helpers tags and search
 * are also used by SongActionsTest. tags reads title, artist, album and artwork bytes from disk.
 * search writes cover PNGs and a tab-separated catalogue, starts a SearchServiceStandIn, and
 * stores its URL under the search_service_url preference so that the app queries it. Each test
 * creates its AppHost and songs before open, which resolves the song's id through FileManager by
 * file name.
 */
package com.talnotor.sublimemusicmanager;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotor.sublimemusicmanager.activities.SongEditActivity;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import standins.SearchServiceStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongEditTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /** The file's title, artist and album, then its artwork bytes when it has one. */
    static Object[] tags(File file) throws Exception {
        // Parses the file again on every call, so assertions see what was actually written to disk
        // and not what the activity's fields show.
        Tag tag = AudioFileIO.read(file).getTag();
        // The fourth element is null when the tag has no artwork, which is what a song written
        // with false then saved without a cover yields.
        return new Object[]{tag.getFirst(FieldKey.TITLE), tag.getFirst(FieldKey.ARTIST),
                tag.getFirst(FieldKey.ALBUM), tag.getFirstArtwork() == null ? null : tag.getFirstArtwork().getBinaryData()};
    }

    /** Starts the search stand-in with these catalogue lines; the covers named are written as PNGs of 0xFF101010, 0xFF202020, ... */
    static SearchServiceStandIn search(File dir, int port, String lines, String... covers) throws Exception {
        for (int i = 0; i < covers.length; i++) {
            // Cover i is filled with 0xFF000000 + 0x101010 * (i + 1): the first is 0xFF101010, the
            // second 0xFF202020, and so on.
            Files.write(new File(dir, covers[i]).toPath(), AppHost.image(0xFF000000 + 0x101010 * (i + 1)));
        }
        File catalogue = new File(dir, "catalogue.tsv");
        // Each line holds title, artist, album and cover file name separated by tabs. The tests
        // leave the cover field empty for a result that has no artwork.
        Files.write(catalogue.toPath(), lines.getBytes("UTF-8"));
        SearchServiceStandIn standIn = new SearchServiceStandIn(port, catalogue);
        standIn.start();
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the URL is stored before any activity opened afterwards
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.search_service_url), standIn.getSearchUrl()).commit();
        return standIn;
    }

    private SongEditActivity open(String name) {
        // The id is narrowed to int because the activity receives it as an int extra named
        // SONG_ID.
        int id = (int) ((WMMApp) RuntimeEnvironment.getApplication()).getFileManager().getSong(name).getId();
        return Robolectric.buildActivity(SongEditActivity.class, new Intent().putExtra("SONG_ID", id)).setup().get();
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private File music() {
        return new File(storage.getRoot(), "Music");
    }

    /** The edited title, artist and album are saved into the file and MODIFIED goes back; a failed write is no save. */
    @Test
    public void editedTagsAreSaved() throws Exception {
        AppHost host = new AppHost(storage.getRoot(), 18350);
        host.grantStorage();
        File song = AppHost.song(music(), "one.mp3", "Yellow", "Abba", "First", false);
        SongEditActivity activity = open("one.mp3");
        assertEquals("Abba", ((TextView) activity.findViewById(R.id.songArtistEditText)).getText().toString());
        type(activity, R.id.songTitleEditText, "Green");
        type(activity, R.id.songArtistEditText, "Bono");
        type(activity, R.id.songAlbumEditText, "Third");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // The save finishes asynchronously, so the host runs before the file is read back.
        host.run(2500);
        assertArrayEquals(new Object[]{"Green", "Bono", "Third", null}, tags(song));
        assertEquals(activity.getString(R.string.song_saved), ShadowToast.getTextOfLatestToast());

        // Backing out after a successful save must finish at once, without a prompt, and report
        // MODIFIED as true.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("MODIFIED", false));

        // From here on, writes through the content resolver for this file's Uri throw.
        // saveMusicTagInfo must then return false.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.fromFile(song), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });
        assertFalse(((WMMApp) activity.getApplication()).getFileManager().saveMusicTagInfo(song.getPath(), "Red", "Bono", "Third", null, 0));
    }

    /** What counts as a change, the prompt's Discard and Save, MODIFIED; an unknown song closes. */
    @Test
    public void changedAndModifiedFlags() throws Exception {
        AppHost host = new AppHost(storage.getRoot(), 18351);
        host.grantStorage();
        File song = AppHost.song(music(), "one.mp3", "Yellow", "Abba", "First", false);

        SongEditActivity untouched = open("one.mp3");
        // With nothing changed, back finishes immediately and MODIFIED is false. The default of
        // true passed to getBooleanExtra makes a missing extra fail the check.
        untouched.onBackPressed();
        assertTrue(untouched.isFinishing());
        assertFalse(shadowOf(untouched).getResultIntent().getBooleanExtra("MODIFIED", true));

        SongEditActivity discarded = open("one.mp3");
        type(discarded, R.id.songTitleEditText, "Green");
        // A changed title makes back show a prompt instead of finishing. Its negative button
        // discards the change, so the activity closes with MODIFIED false and the file still says
        // Yellow.
        discarded.onBackPressed();
        assertFalse(discarded.isFinishing());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(100);
        assertTrue(discarded.isFinishing());
        assertFalse(shadowOf(discarded).getResultIntent().getBooleanExtra("MODIFIED", true));
        assertEquals("Yellow", tags(song)[0]);

        SongEditActivity saved = open("one.mp3");
        type(saved, R.id.songTitleEditText, "Green");
        // The home menu item raises the same prompt. Its positive button saves, then finishes with
        // MODIFIED true.
        shadowOf(saved).clickMenuItem(android.R.id.home);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(2500);
        assertTrue(saved.isFinishing());
        assertTrue(shadowOf(saved).getResultIntent().getBooleanExtra("MODIFIED", false));
        assertEquals("Green", tags(song)[0]);

        // No song has id 999 here, so the activity finishes straight away with the
        // error_opening_file toast.
        Activity missing = Robolectric.buildActivity(SongEditActivity.class, new Intent().putExtra("SONG_ID", 999)).setup().get();
        assertTrue(missing.isFinishing());
        assertEquals(missing.getString(R.string.error_opening_file), ShadowToast.getTextOfLatestToast());
    }

    /** A song of a format that cannot be tagged gets the format-not-supported dialog and is never saved. */
    @Test
    public void unsupportedFormatIsRefused() throws Exception {
        AppHost host = new AppHost(storage.getRoot(), 18352);
        host.grantStorage();
        music().mkdirs();
        File wav = new File(music(), "sound.wav");
        // Four bytes that form no playable WAV. The length check below proves that nothing was
        // written back.
        Files.write(wav.toPath(), new byte[]{'R', 'I', 'F', 'F'});
        SongEditActivity activity = open("sound.wav");
        String refused = activity.getString(R.string.format_not_supported);
        assertEquals(refused, refusedText(dialog()));
        dialog().dismiss();

        type(activity, R.id.songTitleEditText, "Loud");
        // Saving a file of an unsupported format shows the refusal dialog again instead of
        // writing.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertTrue(dialog().isShowing());
        assertEquals(refused, refusedText(dialog()));
        host.run(300);
        assertEquals(4, wav.length());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static String refusedText(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** An online search lists the stand-in's matches; the picked one's tags and cover are saved; a missing cover saves nothing. */
    @Test
    public void searchedTagsAreSaved() throws Exception {
        AppHost host = new AppHost(storage.getRoot(), 18353);
        host.grantStorage();
        File song = AppHost.song(music(), "one.mp3", "yellow", "abba", "Old", false);
        SearchServiceStandIn standIn = search(storage.newFolder(), 18354,
                "Yellow\tABBA\tGold\tgold.png\nYellow Live\tABBA\tLive\tlive.png\nBlue\tABBA\tGold\t\n", "gold.png", "live.png");
        try {
            SongEditActivity activity = open("one.mp3");
            shadowOf(activity).clickMenuItem(R.id.action_search_tags);
            host.run(1500);
            DialogFragment results = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("music_results_select_dialog");
            ListView list = results.getDialog().findViewById(R.id.actionListView);
            assertEquals(2, list.getAdapter().getCount());
            TextView second = list.getAdapter().getView(1, null, list).findViewById(R.id.secondLine);
            assertEquals("ABBA, Live", second.getText().toString());
            // Picking "Yellow Live" writes its tags and live.png, the second cover at 0xFF202020,
            // into the file, and also refills the title field.
            list.performItemClick(null, 1, 1);
            host.run(2500);
            assertArrayEquals(new Object[]{"Yellow Live", "ABBA", "Live", AppHost.image(0xFF202020)}, tags(song));
            assertEquals("Yellow Live", ((TextView) activity.findViewById(R.id.songTitleEditText)).getText().toString());

            // An art path for which no cover file exists. The save must return false and leave the
            // previous tags and cover in place.
            String missing = standIn.getSearchUrl().replace("search", "art/9/100x100bb.jpg");
            assertFalse(((WMMApp) activity.getApplication()).getFileManager().saveMusicTagInfoFromURL(song.getPath(), "Red", "Bono", "Third", missing, 0));
            assertArrayEquals(new Object[]{"Yellow Live", "ABBA", "Live", AppHost.image(0xFF202020)}, tags(song));
        } finally {
            standIn.stop();
        }
    }

    /** No match and an unreachable service are told; a result without artwork keeps the cover. */
    @Test
    public void searchWithoutMatchOrArtwork() throws Exception {
        AppHost host = new AppHost(storage.getRoot(), 18356);
        host.grantStorage();
        // This song is created with true. before[3] holds its existing artwork bytes, which must
        // survive a match whose cover field is empty.
        File song = AppHost.song(music(), "one.mp3", "blue", "abba", "Old", true);
        Object[] before = tags(song);
        SearchServiceStandIn standIn = search(storage.newFolder(), 18357, "Blue\tABBA\tGold\t\n");
        SongEditActivity activity = open("one.mp3");
        shadowOf(activity).clickMenuItem(R.id.action_search_tags);
        host.run(1500);
        DialogFragment results = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("music_results_select_dialog");
        ((ListView) results.getDialog().findViewById(R.id.actionListView)).performItemClick(null, 0, 0);
        host.run(2500);
        assertArrayEquals(new Object[]{"Blue", "ABBA", "Gold", before[3]}, tags(song));
        // With the service stopped, the next search must report the generic error toast.
        standIn.stop();

        type(activity, R.id.songArtistEditText, "nobody");
        shadowOf(activity).clickMenuItem(R.id.action_search_tags);
        host.run(1500);
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        // Started again on another port. search stores the new URL, and with the artist now
        // "nobody" the search finds nothing.
        standIn = search(storage.newFolder(), 18358, "Blue\tABBA\tGold\t\n");
        shadowOf(activity).clickMenuItem(R.id.action_search_tags);
        host.run(1500);
        assertEquals(activity.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());
        standIn.stop();
    }

    /** A cover picked from the gallery is saved into the file with the fields. */
    @Test
    public void galleryCoverIsSaved() throws Exception {
        AppHost host = new AppHost(storage.getRoot(), 18355);
        host.grantStorage();
        File song = AppHost.song(music(), "one.mp3", "Yellow", "Abba", "First", true);
        File png = storage.newFile("pick.png");
        Files.write(png.toPath(), AppHost.image(0xFF00FF00));
        SongEditActivity activity = open("one.mp3");
        activity.findViewById(R.id.songEditCoverImageView).performClick();
        // Clicking the cover must start an ACTION_PICK for a result. The result is then delivered
        // with the PNG's file Uri.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        host.run(2500);
        // The title, artist and album stay as they were, while the artwork becomes the picked
        // image's bytes.
        assertArrayEquals(new Object[]{"Yellow", "Abba", "First", AppHost.image(0xFF00FF00)}, tags(song));
    }

    /** isFileTaggable and isFileMusic by extension, case-sensitive. */
    @Test
    public void taggableAndMusicExtensions() {
        // The extension is taken after the last dot, so b.c.ogg counts as ogg.
        for (String name : new String[]{"a.mp3", "b.c.ogg", "d.flac", "e.wma"}) {
            assertTrue(name, FileManager.isFileTaggable(name) && FileManager.isFileMusic(name));
        }
        // wav counts as music but cannot be tagged.
        assertFalse(FileManager.isFileTaggable("f.wav"));
        assertTrue(FileManager.isFileMusic("f.wav"));
        // An upper-case MP3, m4a, or mp3 appearing anywhere other than the final extension counts
        // as neither.
        for (String name : new String[]{"g.MP3", "h.m4a", "mp3.txt", "i.mp3.jpg"}) {
            assertFalse(name, FileManager.isFileTaggable(name) || FileManager.isFileMusic(name));
        }
    }
}
