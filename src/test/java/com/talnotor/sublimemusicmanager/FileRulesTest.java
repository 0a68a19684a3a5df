package com.talnotor.sublimemusicmanager;

import android.app.Application;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import com.talnotor.sublimemusicmanager.comparators.MediaEntityComparator;
import com.talnotor.sublimemusicmanager.model.MediaEntity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    /**
     * The Robolectric application; pathConversions casts it to WMMApp to reach the shared
     * FileManager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static MediaEntity entity(String name, String type, long size, long modified) {
        // Only name, type, size and date matter for ordering, so the entity gets no file manager
        // and no document file.
        MediaEntity entity = new MediaEntity(null, name, type, size, null);
        entity.setLastModified(modified);
        return entity;
    }

    private static String sorted(int order, MediaEntity... entities) {
        // Copies into a new list so the shared array keeps its order between the three sorts,
        // because sorting the Arrays.asList view would reorder the array itself. The size case
        // expects the two size-0 folders in array order, Zdir before adir, and a name-sorted array
        // would reverse that if the comparator treats them as equal, since Collections.sort is
        // stable.
        List<MediaEntity> list = new ArrayList<>(Arrays.asList(entities));
        Collections.sort(list, new MediaEntityComparator(order));
        StringBuilder names = new StringBuilder();
        for (MediaEntity entity : list) {
            names.append(entity.getName()).append(' ');
        }
        // trim drops the space appended after the last name.
        return names.toString().trim();
    }

    /** By name folders first, case-insensitive; by date newest first, folders first; by size largest files first. */
    @Test
    public void mediaEntityOrders() {
        MediaEntity[] all = {entity("b.txt", "file", 30, 3000), entity("Zdir", "dir", 0, 1000),
                entity("a.txt", "file", 10, 1000), entity("adir", "dir", 0, 5000), entity("C.txt", "file", 20, 2000)};
        // Folders lead, and adir precedes Zdir, so case is ignored; the files then go a, b, C.
        assertEquals("adir Zdir a.txt b.txt C.txt", sorted(MediaEntityComparator.SORT_BY_NAME, all));
        // adir (5000) comes before Zdir (1000), then b.txt (3000), C.txt (2000) and a.txt (1000).
        assertEquals("adir Zdir b.txt C.txt a.txt", sorted(MediaEntityComparator.SORT_BY_LAST_MODIFIED, all));
        // Files go by size 30, 20, 10; the folders, both of size 0, follow.
        assertEquals("b.txt C.txt a.txt Zdir adir", sorted(MediaEntityComparator.SORT_BY_SIZE, all));
    }

    /** System paths, document files, internal:// paths and the shown path convert into each other. */
    @Test
    public void pathConversions() throws Exception {
        new AppHost(storage.getRoot(), 18430).grantStorage();
        FileManager files = ((WMMApp) app).getFileManager();
        // Every conversion below relies on this succeeding.
        assertTrue(files.initializeStorageAccess(app));
        String root = storage.getRoot().getPath();
        new File(root, "Music").mkdirs();
        new File(root, "Music/my song.mp3").createNewFile();

        assertEquals("internal://Music/my song.mp3", files.convertSystemURItoPath(root + "/Music/my song.mp3"));
        assertEquals(root + "/Music", files.convertDocumentFileToSystemPath(DocumentFile.fromFile(new File(root, "Music"))));
        assertEquals("Internal/Music/", files.convertPathToBeautifulPath(root + "/Music"));
        // A null document file converts to a path that displays as the bare Internal/ root.
        assertEquals("Internal/", files.convertPathToBeautifulPath(files.convertDocumentFileToSystemPath(null)));
        for (String path : new String[]{"internal://Music/my song.mp3", "/Music/my song.mp3"}) {
            assertEquals(root + "/Music/my song.mp3", files.convertDocumentFileToSystemPath(files.convertPathToFile(path)));
        }
        // A missing file and a missing folder both give null.
        assertNull(files.convertPathToFile("internal://Music/none.mp3"));
        assertNull(files.convertPathToFile("internal://None/none.mp3"));
        // Listing a folder that does not exist yields an empty list.
        assertEquals(0, files.getFilesFast(DocumentFile.fromFile(new File(root, "None"))).size());
    }

    /** Only the root of a removable volume is accepted as the SD card. */
    @Test
    public void sdCardUriValidation() {
        FileManager files = new FileManager(app);
        String tree = "content://com.android.externalstorage.documents/tree/";
        // "%3A" is the encoded colon; nothing after it means the root of that volume.
        assertEquals(FileManager.SD_VALIDATION_OK, files.isUriValidSD(Uri.parse(tree + "1234-5678%3A")));
        assertEquals(FileManager.SD_VALIDATION_NOT_ROOT, files.isUriValidSD(Uri.parse(tree + "1234-5678%3AMusic")));
        // The primary volume's root is rejected as not an SD card, but a primary subfolder reports
        // NOT_ROOT, so the root check decides first.
        assertEquals(FileManager.SD_VALIDATION_NOT_SD_CARD, files.isUriValidSD(Uri.parse(tree + "primary%3A")));
        assertEquals(FileManager.SD_VALIDATION_NOT_ROOT, files.isUriValidSD(Uri.parse(tree + "primary%3AMusic")));
    }

    /** File name parts, with several dots and without any. */
    @Test
    public void fileNameParts() {
        // Dots in the folder name are ignored; only the last dot of the name splits prefix from
        // extension.
        assertEquals("my.song.mp3", FileUtils.getFilenameFromPath("/a.b/my.song.mp3"));
        assertEquals("mp3", FileUtils.getExtensionFromFilename("my.song.mp3"));
        assertEquals("my.song", FileUtils.getPrefixFromFilename("my.song.mp3"));
        assertEquals("flac", FileUtils.getExtensionFromPath("/a.b/track.flac"));
        // A name without a dot has no prefix, yet its file name is the whole name.
        assertNull(FileUtils.getPrefixFromFilename("README"));
        assertEquals("README", FileUtils.getFilenameFromPath("/a.b/README"));
    }
}
