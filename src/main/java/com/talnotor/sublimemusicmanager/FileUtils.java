/*
 * Helpers for the app's cache directory: creating temporary files, copying streams into them, and
 * splitting paths into file name, base name and extension. copyFileToTmpFileFromPath and
 * saveInputStreamToTmpFile first create a temp file, then copy through copyFile, deleting the temp
 * file and returning null when copyFile reports failure.
 */
package com.talnotor.sublimemusicmanager;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private Context context;

    public FileUtils(Context context) {
        this.context = context;
    }

    /**
     * File.createTempFile puts random digits between prefix and suffix and needs a prefix of at
     * least three characters. An IOException is logged and gives null.
     */
    public File createTmpFile(String prefix, String extension) {
        File outputDir = context.getCacheDir();
        File outputFile = null;
        try {
            outputFile = File.createTempFile(prefix, extension, outputDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputFile;
    }

    /**
     * For "/music/song.mp3" the name is "song.mp3", giving the extension "mp3" and the temp file
     * "tmp<digits>.mp3". The base name is only checked, not used, so a name without a dot such as
     * "README" has a null prefix and returns null.
     */
    public File createTmpFile(String path) {
        File file = null;
        String filename = getFilenameFromPath(path);
        if(filename != null) {
            String extension = getExtensionFromFilename(filename);
            if (extension != null) {
                String prefix = getPrefixFromFilename(filename);
                if (prefix != null) {
                    file = createTmpFile("tmp", "." + extension);
                }
            }
        }
        return file;
    }

    public boolean copyFile(InputStream in, OutputStream out) {
        // Try-with-resources closes both streams on success and failure alike, so callers must not
        // reuse them. A failure while closing also returns false.
        try (InputStream input = in; OutputStream output = out) {
            byte[] buf = new byte[65536];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return true;

        } catch (IOException e) {
            return false;
        }
    }

    public static String getFilenameFromPath(String path) {
        // Trailing empty pieces are dropped by split, so "a/b/" gives "b".
        String[] subPath = path.split("/");
        if(subPath.length > 0) {
            return subPath[subPath.length - 1];
        } else {
            return null;
        }
    }

    public static String getExtensionFromFilename(String filename) {
        // The text after the last dot: "archive.tar.gz" gives "gz". A name with no dot is returned
        // whole.
        String[] subPath = filename.split("\\.");
        if(subPath.length > 0) {
            return subPath[subPath.length - 1];
        } else {
            return null;
        }
    }
    public static String getExtensionFromPath(String path) {
        String filename = getFilenameFromPath(path);
        return getExtensionFromFilename(filename);
    }

    /**
     * Everything before the last dot: "archive.tar.gz" gives "archive.tar". "song." splits to a
     * single piece and so gives null, as does a name with no dot.
     */
    public static String getPrefixFromFilename(String filename) {
        String[] subPath = filename.split("\\.");
        if(subPath.length > 1) {
            return filename.substring(0, filename.lastIndexOf('.'));
        } else {
            return null;
        }
    }

    public File copyFileToTmpFileFromPath(String path) {
        File tmpFile = createTmpFile(path);
        if(tmpFile == null) {
            return null;
        } else {
            try {
                InputStream in = new FileInputStream(path);
                OutputStream out = new FileOutputStream(tmpFile);
                if(!copyFile(in, out)) {
                    tmpFile.delete();
                    return null;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                tmpFile.delete();
                return null;
            }
        }
        return tmpFile;
    }

    public File saveInputStreamToTmpFile(InputStream in) {
        // The suffix has no leading dot, so the file is named like "tmp123tmp" and carries no real
        // extension.
        File tmpFile = createTmpFile("tmp", "tmp");
        if(tmpFile == null) {
            return null;
        } else {
            try {
                OutputStream out = new FileOutputStream(tmpFile);
                if(!copyFile(in, out)) {
                    tmpFile.delete();
                    return null;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }
        return tmpFile;
    }
}
