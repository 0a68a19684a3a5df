/*
 * Robolectric tests that drive the file browser page of ControlPanelActivity the way a user would.
 * Each test first calls open, which builds a fresh AppHost on a temporary storage folder, writes
 * the given files, starts the activity and waits until both lists are loaded. The helpers then
 * read rows straight from the list's adapter, and find turns a name into its current position
 * through names(). Actions from the file action dialog go through choose, which lets the host run
 * before and after the click so that the dialog and the action's effects get processed.
 */
package com.talnotor.sublimemusicmanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotor.sublimemusicmanager.activities.ControlPanelActivity;
import com.talnotor.sublimemusicmanager.activities.ShareFilesActivity;
import com.talnotor.sublimemusicmanager.file_actions.FileAction;
import com.talnotor.sublimemusicmanager.fragments.FileListFragement;
import com.talnotor.sublimemusicmanager.model.MediaEntity;
import com.talnotor.sublimemusicmanager.model.Uploadable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private AppHost host;
    private ControlPanelActivity activity;
    private ListView list;

    private void open(int port, String... files) throws Exception {
        host = new AppHost(storage.getRoot(), port);
        host.grantStorage();
        // Each file is stamped one minute later than the one before, so date order follows
        // argument order; notes.txt is the newest file in the first test.
        long time = 1500000000000L;
        for (String name : files) {
            File file = new File(storage.getRoot(), name);
            file.getParentFile().mkdirs();
            // File size is the name length times 300 bytes. For example, "notes.txt" has 9 chars
            // and gets 2700 bytes, shown as "2.6 KB" (2700 / 1024 ≈ 2.64), and "big.bin.data" gets
            // 3600 bytes, the largest.
            Files.write(file.toPath(), new byte[name.length() * 300]);
            file.setLastModified(time += 60000);
        }
        activity = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.controlPanelPager)).setCurrentItem(1);
        host.settle(activity);
        list = activity.findViewById(R.id.fileListView);
    }

    /**
     * A null convertView makes the adapter build a new view each call, so the view shows the
     * adapter's state at call time and is not updated later.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private int icon(int position) {
        // Returns the drawable resource the cover view's image was created from, as recorded by
        // the Robolectric shadow.
        return shadowOf(((ImageView) row(position).findViewById(R.id.coverImageView)).getDrawable()).getCreatedFromResId();
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(((MediaEntity) list.getAdapter().getItem(i)).getName()).append(' ');
        }
        return names.toString().trim();
    }

    private int find(String name) {
        // Returns -1 when the name is not listed, which the deletion test relies on.
        return java.util.Arrays.asList(names().split(" ")).indexOf(name);
    }

    private void tap(String name) {
        list.performItemClick(row(find(name)), find(name), 0);
    }

    /**
     * Returns the first FileListFragement the activity's fragment manager holds, or null if there
     * is none.
     */
    private FileListFragement files() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FileListFragement) {
                return (FileListFragement) fragment;
            }
        }
        return null;
    }

    /** Picks an action in the file action dialog by its name. */
    private void choose(int action) throws Exception {
        // The first run lets the tagged dialog fragment be shown. Every entry whose name equals
        // the given string resource is clicked, and the second run lets the chosen action take
        // effect.
        host.run(100);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("file_action_select_dialog");
        ListView actions = dialog.getDialog().findViewById(R.id.actionListView);
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            if (((FileAction) actions.getAdapter().getItem(i)).getName().equals(activity.getString(action))) {
                actions.performItemClick(null, i, i);
            }
        }
        host.run(100);
    }

    /** Folders and files with size, date, icon; sort, search, open a folder, up, open a file. */
    @Test
    public void filesAreListedSortedSearchedAndOpened() throws Exception {
        open(18400, "Alpha/inner.txt", "big.bin.data", "notes.txt");
        // Android, SublimeDownloads and SublimeMusic are not written by open, but the expected
        // listing has them next to Alpha, with folders ahead of files in name order.
        assertEquals("Alpha Android SublimeDownloads SublimeMusic big.bin.data notes.txt", names());
        int notes = find("notes.txt");
        assertEquals("2.6 KB", text(notes, R.id.secondLine));
        assertFalse(text(notes, R.id.thirdLine).isEmpty());
        assertEquals(R.drawable.ic_file_vector, icon(notes));
        // Row 0 is the folder Alpha, which has no size line and shows the folder icon.
        assertEquals("", text(0, R.id.secondLine));
        assertEquals(R.drawable.ic_folder, icon(0));
        assertEquals("Internal/", ((TextView) activity.findViewById(R.id.fileListPathTextView)).getText().toString());
        assertFalse(((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_file_switch_storage).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_file_sort_date);
        host.settle(activity);
        assertTrue(names(), names().endsWith("notes.txt big.bin.data"));
        shadowOf(activity).clickMenuItem(R.id.action_file_sort_size);
        host.settle(activity);
        assertTrue(names(), names().startsWith("big.bin.data notes.txt Alpha"));
        shadowOf(activity).clickMenuItem(R.id.action_file_sort_name);
        host.settle(activity);
        assertTrue(names(), names().startsWith("Alpha"));

        // "NOTE" matching notes.txt shows that the search ignores case; the empty query then
        // restores the full listing before the folder is tapped.
        files().updateFileListViewForQuery("NOTE");
        assertEquals("notes.txt", names());
        files().updateFileListViewForQuery("");

        tap("Alpha");
        host.settle(activity);
        assertEquals("inner.txt", names());
        assertEquals("Internal/Alpha/", ((TextView) activity.findViewById(R.id.fileListPathTextView)).getText().toString());
        activity.findViewById(R.id.upButton).performClick();
        host.settle(activity);
        // The count is 6 because the root again shows its four folders and two files.
        assertEquals(6, list.getAdapter().getCount());

        tap("notes.txt");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.talnotor.sublimemusicmanager.provider", view.getData().getAuthority());
        assertEquals("text/plain", view.getType());
    }

    /** Select files and send them; delete with confirmation (cancel keeps, confirm removes). */
    @Test
    public void filesAreSelectedSentAndDeleted() throws Exception {
        open(18401, "a.txt", "b.txt", "c.txt", "d.mp3");
        // The mp3's row is handed back as convertView for c.txt while its cover is still loading.
        // After 300 ms the reused view must still show the file icon.
        View reused = row(find("d.mp3")); // its cover loads in the background
        list.getAdapter().getView(find("c.txt"), reused, list);
        host.run(300);
        assertEquals(R.drawable.ic_file_vector, shadowOf(((ImageView) reused.findViewById(R.id.coverImageView)).getDrawable()).getCreatedFromResId());

        shadowOf(activity).clickMenuItem(R.id.action_file_select);
        tap("a.txt");
        tap("b.txt");
        // a's row is reused for c while a is selected, yet only a.txt and b.txt, in that order,
        // must reach the current uploads.
        list.getAdapter().getView(find("c.txt"), row(find("a.txt")), list); // a's row reused for c
        activity.findViewById(R.id.fileSelectBtn).performClick();
        choose(R.string.send_file);
        assertEquals(ShareFilesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        StringBuilder sent = new StringBuilder();
        for (Uploadable upload : ((WMMApp) activity.getApplication()).getCurrentUploads()) {
            sent.append(upload.getName()).append(' ');
        }
        assertEquals("a.txt b.txt ", sent.toString());

        File c = new File(storage.getRoot(), "c.txt");
        // A long click opens the action dialog. Deleting and then pressing the negative button
        // must leave c.txt on disk.
        list.getOnItemLongClickListener().onItemLongClick(list, row(find("c.txt")), find("c.txt"), 0);
        choose(R.string.delete_file);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(300);
        assertTrue(c.exists());

        // The row's openMenu button opens the same dialog. This time the positive button deletes
        // the file, shows the deleted toast and drops the entry after settling.
        row(find("c.txt")).findViewById(R.id.openMenu).performClick();
        choose(R.string.delete_file);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);
        host.settle(activity);
        assertFalse(c.exists());
        assertEquals(-1, find("c.txt"));
        assertEquals(activity.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
    }
}
