/*
 * Deletes the chosen media entries after the user confirms. executeAction only shows a
 * confirmation dialog. The positive button starts a background task that deletes each entry's
 * file. When the task finishes, onPostExecute, on the main thread, notifies the listener with this
 * action's code. The negative button closes the dialog without deleting anything or notifying.
 */
package com.talnotor.sublimemusicmanager.file_actions;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.model.MediaEntity;

import java.util.List;

public class DeleteFileAction extends FileAction {

    public DeleteFileAction(int actionCode, Context context, OnActionCompletedListener mListener) {
        // No FileManager is passed. The final false marks the action as usable on directories as
        // well as on files.
        super(actionCode, context, null, mListener,
                context.getString(R.string.delete_file),
                context.getString(R.string.delete_file_action_infotext),
                R.drawable.ic_delete, false);
    }

    @Override
    public void executeAction(final List<MediaEntity> mediaList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setPositiveButton(R.string.delete_file, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                // Deletion runs off the main thread. mediaList is final so that this click handler
                // can capture it.
                new AsyncDeleter().execute(mediaList);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Close dialog
            }
        });
        builder.setMessage(R.string.delete_dialog_message)
                .setTitle(R.string.delete_dialog_title);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private class AsyncDeleter extends AsyncTask<List<MediaEntity>, Void, Void> {

        @Override
        protected Void doInBackground(List<MediaEntity>... fileLists) {
            // Only the first varargs element is read, matching the single list passed to execute.
            for (MediaEntity mediaEntity : fileLists[0]) {
                // The boolean result is ignored, so a failed delete is skipped silently. A
                // directory is deleted together with its contents.
                mediaEntity.getFile().delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs once every delete attempt has been made, however many succeeded.
            getmListener().onActionCompleted(getActionCode());
        }
    }
}
