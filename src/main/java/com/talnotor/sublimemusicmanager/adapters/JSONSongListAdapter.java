/*
 * Shows songs described by JSON objects, with the title and "artist, album" as text. Songs without
 * a "status" key get their cover fetched from the server's cover endpoint. Songs with one get an
 * icon for downloaded, downloading or error, as defined by BrowseSharedMusicActivity's constants.
 * Every call inflates a fresh song_list_item row.
 */
package com.talnotor.sublimemusicmanager.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.activities.BrowseSharedMusicActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONSongListAdapter extends ArrayAdapter<JSONObject> {
    private final Context context;
    private final List<JSONObject> values;
    private final String serverPath;

    public JSONSongListAdapter(Context context, List<JSONObject> values, String serverPath) {
        // The resource id -1 is unused because getView inflates its own rows.
        super(context, -1, values);
        this.context = context;
        this.values = values;
        this.serverPath = serverPath;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.song_list_item, parent, false);
        TextView firstLine = (TextView) rowView.findViewById(R.id.firstLine);
        TextView secondLine = (TextView) rowView.findViewById(R.id.secondLine);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.coverImageView);

        JSONObject song = values.get(position);
        String songPath = null;

        // Keys are read in order, so a missing one stops the rest: without "album" the title is
        // set, the second line keeps the layout's text and songPath stays null.
        try {

            firstLine.setText(song.getString("title"));
            secondLine.setText(song.getString("artist") + ", " + song.getString("album"));
            songPath = song.getString("URI");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // For example, serverPath S and URI a b.mp3 give "S/api/cover/?path=a%20b.mp3". A missing
        // URI appends the text "null".
        String imageUrl = this.serverPath + "/api/cover/?path=" + Uri.encode(songPath);

        // Only the presence of the key is checked here; a status value that is not a number makes
        // getInt throw, and the exception is printed with the image left as inflated.
        if (!song.has("status")) {
            //Song hasn't been processed yet
            Glide.with(context).load(imageUrl).placeholder(R.drawable.ic_music).into(imageView);
        } else {
            try {
                // Any other status leaves the image view as inflated.
                int status = song.getInt("status");
                if (status == BrowseSharedMusicActivity.SONG_DOWNLOADED) {
                    //Success
                    imageView.setImageResource(R.drawable.ic_done_light);
                } else if (status == BrowseSharedMusicActivity.SONG_DOWNLOADING) {
                    //Processing
                    Glide.with(context).load(R.drawable.rolling).into(imageView);
                } else if (status == BrowseSharedMusicActivity.SONG_ERROR) {
                    //Error
                    imageView.setImageResource(R.drawable.ic_error);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return rowView;
    }
}
