/*
 * Holds one batch's id, announced item count and status; the setters take any value, so status is
 * not limited to the two constants.
 */
package com.talnotor.sublimemusicmanager.model;

/**
 * A group of uploads announced by a sender through /api/status/ (type "batch").
 */
public class TransferBatch {

    public static final int STATUS_STARTED = 0;
    public static final int STATUS_ENDED   = 1;

    private String id;
    /**
     * The number of uploads the sender announced for this batch.
     */
    private int itemNumber;
    private int status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(int itemNumber) {
        this.itemNumber = itemNumber;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
