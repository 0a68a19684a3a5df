package com.talnotor.sublimemusicmanager;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.talnotor.sublimemusicmanager.activities.ControlPanelActivity;
import com.talnotor.sublimemusicmanager.activities.SDCardActivationActivity;
import com.talnotor.sublimemusicmanager.model.MediaEntity;
import com.talnotor.sublimemusicmanager.model.MusicEntity;
import com.talnotor.sublimemusicmanager.song_parsing.ITunesParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileManager {
    private Context context;                            //@brief import context from either app or activity

    //FILE PATHS
    private Uri rootURI = null;                         //@brief root SD file system URI containing all the stuff
    private DocumentFile rootDir = null;                //@brief root SD file system containing all the stuff
    private DocumentFile internalDir = null;            //@brief root of the internal file system
    private DocumentFile musicDir = null;               //@brief Folder containing all the music stuffs
    private DocumentFile fileDir = null;                //@brief Folder containing all the file stuffs

    private String INTERNAL_STORAGE_PREFIX = null;
    private String INTERNAL_STORAGE_URI_PATH = null;
    private String EXTERNAL_STORAGE_PREFIX = null;
    private String EXTERNAL_STORAGE_URI_PATH = null;

    private FileUtils fileUtils = null;                 //@brief contains all the utilities for files

    private boolean isStorageInitialized = false;       //@brief tells whether the storage is initialized or not (SD card permissions granted or not)

    public static final int SD_VALIDATION_OK = 0;               //@brief The selected SD card is fit to use
    public static final int SD_VALIDATION_NOT_SD_CARD = 1;      //@brief This SD card isn't an SD card (it's a device)
    public static final int SD_VALIDATION_NOT_ROOT = 2;         //@brief This "SD card" isn't fit as the root of the filesystem


    // CONSTRUCTOR
    public FileManager(Context context) {
        this.context = context;

        fileUtils = new FileUtils(context);
    }


    /**
     * @brief Function used in order to change the context to a parent activity context
     * @param context Context to switch to
     */
    public void pushNewContext(Context context) {
        this.context = context;
        this.fileUtils = new FileUtils(context);
    }

    /**
     * @brief Function used to know whether all the needed storage permissions are granted
     * @return true if internal access is granted and, when an SD card is present, SD card access too
     */
    public boolean hasStorageAccess() {
        // Internal write permission is always required. SD access is required only when a second
        // external volume is currently present.
        return hasInternalPermissions() && (!hasExternalSdCard() || hasExternalPermissions());
    }

    /**
     * Function used to initialize the storage access.
     * @return true if the storage has been initialized, false if the storage has not been initialized.
     */
    public boolean initializeStorageAccess(Context activityContext) {
        // Returns false whenever a permission dialog was shown instead. The caller has to call
        // again once the user has answered. Reaching the SD branch requires
        // hasExternalPermissions(), which only returns true with a stored URI, so rootUriString is
        // non-null there.
        boolean status = false;

        if(hasInternalPermissions()) {
            if(hasExternalSdCard()) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                String rootUriString = sharedPref.getString(context.getString(R.string.filemanager_root_uri), null);


                if(hasExternalPermissions()) {
                    //SD CARD ROOT URI
                    Uri rootUri = Uri.parse(rootUriString);
                    // Re-validates the stored URI and takes the persistable grant again. rootDir
                    // is set as a side effect, and the code below needs it.
                    receiveRootURI(rootUri);
                }
                else {
                    // Do you have permissions to the sdcard?
                    requestSdCardAccess(activityContext);
                    return status;
                }
            }
            else {
                //LOAD INTERNAL STORAGE ROOT
                rootDir = DocumentFile.fromFile(Environment.getExternalStorageDirectory());
            }

            internalDir = DocumentFile.fromFile(Environment.getExternalStorageDirectory());

            // findFile returns null when the child is missing. The folder is therefore created
            // once, then looked up again, so musicDir is the existing or the new one either way.
            if(rootDir.findFile("SublimeMusic") == null) {
                rootDir.createDirectory("SublimeMusic");
            }

            musicDir = rootDir.findFile("SublimeMusic");

            if(rootDir.findFile("SublimeDownloads") == null) {
                rootDir.createDirectory("SublimeDownloads");
            }

            fileDir = rootDir.findFile("SublimeDownloads");

            //CALCULATE PREFIXES
            INTERNAL_STORAGE_PREFIX = context.getExternalFilesDirs(null)[0].getPath().split("Android")[0];
            INTERNAL_STORAGE_URI_PATH = internalDir.getUri().getPath();

            Log.d("INTERNAL_PREFIX", INTERNAL_STORAGE_PREFIX);

            if(hasExternalSdCard()) {
                // Only set when an SD card is present. EXTERNAL_STORAGE_PREFIX stays null
                // otherwise, and convertPathToBeautifulPath only reads it behind the same check.
                EXTERNAL_STORAGE_PREFIX = context.getExternalFilesDirs(null)[1].getPath().split("Android")[0];
                EXTERNAL_STORAGE_URI_PATH = rootDir.getUri().getPath();

                Log.d("EXTERNAL_PREFIX", EXTERNAL_STORAGE_PREFIX);
            }


            isStorageInitialized = true;

            status = true;
        }
        else {
            requestInternalAccess(activityContext);
        }

        return status;
    }


    /**
     * Function used to know whether the root and internal directories are loaded
     */
    public boolean isStorageInitialized() {
        // True once initializeStorageAccess (or the setters) has set both rootDir and internalDir.
        // Path conversion below uses rootDir being non-null as its own readiness test.
        return !(rootDir == null || internalDir == null);
    }


    /**
     * @brief Function to be called when the SD card has not been authorized yet
     * @param activityContext The activity context containing the calling parent activity
     */
    public void requestSdCardAccess(final Context activityContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        // Add the buttons
        builder.setPositiveButton(R.string.ok_authorize, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                openSdCardAuthorizeActivity(activityContext);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                Toast toast = Toast.makeText(FileManager.this.context, FileManager.this.context.getString(R.string.permission_failed), Toast.LENGTH_SHORT);
                toast.show();
            }
        });

        builder.setMessage(R.string.sd_card_dialog_message)
                .setTitle(R.string.sd_card_dialog_title);
        AlertDialog dialog = builder.create();

        dialog.show();
    }


    public void requestInternalAccess(final Context activityContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        // Add the buttons
        builder.setPositiveButton(R.string.ok_authorize, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                openStoragePermissionDialog((Activity) activityContext);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                Toast toast = Toast.makeText(FileManager.this.context, FileManager.this.context.getString(R.string.permission_failed), Toast.LENGTH_SHORT);
                toast.show();
            }
        });

        builder.setMessage(R.string.internal_dialog_message)
                .setTitle(R.string.internal_dialog_title);
        AlertDialog dialog = builder.create();

        dialog.show();
    }


    /**
     * @brief PRIVATE Function that requests the storage write permission if it isn't granted yet
     * @param activity the parent activity containing the object
     */
    private void openStoragePermissionDialog(Activity activity) {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in the activity's onRequestPermissionsResult under
            // REQUEST_STORAGE_PERMISSION. Nothing is requested when the permission is already granted.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ControlPanelActivity.REQUEST_STORAGE_PERMISSION);
        }
    }

    /**
     * @brief Function that opens up the SDCard authorize activity
     * @param activity the parent activity containing the object
     */
    public void openSdCardAuthorizeActivity(Context activity) {
        Intent intent = new Intent(activity, SDCardActivationActivity.class);
        activity.startActivity(intent);
    }

    /**
     * @brief Function that opens up the SDCard authorize dialog
     * @param activity the parent activity containing the object
     */
    public void openSdCardAuthorizeDialog(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The tree picked by the user comes back in the activity's onActivityResult under request
        // code 42. The code checked there must stay the same.
        activity.startActivityForResult(intent, 42);
    }



    /**
     * @brief Function to be called when the file manager activity receives a new root URI from an SD card
     * @param uri URI to be loaded
     * @return int the status code of validating the URI
     */
    public int receiveRootURI(Uri uri) {
        int status = isUriValidSD(uri);

        // Only a valid root is loaded, granted and stored. Any other status leaves rootURI,
        // rootDir and the saved preference as they were.
        if(status == SD_VALIDATION_OK) {
            rootURI = uri;
            loadRootDir();


            ContentResolver resolver = context.getContentResolver();

            int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

            // Makes the grant outlive the app process. hasExternalPermissions later finds it in
            // getPersistedUriPermissions, so the string stored below must be uri.toString() of
            // this same URI for the equality test there to match.
            resolver.takePersistableUriPermission(uri, takeFlags);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString(context.getString(R.string.filemanager_root_uri), uri.toString());
            // commit() writes synchronously, so the URI is already on disk when the next
            // hasExternalPermissions call reads the preferences.
            editor.commit();
        }

        return status;
    }


    /**
     * @brief Function to be called when trying to validate an SD card URI
     * @param uri URI to be validated
     * @return int Error code of the validation process
     */
    public int isUriValidSD(Uri uri) {
        // A volume-root tree URI has a path ending in ':' (for example "/tree/1234-5678:"), while
        // a subfolder carries text after the colon ("/tree/1234-5678:Music"). The root check runs
        // first, so a subfolder of the built-in volume reports SD_VALIDATION_NOT_ROOT, not
        // SD_VALIDATION_NOT_SD_CARD. The ExternalStorageProvider names the device's built-in
        // volume "primary", which is why that word marks a non-SD pick.
        Log.d("VALIDATING_URI", uri.toString());
        String path = uri.getPath();
        Log.d("PATH", path);

        if(!path.endsWith(":")) {
            return SD_VALIDATION_NOT_ROOT;
        }
        else if(path.contains("primary")) {
            return SD_VALIDATION_NOT_SD_CARD;
        }

        return SD_VALIDATION_OK;
    }



    /**
     * @brief Function to load the root directory from a pre-granted URI
     */
    private void loadRootDir() {
        this.rootDir = DocumentFile.fromTreeUri(context, rootURI);
    }


    /**
     * @brief Function to get the list of files of a specified root directory as a ArrayList (Complex function using DocumentFile)
     * @param baseDir DocumentFile containing the basic directory to load
     * @return List<MediaEntity> the list of files as a RecyclerView-compatible list
     */
    public List<MediaEntity> getFiles(DocumentFile baseDir) {
        if(baseDir == null) {
            baseDir = rootDir;
        }

        List<MediaEntity> elementList = new ArrayList<>();

        // The slow path, with a query per file for name, type and length. Each entity keeps its
        // DocumentFile.
        for(DocumentFile file: baseDir.listFiles()) {
            String name = file.getName();
            String type = file.isDirectory() ? "dir" : "file";
            Long size = file.length();

            MediaEntity entity = new MediaEntity(this, name, type, size, file);
            elementList.add(entity);
        }

        return elementList;
    }


    /**
     * @brief Function to get the list of files of a specified root directory as a ArrayList (Fast function using metadata-less import of file listings)
     * @param baseDir DocumentFile containing the basic directory to load
     * @return List<MediaEntity> the list of files as a RecyclerView-compatible list
     */
    public List<MediaEntity> getFilesFast(DocumentFile baseDir) {
        if(baseDir == null) {
            baseDir = rootDir;
        }

        List<MediaEntity> elementList = new ArrayList<>();

        // The fast path lists through java.io.File and leaves the entity's DocumentFile null,
        // setting a path instead. A null converted path, or one that is no folder that can be
        // read, yields an empty list.
        String path = convertDocumentFileToSystemPath(baseDir);

        if(path != null) {
            File dir = new File(path);
            File[] files = dir.listFiles();

            for(File file: files != null ? files : new File[0]) {
                String name = file.getName();
                String type = file.isDirectory() ? "dir" : "file";
                Long size = file.length();
                long lastModified = file.lastModified();

                MediaEntity entity = new MediaEntity(this, name, type, size, null);
                entity.setPath(file.getPath());
                entity.setLastModified(lastModified);
                elementList.add(entity);
            }
        }

        return elementList;
    }

    /**
     * @brief Function to get the list of files of a specified root directory as a ArrayList
     * @return List<MediaEntity> the list of files as a RecyclerView-compatible list
     */
    public List<MediaEntity> getFiles() {
        return getFiles(null);
    }



    /**
     * @brief Function to get the list of files of a specified root directory as a JSON-formatted object
     * @param baseDir DocumentFile containing the basic directory to load
     * @return JSONObject holding the JSON-formatted list of files under "list"
     */
    public JSONObject getFilesAsJson(DocumentFile baseDir) {
        List<MediaEntity> elementList = getFilesFast(baseDir);

        JSONArray output = new JSONArray();

        for(MediaEntity entity: elementList) {
            output.put(entity.json());
        }

        JSONObject result = new JSONObject();

        try {
            result.put("list", output);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * @brief Function to get the list of files of a specified root directory as a JSON-formatted object
     * @param path string path containing the basic directory to load
     * @return JSONObject holding the JSON-formatted list of files under "list"
     */
    public JSONObject getFilesAsJson(String path) {
        DocumentFile dir = convertPathToFile(path);
        return getFilesAsJson(dir);
    }


    /**
     * Function used to tell if the device has an SD card or not
     * @return true if the device possesses an sd card, false else
     */
    public boolean hasExternalSdCard() {
        // A removable volume that is not mounted leaves a null entry at index 1, so the length
        // alone is not enough.
        return context.getExternalFilesDirs(null).length > 1 &&
                context.getExternalFilesDirs(null)[1] != null;
    }

    /**
     * @brief Function used to know whether the device has all the internal permissions or not
     * @return true if the device has all the internal permissions, false else
     */
    public boolean hasInternalPermissions() {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @brief Function used to know whether the device has all the permissions or not for external storage
     * @return true if the device has all the external permissions, false else
     */
    public boolean hasExternalPermissions() {
        // Has any SDCARD gotten permissions?
        // Get from prefs first

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String rootUriString = sharedPref.getString(context.getString(R.string.filemanager_root_uri), null);

        boolean isPermitted = false;

        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission permission : permissions) {
            // permission.getUri() now contains the sdcard location
            // permission.isReadPermission() contains read permission
            // permission.isWritePermission() contains write permission
            if (permission.getUri().toString().equals(rootUriString)) {
                if (permission.isReadPermission() && permission.isWritePermission()) {
                    isPermitted = true;
                }
            }
        }
        // Access needs a stored URI plus a persisted grant with both read and write. Read-only
        // grants are rejected.
        if (rootUriString != null && isPermitted) {
            return true;
        } else {
            return false;
        }
    }



    /**
     * @brief Function to get the list of music files of a specified root directory as a ArrayList
     * @return List<MusicEntity> the list of music files as a RecyclerView-compatible list
     */
    public List<MusicEntity> getMusic() {
        // IS_MUSIC excludes ringtones, alarms and notifications. Columns are read back by index,
        // so their order must match the projection. DATE_MODIFIED (index 9) exists only in this
        // query.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";

        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DATE_MODIFIED,
        };

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                null,
                null
        );

        List<MusicEntity> songs = new ArrayList<>();

        while(cursor.moveToNext()) {
            MusicEntity current = new MusicEntity();

            current.setId(Long.parseLong(cursor.getString(0)));
            current.setArtist(cursor.getString(1));
            current.setArtistID(Long.parseLong(cursor.getString(2)));
            current.setTitle(cursor.getString(3));
            current.setURI(cursor.getString(4));
            current.setDisplayName(cursor.getString(5));
            current.setDuration(Long.parseLong(cursor.getString(6)));
            current.setAlbum(cursor.getString(7));
            current.setAlbumID(Long.parseLong(cursor.getString(8)));
            current.setLastModified(Long.parseLong(cursor.getString(9)));

            songs.add(current);
        }
        cursor.close();

        return songs;
    }

    /**
     * @brief Function to get the music from the mediastore with the given ID
     * @param id ID to search for
     * @return MusicEntity entity containing all the infos about the song
     */
    public MusicEntity getSong(int id) {
        MusicEntity entity;

        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media._ID + " = ?";

        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID
        };

        String[] args = {
                String.valueOf(id)
        };

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                args,
                null
        );

        if(cursor.moveToNext()) {
            entity = new MusicEntity();

            entity.setId(Long.parseLong(cursor.getString(0)));
            entity.setArtist(cursor.getString(1));
            entity.setArtistID(Long.parseLong(cursor.getString(2)));
            entity.setTitle(cursor.getString(3));
            entity.setURI(cursor.getString(4));
            entity.setDisplayName(cursor.getString(5));
            entity.setDuration(Long.parseLong(cursor.getString(6)));
            entity.setAlbum(cursor.getString(7));
            entity.setAlbumID(Long.parseLong(cursor.getString(8)));
        }
        else {
            entity = null;
        }
        cursor.close();

        return entity;
    }

    /**
     * @brief Function to get the music from the mediastore with the given filename
     * @param filename filename of the file (sufficient for identification generally)
     * @return MusicEntity entity containing all the infos about the song
     */
    public MusicEntity getSong(String filename) {
        MusicEntity entity;

        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.DISPLAY_NAME + " = ?";

        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID
        };

        String[] args = {
                filename
        };

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                args,
                MediaStore.Audio.Media._ID + " DESC"
        );

        // With the ID-descending order, the row with the highest _ID wins when several songs share
        // a display name.
        if(cursor.moveToNext()) {
            entity = new MusicEntity();

            entity.setId(Long.parseLong(cursor.getString(0)));
            entity.setArtist(cursor.getString(1));
            entity.setArtistID(Long.parseLong(cursor.getString(2)));
            entity.setTitle(cursor.getString(3));
            entity.setURI(cursor.getString(4));
            entity.setDisplayName(cursor.getString(5));
            entity.setDuration(Long.parseLong(cursor.getString(6)));
            entity.setAlbum(cursor.getString(7));
            entity.setAlbumID(Long.parseLong(cursor.getString(8)));
        }
        else {
            entity = null;
        }
        cursor.close();

        return entity;
    }



    public void getAlbum(int album_id) {
        Uri sArtworkUri = Uri
                .parse("content://media/external/audio/albumart");

        Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

        ContentResolver res = context.getContentResolver();
        try {
            res.openInputStream(uri).close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d("ALBUM_URI", uri.toString());
    }

    /**
     * @brief Function to get the list of music files of a specified root directory as a JSON-formatted object
     * @return JSONObject holding the JSON-formatted list of music files under "list"
     */
    public JSONObject getMusicAsJson() {
        List<MusicEntity> elementList = getMusic();

        JSONArray output = new JSONArray();

        for(MusicEntity entity: elementList) {
            JSONObject jsonEntity = entity.json();

            output.put(jsonEntity);
        }

        JSONObject result = new JSONObject();

        try {
            result.put("list", output);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }




    /**
     * @brief Function to convert a path to a DocumentFile
     * @param path the path to be converted
     * @return DocumentFile path containing the converted path
     */
    public DocumentFile convertPathToFile(String path) {
        DocumentFile baseDir = rootDir;
        if(path.startsWith("internal://")) {
            baseDir = DocumentFile.fromFile(Environment.getExternalStorageDirectory());
            path = path.replace("internal://", "");
        }

        String[] subDirs = path.split("/");
        for (String subDir : subDirs) {
            if (subDir.length() > 0 && baseDir != null) {
                baseDir = baseDir.findFile(subDir);
            }
        }

        return baseDir;
    }



    /**
     * @brief Function to convert a system URI to a path
     * @param sysURI URI to be converted
     * @return String the converted URI
     */
    public String convertSystemURItoPath(String sysURI) {
        String converted = null;

        if(rootDir != null) {
            DocumentFile baseDir = DocumentFile.fromFile(Environment.getExternalStorageDirectory());
            String internalPrefix = context.getExternalFilesDirs(null)[0].getPath().split("Android")[0];
            Log.d("INTERNAL_PREFIX", internalPrefix);
            Log.d("INTERNAL_BASE", baseDir.getUri().toString());
            Log.d("INTERNAL_BEFORE", sysURI);
            // replace() rewrites every occurrence, not just the leading one. The internal prefix
            // is handled first, so an internal path is already rewritten before the SD prefix is
            // tried.
            converted = sysURI.replace(internalPrefix, "internal://");

            Log.d("INTERNAL_CONVERT", converted);

            if(hasExternalSdCard()) {
                String externalPrefix = context.getExternalFilesDirs(null)[1].getPath().split("Android")[0];
                Log.d("EXTERNAL_PREFIX", externalPrefix);
                Log.d("EXTERNAL_BASE", rootDir.getUri().toString());
                Log.d("EXTERNAL_BEFORE", converted);

                converted = converted.replace(externalPrefix, "/");

                Log.d("EXTERNAL_CONVERT", converted);
            }
        }

        return converted;
    }


    /**
     * @brief Function to convert a document file to a system path
     * @param documentFile File to be converted
     * @return String the converted path
     */
    public String convertDocumentFileToSystemPath(DocumentFile documentFile) {
        // Maps a DocumentFile back to a filesystem path by swapping the URI-path base of each
        // storage for that storage's volume prefix. A null documentFile means rootDir, and the
        // result stays null until rootDir is loaded.
        String converted = null;

        if(rootDir != null) {
            if(documentFile == null) {
                documentFile = rootDir;
            }

            String filePath = documentFile.getUri().getPath();

            DocumentFile baseDir = DocumentFile.fromFile(Environment.getExternalStorageDirectory());
            String internalPrefix = context.getExternalFilesDirs(null)[0].getPath().split("Android")[0];
            Log.d("INTERNAL_PREFIX", internalPrefix);

            String documentFileBase = baseDir.getUri().getPath();

            // The volume prefix ends with '/', so the base must end with '/' too. Then
            // "/storage/emulated/0/Music" becomes prefix + "Music" rather than gaining or losing a
            // slash.
            if(!documentFileBase.endsWith("/")) {
                documentFileBase += "/";
            }

            Log.d("INTERNAL_BASE", documentFileBase);
            Log.d("INTERNAL_BEFORE", filePath);
            converted = filePath.replace(documentFileBase, internalPrefix);

            Log.d("INTERNAL_CONVERT", converted);

            if(hasExternalSdCard()) {
                String externalPrefix = context.getExternalFilesDirs(null)[1].getPath().split("Android")[0];
                Log.d("EXTERNAL_PREFIX", externalPrefix);

                String documentFileSDBase = rootDir.getUri().getPath();
                Log.d("EXTERNAL_BASE", documentFileSDBase);
                Log.d("EXTERNAL_BEFORE", converted);

                converted = converted.replace(documentFileSDBase, externalPrefix);

                Log.d("EXTERNAL_CONVERT", converted);
            }
        }

        return converted;
    }


    /**
     * Function used to convert a path to a beautiful path readable by humans
     * @param path path to be converted into a beautiful path
     * @return the converted beautiful path
     */
    public String convertPathToBeautifulPath(String path) {
        // Requires initializeStorageAccess to have run, since the prefixes it replaces are set
        // there.
        if(path == null) {
            return null;
        }

        // The prefixes end with '/', so a volume root given without the trailing slash would not
        // match. For example, "/storage/emulated/0" is extended to "/storage/emulated/0/" and
        // shown as the internal label followed by "/".
        if(!path.endsWith("/")) {
            path += "/";
        }

        path = path.replace(INTERNAL_STORAGE_PREFIX, context.getString(R.string.internal) + "/");

        if(hasExternalSdCard()) {
            path = path.replace(EXTERNAL_STORAGE_PREFIX, context.getString(R.string.sd_card) + "/");
        }

        return path;
    }


    /**
     * @brief Function to convert a system path to a document file
     * @param systemPath system path to be converted
     * @return DocumentFile converted system path
     */
    public DocumentFile convertSystemPathToDocumentFile(String systemPath) {

        if(rootDir == null) {
            return null;
        }

        String path = convertSystemURItoPath(systemPath);

        return convertPathToFile(path);
    }



    /**
     * @brief Function to determine whether a file is stored in the internal storage or not.
     * @param file File to be tested
     * @return true if the file is stored in the internal storage (or it is the internal storage), false else
     */
    public boolean isFileInInternalStorage(DocumentFile file) {
        // Without an SD card everything counts as internal. With one, an unloaded root or a null
        // file counts as external, and a file counts as external only when its URI path contains
        // the SD root path and not the internal one.
        boolean output = true;

        if(rootDir == null) {
            if(hasExternalSdCard()) {
                output = false;
            }
        }
        else if(file == null) {
            if(hasExternalSdCard()) {
                output = false;
            }
        }
        else if(hasExternalSdCard()) {
            String filePath = file.getUri().getPath();

            if(!filePath.contains(INTERNAL_STORAGE_URI_PATH)) {
                if(EXTERNAL_STORAGE_URI_PATH != null) {
                    if(filePath.contains(EXTERNAL_STORAGE_URI_PATH)) {
                        output = false;
                    }
                }
            }
        }

        return output;
    }




    /**
     * @brief Copy an inputstream into an outputstream. Generally used to copy temp files from a folder to another (and especially to move or create files in the filesystem)
     * @param in input stream containing the file
     * @param out output stream where the file is to be copied
     * @return boolean true if the file has been copied, false else
     */
    private boolean copyFile(InputStream in, OutputStream out) {
        try (InputStream input = in; OutputStream output = out) {
            // Copies in 64 KiB chunks. Both streams are closed whether the copy completes or not,
            // and an IOException yields false.
            byte[] buf = new byte[65536];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            return true;
        } catch(IOException e) {
            return false;
        }
    }





    /**
     * @brief Copy a temporary file to another folder
     * @param src source file
     * @param destDir destination folder where the file will be copied
     * @param filename new filename of the file inside the directory
     * @return DocumentFile the copied file
     */
    public DocumentFile copyTempToDir(DocumentFile src, DocumentFile destDir, String filename) {
        // Retries with a random suffix until the name is free in destDir, so an existing file is
        // never overwritten.
        while(destDir.findFile(filename) != null) {
            String prefix = FileUtils.getPrefixFromFilename(filename);
            String extension = FileUtils.getExtensionFromFilename(filename);

            filename = prefix + "-" + WMMApp.generateRandomString() + "." + extension;
        }

        // The MIME type is built from the extension, e.g. "a.mp3" gives "audio/mp3".
        DocumentFile dst = createAudioFile(destDir, filename);

        try {
            if(!copyFile(context.getContentResolver().openInputStream(src.getUri()), context.getContentResolver().openOutputStream(dst.getUri()))) {
                dst.delete();
                return null;
            }

            // Asks the media scanner to index the new copy so it shows up in MediaStore queries
            // such as getMusic.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dst.getUri());
            context.sendBroadcast(mediaScanIntent);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            dst = null;
        }

        return dst;
    }





    /**
     * Creates a file whose MIME type is built from the extension. A folder that appends the
     * extension of the MIME type itself is given the name without it, so "a.mp3" stays "a.mp3".
     */
    private DocumentFile createAudioFile(DocumentFile dir, String filename) {
        String extension = FileUtils.getExtensionFromFilename(filename);
        String mime = "audio/" + extension;
        if (extension.equals(MimeTypeMap.getSingleton().getExtensionFromMimeType(mime))) {
            filename = filename.substring(0, filename.length() - extension.length() - 1);
        }
        return dir.createFile(mime, filename);
    }


    /**
     * @brief Copy the specified temp file in the root directory
     * @param tmpDir system path of the temporary file
     * @param filename new filename of the file inside the root directory
     * @return DocumentFile copied file
     */
    public DocumentFile copyTempFileToRootDir(String tmpDir, String filename) {
        File src = new File(tmpDir);

        DocumentFile docSrc = DocumentFile.fromFile(src);

        return copyTempToDir(docSrc, rootDir, filename);
    }


    /**
     * @brief Copy the specified temp file in the music directory
     * @param tmpDir system path of the temporary file
     * @param filename new filename of the file inside the music directory
     * @return DocumentFile copied file
     */
    public DocumentFile copyTempToMusicDir(String tmpDir, String filename) {
        File src = new File(tmpDir);

        DocumentFile docSrc = DocumentFile.fromFile(src);

        return copyTempToDir(docSrc, musicDir, filename);
    }


    /**
     * @brief Copy the specified temp file in the file directory
     * @param tmpDir system path of the temporary file
     * @param filename new filename of the file inside the file directory
     * @return DocumentFile copied file
     */
    public DocumentFile copyTempToFileDir(String tmpDir, String filename) {
        File src = new File(tmpDir);

        DocumentFile docSrc = DocumentFile.fromFile(src);

        return copyTempToDir(docSrc, fileDir, filename);
    }




    /**
     * Function used to generate a hash for a given string.
     * @param uri URI string to hash
     * @return the hash string of the URI
     */
    public String generateHashForUri(String uri) {
        // Cache-name key, not a digest in hex. Each of the 16 MD5 bytes is written as its absolute
        // decimal value with no separator, so bytes -3 and 45 give "345". Math.abs(-128) stays
        // -128, so a '-' can appear in the result.
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();

        // getBytes() uses the platform default charset, so the same URI must always be passed in
        // the same form to hit the same cache file.
        for(byte b: md.digest(uri.getBytes())) {
            sb.append(Math.abs(b));
        }

        String uriHash = sb.toString();

        return uriHash;
    }


    /**
     * Function used to calculate the unique filename of the file inside the app-cache dir for the big cover
     * @param uri uri of the file to get unique name
     * @return the unique filename of the file
     */
    public String generateUniqueFilenameForUri(String uri) {
        // Cache file names share one hash. The big cover is "<hash>.jpg", the small one
        // "short<hash>.jpg", and the failure marker "failed<hash>.jpg".
        String uriHash = generateHashForUri(uri);

        //Generate filename by uri
        return uriHash + ".jpg";
    }


    /**
     * Function used to calculate the unique filename of the file inside the app-cache dir for the small cover
     * @param uri uri of the file to get unique name
     * @return the unique filename of the file
     */
    public String generateUniqueSmallFilenameForUri(String uri) {
        String uriHash = "short" + generateHashForUri(uri);

        //Generate filename by uri
        return uriHash + ".jpg";
    }

    /**
     * Function used to calculate the unique filename of the file inside the app-cache dir for the failed cover
     * @param uri uri of the file to get unique name
     * @return the unique filename of the file
     */
    public String generateUniqueFailedFilenameForUri(String uri) {
        String uriHash = "failed" + generateHashForUri(uri);

        //Generate filename by uri
        return uriHash + ".jpg";
    }



    /**
     * Function used to get the small album cover image from a specified file in the app-cache dir
     * @param songUri string uri of the file to get
     * @return the file inside the app-cache dir
     */
    public DocumentFile getSmallAlbumCoverImage(String songUri) {
        // Lookup order is small cached cover, then big cached cover, then artwork read from the
        // tags, then scaling down. Null means the song yields no artwork at all.
        String filename = generateUniqueSmallFilenameForUri(songUri);

        DocumentFile cacheDir = DocumentFile.fromFile(context.getCacheDir());

        DocumentFile coverFile = cacheDir.findFile(filename);

        if(coverFile == null) {
            DocumentFile bigCover = getAlbumCoverImage(songUri);

            if(bigCover != null) {
                //Generate small cover
                coverFile = generateSmallAlbumCoverImage(bigCover, songUri);
            }
            else {
                coverFile = null;
            }
        }

        return coverFile;
    }


    /**
     * Function used to get the album cover image from a specified file in the app-cache dir
     * @param songUri string uri of the file to get
     * @return the file inside the app-cache dir
     */
    public DocumentFile getAlbumCoverImage(String songUri) {
        String filename = generateUniqueFilenameForUri(songUri);

        DocumentFile cacheDir = DocumentFile.fromFile(context.getCacheDir());

        DocumentFile coverFile = cacheDir.findFile(filename);

        if(coverFile == null) {
            coverFile = generateAlbumCoverImage(songUri);
        }

        return coverFile;
    }





    /**
     * @brief wrapper function in order to get a cover file thanks to the mediastore
     * @param albumID ID of the album of the music
     * @return DocumentFile the album cover
     */
    public DocumentFile getAlbumCoverImage(long albumID) {

        Uri sArtworkUri = Uri
                .parse("content://media/external/audio/albumart");

        Uri uri = ContentUris.withAppendedId(sArtworkUri, albumID);

        return DocumentFile.fromSingleUri(context, uri);
    }



    /**
     * @brief wrapper function in order to get a cover file thanks to the mediastore
     * @param albumID ID of the album of the music
     * @return DocumentFile the album cover
     */
    public DocumentFile getAlbumCoverImage(Context context, long albumID) {
        Uri sArtworkUri = Uri
                .parse("content://media/external/audio/albumart");

        Uri uri = ContentUris.withAppendedId(sArtworkUri, albumID);

        return DocumentFile.fromSingleUri(context, uri);
    }




    /**
     * Function used to generate a "failed album cover image" file. No parameters OR return values, as the file should not be accessed directly.
     * @param songUri uri of the song to be set
     */
    private void generateFailedCheckFile(String songUri) {
        // Creates an empty file whose presence alone records that no cover could be found for the
        // song.
        String failedFilename = generateUniqueFailedFilenameForUri(songUri);
        DocumentFile.fromFile(context.getCacheDir()).createFile("image/jpg", failedFilename);
    }





    /**
     * @brief Function used to generate the album cover by retrieving the ID3 tag
     * @param songUri the system URI of the song
     * @return the album cover image file of the file
     */
    public DocumentFile generateAlbumCoverImage(String songUri) {
        // Switches jaudiotagger to its Android mode. It must be set before any AudioFileIO call.
        TagOptionSingleton.getInstance().setAndroid(true);
        AudioFile audio = null;

        try {
            // songUri must be a filesystem path here, because jaudiotagger reads a java.io.File,
            // not a content URI.
            File audioFile = new File(songUri);

            if(audioFile.length() > 10000000) {
            }

            audio = AudioFileIO.read(audioFile);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CannotReadException e) {
            e.printStackTrace();
        } catch (ReadOnlyFileException e) {
            e.printStackTrace();
        } catch (TagException e) {
            e.printStackTrace();
        } catch (InvalidAudioFrameException e) {
            e.printStackTrace();
        }

        // Unreadable or unsupported files fall through to null, as do files without artwork,
        // artwork without data, and a failed write.
        if(audio == null) {
            return null;
        }

        Tag tag = audio.getTag();

        if(tag != null && tag.getArtworkList().size() > 0) {
            String uniqueFilename = generateUniqueFilenameForUri(songUri);

            // Only the first embedded picture is cached. Its bytes are stored unchanged under a
            // .jpg name whatever format they are in.
            Artwork artwork = tag.getFirstArtwork();

            byte[] data = artwork.getBinaryData();

            if(data == null)
                return null;

            //CREATE COVER FILE IN CACHE DIR
            DocumentFile outputFile = DocumentFile.fromFile(context.getCacheDir()).createFile("image/jpg", uniqueFilename);

            //WRITE ARTWORK DATA
            try (OutputStream os = context.getContentResolver().openOutputStream(outputFile.getUri())) {
                os.write(data);
                return outputFile;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.d("GENERATING_COVER", "Cover not found!");
        }

        return null;
    }


    public DocumentFile generateSmallAlbumCoverImage(DocumentFile imageFile, String songUri) {
        try {

            InputStream is = context.getContentResolver().openInputStream(imageFile.getUri());

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();

            if(bitmap == null) {
                return null;
            }

            // Scaled to exactly 50x50 regardless of aspect ratio, then saved as JPEG at quality
            // 100.
            Bitmap resized = Bitmap.createScaledBitmap(bitmap, 50, 50, true);

            String uniqueFilename = generateUniqueSmallFilenameForUri(songUri);

            DocumentFile file = DocumentFile.fromFile(context.getCacheDir()).createFile("image/jpg", uniqueFilename);

            OutputStream os = context.getContentResolver().openOutputStream(file.getUri());
            resized.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.close();

            return file;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }





    /**
     * Function used to get a new sound file which is to be downloaded
     * @param filename filename to be given to the new empty file
     * @return a document file pointing to the sound file
     */
    public DocumentFile getNewSoundDocumentFile(String filename) {
        DocumentFile file = null;

        // Returns null when musicDir already holds that name, so an existing file is never reused
        // or truncated. initializeStorageAccess must have set musicDir.
        if(musicDir.findFile(filename) == null) {
            file = createAudioFile(musicDir, filename);
        }

        return file;
    }





    /**
     * Function used to save tag info from file
     * @param title song title (doesnt necessary need to be the original one)
     * @param author song author (doesnt necessary need to be the original one)
     * @param album song album (doesnt necessary need to be the original one)
     * @param artworkFile artwork file
     * @return boolean true if the info have been saved, false else
     */
    public boolean saveMusicTagInfo(String songURI, String title, String author, String album, File artworkFile, long albumID) {
        // songURI must be a filesystem path. jaudiotagger edits a java.io.File, so the song is
        // copied to a temporary file, tagged there, and streamed back over the original through
        // the content resolver, which can also write into the SD tree. The temporary file is
        // deleted on every return path after it exists.
        Log.d("SAVING_SONG", songURI);

        TagOptionSingleton.getInstance().setAndroid(true);

        //COPY FILE TO TMP FILE
        File tmpFile = fileUtils.copyFileToTmpFileFromPath(songURI);

        if(tmpFile == null) {
            return false;
        }

        Log.d("COPIED_TMP_FILE", tmpFile.getPath());

        AudioFile audio = null;

        try {
            audio = AudioFileIO.read(tmpFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(audio == null) {
            tmpFile.delete();
            return false;
        }

        // New artwork replaces the whole tag with an empty default one, so all previous fields are
        // dropped. The MediaStore album-art entry for albumID is removed so the old thumbnail is
        // not served again.
        if(artworkFile != null) {
            //RESET THE TAG AND DROP THE CACHED ALBUM ART
            audio.setTag(audio.createDefaultTag());
            deleteArtworkFromMediastore(albumID);
        }

        Tag tag = audio.getTag();


        if(tag != null) {
            //Update title and stuff
            try {
                // Text fields are written only when all three are non-null. Passing any null keeps
                // the existing title, artist and album.
                if(!(title == null || author == null || album == null)) {
                    tag.setField(FieldKey.ARTIST, author);
                    tag.setField(FieldKey.TITLE, title);
                    tag.setField(FieldKey.ALBUM, album);
                }

                //UPDATE TAG ARTWORK
                if(artworkFile != null) {
                    // Remove the existing artwork before setting the new one
                    try {
                        tag.deleteArtworkField();
                        Artwork artwork = ArtworkFactory.createArtworkFromFile(artworkFile);

                        tag.setField(artwork);
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                // The edit is written to the temporary file first, and the original is overwritten
                // only after that write succeeds.
                AudioFileIO.write(audio);

                //COPY FILE TO DESTINATION AGAIN
                String convertedPath = convertSystemURItoPath(songURI);

                if(convertedPath == null) {
                    tmpFile.delete();

                    return false;
                }

                DocumentFile dst = convertPathToFile(convertedPath);

                if(dst == null) {
                    tmpFile.delete();

                    return false;
                }

                Log.d("COPYING_BACK", dst.getUri().toString());


                InputStream in = new FileInputStream(tmpFile);
                OutputStream out = context.getContentResolver().openOutputStream(dst.getUri());
                if(!copyFile(in, out)) {
                    tmpFile.delete();

                    return false;
                }



                //DELETE TMP FILE
                tmpFile.delete();

                //SEND UPDATE TO MEDIA STORE
                Uri musicFile = Uri.fromFile(new File(songURI));

                // Both a scan broadcast and a MediaScannerConnection scan are sent for the
                // original path so MediaStore picks up the new tags.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, musicFile);

                context.sendBroadcast(mediaScanIntent);

                notifyNewFileToMediastore(musicFile.getPath());

                return true;
            } catch (FieldDataInvalidException e) {
                e.printStackTrace();
            } catch (CannotWriteException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TagException e) {
                e.printStackTrace();
            }
        }



        tmpFile.delete();

        return false;
    }

    /**
     * execute() is a blocking network call, and Android throws on network use from the main
     * thread, so this must run off it. A network failure, or an error status such as not found,
     * returns false before any tag is touched.
     */
    public boolean saveMusicTagInfoFromURL(String songURI, String title, String author, String album, String artworkUrl, long albumID) {
        File artworkFile = null;

        if(artworkUrl != null) {
            OkHttpClient client = new OkHttpClient();

            String highQualityUrl = ITunesParser.getHighQualityUrlFromLowRes(artworkUrl);

            Log.d("HIGH_QUALITY", highQualityUrl);

            Request request = new Request.Builder()
                    .url(highQualityUrl)
                    .build();

            Response response = null;

            try {
                response = client.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            if(!response.isSuccessful()) {
                response.close();
                return false;
            }

            // The ITunesParser-derived URL is downloaded into a temporary file, which
            // saveMusicTagInfo then embeds as artwork.
            artworkFile = fileUtils.saveInputStreamToTmpFile(response.body().byteStream());
        }

        //CALL SAVE INFO FILE METHOD
        return saveMusicTagInfo(songURI, title, author, album, artworkFile, albumID);
    }

    public boolean saveMusicTagInfoFromFile(String songURI, String title, String author, String album, String artworkUri, long albumID) {
        File artworkFile = null;

        // If the artwork URI cannot be opened, artworkFile stays null. Tags are then saved without
        // new artwork instead of failing.
        if(artworkUri != null) {
            //THERE IS AN ARTWORK COVER SPECIFIED. SO LOAD IT FROM THE CONTENT PROVIDER!
            try {
                InputStream is = context.getContentResolver().openInputStream(Uri.parse(artworkUri));

                artworkFile = fileUtils.saveInputStreamToTmpFile(is);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return saveMusicTagInfo(songURI, title, author, album, artworkFile, albumID);
    }



    /**
     * Function used to remove an album cover from the mediastore
     * @param albumID ID of the album cover
     */
    private void deleteArtworkFromMediastore(long albumID) {
        Uri sArtworkUri = Uri
                .parse("content://media/external/audio/albumart");

        Uri uri = ContentUris.withAppendedId(sArtworkUri, albumID);

        context.getContentResolver().delete(uri, null, null);
    }



    /**
     * Function used to return a file's extension from its path
     * @param path path of the file (system or other paths)
     * @return the extension (without the '.' of the filename)
     */
    public String getExtensionFromPath(String path) {
        String filename = FileUtils.getFilenameFromPath(path);

        return FileUtils.getExtensionFromFilename(filename);
    }







    /**
     * Function used to notify the mediascanner that a new file has been downloaded inside app-private dir
     * @param path path of the file which has been downloaded
     */
    public void notifyNewFileToMediastore(final String path) {
        // The MIME type is null for an unknown extension. The path is scanned anyway.
        String ext = FileUtils.getExtensionFromPath(path);

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(ext);

        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{mimeType}, new MediaScannerConnection.MediaScannerConnectionClient() {

            @Override
            public void onMediaScannerConnected() {
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.d("MEDIASTORE_UPDATE", path);
            }
        });
    }






    /**
     * Function used to return the status of a music file in order to generate compatibility informations
     * @param filename string filename with extension of the file to be tested
     * @return a JSON object containing the compatibility informations
     */
    public static JSONObject getJSONCompatibilityFromFilename(String filename) {
        JSONObject json = new JSONObject();

        try {
            json.put("filename", filename);
            json.put("taggable", isFileTaggable(filename));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return json;
    }

    /**
     * Function used to determine whether a file can be tagged or not.
     * @param filename the string filename with the extension of the file to be tagged
     * @return true if the file can be tagged (supported file format), false elsewhere
     */
    public static boolean isFileTaggable(String filename) {
        String extension = FileUtils.getExtensionFromFilename(filename);

        // Case-sensitive, so "MP3" is rejected. wav counts as music in isFileMusic but is not
        // taggable.
        return (extension.equals("mp3") || extension.equals("ogg") || extension.equals("flac") || extension.equals("wma"));
    }


    /**
     * Function used to determine whether a file can be considered as a music file or not
     * @param filename the string filename with the extension of the file to be tested
     * @return true if the file is a supported music format, false elsewhere
     */
    public static boolean isFileMusic(String filename) {
        String extension = FileUtils.getExtensionFromFilename(filename);

        return (extension.equals("mp3") || extension.equals("ogg") || extension.equals("flac")
                || extension.equals("wma") || extension.equals("wav"));
    }


    /**
     * Function that is called to determine whether or not a specified file is an image or not
     * @param filename filename of the file
     * @return true if the file is an image, false elsewhere
     */
    public static boolean isFileImage(String filename) {

        String extension = FileUtils.getExtensionFromFilename(filename);

        return (extension.equals("jpg") || extension.equals("png") || extension.equals("gif"));
    }






    /**
     * @brief Function used to open a file that has a specific URI
     * @param activity the parent activity containing the view (for getContentResolver, etc...)
     * @param filePath the system path of the file to be opened
     */
    public void openFile(Context activity, String filePath) {

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String filename = FileUtils.getFilenameFromPath(filePath);
        String extension = FileUtils.getExtensionFromFilename(filename);

        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_VIEW);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            DocumentFile file = convertSystemPathToDocumentFile(filePath);

            // A path that cannot be resolved to a document stops here with a toast instead of
            // launching anything.
            if(file == null) {
                Toast.makeText(context, R.string.error_opening_file, Toast.LENGTH_LONG).show();
                return;
            }

            if(isFileInInternalStorage(file)) {
                Uri uri = GenericFileProvider.getUriForFile(context, "com.talnotor.sublimemusicmanager.provider",  new File(filePath));

                intent.setDataAndType(uri, mimeTypeMap.getMimeTypeFromExtension(extension));
            }
            else {
                intent.setDataAndType(file.getUri(), mimeTypeMap.getMimeTypeFromExtension(extension));
            }

        }
        else {
            intent.setDataAndType(Uri.fromFile(new File(filePath)), mimeTypeMap.getMimeTypeFromExtension(extension));
        }

        try {
            activity.startActivity(intent);
        }
        catch(ActivityNotFoundException e) {
            Toast.makeText(context, R.string.cant_open_file, Toast.LENGTH_LONG).show();
        }
    }


    public DocumentFile getRootDir() {
        return rootDir;
    }

    public void setRootDir(DocumentFile rootDir) {
        this.rootDir = rootDir;
    }

    public DocumentFile getInternalDir() {
        return internalDir;
    }

    public void setInternalDir(DocumentFile internalDir) {
        this.internalDir = internalDir;
    }
}
