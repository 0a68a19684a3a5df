/*
 * Prepares files for sharing. executeAction keeps only file entries and stores them on the
 * application object as the current uploads. It then opens ShareFilesActivity and reports
 * completion.
 */
package com.talnotor.sublimemusicmanager.file_actions;

import android.content.Context;
import android.content.Intent;

import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.WMMApp;
import com.talnotor.sublimemusicmanager.activities.ShareFilesActivity;
import com.talnotor.sublimemusicmanager.model.MediaEntity;
import com.talnotor.sublimemusicmanager.model.Uploadable;

import java.util.ArrayList;
import java.util.List;

public class SendFileAction extends FileAction {
    public SendFileAction(int actionCode, Context context, OnActionCompletedListener mListener) {
        // The final true marks the action as meant for files only.
        super(actionCode, context, null, mListener,
                context.getString(R.string.send_file),
                context.getString(R.string.send_file_action_infotext),
                R.drawable.ic_upload, true);
    }

    @Override
    public void executeAction(List<MediaEntity> mediaList) {
        List<Uploadable> uploadables = new ArrayList<>();
        for (MediaEntity e : mediaList) {
            // Directories are dropped, so a selection of two files and one folder hands on two
            // uploads.
            if (e.isFile()) {
                uploadables.add(e);
            }
        }

        // The list travels through the application object rather than through the intent, so it is
        // set before the activity is started.
        WMMApp wmmApp = (WMMApp) getContext().getApplicationContext();
        wmmApp.setCurrentUploads(uploadables);

        Intent intent = new Intent(this.getContext(), ShareFilesActivity.class);
        getContext().startActivity(intent);
        // Completion is reported right after the activity start is requested, not after any
        // transfer ends.
        this.getmListener().onActionCompleted(this.getActionCode());
    }
}
