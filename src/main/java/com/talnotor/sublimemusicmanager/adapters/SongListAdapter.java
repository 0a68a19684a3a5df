/*
 * Binds MusicEntity songs to recycled song_list_item rows showing the title, "artist, album" and
 * an album cover. The cover file is looked up through FileManager on each bind and loaded by
 * Glide, keyed by the song's last-modified value. Songs without a cover get the default music
 * icon. In selectable mode a checkbox stores the choice in the entity; otherwise the menu button
 * passes the song to the OnMoreBtnPressedListener.
 */
package com.talnotor.sublimemusicmanager.adapters;

import android.content.Context;
import android.support.v4.provider.DocumentFile;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.talnotor.sublimemusicmanager.FileManager;
import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.model.MusicEntity;

import java.util.List;

public class SongListAdapter extends ArrayAdapter<MusicEntity> {
    private final Context context;
    private final List<MusicEntity> values;
    private final FileManager fileManager;

    private boolean isSelectable = false;

    /**
     * Cached in each row's tag so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        TextView firstLine;
        TextView secondLine;
        ImageView imageView;
        CheckBox checkBox;
        Button openMenuBtn;
    }

    /**
     * Receives the row's song when its menu button is pressed outside selectable mode.
     */
    private OnMoreBtnPressedListener mListener;

    public interface OnMoreBtnPressedListener {
        void onMoreBtnPressed(MusicEntity file);
    }

    public SongListAdapter(Context context, List<MusicEntity> values, FileManager fileManager, OnMoreBtnPressedListener listener) {
        super(context, -1, values);
        this.context = context;
        this.values = values;
        this.fileManager = fileManager;
        this.mListener = listener;
    }

    public boolean isSelectable() {
        return isSelectable;
    }

    public void setSelectable(boolean selectable) {
        isSelectable = selectable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;// reuse views
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.song_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.firstLine = (TextView) convertView.findViewById(R.id.firstLine);
            viewHolder.secondLine = (TextView) convertView.findViewById(R.id.secondLine);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.coverImageView);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.songCheckBox);
            viewHolder.openMenuBtn = (Button) convertView.findViewById(R.id.openMenu);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final MusicEntity musicEntity = values.get(position);

        if (isSelectable) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            // The recycled row's listener belongs to its previous song, so it is removed first.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(musicEntity.isSelected());
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Selection is kept in the entity, so it is restored when the row is recycled
                    // and bound again.
                    musicEntity.setSelected(isChecked);
                }
            });
            // The menu button stays visible but inert while rows are selectable.
            viewHolder.openMenuBtn.setOnClickListener(null);
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.openMenuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onMoreBtnPressed(musicEntity);
                }
            });
        }

        // Set the text fields
        viewHolder.firstLine.setText(musicEntity.getTitle());
        // String concatenation turns a null artist or album into the text "null".
        viewHolder.secondLine.setText(musicEntity.getArtist() + ", " + musicEntity.getAlbum());

        // The lookup runs on the calling thread for every bind, unlike the background loader in
        // FileListAdapter.
        DocumentFile coverFile = fileManager.getAlbumCoverImage(musicEntity.getAlbumID());
        // Without a cover, Glide.clear also cancels any load still running for the previous song,
        // which could otherwise replace the default icon set after it.
        if (coverFile != null) {
            // Glide caches by URI plus signature, so the song's last-modified value makes an
            // edited cover reload: with value 1000 the key is "1000", and after a change to 2000
            // the cached image no longer matches.
            Glide.with(context).load(coverFile.getUri()).placeholder(R.drawable.ic_music_vector).signature(new StringSignature(String.valueOf(musicEntity.getLastModified()))).into(viewHolder.imageView);
        } else {
            // Recycled rows must not keep the previous song's cover
            Glide.clear(viewHolder.imageView);
            viewHolder.imageView.setImageResource(R.drawable.ic_music_vector);
        }

        return convertView;
    }
}
