package com.talnotor.sublimemusicmanager.adapters;

import android.content.Context;
import android.support.v4.provider.DocumentFile;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talnotor.sublimemusicmanager.FileManager;
import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.model.MusicEntity;
import com.talnotor.sublimemusicmanager.model.TransferEntity;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Inbox rows for TransferEntity items: the file name, its status (receiving or received) and the
 * date. Rows reuse the file list item layout with its checkbox and menu button hidden.
 */
public class TransferListAdapter extends ArrayAdapter<TransferEntity> {
    private final Context context;
    private final List<TransferEntity> values;
    private final FileManager fileManager;

    static class ViewHolder {
        TextView firstLine;
        TextView secondLine;
        TextView thirdLine;
        ImageView imageView;
    }

    public TransferListAdapter(Context context, List<TransferEntity> values, FileManager fileManager) {
        super(context, -1, values);
        this.context = context;
        this.values = values;
        this.fileManager = fileManager;
    }

    /**
     * Rows are recycled through the ViewHolder stored in the view's tag, so the texts and the icon
     * are set for every item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.file_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.firstLine = (TextView) convertView.findViewById(R.id.firstLine);
            viewHolder.secondLine = (TextView) convertView.findViewById(R.id.secondLine);
            viewHolder.thirdLine = (TextView) convertView.findViewById(R.id.thirdLine);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.coverImageView);
            // Inbox rows are neither selectable nor have a menu: a tap opens the file's folder
            convertView.findViewById(R.id.fileCheckBox).setVisibility(View.GONE);
            convertView.findViewById(R.id.openMenu).setVisibility(View.GONE);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        TransferEntity transfer = values.get(position);
        String name = transfer.getName() != null ? transfer.getName() : "";
        Date date = new Date(transfer.getDate());

        viewHolder.firstLine.setText(name);
        viewHolder.thirdLine.setText(DateFormat.getDateFormat(context).format(date) + " "
                + DateFormat.getTimeFormat(context).format(date));

        Glide.clear(viewHolder.imageView);
        if (transfer.getStatus() == TransferEntity.STATUS_RECEIVED) {
            viewHolder.secondLine.setText(R.string.received);
            showFileIcon(viewHolder.imageView, name, transfer.getPath());
        } else {
            viewHolder.secondLine.setText(R.string.receiving);
            Glide.with(context).load(R.drawable.rolling).into(viewHolder.imageView);
        }

        return convertView;
    }

    /**
     * Images show themselves, songs their album cover, other files the file icon.
     */
    private void showFileIcon(ImageView imageView, String name, String path) {
        String lowerName = name.toLowerCase(Locale.ROOT);

        if (path != null && FileManager.isFileImage(lowerName)) {
            Glide.with(context).load(path).centerCrop().placeholder(R.drawable.ic_file_vector).into(imageView);
        } else if (FileManager.isFileMusic(lowerName)) {
            MusicEntity song = fileManager != null ? fileManager.getSong(name) : null;
            DocumentFile cover = song != null ? fileManager.getAlbumCoverImage(song.getAlbumID()) : null;
            if (cover != null) {
                Glide.with(context).load(cover.getUri()).placeholder(R.drawable.ic_music_vector).into(imageView);
            } else {
                imageView.setImageResource(R.drawable.ic_music_vector);
            }
        } else {
            imageView.setImageResource(R.drawable.ic_file_vector);
        }
    }
}
