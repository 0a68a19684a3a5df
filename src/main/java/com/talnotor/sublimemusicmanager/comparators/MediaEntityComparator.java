/*
 * Orders media entries for a file listing in one of three modes, picked at construction. compare
 * dispatches on the mode. The name mode passes its arguments in order, while the date and size
 * modes swap them. The swap turns the helpers' ascending comparisons into descending ones and also
 * flips their directory-versus-file results.
 */
package com.talnotor.sublimemusicmanager.comparators;

import com.talnotor.sublimemusicmanager.model.MediaEntity;

import java.util.Comparator;

public class MediaEntityComparator implements Comparator<MediaEntity> {

    /**
     * Any value other than the date or size constant falls back to name ordering in compare.
     */
    public static final int SORT_BY_NAME          = 0;
    public static final int SORT_BY_LAST_MODIFIED = 1;
    public static final int SORT_BY_SIZE          = 2;
    private             int sortBy                = SORT_BY_NAME;

    public MediaEntityComparator(int sortByField) {
        this.sortBy = sortByField;
    }

    public MediaEntityComparator() {
        this(SORT_BY_NAME);
    }

    @Override
    public int compare(MediaEntity thisFile, MediaEntity otherFile) {

        if (sortBy == SORT_BY_LAST_MODIFIED) {
            // Because the arguments are swapped, entries modified at 100 and 200 come out as 200,
            // 100. The helper returns 1 for a directory in first place, so after the swap
            // directories still come before files.
            return compareFilesByLastModified(otherFile, thisFile);
        } else if (sortBy == SORT_BY_SIZE) {
            // The arguments are swapped here too, so files come before directories and larger
            // files come first: sizes 10 and 30 come out as 30, 10. The helper compares directory
            // names in reverse, so after the swap directories end up in ascending, case-sensitive
            // name order.
            return compareFilesBySize(otherFile, thisFile);
        }

        // By default, sort by name
        return compareFilesByName(thisFile, otherFile);
    }

    /**
     * Directories come before files, and names in each group are compared in lower case, so
     * "b.mp3" sorts after "A.mp3".
     */
    private int compareFilesByName(MediaEntity thisFile, MediaEntity otherFile) {
        if (thisFile.isDirectory() && otherFile.isDirectory()) {
            return thisFile.getName().toLowerCase().compareTo(otherFile.getName().toLowerCase());
        } else if (thisFile.isDirectory() && !otherFile.isDirectory()) {
            return -1;
        } else if (!thisFile.isDirectory() && otherFile.isDirectory()) {
            return 1;
        } else {
            return thisFile.getName().toLowerCase().compareTo(otherFile.getName().toLowerCase());
        }
    }

    private int compareFilesByLastModified(MediaEntity thisFile, MediaEntity otherFile) {
        if (thisFile.isDirectory() && otherFile.isDirectory()) {
            return Long.compare(thisFile.getLastModified(), otherFile.getLastModified());
        } else if (thisFile.isDirectory() && !otherFile.isDirectory()) {
            return 1;
        } else if (!thisFile.isDirectory() && otherFile.isDirectory()) {
            return -1;
        } else {
            return Long.compare(thisFile.getLastModified(), otherFile.getLastModified());
        }
    }

    private int compareFilesBySize(MediaEntity thisFile, MediaEntity otherFile) {
        if (thisFile.isDirectory() && otherFile.isDirectory()) {
            return otherFile.getName().compareTo(thisFile.getName());
        } else if (thisFile.isDirectory() && !otherFile.isDirectory()) {
            return -1;
        } else if (!thisFile.isDirectory() && otherFile.isDirectory()) {
            return 1;
        } else {
            return Long.compare(thisFile.getSize(), otherFile.getSize());
        }
    }
}
