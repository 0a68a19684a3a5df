/*
 * Shows a dialog listing song actions. Picking one reports its action code, together with the
 * stored songs, to the host activity and then closes the dialog. The caller must pass both lists
 * through setSongActions and setSelectedSongs before the dialog is shown. onCreateDialog reads the
 * actions when it fills the list, and the click handler passes the songs on. Neither list is put
 * into saved state; both survive configuration changes only because the instance is retained.
 */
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
import com.talnotor.sublimemusicmanager.adapters.SongActionAdapter;
import com.talnotor.sublimemusicmanager.model.MusicEntity;
import com.talnotor.sublimemusicmanager.song_actions.SongAction;

import java.util.List;

public class SongActionSelectDialog extends DialogFragment
                                    implements AdapterView.OnItemClickListener
{
    public interface OnSongActionSelectedListener {
        public void onActionSelected(int actionCode, List<MusicEntity> selectedSong);
    }

    /**
     * Set in onAttach from the host context and called from onItemClick.
     */
    private OnSongActionSelectedListener mListener;

    private View rootView;
    private List<SongAction> songActions = null;
    private List<MusicEntity> selectedSongs = null;

    public static SongActionSelectDialog newInstance() {
        SongActionSelectDialog dialog = new SongActionSelectDialog();

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeping the instance across configuration changes preserves the two lists, which live
        // only in fields.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement the listener interface; otherwise this cast throws
        // ClassCastException when the dialog attaches.
        mListener = (SongActionSelectDialog.OnSongActionSelectedListener) context;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_action_select, null);

        ListView songActionListView = (ListView) rootView.findViewById(R.id.actionListView);
        songActionListView.setOnItemClickListener(this);
        // rootView must be assigned before this call, because populateListView looks the list view
        // up through it.
        populateListView();

        builder.setView(rootView);

        return builder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The item comes from the adapter that populateListView set, so it is the SongAction at
        // the clicked position.
        SongAction action = (SongAction) adapterView.getItemAtPosition(i);

        mListener.onActionSelected(action.getActionCode(), selectedSongs);
        // The listener runs first, and only then does the dialog close.
        this.dismiss();
    }

    private void populateListView() {
        SongActionAdapter adapter = new SongActionAdapter(getContext(), songActions);
        ListView songActionListView = (ListView) rootView.findViewById(R.id.actionListView);

        songActionListView.setAdapter(adapter);
    }

    public List<SongAction> getSongActions() {
        return songActions;
    }

    public void setSongActions(List<SongAction> songActions) {
        this.songActions = songActions;
    }

    public List<MusicEntity> getSelectedSongs() {
        return selectedSongs;
    }

    public void setSelectedSongs(List<MusicEntity> selectedSongs) {
        this.selectedSongs = selectedSongs;
    }
}
