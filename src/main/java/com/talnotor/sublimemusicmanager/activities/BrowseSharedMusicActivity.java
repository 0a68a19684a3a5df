package com.talnotor.sublimemusicmanager.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.talnotor.sublimemusicmanager.FileManager;
import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.WMMApp;
import com.talnotor.sublimemusicmanager.adapters.JSONSongListAdapter;
import com.talnotor.sublimemusicmanager.workers.AsyncServerChecker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the songs shared by the server whose URL arrives in the "SERVER" extra and downloads a
 * song when its row is tapped. All running downloads share one notification.
 */
public class BrowseSharedMusicActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AsyncServerChecker.OnServerCheckerListener {
    private FileManager fileManager;

    private WMMApp wmmApp;
    /**
     * Holds the full, unfiltered list from the server. It stays null until the song request
     * answers, and search results never replace it.
     */
    public List<JSONObject> songList = null;
    private String serverURL;

    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * These two counters track the current batch of downloads, and the batch is finished when they
     * are equal. They are never reset, so a later batch continues from the old totals.
     */
    private int songDownloadCompleted = 0;
    private int songDownloadTotal = 0;
    public static final int SONG_DOWNLOADER_NOTIFICATION_ID = 10;

    /**
     * Status codes are written into each song's JSON "status" field and choose the row's cover
     * icon.
     */
    public static final int SONG_DOWNLOADING = 1;
    public static final int SONG_DOWNLOADED = 2;
    public static final int SONG_ERROR = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared_music);

        wmmApp = (WMMApp) getApplicationContext();
        fileManager = wmmApp.getFileManager();

        ListView sharedSongsListView = (ListView) findViewById(R.id.shared_song_list_view);
        sharedSongsListView.setOnItemClickListener(this);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.shared_music_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle(getString(R.string.shared_songs_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On first creation the URL comes from the intent; after recreation it comes from the
        // saved state.
        if (savedInstanceState == null) {
            serverURL = getIntent().getStringExtra("SERVER");
        } else {
            serverURL = savedInstanceState.getString("SERVER");
        }

        // Removes one trailing slash so that appended paths such as "/api/music/" don't produce
        // "//". "x/" becomes "x", and "x//" becomes "x/".
        if (serverURL.endsWith("/")) {
            serverURL = serverURL.substring(0, serverURL.length() - 1);
        }

        // The check runs on every creation, so a recreated screen requests the songs again.
        checkServer();

        Log.d("SERVER_URL", serverURL);
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("SERVER", this.serverURL);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Override the onCreateOptionMenu and fill the Search bar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_shared_music, menu);

        //Searchbar
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.search_hint));
        // Both typing and submitting filter the full songList, not the list currently shown.
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                updateSongListWithQuery(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                updateSongListWithQuery(query);
                return true;
            }
        };

        searchView.setOnQueryTextListener(queryTextListener);

        return super.onCreateOptionsMenu(menu);
    }

    ///////////////////////////////// SERVER CHECK

    /**
     * Creates a server checker to check the validity of the server
     */
    private void checkServer() {
        new AsyncServerChecker(getApplicationContext(), this).execute(serverURL);
        showProgressBar();
    }

    ///////////////////////////////// PROGRESS BAR HELPERS

    /**
     * Hide the user interface and show a progress bar
     */
    private void showProgressBar() {
        LinearLayout sharedMusicContainer = ((LinearLayout) findViewById(R.id.sharedMusicContainer));
        sharedMusicContainer.setVisibility(View.GONE);
        ProgressBar progressBar = ((ProgressBar) findViewById(R.id.sharedMusicProgressBar));
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hide the progress bar and returns the interfaces
     */
    private void hideProgressBar() {
        LinearLayout sharedMusicContainer = (LinearLayout) findViewById(R.id.sharedMusicContainer);
        sharedMusicContainer.setVisibility(View.VISIBLE);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.sharedMusicProgressBar);
        progressBar.setVisibility(View.GONE);
    }

    ///////////////////////////////// SEARCH IMPLEMENTATION
    /**
     * Shows the songs whose title, artist or album contain the passed string
     */
    private void updateSongListWithQuery(String query) {
        List<JSONObject> tempSongList = searchSongsWithQuery(query);
        populateSongListView(tempSongList);
    }

    private List<JSONObject> searchSongsWithQuery(String query) {
        List<JSONObject> output = new ArrayList<>();

        // Before the songs have arrived any query finds nothing.
        if (songList == null) {
            return output;
        }

        // An empty query returns the songList object itself, not a copy.
        if (query == null || query.isEmpty()) {
            //if there's nothing to search, keep the songlist the same
            output = songList;
        } else {
            for (JSONObject obj : songList) {
                try {
                    // Case-insensitive substring match on title, artist or album; any one field is
                    // enough. A song missing one of these keys throws and is left out.
                    if (obj.getString("title").toLowerCase().contains(query.toLowerCase()) ||
                            obj.getString("artist").toLowerCase().contains(query.toLowerCase()) ||
                            obj.getString("album").toLowerCase().contains(query.toLowerCase())) {
                        output.add(obj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return output;
    }

    /**
     * Fetches the songs from the server in JSON format
     */
    private void requestSongs() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(serverURL + "/api/music/")
                .build();

        // OkHttp runs these callbacks on a background thread, which is why the list update is
        // posted to the UI thread. A failure is only logged, and the list stays empty.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // A non-2xx answer stops here, before parsing, so no songs are shown.
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                final String body = response.body().string();
                Log.d("RES", body);
                try {
                    JSONObject jsonResults = new JSONObject(body);

                    // The expected body is an object whose "list" array holds song objects with
                    // "title", "artist", "album" and "URI".
                    JSONArray songs = jsonResults.getJSONArray("list");

                    final List<JSONObject> jsonSongs = new ArrayList<>();
                    for (int i = 0; i < songs.length(); i++) {
                        jsonSongs.add(songs.getJSONObject(i));
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Assigned on the UI thread, so the search code, which also runs
                            // there, sees a complete list.
                            songList = jsonSongs;
                            populateSongListView(jsonSongs);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    public void populateSongListView(List<JSONObject> list) {
        JSONSongListAdapter songListAdapter = new JSONSongListAdapter(this, list, serverURL);
        ListView songListView = (ListView) findViewById(R.id.shared_song_list_view);
        songListView.setAdapter(songListAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        JSONObject song = (JSONObject) adapterView.getItemAtPosition(position);

        try {
            String path = song.getString("URI");
            String title = song.getString("title");

            Log.d("DOWNLOAD", path);

            // A fresh notification is only built when no batch is active. Example: after 3/3
            // finishes, the next tap rebuilds it and onPreExecute raises it to 3/4.
            if (songDownloadTotal == 0 || songDownloadTotal == songDownloadCompleted) {
                initializeNotification();
            }

            // The song path is URL-encoded as a query parameter. The file name is the title plus
            // the extension taken from that path. The song lets the task update its own row.
            new AsyncDownloader(song).execute(serverURL + "/api/direct/?path=" + URLEncoder.encode(path, "UTF-8"), title + "." + fileManager.getExtensionFromPath(path));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the status of a song
     * @param itemAtPosition The song's JSON object
     * @param newStatus The status the view should be changed to using one of the constants
     */
    private void updateSongListViewItem(JSONObject itemAtPosition, int newStatus) {
        //Get current visible listview (and the JSON contents)
        ListView songListView =  (ListView) findViewById(R.id.shared_song_list_view);
        // The status is stored in the song's JSON object, so it stays with the song rather than
        // with a recycled row view. Its row is looked up in the list shown now, which a search
        // may have changed since the download started (-1 when the song is filtered out).
        int listViewItemIndex = ((JSONSongListAdapter) songListView.getAdapter()).getPosition(itemAtPosition);

        //Change status on the JSON object, then update the view with the new status
        try {
            itemAtPosition.put("status", newStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Child indexes count from the first visible row: position 12 with row 10 first visible
        // gives child 2. An off-screen row gives null, and only the JSON is updated.
        View view = songListView.getChildAt(listViewItemIndex - songListView.getFirstVisiblePosition());

        if(view != null) {
            ImageView imageView = (ImageView) view.findViewById(R.id.coverImageView);

            if (newStatus == BrowseSharedMusicActivity.SONG_DOWNLOADED) {
                imageView.setImageResource(R.drawable.ic_done_light);
            } else if(newStatus == BrowseSharedMusicActivity.SONG_DOWNLOADING) {
                // Glide is used here because the drawable is animated.
                Glide.with(this).load(R.drawable.rolling).into(imageView);
            } else if(newStatus == BrowseSharedMusicActivity.SONG_ERROR) {
                imageView.setImageResource(R.drawable.ic_error);
            }
        }
    }

    ///////////////////////////////// SONG DOWNLOAD NOTIFICATION

    /**
     * Creates the notification for the downloads in progress
     */
    private void initializeNotification() {
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Ongoing, so the user can't swipe it away while downloads run.
        mBuilder = new NotificationCompat.Builder(getBaseContext());

        mBuilder.setContentTitle(getString(R.string.downloading_files))
                .setContentText(getString(R.string.loading))
                .setOngoing(true)
                .setChannelId("sublime_channel_01")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_notification);

        mBuilder.setProgress(songDownloadTotal, songDownloadCompleted, false);
        mNotifyManager.notify(SONG_DOWNLOADER_NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Updates the progress notification on the notification drawer UI
     */
    private void updateNotification() {
        mBuilder.setContentText(getString(R.string.progress) + " ( " + songDownloadCompleted + "/" + songDownloadTotal + " )");
        mBuilder.setProgress(songDownloadTotal, songDownloadCompleted, false);

        // Sent messages to NotificationManager
        mNotifyManager.notify(SONG_DOWNLOADER_NOTIFICATION_ID, mBuilder.build());

        // Cancelled only once every counted download has finished. The total > 0 guard keeps the
        // 0/0 case from removing it.
        if ((songDownloadTotal == songDownloadCompleted) && songDownloadTotal > 0) {
            // Removed notification
            mNotifyManager.cancel(SONG_DOWNLOADER_NOTIFICATION_ID);
        }
    }

    /**
     * Adds a song to the downloader notification
     */
    private void addSongToNotification() {
        // Called from onPreExecute, which runs on the UI thread like the decrement side, so the
        // counters are only touched there.
        songDownloadTotal += 1;
        updateNotification();
    }

    /**
     * Removes a song from the downloader notification
     */
    private void removeSongFromNotification() {
        songDownloadCompleted += 1;
        updateNotification();
    }

    ///////////////////////////////// ASYNC HELPER CALLBACKS

    /**
     * Once the server is verified, requests the songs
     */
    @Override
    public void onServerValid(String serverName) {
        // The song request is asynchronous, so the list area is shown before the songs arrive.
        requestSongs();
        hideProgressBar();
        Toast toast = Toast.makeText(this, getString(R.string.connected_to) + serverName, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * If the server can't be reached finishes the activity
     */
    @Override
    public void onServerError(int error) {
        Toast toast = Toast.makeText(this, R.string.cant_connect_to_phone, Toast.LENGTH_SHORT);
        toast.show();

        finish();
    }

    /**
     * Asynchronously downloads songs in the background
     */
    protected class AsyncDownloader extends AsyncTask<String, Long, Integer> {
        private final OkHttpClient client = new OkHttpClient();
        // Final int used to manage download status
        private final int DOWNLOADED_CORRECTLY = 0;
        /**
         * A null target file from the file manager is reported with this code.
         */
        private final int FILE_ALREADY_EXISTS = 1;
        private final int ERROR = 2;

        // Default variables
        private JSONObject song;
        private String songTitle;

        public AsyncDownloader(JSONObject song) {
            this.song = song;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            updateSongListViewItem(song, BrowseSharedMusicActivity.SONG_DOWNLOADING);
            addSongToNotification();
        }

        @Override
        protected Integer doInBackground(String... params) {
            Integer result;

            songTitle = params[1];

            Request request = new Request.Builder()
                    .url(params[0])
                    .build();

            try {
                Response response = client.newCall(request).execute();

                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                InputStream in = response.body().byteStream();

                DocumentFile outputFile = fileManager.getNewSoundDocumentFile(params[1]);

                // 1 is FILE_ALREADY_EXISTS.
                if (outputFile == null) {
                    response.close();
                    return 1;
                }

                OutputStream out = getContentResolver().openOutputStream(outputFile.getUri());

                // Transfer bytes from in to out
                byte[] buf = new byte[65536];
                int len;
                // Copies in 64 KiB chunks until read reports the end of the stream.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                in.close();
                out.close();

                // Ask the media scanner to index the new file
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputFile.getUri());
                // Asks the media scanner to index the file so other apps can see it.
                sendBroadcast(mediaScanIntent);

                result = DOWNLOADED_CORRECTLY;
            } catch (IOException e) {
                e.printStackTrace();
                result = ERROR;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Every outcome counts as completed, so the counter can reach the total and clear the
            // notification.
            removeSongFromNotification();

            if (result == this.DOWNLOADED_CORRECTLY) {
                Toast toast = Toast.makeText(getBaseContext(), songTitle + getString(R.string.downloaded), Toast.LENGTH_SHORT);
                toast.show();
                updateSongListViewItem(song, BrowseSharedMusicActivity.SONG_DOWNLOADED);
            } else if (result == this.FILE_ALREADY_EXISTS){
                Toast toast = Toast.makeText(getBaseContext(), R.string.song_already_downloaded, Toast.LENGTH_SHORT);
                toast.show();
                // An existing file is shown with the error icon.
                updateSongListViewItem(song, BrowseSharedMusicActivity.SONG_ERROR);
            }else{
                Toast toast = Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_SHORT);
                toast.show();
                updateSongListViewItem(song, BrowseSharedMusicActivity.SONG_ERROR);
            }
        }
    } //End of AsyncDownloader
}
