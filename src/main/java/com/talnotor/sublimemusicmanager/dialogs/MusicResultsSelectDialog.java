/*
 * Search JSON goes from newInstance into the fragment arguments, and onCreateDialog reads it back
 * through parseResults into the list of result objects behind a ResultAdapter. A tap passes that
 * object's tags and artwork URL to the host's OnSongSelectListener, which onAttach captured, and
 * then dismisses the dialog. JSON that is missing or cannot be read gives an empty list, not an
 * error.
 */
package com.talnotor.sublimemusicmanager.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talnotor.sublimemusicmanager.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the results of an online tag search (title, artist, album and cover) and reports the one
 * the user taps to the host activity.
 */
public class MusicResultsSelectDialog extends DialogFragment
                                      implements AdapterView.OnItemClickListener
{
    public interface OnSongSelectListener {
        /**
         * author receives the result's artistName and album its collectionName; artUrl is null
         * when the result has no artworkUrl100.
         */
        public void onSongSelect(String title, String author, String album, String artUrl);
    }

    private static final String ARG_RESULTS = "RESULTS";

    private OnSongSelectListener mListener;

    /**
     * @param resultsJson the search service's answer: {"resultCount":n,"results":[{"trackName",
     *                    "artistName","collectionName","artworkUrl100"},...]}
     */
    public static MusicResultsSelectDialog newInstance(String resultsJson) {
        MusicResultsSelectDialog dialog = new MusicResultsSelectDialog();

        // Kept in the arguments so the list survives a configuration change.
        Bundle args = new Bundle();
        args.putString(ARG_RESULTS, resultsJson);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement OnSongSelectListener.
        mListener = (MusicResultsSelectDialog.OnSongSelectListener) context;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Reuses the action-select layout, filling its actionListView with search results instead
        // of actions.
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_action_select, null);

        ListView resultListView = (ListView) rootView.findViewById(R.id.actionListView);
        resultListView.setOnItemClickListener(this);
        // parseResults runs on every creation of the dialog, for example after a rotation, so the
        // rows are always rebuilt from the arguments.
        resultListView.setAdapter(new ResultAdapter(getContext(), parseResults()));

        builder.setView(rootView);

        return builder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The adapter's items are the parsed JSONObjects themselves, so the tapped position maps
        // straight to its result.
        JSONObject result = (JSONObject) adapterView.getItemAtPosition(i);

        // No artwork gives null, so only the text tags are saved.
        mListener.onSongSelect(result.optString("trackName"), result.optString("artistName"),
                result.optString("collectionName"), result.optString("artworkUrl100", null));
        this.dismiss();
    }

    /**
     * The result objects of the JSON given to newInstance; empty when it cannot be read.
     */
    private List<JSONObject> parseResults() {
        List<JSONObject> results = new ArrayList<>();
        // The arguments are null only when the dialog was built without newInstance; the list is
        // then empty.
        String json = getArguments() != null ? getArguments().getString(ARG_RESULTS) : null;

        if (json != null) {
            try {
                // getJSONArray throws when "results" is absent or not an array, and that lands in
                // the catch below, leaving the list empty.
                JSONArray array = new JSONObject(json).getJSONArray("results");
                for (int i = 0; i < array.length(); i++) {
                    // Entries that are not objects give null and are skipped, so an array such as
                    // [{...}, 5] shows one row.
                    JSONObject result = array.optJSONObject(i);
                    if (result != null) {
                        results.add(result);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return results;
    }

    /**
     * One search result per row in the song list item layout, its checkbox and menu hidden.
     */
    private static class ResultAdapter extends ArrayAdapter<JSONObject> {
        private final Context context;

        ResultAdapter(Context context, List<JSONObject> values) {
            // The -1 layout id is never used, because getView is overridden and inflates the song
            // row itself.
            super(context, -1, values);
            this.context = context;
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A recycled row already has its checkbox and menu hidden, so hiding them is needed
            // only when a row is first inflated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.song_list_item, parent, false);
                convertView.findViewById(R.id.songCheckBox).setVisibility(View.GONE);
                convertView.findViewById(R.id.openMenu).setVisibility(View.GONE);
            }

            TextView firstLine = (TextView) convertView.findViewById(R.id.firstLine);
            TextView secondLine = (TextView) convertView.findViewById(R.id.secondLine);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.coverImageView);

            JSONObject result = getItem(position);

            firstLine.setText(result.optString("trackName"));
            // optString gives "" for a missing field, so a result without collectionName shows as
            // "Artist, ".
            secondLine.setText(result.optString("artistName") + ", " + result.optString("collectionName"));
            // Here a missing artworkUrl100 becomes "", unlike onItemClick, which reports it as
            // null.
            Glide.with(context).load(result.optString("artworkUrl100")).placeholder(R.drawable.ic_music_vector).into(imageView);

            return convertView;
        }
    }
}
