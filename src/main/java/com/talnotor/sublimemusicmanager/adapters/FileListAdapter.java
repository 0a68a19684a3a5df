/*
 * Binds MediaEntity items to recycled file_list_item rows for a file browser. Each row shows the
 * name, the readable size (blank for directories) and the last-modified date. Its image depends on
 * the file type: a folder icon, a Glide thumbnail for images, an album cover found in the
 * background for audio, or a generic file icon. In selectable mode a checkbox writes the choice
 * back into the entity; otherwise the menu button passes the entity to the
 * OnMoreBtnPressedListener. setSelectable only changes rows drawn after it.
 */
package com.talnotor.sublimemusicmanager.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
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
import com.talnotor.sublimemusicmanager.FileManager;
import com.talnotor.sublimemusicmanager.FileUtils;
import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.WMMApp;
import com.talnotor.sublimemusicmanager.model.MediaEntity;
import com.talnotor.sublimemusicmanager.model.MusicEntity;

import java.util.List;

public class FileListAdapter extends ArrayAdapter<MediaEntity> {
    private final Context context;
    private final List<MediaEntity> values;
    private final FileManager fileManager;

    private WMMApp wmmApp;

    private boolean isSelectable = false;

    /**
     * Called with the row's entity when the menu button is pressed outside selectable mode.
     */
    private OnMoreBtnPressedListener mListener;

    /**
     * Cached in each row's tag so recycled rows skip findViewById; coverLoader keeps the last
     * cover task started for the row so the next bind can cancel it.
     */
    static class ViewHolder {
        TextView firstLine;
        TextView secondLine;
        TextView thirdLine;
        ImageView imageView;
        CheckBox checkBox;
        Button openMenuBtn;
        AsyncCoverLoader coverLoader;
    }

    public interface OnMoreBtnPressedListener {
        void onMoreBtnPressed(MediaEntity file);
    }

    public FileListAdapter(Context context, List<MediaEntity> values, FileManager fileManager, OnMoreBtnPressedListener listener) {
        super(context, -1, values);
        this.context = context;
        this.values = values;
        this.fileManager = fileManager;
        this.wmmApp = (WMMApp) context.getApplicationContext();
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
        ViewHolder viewHolder;
        // A row is inflated only when the list has none to recycle; otherwise its cached holder is
        // reused.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.file_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.firstLine = (TextView) convertView.findViewById(R.id.firstLine);
            viewHolder.secondLine = (TextView) convertView.findViewById(R.id.secondLine);
            viewHolder.thirdLine = (TextView) convertView.findViewById(R.id.thirdLine);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.coverImageView);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.fileCheckBox);
            viewHolder.openMenuBtn = (Button) convertView.findViewById(R.id.openMenu);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final MediaEntity file = values.get(position);

        // A cover still loading for the row's previous item must not land in it.
        if (viewHolder.coverLoader != null) {
            // cancel(false) lets a running lookup finish, but AsyncTask then skips onPostExecute,
            // so the old cover is never set.
            viewHolder.coverLoader.cancel(false);
        }

        if (isSelectable) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            // The recycled row's listener belongs to its previous item, so it is removed first.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(file.isSelected());
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Selection lives in the entity, so it survives the row being recycled for
                    // another item.
                    file.setSelected(isChecked);
                }
            });

            // The menu button stays visible but does nothing while rows are selectable.
            viewHolder.openMenuBtn.setOnClickListener(null);
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.openMenuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onMoreBtnPressed(file);
                }
            });
        }

        // Set the text fields
        viewHolder.firstLine.setText(file.getName());
        viewHolder.thirdLine.setText(file.getLastModifiedDate(wmmApp));

        if(file.getFileType() == MediaEntity.FILE_TYPE_DIRECTORY) {
            viewHolder.secondLine.setText("");
            viewHolder.imageView.setImageResource(R.drawable.ic_folder);
        } else if(file.getFileType() == MediaEntity.FILE_TYPE_IMAGE) {
            viewHolder.secondLine.setText(file.getReadableSize());
            // Images are shown as their own centre-cropped thumbnail, with the generic file icon
            // while loading.
            Glide.with(context).load(file.getPath()).centerCrop().placeholder(R.drawable.ic_file_vector).into(viewHolder.imageView);
        } else if(file.getFileType() == MediaEntity.FILE_TYPE_AUDIO) {
            viewHolder.secondLine.setText(file.getReadableSize());
            // A new loader is started on every bind of an audio row and stored so that a later
            // bind of this row can cancel it.
            viewHolder.coverLoader = new AsyncCoverLoader(context, fileManager, viewHolder.imageView);
            viewHolder.coverLoader.execute(file.getPath());
        }
        else {
            viewHolder.secondLine.setText(file.getReadableSize());
            viewHolder.imageView.setImageResource(R.drawable.ic_file_vector);
        }
        return convertView;
    }

    /**
     * Resolves an audio path to its album cover off the UI thread: from path to file name, from
     * file name to song via getSong, then from song to cover via its album id. Any missing step
     * yields null.
     */
    private class AsyncCoverLoader extends AsyncTask<String, Void, Uri> {
        private Context context;
        private FileManager fileManager;
        private ImageView dest;

        public AsyncCoverLoader(Context context, FileManager fileManager, ImageView dest) {
            this.context = context;
            this.fileManager = fileManager;
            this.dest = dest;
        }

        @Override
        protected Uri doInBackground(String... params) {
            final String path = params[0];
            final String filename = FileUtils.getFilenameFromPath(path);
            MusicEntity audio = fileManager.getSong(filename);

            if(audio != null) {
                DocumentFile coverImage = fileManager.getAlbumCoverImage(audio.getAlbumID());

                if (coverImage != null) {
                    return coverImage.getUri();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Uri uri) {
            // Runs on the UI thread after the lookup; a null Uri is still passed to Glide, with
            // the music icon as placeholder.
            Glide.with(context).load(uri).placeholder(R.drawable.ic_music_vector).into(dest);
        }
    }
}
