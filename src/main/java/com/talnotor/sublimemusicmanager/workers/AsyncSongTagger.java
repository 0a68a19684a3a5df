package com.talnotor.sublimemusicmanager.workers;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.talnotor.sublimemusicmanager.FileManager;
import com.talnotor.sublimemusicmanager.model.MusicEntity;
import com.talnotor.sublimemusicmanager.song_parsing.ITunesParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Tags songs automatically in the background: each taggable song is searched online by its title
 * and artist, and the best (first) result's tags and cover are saved into the file. A song without
 * a match is left untouched.
 */
public class AsyncSongTagger extends AsyncTask<List<MusicEntity>, Integer, Integer> {

    /** Status codes, from best to worst. The overall status is the worst of the songs' codes. */
    public static final int TAGGED = 0;
    public static final int NOT_FOUND = 1;
    public static final int ERROR = 2;

    private static final String TAG = "AsyncSongTagger";

    private final FileManager fileManager;
    private final ITunesParser parser;
    private final OnSongTaggedListener listener;

    /**
     * The context is not needed: the parser and the file manager carry their own.
     */
    public AsyncSongTagger(Context context, FileManager fileManager, ITunesParser parser,
                           OnSongTaggedListener listener) {
        this.fileManager = fileManager;
        this.parser = parser;
        this.listener = listener;
    }

    @SafeVarargs
    @Override
    protected final Integer doInBackground(List<MusicEntity>... lists) {
        int overall = TAGGED;
        if (lists.length == 0 || lists[0] == null) {
            return NOT_FOUND;
        }

        for (MusicEntity song : lists[0]) {
            if (isCancelled()) {
                break;
            }
            // Songs in a format that cannot hold tags are skipped and not counted.
            if (!song.isTaggable()) {
                continue;
            }
            int status = tagSong(song);
            overall = Math.max(overall, status);
            publishProgress(status);
        }
        return overall;
    }

    /**
     * Searches one song and saves the first result into its file.
     */
    private int tagSong(MusicEntity song) {
        String artist = song.getArtist();
        // The media library names a missing artist "<unknown>", which is no search word.
        if (MediaStore.UNKNOWN_STRING.equals(artist)) {
            artist = null;
        }
        String[] keywords = parser.getKeywordsForTitleAndAuthor(song.getTitle(), artist);
        if (keywords == null || keywords.length == 0) {
            return NOT_FOUND;
        }

        String json = parser.getResultsFromServer(keywords, 1);
        if (json == null) {
            return ERROR;
        }

        try {
            JSONArray results = new JSONObject(json).optJSONArray("results");
            if (results == null || results.length() == 0) {
                return NOT_FOUND;
            }
            JSONObject best = results.getJSONObject(0);
            boolean saved = fileManager.saveMusicTagInfoFromURL(song.getURI(),
                    field(best, "trackName", song.getTitle()),
                    field(best, "artistName", song.getArtist()),
                    field(best, "collectionName", song.getAlbum()),
                    field(best, "artworkUrl100", null),
                    song.getAlbumID());
            return saved ? TAGGED : ERROR;
        } catch (JSONException e) {
            Log.e(TAG, "Bad search answer for " + song.getURI(), e);
            return ERROR;
        }
    }

    /**
     * A result's text field, or the fallback when it is missing or null.
     */
    private static String field(JSONObject result, String name, String fallback) {
        return result.isNull(name) ? fallback : result.optString(name, fallback);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.oneSongCompleted(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        if (listener != null) {
            listener.allSongsCompleted(status);
        }
    }

    /**
     * Told once per taggable song (others are skipped silently) and once when all songs are done, with one of the status codes.
     */
    public interface OnSongTaggedListener {
        void oneSongCompleted(int status);

        void allSongsCompleted(int status);
    }
}
