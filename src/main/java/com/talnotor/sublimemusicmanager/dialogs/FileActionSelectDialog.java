package com.talnotor.sublimemusicmanager.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.adapters.FileActionAdapter;
import com.talnotor.sublimemusicmanager.file_actions.FileAction;
import com.talnotor.sublimemusicmanager.model.MediaEntity;

import java.util.List;

/**
 * Lists file actions and reports the chosen action code, together with the files it applies to, to
 * the host activity.
 */
public class FileActionSelectDialog extends DialogFragment
                                    implements AdapterView.OnItemClickListener
{
    /**
     * Named apart from SongActionSelectDialog's onActionSelected: both take a List, so one host
     * implementing the two listeners would otherwise have two methods with the same erasure.
     */
    public interface OnFileActionSelectedListener {
        public void onFileActionSelected(int actionCode, List<MediaEntity> files);
    }

    private OnFileActionSelectedListener mListener;

    private View rootView;
    private List<FileAction> fileActions = null;
    private List<MediaEntity> selectedFiles = null;

    public static FileActionSelectDialog newInstance() {
        return new FileActionSelectDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps fileActions and selectedFiles across configuration changes,
        // since they are set only through the setters.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement OnFileActionSelectedListener.
        mListener = (FileActionSelectDialog.OnFileActionSelectedListener) context;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_action_select, null);

        ListView fileActionListView = (ListView) rootView.findViewById(R.id.actionListView);
        fileActionListView.setOnItemClickListener(this);
        fileActionListView.setAdapter(new FileActionAdapter(getContext(), fileActions));

        builder.setView(rootView);

        return builder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        FileAction action = (FileAction) adapterView.getItemAtPosition(i);

        mListener.onFileActionSelected(action.getActionCode(), selectedFiles);
        this.dismiss();
    }

    /**
     * Must be called before the dialog is shown.
     */
    public void setFileActions(List<FileAction> fileActions) {
        this.fileActions = fileActions;
    }

    public void setSelectedFiles(List<MediaEntity> selectedFiles) {
        this.selectedFiles = selectedFiles;
    }
}
