/*
 * Shows each FileAction as a row with its name and an icon that Glide loads from getIcon(). Every
 * getView call inflates a new action_list_item row, ignoring convertView, and reads the action at
 * that position from the list given to the constructor.
 */
package com.talnotor.sublimemusicmanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.file_actions.FileAction;

import java.util.List;

public class FileActionAdapter extends ArrayAdapter<FileAction> {

    private final Context context;
    private final List<FileAction> actions;

    public FileActionAdapter(Context context, List<FileAction> values) {
        // The resource id -1 is never used, because getView inflates each row itself instead of
        // relying on ArrayAdapter's default text view.
        super(context, -1, values);
        this.context = context;
        this.actions = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.action_list_item, parent, false);

        TextView actionTitle = (TextView) rowView.findViewById(R.id.actionTitle);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.actionIconImageView);

        FileAction action = actions.get(position);

        actionTitle.setText(action.getName());
        Glide.with(context).load(action.getIcon()).into(imageView);
        return rowView;
    }
}
