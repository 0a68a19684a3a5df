/*
 * Shows the device's music list with search filtering, a choice of sort order, pull-to-refresh and
 * a selection mode that applies song actions to the chosen songs. Every load goes through
 * requestSongListViewPopulation. It records a song id to scroll back to and starts an AsyncTask
 * that sleeps, fetches and sorts the songs off the UI thread, then binds a fresh adapter,
 * reapplies the current query and scrolls. Without storage access, a permission panel replaces the
 * list and a handler polls once a second until access appears. Actions sit in a map keyed by the
 * ACTION_ codes. currentAction holds an action picked before songs are selected, and leaving
 * selection mode resets it to NO_ACTION.
 */
package com.talnotor.sublimemusicmanager.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnotor.sublimemusicmanager.FileManager;
import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.WMMApp;
import com.talnotor.sublimemusicmanager.activities.ControlPanelActivity;
import com.talnotor.sublimemusicmanager.activities.SongEditActivity;
import com.talnotor.sublimemusicmanager.adapters.SongListAdapter;
import com.talnotor.sublimemusicmanager.comparators.MusicEntityComparator;
import com.talnotor.sublimemusicmanager.dialogs.SongActionSelectDialog;
import com.talnotor.sublimemusicmanager.model.MusicEntity;
import com.talnotor.sublimemusicmanager.song_actions.AutomaticTagAction;
import com.talnotor.sublimemusicmanager.song_actions.EditSongAction;
import com.talnotor.sublimemusicmanager.song_actions.PlaySongAction;
import com.talnotor.sublimemusicmanager.song_actions.SelectSongAction;
import com.talnotor.sublimemusicmanager.song_actions.SendSongAction;
import com.talnotor.sublimemusicmanager.song_actions.SongAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SongListFragement extends Fragment implements View.OnClickListener
    , AdapterView.OnItemClickListener
    , SongAction.OnActionCompletedListener
    , SwipeRefreshLayout.OnRefreshListener
    , SongListAdapter.OnMoreBtnPressedListener
    , AdapterView.OnItemLongClickListener
{

    /**
     * Codes that key the actions map and come back through onActionCompleted. NO_ACTION (0) means
     * nothing is pending and is never a key in the map.
     */
    public static final int NO_ACTION = 0;
    public static final int ACTION_AUTOMATIC_TAG = 1;
    public final static int ACTION_SELECT_SONG = 2;
    public final static int ACTION_PLAY_SONG = 3;
    public final static int ACTION_EDIT_TAGS = 4;
    public final static int ACTION_SEND_SONG = 5;

    /**
     * Rebuilt by populateSongActions on every onCreateView, so each action holds the activity that
     * is current then.
     */
    private HashMap<Integer, SongAction> actions;

    private WMMApp wmmApp;
    private FileManager fileManager;

    private View mView;
    private SongListAdapter songListAdapter = null;
    /**
     * Full sorted list from the last load. Filtered views are built from it, and the selection
     * flags live on these same entities.
     */
    private List<MusicEntity> musicList;
    /**
     * Last search text, reapplied after every reload; null or empty means no filter.
     */
    private String currentSongQuery = null;
    private boolean isSelectable = false;
    /**
     * Id of the song to scroll to after the next load, or -1 for none. It is set on the UI thread
     * and read later in doInBackground.
     */
    private long currentSongID = -1;
    private int currentAction = NO_ACTION;
    /**
     * Last song passed to onMoreBtnPressed; the edit-tags completion opens the editor for it.
     */
    private MusicEntity currentSelectedSong = null;
    /**
     * Survives recreation through the saved state. The permission poll keeps rescheduling only
     * while this is true.
     */
    private boolean isWaitingForPermissions = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * One shared handler, so onDestroyView can drop every pending poll with a single call.
     */
    private final Handler permissionHandler = new Handler();

    /**
     * Passed to MusicEntityComparator on each load; 0 until setSongOrdering changes it.
     */
    private int songOrdering = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        wmmApp = (WMMApp) context.getApplicationContext();
        fileManager = wmmApp.getFileManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_songs_list, container, false);
        mView = rootView;

        ListView songListView = (ListView) mView.findViewById(R.id.song_list_view);
        songListView.setOnItemClickListener(this);
        songListView.setOnItemLongClickListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout)mView.findViewById(R.id.songSwipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        Button cancelBtn = (Button) mView.findViewById(R.id.songCancelBtn);
        cancelBtn.setOnClickListener(this);

        Button selectBtn = (Button) mView.findViewById(R.id.songSelectBtn);
        selectBtn.setOnClickListener(this);

        Button permissionBtn = (Button) mView.findViewById(R.id.songListPermissionBtn);
        permissionBtn.setOnClickListener(this);

        // The restored flag matters only when access already exists; without access it is forced
        // to true just below.
        if(savedInstanceState != null) {
            isWaitingForPermissions = savedInstanceState.getBoolean("isWaitingForPermissions");
        }

        if(fileManager.hasStorageAccess()) {
            // -1 means no scroll target; the first load waits 1000 ms.
            requestSongListViewPopulation(-1,1000);
        } else {
            isWaitingForPermissions = true;
            checkForPermissions();
            showPermissionContainer();
        }
        // isSelectable is a field, so it outlives the old view; this applies it to the new view's
        // buttons and text.
        setSelectable(isSelectable);

        populateSongActions();

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isWaitingForPermissions", isWaitingForPermissions);
    }

    /**
     * Lint would suggest a SparseArray for Integer keys; a HashMap is used instead.
     */
    @SuppressLint("UseSparseArrays")
    private void populateSongActions() {
        actions = new HashMap<>();

        actions.put(ACTION_AUTOMATIC_TAG, new AutomaticTagAction(ACTION_AUTOMATIC_TAG, getActivity(), fileManager, this));

        SongAction selectSongAction = new SelectSongAction(ACTION_SELECT_SONG, getActivity(), this);
        // Singular-only actions are left out of getMultipleItemsSongActions, so they are offered
        // only in the single-song dialog. Send and automatic tag are not marked singular-only
        // here.
        selectSongAction.setSingularOnly(true);
        actions.put(ACTION_SELECT_SONG, selectSongAction);

        SongAction playSongAction = new PlaySongAction(ACTION_PLAY_SONG, getActivity(), fileManager);
        playSongAction.setSingularOnly(true);
        actions.put(ACTION_PLAY_SONG, playSongAction);

        SongAction editTagsAction = new EditSongAction(ACTION_EDIT_TAGS, getActivity(), this);
        editTagsAction.setSingularOnly(true);
        actions.put(ACTION_EDIT_TAGS, editTagsAction);

        SongAction sendSongAction = new SendSongAction(ACTION_SEND_SONG, getActivity(), this);
        actions.put(ACTION_SEND_SONG, sendSongAction);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The permission poll stops with the view; a new view starts it again.
        permissionHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mView = null;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.songCancelBtn:
                setSelectable(false);
                break;
            case R.id.songSelectBtn:
                onSelectBtnClicked();
                break;
            case R.id.songListPermissionBtn:
                // Asks the file manager to request access; the running poll notices when the
                // access is granted.
                fileManager.initializeStorageAccess(getActivity());
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_song_list, menu);
        MenuItem searchItem = menu.findItem(R.id.action_song_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.search_hint));

        // Both callbacks filter straight away, so the list narrows on every keystroke and not only
        // on submit.
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                updateSongListViewForQuery(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                updateSongListViewForQuery(query);
                return true;
            }
        };

        searchView.setOnQueryTextListener(queryTextListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onRefresh() {
        // A swipe reloads with no delay and no scroll target; without access,
        // requestSongListViewPopulation just stops the spinner.
        requestSongListViewPopulation(-1, 0);
    }

    // Polls every second until storage access is granted, then loads the song list.
    private void checkForPermissions() {
        // Each run schedules one runnable 1000 ms ahead, and a failed check calls this method
        // again, so a single chain keeps running. A second call while waiting would start a second
        // chain.
        if(isWaitingForPermissions) {
            Handler handler = permissionHandler;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean result = fileManager.hasStorageAccess();

                        Log.d("CHECKING_PERM",String.valueOf(result));

                        if (result) {

                            Runnable uiUpdater = new Runnable() {
                                @Override
                                public void run() {
                                    hidePermissionContainer();
                                    requestSongListViewPopulation(-1,2000);
                                }
                            };
                            // The list update is sent to the UI thread. If getActivity() is null
                            // here, the exception lands in the catch below and the chain ends,
                            // because nothing reschedules it.
                            getActivity().runOnUiThread(uiUpdater);
                            fileManager.initializeStorageAccess(getActivity());
                            // Cleared last, so any later call to checkForPermissions schedules
                            // nothing.
                            isWaitingForPermissions = false;
                        } else {
                            checkForPermissions();
                        }
                    } catch(Exception e) {e.printStackTrace();}
                }
            };

            handler.postDelayed(runnable,1000);
        }
    }

    private void showPermissionContainer() {
        // Panel and list swap visibility, so only one of them shows at a time.
        LinearLayout permissionContainer = (LinearLayout) mView.findViewById(R.id.songListPermissionsContainer);
        permissionContainer.setVisibility(View.VISIBLE);

        ListView songListView = (ListView) mView.findViewById(R.id.song_list_view);
        songListView.setVisibility(View.GONE);
    }

    private void hidePermissionContainer() {
        LinearLayout permissionContainer = (LinearLayout) mView.findViewById(R.id.songListPermissionsContainer);
        permissionContainer.setVisibility(View.GONE);

        ListView songListView = (ListView) mView.findViewById(R.id.song_list_view);
        songListView.setVisibility(View.VISIBLE);
    }

    public boolean isSelectable() {
        return isSelectable;
    }

    /**
     * Needs mView. Leaving selection mode also drops any pending action and clears every song's
     * selected flag, then redraws. Before the first load the adapter is null, so only the layout
     * is toggled.
     */
    public void setSelectable(boolean selectable) {
        isSelectable = selectable;
        LinearLayout container = (LinearLayout) mView.findViewById(R.id.confirmationBtnContainer);
        TextView instructions = (TextView) mView.findViewById(R.id.songListInstructionTextView);
        if(selectable) {
            container.setVisibility(View.VISIBLE);
            instructions.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
            instructions.setVisibility(View.GONE);
            currentAction = NO_ACTION;
        }

        if(songListAdapter != null) {
            songListAdapter.setSelectable(selectable);
            if(!selectable && musicList != null) {
                for (MusicEntity musicEntity : musicList) {
                    musicEntity.setSelected(false);
                }
            }
        }

        if(songListAdapter != null) {
            songListAdapter.notifyDataSetChanged();
        }
    }

    private void setInstructionText(String text) {
        TextView instructionTextView = (TextView) mView.findViewById(R.id.songListInstructionTextView);
        instructionTextView.setText(text);
    }

    /**
     * Ignored without storage access, for an unknown code, or while another action is pending.
     * When idle, it shows the action's info text and enters selection mode, and the select button
     * runs the action later. When already selecting, it runs at once on the songs selected so far.
     * Example: ACTION_SEND_SONG while idle sets currentAction to 5 and shows the list with check
     * boxes.
     */
    public void activateSelectionForAction(int action) {
        if(fileManager.hasStorageAccess()) {
            if (actions.containsKey(action) && currentAction == NO_ACTION) {
                currentAction = action;

                if (!isSelectable) {
                    SongAction songAction = actions.get(action);
                    setInstructionText(songAction.getInfoText());
                    setSelectable(true);
                } else {
                    onSelectBtnClicked();
                }
            }
        }
    }

    /**
     * Selection with no pending action, so the select button then opens the action dialog.
     */
    public void activateSelection() {
        if(fileManager.hasStorageAccess()) {
            currentAction = NO_ACTION;
            setInstructionText(getString(R.string.instructions_select_songs));
            setSelectable(true);
        }
    }

    public void performActionForSongs(int action, List<MusicEntity> selectedSongs) {
        if(actions.containsKey(action)) {
            currentAction = NO_ACTION;
            // Leaves selection mode before running the action. The caller's list keeps its
            // entries, although their selected flags are now cleared.
            setSelectable(false);
            SongAction songAction = actions.get(action);

            songAction.executeAction(selectedSongs);
        }
    }

    public void onSelectBtnClicked() {
        // With no pending action, the dialog offers the multi-song actions for the current
        // selection, and selection mode stays on.
        if(currentAction == NO_ACTION) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            SongActionSelectDialog dialog = SongActionSelectDialog.newInstance();
            dialog.setSongActions(getMultipleItemsSongActions());
            dialog.setSelectedSongs(getSelectedMusic());
            dialog.show(fm,"song_action_select_dialog");
        } else {
            if (actions.containsKey(currentAction)) {
                SongAction action = actions.get(currentAction);
                // The selected songs are collected before setSelectable(false) below, because that
                // call clears every selected flag.
                List<MusicEntity> selectedMusic = getSelectedMusic();
                action.executeAction(selectedMusic);
            } else {
                // An unknown code is only logged; the mode is still reset below.
                Log.d("ACTION_ERROR", currentAction + " is not a valid song action!");
            }
            currentAction = NO_ACTION;
            setSelectable(false);
        }
    }

    @Override
    public void onActionCompleted(int actionCode) {
        // Callbacks that arrive after detach are ignored.
        if(mView != null) {
            if (actionCode == ACTION_AUTOMATIC_TAG) {
                ListView songListView = (ListView) mView.findViewById(R.id.song_list_view);
                // An empty list has a count of 0, so the check falls back to -1 and no scroll
                // happens.
                int currentPosition = songListView.getFirstVisiblePosition();
                // The reload scrolls back to the song shown first, found by its id.
                requestSongListViewPopulation(currentPosition < songListView.getCount()
                        ? ((MusicEntity) songListView.getItemAtPosition(currentPosition)).getId() : -1, 1000);
            } else if (actionCode == ACTION_SELECT_SONG) {
                // After a select-song action completes, selection mode turns back on.
                setSelectable(true);
            } else if(actionCode == ACTION_EDIT_TAGS) {
                if(currentSelectedSong != null) {
                    startEditTagsActivity(currentSelectedSong);
                }
            }
        }
    }

    /**
     * Returns actions that are not singular-only, in HashMap iteration order, for the multi-song
     * dialog.
     */
    private List<SongAction> getMultipleItemsSongActions() {
        List<SongAction> output = new ArrayList<>();

        for(SongAction action : actions.values()) {
            if(!action.isSingularOnly()) {
                output.add(action);
            }
        }

        return output;
    }

    public void requestSongListViewPopulation(long songId, int delay) {
        // Without access, only the swipe spinner stops. currentSongID is shared, so a second
        // request before a pending task's doInBackground reads it changes that task's target too.
        if(fileManager.hasStorageAccess()) {
            currentSongID = songId;

            new PopulateListView().execute(delay);
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private class PopulateListView extends AsyncTask<Integer,Void,PopulateListView.Output> {

        @Override
        protected void onPreExecute() {
            ProgressBar progressBar = (ProgressBar) mView.findViewById(R.id.songListProgressBar);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Output doInBackground(Integer... delays) {
            try {
                Thread.sleep(delays[0]);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            List<MusicEntity> music = fileManager.getMusic();
            // Sorts in place off the UI thread, using songOrdering as it is when the task runs.
            Collections.sort(music, new MusicEntityComparator(songOrdering));

            Output output = new Output();
            output.music = music;
            // Index in the full sorted list, or -1 when no song has that id.
            output.selectedSongIndex = findSongPosition(music, currentSongID);
            return output;
        }

        @Override
        protected void onPostExecute(PopulateListView.Output result) {
            // Binds the full list first, then stores it and reapplies the saved query, which binds
            // again with the filtered list.
            populateSongListView(result.music);
            musicList = result.music;
            updateSongListViewForQuery(currentSongQuery);
            scrollListToElement(result.selectedSongIndex);
            swipeRefreshLayout.setRefreshing(false);

            if(mView != null) {
                ProgressBar progressBar = (ProgressBar) mView.findViewById(R.id.songListProgressBar);
                progressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Carries both results from the background thread to onPostExecute.
         */
        class Output {
            List<MusicEntity> music;
            int selectedSongIndex;
        }
    }

    public void updateSongListViewForQuery(String query) {
        List<MusicEntity> filteredMusic = getMusicListForQuery(query);

        // The query is stored so that reloads reapply it.
        currentSongQuery = query;

        populateSongListView(filteredMusic);
    }

    /**
     * A null or empty query returns musicList itself, not a copy. Otherwise a new list holds the
     * songs whose contains(query) is true. Before the first load, the result is an empty list.
     */
    public List<MusicEntity> getMusicListForQuery(String query) {
        List<MusicEntity> output = new ArrayList<>();

        if(musicList != null) {
            if (query == null || query.isEmpty()) {
                output = musicList;
            } else {
                for(MusicEntity obj : musicList) {
                    if (obj.contains(query)) {
                        output.add(obj);
                    }
                }
            }
        }

        return output;
    }

    /**
     * Reads the full list, so songs selected and then hidden by a filter still count.
     */
    public List<MusicEntity> getSelectedMusic() {
        List<MusicEntity> output = new ArrayList<>();

        if(musicList != null) {
            for (MusicEntity obj : musicList) {
                if (obj.isSelected()) {
                    output.add(obj);
                }
            }
        }

        return output;
    }

    public void setSongOrdering(int songOrdering) {
        this.songOrdering = songOrdering;

        // A new order reloads after 10 ms with no scroll target.
        requestSongListViewPopulation(-1,10);
    }

    public void populateSongListView(List<MusicEntity> music) {
        if(getActivity() != null) {
            // A new adapter each time, given the current selection mode. Skipped while the
            // fragment is detached.
            songListAdapter = new SongListAdapter(getActivity(), music, fileManager, this);
            songListAdapter.setSelectable(isSelectable);
            ListView songListView = (ListView) mView.findViewById(R.id.song_list_view);
            songListView.setAdapter(songListAdapter);
        }
    }

    /**
     * Linear search for the first song with this id, or -1 if none matches. Example: ids [7, 3, 9]
     * with id 3 gives 1.
     */
    public int findSongPosition(List<MusicEntity> list, long id) {
        int output = -1;

        for(int i = 0; i < list.size(); i++) {
            MusicEntity song = list.get(i);
            if(song.getId() == id) {
                output = i;
                break;
            }
        }

        return output;
    }

    public void scrollListToElement(int index) {
        // Negative indexes, such as the -1 for "not found", leave the scroll where it is.
        if(index >= 0 && mView != null) {
            ListView songListView = (ListView) mView.findViewById(R.id.song_list_view);
            songListView.setSelection(index);
        }
    }

    public void startEditTagsActivity(MusicEntity song) {
        Intent intent = new Intent(getActivity(), SongEditActivity.class);
        // The long id is cast to int, so ids above Integer.MAX_VALUE wrap.
        intent.putExtra("SONG_ID", (int)song.getId());
        // Started through the activity, so the result goes to the activity's onActivityResult with
        // REQUEST_EDIT_SONG.
        getActivity().startActivityForResult(intent, ControlPanelActivity.REQUEST_EDIT_SONG);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        MusicEntity song = (MusicEntity)adapterView.getItemAtPosition(position);
        if(isSelectable) {
            // Toggles the flag on the shared entity, which is the same object held in musicList,
            // so getSelectedMusic sees the change.
            song.setSelected(!song.isSelected());
            songListAdapter.notifyDataSetChanged();
        } else {
            startEditTagsActivity(song);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        boolean handled = false;

        // Long press opens the action dialog only outside selection mode; otherwise it returns
        // false and the press is not consumed.
        if(!isSelectable()) {
            MusicEntity song = (MusicEntity) adapterView.getItemAtPosition(position);
            onMoreBtnPressed(song);
            handled = true;
        }

        return handled;
    }

    @Override
    public void onMoreBtnPressed(MusicEntity song) {
        // Kept for the edit-tags completion. The dialog offers every action, singular-only ones
        // included, with this one song as the selection.
        currentSelectedSong = song;
        FragmentManager fm = getActivity().getSupportFragmentManager();
        SongActionSelectDialog dialog = SongActionSelectDialog.newInstance();
        dialog.setSongActions(new ArrayList<SongAction>(actions.values()));
        List<MusicEntity> selectedSongs = new ArrayList<>();
        selectedSongs.add(song);
        dialog.setSelectedSongs(selectedSongs);
        dialog.show(fm,"song_action_select_dialog");
    }
}
