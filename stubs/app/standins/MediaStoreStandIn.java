package standins;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for Android's media provider and media scanner (authority "media"), used under
 * Robolectric, whose own fake media provider refuses the _data column and has no album art.
 * Register it with Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").
 *
 * The audio table lives in an in-memory SQLite database and is filled by scanning the external
 * storage (Environment.getExternalStorageDirectory(), recursively; folders holding a .nomedia
 * file and hidden entries are skipped) for mp3, ogg, flac, wma, wav and m4a files whose tags are
 * read with jaudiotagger. Every audio or album-art request rescans first: only files whose size
 * or modification time changed are read again, new files are added and rows of files that are
 * gone are removed, so scan requests (MediaScannerConnection, ACTION_MEDIA_SCANNER_SCAN_FILE)
 * need nothing more. _id is stable per path, album_id per album name, artist_id per artist name.
 *
 * URIs: content://media/external/audio/media[/id] (query with the caller's projection,
 * selection, arguments and order), and
 * content://media/external/audio/albumart/album_id (openFile gives the embedded artwork of a song
 * of that album, cached under the cache dir; query answers the DocumentsContract.Document columns
 * that DocumentFile reads, an empty cursor when there is no art; delete drops the cached art).
 */
public class MediaStoreStandIn extends ContentProvider {

