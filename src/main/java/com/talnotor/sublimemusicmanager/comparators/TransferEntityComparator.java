/*
 * Orders transfers by date, newest first.
 */
package com.talnotor.sublimemusicmanager.comparators;

import com.talnotor.sublimemusicmanager.model.TransferEntity;

import java.util.Comparator;

public class TransferEntityComparator implements Comparator<TransferEntity> {

    /**
     * The arguments to Long.compare are swapped, so dates 5 and 9 sort as 9, 5.
     */
    @Override
    public int compare(TransferEntity thisTransfer, TransferEntity otherTransfer) {
        // Sort by date, newest first
        return Long.compare(otherTransfer.getDate(), thisTransfer.getDate());
    }
}
