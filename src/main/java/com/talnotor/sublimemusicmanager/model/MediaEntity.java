package com.talnotor.sublimemusicmanager.model;

import android.content.Context;
import android.support.v4.provider.DocumentFile;
import android.text.format.DateFormat;

import com.talnotor.sublimemusicmanager.FileManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A file or directory of the file browser. It is known either by its DocumentFile (slow listing)
 * or by its system path (fast listing); the missing one is derived through the FileManager the
 * first time it is asked for.
 */
public class MediaEntity implements Uploadable {

    public static final int FILE_TYPE_DIRECTORY = 0;
    public static final int FILE_TYPE_IMAGE     = 1;
    public static final int FILE_TYPE_AUDIO     = 2;
    public static final int FILE_TYPE_OTHER     = 3;

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    private final FileManager fileManager;
    private final String name;
    private final String type;
    private final long size;
    private DocumentFile file;
    private String path = null;
    /**
     * -1 means not known yet.
     */
    private long lastModified = -1;
    private boolean selected = false;

    /**
     * @param fileManager used to convert between DocumentFile and system path
     * @param name the file name
     * @param type "dir" for a directory, "file" otherwise
     * @param size size in bytes
     * @param file the DocumentFile, or null when the path is set afterwards
     */
    public MediaEntity(FileManager fileManager, String name, String type, long size, DocumentFile file) {
        this.fileManager = fileManager;
        this.name = name;
        this.type = type;
        this.size = size;
        this.file = file;
    }

    /**
     * The system path, derived from the DocumentFile when it was not set. May be null when
     * neither is known or the storage is not initialized.
     */
    @Override
    public String getPath() {
        if (path == null && file != null && fileManager != null) {
            path = fileManager.convertDocumentFileToSystemPath(file);
        }
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The DocumentFile, derived from the system path when it was not given.
     */
    public DocumentFile getFile() {
        if (file == null && path != null && fileManager != null) {
            file = fileManager.convertSystemPathToDocumentFile(path);
        }
        return file;
    }

    @Override
    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    /**
     * Last modification time in milliseconds, read from the DocumentFile when it was not set
     * (0 when unknown).
     */
    public long getLastModified() {
        if (lastModified < 0) {
            if (file == null) {
                return 0;
            }
            lastModified = file.lastModified();
        }
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * The last modification date and time in the user's format, or "" when unknown.
     */
    public String getLastModifiedDate(Context context) {
        long time = getLastModified();
        if (time <= 0) {
            return "";
        }
        Date date = new Date(time);
        return DateFormat.getDateFormat(context).format(date) + " "
                + DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * The size in the largest fitting unit, for example "1.2 MB".
     */
    public String getReadableSize() {
        double value = Math.max(size, 0);
        int unit = 0;
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("#,##0.#").format(value) + " " + SIZE_UNITS[unit];
    }

    public boolean isDirectory() {
        return "dir".equals(type);
    }

    public boolean isFile() {
        return !isDirectory();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Case-insensitive match of the query within the name.
     */
    public boolean contains(String query) {
        if (query == null || name == null) {
            return false;
        }
        return name.toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()));
    }

    /**
     * @return 0 directory, 1 image, 2 audio, 3 any other file
     */
    public int getFileType() {
        if (isDirectory()) {
            return FILE_TYPE_DIRECTORY;
        }
        String lowerName = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (FileManager.isFileImage(lowerName)) {
            return FILE_TYPE_IMAGE;
        } else if (FileManager.isFileMusic(lowerName)) {
            return FILE_TYPE_AUDIO;
        }
        return FILE_TYPE_OTHER;
    }

    /**
     * The entry as the web explorer reads it: name, type ("dir"/"file"), size (bytes),
     * lastModified (ms), path (system path) and fileType (see getFileType).
     */
    public JSONObject json() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("type", isDirectory() ? "dir" : "file");
            json.put("size", size);
            json.put("lastModified", getLastModified());
            String systemPath = getPath();
            json.put("path", systemPath != null ? systemPath : JSONObject.NULL);
            json.put("fileType", getFileType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
