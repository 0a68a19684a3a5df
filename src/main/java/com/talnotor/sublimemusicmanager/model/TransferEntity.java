package com.talnotor.sublimemusicmanager.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file received through the web server, shown in the inbox. Its id is the transfer id of the
 * upload, so the "receiving" entry is replaced by the "received" one.
 */
public class TransferEntity {

    public static final int STATUS_RECEIVING = 1;
    public static final int STATUS_RECEIVED  = 2;

    private String id;
    private String name;
    private int status;
    /**
     * Time of the last status change, in milliseconds.
     */
    private long date;
    /**
     * System path of the received file; null while receiving.
     */
    private String path;

    /**
     * The entry as it is stored in the preferences (keys id, name, status, date, path).
     */
    public JSONObject json() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id != null ? id : JSONObject.NULL);
            json.put("name", name != null ? name : JSONObject.NULL);
            json.put("status", status);
            json.put("date", date);
            json.put("path", path != null ? path : JSONObject.NULL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Restores an entry written by json(). Missing values become null or 0.
     */
    public static TransferEntity fromJson(JSONObject json) {
        TransferEntity transfer = new TransferEntity();
        transfer.setId(json.isNull("id") ? null : json.optString("id"));
        transfer.setName(json.isNull("name") ? null : json.optString("name"));
        transfer.setStatus(json.optInt("status"));
        transfer.setDate(json.optLong("date"));
        transfer.setPath(json.isNull("path") ? null : json.optString("path"));
        return transfer;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
