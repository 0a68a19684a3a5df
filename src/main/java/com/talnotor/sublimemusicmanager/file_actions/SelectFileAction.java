/*
 * Marks the first given entry as selected and notifies the listener straight away.
 */
package com.talnotor.sublimemusicmanager.file_actions;

import android.content.Context;

import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.model.MediaEntity;

import java.util.List;

public class SelectFileAction extends FileAction {
    public SelectFileAction(int actionCode, Context context, OnActionCompletedListener mListener) {
        super(actionCode, context, null, mListener,
                context.getString(R.string.select_file), null, R.drawable.ic_check_dark, false);
    }

    @Override
    public void executeAction(List<MediaEntity> mediaList) {

        // Only index 0 is touched, so the list must hold at least one entry; an empty list throws
        // IndexOutOfBoundsException.
        mediaList.get(0).setSelected(true);
        this.getmListener().onActionCompleted(this.getActionCode());
    }
}
