/*
 * Orders music entries case-insensitively, either by title or, when built with SORT_BY_AUTHOR, by
 * artist.
 */
package com.talnotor.sublimemusicmanager.comparators;

import com.talnotor.sublimemusicmanager.model.MusicEntity;

import java.util.Comparator;

public class MusicEntityComparator implements Comparator<MusicEntity> {

    public static final int SORT_BY_TITLE = 0;
    public static final int SORT_BY_AUTHOR = 1;
    /**
     * Any value other than SORT_BY_AUTHOR sorts by title.
     */
    private int sortBy = SORT_BY_TITLE;

    public MusicEntityComparator(int sortByField) {
        this.sortBy = sortByField;
    }

    public MusicEntityComparator() {
        this(SORT_BY_TITLE);
    }

    @Override
    public int compare(MusicEntity thisMusic, MusicEntity otherMusic) {
        if (sortBy == SORT_BY_AUTHOR) {
            // Lower-casing both sides makes "abba" and "ABBA" compare as equal, so the sort
            // decides their relative order.
            return thisMusic.getArtist().toLowerCase().compareTo(otherMusic.getArtist().toLowerCase());
        }

        // By default, sort by name
        return thisMusic.getTitle().toLowerCase().compareTo(otherMusic.getTitle().toLowerCase());
    }
}