    private static final String UNKNOWN = "<unknown>";
    private static final String[] EXTENSIONS = {"mp3", "ogg", "flac", "wma", "wav", "m4a"};
    private static final String[] MIME_TYPES = {"audio/mpeg", "audio/ogg", "audio/flac",
            "audio/x-ms-wma", "audio/x-wav", "audio/mp4"};
    private static final String[] ART_COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_FLAGS, Document.COLUMN_LAST_MODIFIED};

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int ALBUM_ART_ID = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "*/audio/albumart/#", ALBUM_ART_ID);
    }

    /** Held so the level set on jaudiotagger's logger is not lost when the logger is collected. */
    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");

    private SQLiteDatabase db;
    private final Set<Long> albumsWithoutArt = new HashSet<>();

    @Override
    public boolean onCreate() {
        TAGGER_LOG.setLevel(Level.OFF);
        TagOptionSingleton.getInstance().setAndroid(true);

        db = SQLiteDatabase.create(null);
        // paths, albums and artists only hand out ids: their rows are never removed, so an id
        // stays the same for a path or name that comes back.
        for (String table : new String[]{"paths", "albums", "artists"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE NOT NULL)");
        }
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE NOT NULL, title TEXT,"
                + " artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, _display_name TEXT,"
                + " duration INTEGER, date_modified INTEGER, is_music INTEGER, _size INTEGER,"
                + " mime_type TEXT, mtime_ms INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == ALBUM_ART_ID) {
            return albumArtCursor(ContentUris.parseId(uri), projection);
        }
        if (match == AUDIO_ID) {
            selection = (selection == null || selection.isEmpty() ? "" : "(" + selection + ") AND ") + "_id = ?";
            String[] args = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
            args[args.length - 1] = String.valueOf(ContentUris.parseId(uri));
            selectionArgs = args;
        } else if (match != AUDIO) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        rescan();
        Cursor cursor = db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
        cursor.getCount(); // fills the cursor now, before a later rescan changes the table
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case AUDIO:
                return "vnd.android.cursor.dir/audio";
            case AUDIO_ID:
                return "vnd.android.cursor.item/audio";
            case ALBUM_ART_ID:
                rescan();
                File art = albumArt(ContentUris.parseId(uri));
                return art == null ? null : imageMimeType(art);
            default:
                return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != ALBUM_ART_ID) {
            throw new FileNotFoundException("Only album art can be opened: " + uri);
        }
        rescan();
        File art = albumArt(ContentUris.parseId(uri));
        if (art == null) {
            throw new FileNotFoundException("No album art for " + uri);
        }
        return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Deleting an album-art URI drops its cached artwork: the next request extracts it again. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != ALBUM_ART_ID) {
            throw new UnsupportedOperationException("Only album art can be deleted: " + uri);
        }
        return forgetAlbumArt(ContentUris.parseId(uri)) ? 1 : 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The media library is filled by scanning the storage");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The media library is filled by scanning the storage");
    }

    /** Brings the audio table in line with the music files of the external storage. */
    private synchronized void rescan() {
        Map<String, long[]> known = new HashMap<>();
        try (Cursor cursor = db.query("audio", new String[]{"_data", "_size", "mtime_ms", "album_id"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                known.put(cursor.getString(0), new long[]{cursor.getLong(1), cursor.getLong(2), cursor.getLong(3)});
            }
        }

        List<File> files = new ArrayList<>();
        File root = Environment.getExternalStorageDirectory();
        if (root != null) {
            collectMusicFiles(root, files, new HashSet<String>());
        }

        db.beginTransaction();
        try {
            for (File file : files) {
                long[] old = known.remove(file.getAbsolutePath());
                if (old == null || old[0] != file.length() || old[1] != file.lastModified()) {
                    if (old != null) {
                        forgetAlbumArt(old[2]);
                    }
                    forgetAlbumArt(index(file));
                }
            }
            for (Map.Entry<String, long[]> gone : known.entrySet()) {
                db.delete("audio", "_data = ?", new String[]{gone.getKey()});
                forgetAlbumArt(gone.getValue()[2]);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void collectMusicFiles(File dir, List<File> out, Set<String> visited) {
        File[] children = dir.listFiles();
        try {
            if (children == null || !visited.add(dir.getCanonicalPath()) || new File(dir, ".nomedia").exists()) {
                return;
            }
        } catch (IOException e) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collectMusicFiles(child, out, visited);
            } else if (extensionIndex(child.getName()) >= 0) {
                out.add(child);
            }
        }
    }

    private static int extensionIndex(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? -1 : Arrays.asList(EXTENSIONS).indexOf(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /** Reads the tags of a file into its row; returns the file's album id. */
    private long index(File file) {
        String name = file.getName();
        String title = name.substring(0, name.lastIndexOf('.'));
        String artist = UNKNOWN;
        String album = UNKNOWN;
        long duration = 0;
        try {
            AudioFile audio = AudioFileIO.read(file);
            Tag tag = audio.getTag();
            if (tag != null) {
                title = orDefault(tag.getFirst(FieldKey.TITLE), title);
                artist = orDefault(tag.getFirst(FieldKey.ARTIST), UNKNOWN);
                album = orDefault(tag.getFirst(FieldKey.ALBUM), UNKNOWN);
            }
            if (audio.getAudioHeader() != null) {
                duration = Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000);
            }
        } catch (Exception e) {
            // Unreadable or untagged: indexed under its file name with unknown artist and album
        }

        long albumId = idFor("albums", album);
        ContentValues values = new ContentValues();
        values.put("_id", idFor("paths", file.getAbsolutePath()));
        values.put("_data", file.getAbsolutePath());
        values.put("title", title);
        values.put("artist", artist);
        values.put("artist_id", idFor("artists", artist));
        values.put("album", album);
        values.put("album_id", albumId);
        values.put("_display_name", name);
        values.put("duration", duration);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("is_music", 1);
        values.put("_size", file.length());
        values.put("mime_type", MIME_TYPES[extensionIndex(name)]);
        values.put("mtime_ms", file.lastModified());
        db.insertWithOnConflict("audio", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return albumId;
    }

    private static String orDefault(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    /** The id a path or name has in one of the id tables, handing out a new one the first time. */
    private long idFor(String table, String name) {
        try (Cursor cursor = db.query(table, new String[]{"_id"}, "name = ?", new String[]{name}, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        return db.insert(table, null, values);
    }

    private File albumArtFile(long albumId) {
        return new File(new File(getContext().getCacheDir(), "media-albumart"), String.valueOf(albumId));
    }

    private synchronized boolean forgetAlbumArt(long albumId) {
        albumsWithoutArt.remove(albumId);
        return albumArtFile(albumId).delete();
    }

    /** The cached artwork of an album, extracted from the first of its songs that has one; null if none has. */
    private synchronized File albumArt(long albumId) {
        File art = albumArtFile(albumId);
        if (art.exists() || albumsWithoutArt.contains(albumId)) {
            return art.exists() ? art : null;
        }
        try (Cursor cursor = db.query("audio", new String[]{"_data"}, "album_id = ?",
                new String[]{String.valueOf(albumId)}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                byte[] data = embeddedArtwork(new File(cursor.getString(0)));
                if (data != null && data.length > 0) {
                    art.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(art)) {
                        out.write(data);
                    }
                    return art;
                }
            }
        } catch (IOException e) {
            art.delete();
            return null;
        }
        albumsWithoutArt.add(albumId);
        return null;
    }

    private static byte[] embeddedArtwork(File song) {
        try {
            Tag tag = AudioFileIO.read(song).getTag();
            Artwork artwork = tag == null ? null : tag.getFirstArtwork();
            return artwork == null ? null : artwork.getBinaryData();
        } catch (Exception e) {
            return null;
        }
    }

    /** PNG or JPEG, told apart by the first bytes of the image. */
    private static String imageMimeType(File image) {
        byte[] head = new byte[2];
        try (InputStream in = new FileInputStream(image)) {
            in.read(head);
        } catch (IOException e) {
            // unreadable: reported as JPEG, the usual format of embedded artwork
        }
        return head[0] == (byte) 0x89 && head[1] == 'P' ? "image/png" : "image/jpeg";
    }

    /** One row describing the album's artwork as a document (the columns DocumentFile reads), or none. */
    private Cursor albumArtCursor(long albumId, String[] projection) {
        String[] columns = projection == null ? ART_COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        rescan();
        File art = albumArt(albumId);
        if (art == null) {
            return cursor;
        }
        String mimeType = imageMimeType(art);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            switch (columns[i]) {
                case Document.COLUMN_DOCUMENT_ID:
                    row[i] = "albumart:" + albumId;
                    break;
                case Document.COLUMN_DISPLAY_NAME:
                    row[i] = albumId + (mimeType.equals("image/png") ? ".png" : ".jpg");
                    break;
                case Document.COLUMN_SIZE:
                    row[i] = art.length();
                    break;
                case Document.COLUMN_MIME_TYPE:
                    row[i] = mimeType;
                    break;
                case Document.COLUMN_FLAGS:
                    row[i] = Document.FLAG_SUPPORTS_DELETE;
                    break;
                case Document.COLUMN_LAST_MODIFIED:
                    row[i] = art.lastModified();
                    break;
                default:
                    row[i] = null;
            }
        }
        cursor.addRow(row);
        return cursor;
    }
}
