/*
 * Edits the title, album, artist and cover art of one song fetched from FileManager, whose id
 * comes from the SONG_ID intent extra or from saved state. Tags can be typed into the fields,
 * chosen from an iTunes search shown in MusicResultsSelectDialog, or combined with a gallery
 * image, and every save goes through AsyncSongTagger, which writes in the background and then
 * reloads the song. Three flags control leaving: changed marks unsaved edits, modified marks that
 * a save was started, and closeAfterSaving lets the tagger close the screen when it finishes.
 * returnFromActivity is the only place that calls finish, and while changed is set it asks for
 * confirmation instead.
 */
package com.talnotor.sublimemusicmanager.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talnotor.sublimemusicmanager.FileManager;
import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.WMMApp;
import com.talnotor.sublimemusicmanager.dialogs.MusicResultsSelectDialog;
import com.talnotor.sublimemusicmanager.model.MusicEntity;
import com.talnotor.sublimemusicmanager.song_parsing.ITunesParser;

import org.json.JSONException;
import org.json.JSONObject;

public class SongEditActivity extends AppCompatActivity
        implements MusicResultsSelectDialog.OnSongSelectListener, TextWatcher {

    private FileManager fileManager;
    private ITunesParser itunesParser;
    private WMMApp wmmApp;

    private MusicEntity song;
    /**
     * Survives recreation through onSaveInstanceState, and song is fetched again from it after
     * each successful save.
     */
    private int songID;

    /**
     * modified is reported to the caller as MODIFIED and becomes true as soon as a save task
     * starts, not when it succeeds.
     */
    private boolean modified = false;
    /**
     * changed is set by typing in any field of a taggable song and cleared by loadSongInfo, by
     * Discard and at the end of every save.
     */
    private boolean changed = false;
    /**
     * Set only by the Save button of the unsaved-changes dialog, so that the tagger's completion
     * closes the screen.
     */
    private boolean closeAfterSaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_song_edit);

        wmmApp = (WMMApp) getApplicationContext();
        fileManager = wmmApp.getFileManager();
        itunesParser = new ITunesParser(this);

        // Request storage access
        if(!fileManager.isStorageInitialized()) {
            // Storage access is requested only when FileManager reports it is not yet initialized.
            fileManager.initializeStorageAccess(this);
        }

        Toolbar myToolbar = findViewById(R.id.song_edit_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle(getString(R.string.edit_song_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        EditText titleEditText = findViewById(R.id.songTitleEditText);
        EditText albumEditText = findViewById(R.id.songAlbumEditText);
        EditText artistEditText = findViewById(R.id.songArtistEditText);
        // The watchers are attached before loadSongInfo fills the fields, so its setText calls
        // fire onTextChanged; loadSongInfo then clears changed again.
        titleEditText.addTextChangedListener(this);
        albumEditText.addTextChangedListener(this);
        artistEditText.addTextChangedListener(this);

        // Get ID of the song
        if(savedInstanceState == null) {
            // Falls back to -1 when the launching Intent has no SONG_ID extra.
            songID = getIntent().getIntExtra("SONG_ID", -1);
        } else {
            songID = savedInstanceState.getInt("SONG_ID");
        }

        song = fileManager.getSong(songID);

        if(song != null) {
            loadSongInfo();
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

            // Songs in formats that cannot be tagged still open for viewing, but saveSongTags
            // refuses to write them and shows the same dialog.
            if (!song.isTaggable()) showFormatNotSupportedDialog();

            Log.d("EDIT_SONG_ID", String.valueOf(songID));
        } else {
            // Something went wrong
            Toast.makeText(this, R.string.error_opening_file, Toast.LENGTH_SHORT).show();
            // The caller is told MODIFIED is true even though nothing was saved, and because
            // changed is still false, returnFromActivity closes at once without asking.
            modified = true;
            returnFromActivity();
        }
    }

    @Override
    public void onBackPressed() {
        returnFromActivity();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SONG_ID", songID);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_song, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();

        if(id == R.id.action_save) {
            saveSongTagsFromFields();
        } else if(id == R.id.action_search_tags) {
            searchTags();
        } else if(id == android.R.id.home) {
            returnFromActivity();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    public void chooseImageFromGallery(View v) {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 22 is the case handled in onActivityResult.
        startActivityForResult(pickPhoto , 22);
    }

    private void showFormatNotSupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SongEditActivity.this);

        builder.setMessage(R.string.format_not_supported)
                .setPositiveButton(R.string.ok_i_got_it, new DialogInterface.OnClickListener() {
                    // The handler is empty, so the button only dismisses the dialog.
                    public void onClick(DialogInterface dialog, int id) {}
                });

        Dialog dialog = builder.create();
        dialog.show();
    }

    private void searchTags() {
        EditText titleEditText = findViewById(R.id.songTitleEditText);
        EditText albumEditText = findViewById(R.id.songAlbumEditText);
        EditText artistEditText = findViewById(R.id.songArtistEditText);

        // Search keywords are built from the title and artist text only, and the background task
        // requests up to 10 results.
        new AsyncResultSelector().execute(
                itunesParser.getKeywordsForTitleAndAuthor(
                        titleEditText.getText().toString(),
                        artistEditText.getText().toString()
        ));
    }

    private void saveSongTagsFromFields() {
        EditText titleEditText = findViewById(R.id.songTitleEditText);
        EditText albumEditText = findViewById(R.id.songAlbumEditText);
        EditText artistEditText = findViewById(R.id.songArtistEditText);
        // A null art URL saves the text tags in URL mode with no image given.
        saveSongTags(titleEditText.getText().toString(), artistEditText.getText().toString(),
                albumEditText.getText().toString(), null, AsyncSongTagger.IMAGE_FROM_URL);
    }

    private void saveSongTagsFromFields(String imagePath) {
        EditText titleEditText = findViewById(R.id.songTitleEditText);
        EditText albumEditText = findViewById(R.id.songAlbumEditText);
        EditText artistEditText = findViewById(R.id.songArtistEditText);
        saveSongTags(titleEditText.getText().toString(), artistEditText.getText().toString(),
                albumEditText.getText().toString(), imagePath, AsyncSongTagger.IMAGE_FROM_FILE);
    }

    private void saveSongTags(String title, String author, String album, String artUrl, int mode) {
        if (song.isTaggable()) {
            // The argument order URI, title, author, album, art becomes strings[0] to strings[4]
            // in doInBackground, so both must change together.
            new AsyncSongTagger(mode).execute(song.getURI(), title, author, album, artUrl);
            modified = true;
        } else {
            showFormatNotSupportedDialog();
        }
    }

    private void loadCoverImage() {
        ImageView coverImageView = findViewById(R.id.songEditCoverImageView);

        // When no cover file exists, the image view keeps its current content.
        DocumentFile coverImage = fileManager.getAlbumCoverImage(song.getAlbumID());
        if (coverImage != null) {
            // Memory and disk caching are turned off, so reloading after a save reads the cover
            // file again and does not show a cached copy.
            Glide.with(this)
                    .load(coverImage.getUri())
                    .placeholder(R.drawable.disk)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(coverImageView);
        }
    }

    private void loadSongInfo() {
        loadCoverImage();
        EditText titleEditText = findViewById(R.id.songTitleEditText);
        EditText albumEditText = findViewById(R.id.songAlbumEditText);
        EditText artistEditText = findViewById(R.id.songArtistEditText);

        titleEditText.setText(song.getTitle());
        albumEditText.setText(song.getAlbum());
        artistEditText.setText(song.getArtist());
        // Cleared after the setText calls because those calls fire the watchers and would
        // otherwise mark the fields as edited.
        changed = false;
    }

    private void showProgressBar() {
        // Hide image
        ImageView coverImageView = findViewById(R.id.songEditCoverImageView);

        // The progress bar takes the place of the cover image while a search or a save is running.
        coverImageView.setVisibility(View.GONE);
        ProgressBar progressBar = findViewById(R.id.songEditProgressBar);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        ImageView coverImageView = findViewById(R.id.songEditCoverImageView);
        coverImageView.setVisibility(View.VISIBLE);
        ProgressBar progressBar = findViewById(R.id.songEditProgressBar);
        progressBar.setVisibility(View.GONE);
    }

    private void renderSongInfo(String title, String author, String album, String artUrl) {
        // Render image
        ImageView coverImageView = findViewById(R.id.songEditCoverImageView);

        // Art is loaded straight from the URL, with no caching options, and nothing is saved here.
        Glide.with(this)
                .load(artUrl)
                .placeholder(R.drawable.disk)
                .into(coverImageView);

        EditText titleEditText = findViewById(R.id.songTitleEditText);
        EditText albumEditText = findViewById(R.id.songAlbumEditText);
        EditText artistEditText = findViewById(R.id.songArtistEditText);

        // Setting the text fires the watchers, so for a taggable song these values count as
        // unsaved edits.
        titleEditText.setText(title);
        albumEditText.setText(album);
        artistEditText.setText(author);
    }

    @Override
    public void onSongSelect(String title, String author, String album, String artUrl) {
        // Search results carry a low-resolution art URL, and the higher-resolution form is saved.
        // The selection is written to the file at once, in URL mode.
        String highQualityUrl = ITunesParser.getHighQualityUrlFromLowRes(artUrl);
        saveSongTags(title, author, album, highQualityUrl, AsyncSongTagger.IMAGE_FROM_URL);
    }

    /**
     * Closes the activity with the correct Intent
     */
    private void returnFromActivity() {
        // Only an unchanged state closes directly, and any unsaved edit goes through the
        // confirmation dialog.
        if (!changed) {
            Intent intent = new Intent();
            intent.putExtra("MODIFIED", modified);
            // The song may be missing when it could not be opened
            intent.putExtra("SONG_ID", song != null ? song.getId() : songID);
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        } else {
            // Ask for confirmation
            askForConfirmation();
        }
    }

    private void askForConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SongEditActivity.this);

        builder.setTitle(getString(R.string.unsaved_changes));
        builder.setMessage(getString(R.string.unsaved_changes_message));

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The flag makes the tagger's onPostExecute call returnFromActivity after it has
                // cleared changed, so the screen closes without asking again.
                closeAfterSaving = true;
                saveSongTagsFromFields();
            }
        });

        builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Clearing changed first lets the recursive call take the closing branch rather
                // than showing this dialog again.
                changed = false;
                returnFromActivity();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // TextWatcher callbacks for the EditTexts
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Edits count as unsaved only for taggable formats, so a non-taggable song never triggers
        // the confirmation dialog.
        if (song.isTaggable()) changed = true;
    }

    @Override
    public void afterTextChanged(Editable editable) {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case 22:
                // A cancelled pick is ignored and nothing is saved.
                if(resultCode == RESULT_OK) {
                    Uri selectedImage = data.getData();
                    // The gallery pick passes its content URI as a string in IMAGE_FROM_FILE mode.
                    saveSongTagsFromFields(selectedImage.toString());
                }
                break;
        }
    }

    protected class AsyncResultSelector extends AsyncTask<String[], Long, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
            Toast toast = Toast.makeText(getBaseContext(), R.string.searching, Toast.LENGTH_SHORT);
            toast.show();
        }

        @Override
        protected String doInBackground(String[]... strings) {
            // strings[0] is the keyword array, and onPostExecute treats a null return as a failed
            // request.
            return itunesParser.getResultsFromServer(strings[0], 10);
        }

        @Override
        protected void onPostExecute(String result) {
            hideProgressBar();

            if (result == null) {
                Toast toast = Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_SHORT);
                toast.show();
            } else {
                // Check if we really have results
                try {
                    JSONObject obj = new JSONObject(result);

                    // An iTunes reply with resultCount 0 gives a not-found toast and opens no
                    // dialog.
                    if (obj.getInt("resultCount") == 0) {
                        Toast toast = Toast.makeText(getBaseContext(), R.string.not_found, Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                } catch (JSONException e) {
                    // On malformed JSON the trace is printed and the method returns with no dialog
                    // and no toast.
                    e.printStackTrace();
                    return;
                }

                FragmentManager fm = getSupportFragmentManager();
                // The raw JSON text goes to the dialog, and the user's choice comes back through
                // onSongSelect.
                MusicResultsSelectDialog resultsSelectDialog = MusicResultsSelectDialog.newInstance(result);
                resultsSelectDialog.show(fm, "music_results_select_dialog");
            }
        }
    }

    protected class AsyncSongTagger extends AsyncTask<String, Long, Boolean> {
        public static final int IMAGE_FROM_URL = 0;
        public static final int IMAGE_FROM_FILE = 1;

        /**
         * URL mode is the default when the no-argument constructor is used.
         */
        private int mode = IMAGE_FROM_URL;

        public AsyncSongTagger() {
        }

        public AsyncSongTagger(int mode) {
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
            Toast toast = Toast.makeText(getBaseContext(), R.string.saving, Toast.LENGTH_SHORT);
            toast.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean res = false;

            // A mode value other than the two constants leaves res false, which is reported as an
            // error.
            if (mode == IMAGE_FROM_URL)
                res = fileManager.saveMusicTagInfoFromURL(strings[0], strings[1], strings[2],
                        strings[3], strings[4], song.getAlbumID());
            else if (mode == IMAGE_FROM_FILE)
                res = fileManager.saveMusicTagInfoFromFile(strings[0], strings[1], strings[2],
                        strings[3], strings[4], song.getAlbumID());

            // Wait a second before reporting the result
            try {
                // Each save takes at least one second before its result is shown, and an
                // interruption is only logged.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return res;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Toast toast = Toast.makeText(getBaseContext(), R.string.song_saved, Toast.LENGTH_SHORT);
                toast.show();

                // Refresh song, fields and cover image
                song = fileManager.getSong(songID);
                loadSongInfo();
            } else {
                Toast toast = Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_SHORT);
                toast.show();
            }

            // changed is cleared even after a failed save, so a pending close goes ahead without
            // asking again.
            changed = false;
            // When the close was requested from the confirmation dialog, returnFromActivity now
            // takes its closing branch and finishes the activity before the progress bar is
            // hidden.
            if (closeAfterSaving) returnFromActivity();

            hideProgressBar();
        }
    }
}
