package com.talnotor.sublimemusicmanager.model;

import com.talnotor.sublimemusicmanager.FileManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * A song of the media library, as FileManager.getMusic/getSong read it from the MediaStore. The URI
 * is the file's system path.
 */
public class MusicEntity implements Uploadable {

    private long id;
    private String artist;
    private long artistID;
    private String title;
    private String URI;
    private String displayName;
    private long duration;
    private String album;
    private long albumID;
    /**
     * The MediaStore's DATE_MODIFIED (seconds); only getMusic fills it.
     */
    private long lastModified;
    private boolean selected = false;

    /**
     * The file's system path.
     */
    @Override
    public String getPath() {
        return URI;
    }

    /**
     * The file name, used as the uploaded name.
     */
    @Override
    public String getName() {
        return displayName;
    }

    /**
     * True when the file format supports tag editing.
     */
    public boolean isTaggable() {
        return displayName != null && FileManager.isFileTaggable(displayName);
    }

    /**
     * Case-insensitive match of the query within the title, artist or album.
     */
    public boolean contains(String query) {
        if (query == null) {
            return false;
        }
        String lowerQuery = query.toLowerCase(Locale.getDefault());
        return containsLower(title, lowerQuery) || containsLower(artist, lowerQuery)
                || containsLower(album, lowerQuery);
    }

    private static boolean containsLower(String field, String lowerQuery) {
        return field != null && field.toLowerCase(Locale.getDefault()).contains(lowerQuery);
    }

    /**
     * The song as the web API sends it: id, title, artist, album, URI, displayName, duration,
     * albumID and artistID.
     */
    public JSONObject json() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("title", orEmpty(title));
            json.put("artist", orEmpty(artist));
            json.put("album", orEmpty(album));
            json.put("URI", orEmpty(URI));
            json.put("displayName", orEmpty(displayName));
            json.put("duration", duration);
            json.put("albumID", albumID);
            json.put("artistID", artistID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Missing texts are sent as "" so readers can show them as they are.
     */
    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public long getArtistID() {
        return artistID;
    }

    public void setArtistID(long artistID) {
        this.artistID = artistID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getURI() {
        return URI;
    }

    public void setURI(String URI) {
        this.URI = URI;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public long getAlbumID() {
        return albumID;
    }

    public void setAlbumID(long albumID) {
        this.albumID = albumID;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
