package com.talnotor.sublimemusicmanager.song_parsing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talnotor.sublimemusicmanager.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Searches song tags with the online music search service. The service's address is a
 * preference, so it can be pointed at another server with the same API.
 */
public class ITunesParser {

    private static final String TAG = "ITunesParser";

    /** Audio file extensions stripped from the end of a title. */
    private static final String EXTENSION_REGEX =
            "(?i)\\.(mp3|m4a|mp4|aac|flac|ogg|oga|opus|wav|wma|amr|3gp|mid|midi)\\s*$";
    /** A leading track number such as "01 - ", "3. " or "07 ". */
    private static final String TRACK_NUMBER_REGEX = "^\\s*(\\d{1,3}\\s*[-._)]|0\\d\\s)\\s*";
    /** Bracketed parts such as "(Official Video)" or "[HD]". */
    private static final String BRACKETS_REGEX = "\\([^)]*\\)|\\[[^\\]]*\\]|\\{[^}]*\\}";

    private final Context context;
    private final OkHttpClient client;

    public ITunesParser(Context context) {
        this.context = context;
        this.client = new OkHttpClient();
    }

    /**
     * Splits a title and an author into search words, dropping file extensions, track numbers,
     * bracketed parts, "feat" and punctuation. Duplicates are removed, order is kept.
     */
    public String[] getKeywordsForTitleAndAuthor(String title, String author) {
        Set<String> keywords = new LinkedHashSet<>();

        if (title != null) {
            String cleanTitle = title.replaceAll(EXTENSION_REGEX, "")
                    .replaceAll(TRACK_NUMBER_REGEX, "");
            addWords(keywords, cleanTitle);
        }
        if (author != null) {
            addWords(keywords, author);
        }

        return keywords.toArray(new String[0]);
    }

    private void addWords(Set<String> keywords, String text) {
        String cleanText = text.replaceAll(BRACKETS_REGEX, " ");
        // Anything that is not a letter or a digit separates words.
        for (String word : cleanText.split("[^\\p{L}\\p{N}]+")) {
            if (word.isEmpty()) {
                continue;
            }
            String lower = word.toLowerCase(Locale.ROOT);
            if (lower.equals("feat") || lower.equals("ft") || lower.equals("featuring")) {
                continue;
            }
            keywords.add(lower);
        }
    }

    /**
     * Queries the search service for songs matching all the keywords. Blocking: call it off the
     * UI thread. Returns the service's JSON text, or null when the request fails.
     */
    public String getResultsFromServer(String[] keywords, int limit) {
        try {
            List<String> encoded = new ArrayList<>();
            if (keywords != null) {
                for (String keyword : keywords) {
                    if (keyword != null && !keyword.isEmpty()) {
                        encoded.add(URLEncoder.encode(keyword, "UTF-8"));
                    }
                }
            }

            String searchUrl = getSearchUrl();
            String url = searchUrl + (searchUrl.contains("?") ? "&" : "?")
                    + "term=" + join(encoded, "+")
                    + "&limit=" + limit
                    + "&media=music&entity=song";

            Request request = new Request.Builder().url(url).build();
            Response response = client.newCall(request).execute();
            try {
                ResponseBody body = response.body();
                if (response.code() != 200 || body == null) {
                    Log.w(TAG, "Search failed with HTTP " + response.code());
                    return null;
                }
                return body.string();
            } finally {
                response.close();
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Cannot encode keywords", e);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Search request failed", e);
        }
        return null;
    }

    /** The search service's address, from the preferences. */
    private String getSearchUrl() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String url = prefs.getString(context.getString(R.string.search_service_url),
                context.getString(R.string.search_service_url_default));
        if (url == null || url.trim().isEmpty()) {
            url = context.getString(R.string.search_service_url_default);
        }
        return url.trim();
    }

    private static String join(List<String> parts, String separator) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Turns a low-resolution artwork URL (".../100x100bb.jpg") into its 600x600 form. URLs
     * already in that form are returned unchanged.
     */
    public static String getHighQualityUrlFromLowRes(String url) {
        if (url == null) {
            return null;
        }
        // Only the size in the file name changes, not an earlier "100x100" in the address.
        int index = url.lastIndexOf("100x100");
        if (index < 0) {
            return url;
        }
        return url.substring(0, index) + "600x600" + url.substring(index + "100x100".length());
    }
}
