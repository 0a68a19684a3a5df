/*
 * Shows the folder held by the application object as its current root directory as a sortable,
 * searchable list, and lets the user open files, move between folders and run select, send and
 * delete actions on chosen entries. A background task sleeps for a given delay and loads the
 * entries through the file manager. Back on the UI thread it stores them in fileList, sorts them,
 * filters them by the saved search query and hands them to a fresh adapter. Selection mode, the
 * pending action code and each entry's own selected flag decide whether the Select button runs an
 * action or opens a dialog to pick one. While storage access is missing, a handler polls once a
 * second and reloads the list when access appears.
 */
package com.talnotor.sublimemusicmanager.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.provider.DocumentFile;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talnotor.sublimemusicmanager.FileManager;
import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.WMMApp;
import com.talnotor.sublimemusicmanager.adapters.FileListAdapter;
import com.talnotor.sublimemusicmanager.comparators.MediaEntityComparator;
import com.talnotor.sublimemusicmanager.dialogs.FileActionSelectDialog;
import com.talnotor.sublimemusicmanager.file_actions.DeleteFileAction;
import com.talnotor.sublimemusicmanager.file_actions.FileAction;
import com.talnotor.sublimemusicmanager.file_actions.SelectFileAction;
import com.talnotor.sublimemusicmanager.file_actions.SendFileAction;
import com.talnotor.sublimemusicmanager.model.MediaEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class FileListFragement extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, FileAction.OnActionCompletedListener, SwipeRefreshLayout.OnRefreshListener, FileListAdapter.OnMoreBtnPressedListener {
    /**
     * Codes used as keys in the actions map, handed to each action's constructor and passed back
     * to onActionCompleted; NO_ACTION means no action is pending.
     */
    public static final int NO_ACTION = 0;
    public static final int ACTION_SELECT_FILE = 1;
    public static final int ACTION_SEND_FILE = 2;
    public static final int ACTION_DELETE_FILE = 3;

    private WMMApp wmmApp;
    private FileManager fileManager;

    /**
     * Full result of the last load before any search filter; it stays null until the first load
     * finishes, so the helpers that read it check for null.
     */
    private List<MediaEntity> fileList;
    /**
     * Built by populateFileActions in onCreateView and keyed by the action codes; lookups of
     * currentAction go through containsKey first.
     */
    private HashMap<Integer, FileAction> actions;

    // Search Manager
    private SearchView searchView = null;
    /**
     * Last search text, kept so that each reload applies the same filter again.
     */
    private String currentFileQuery = null;

    private View mView;

    private boolean isSelectable = false;
    /**
     * Saved in onSaveInstanceState and restored in onCreateView; while it is true the permission
     * poll keeps posting itself again.
     */
    private boolean isWaitingForPermissions = false;

    private boolean showRawPaths = false;

    /**
     * Action to run when the Select button is pressed; NO_ACTION makes that button open a dialog
     * instead.
     */
    private int currentAction = NO_ACTION;
    /**
     * Passed to MediaEntityComparator each time a list is shown.
     */
    private int fileOrdering = 0;

    private SwipeRefreshLayout swipeRefreshLayout;
    private final Handler permissionHandler = new Handler();

    private FileListAdapter fileListAdapter = null;

    /**
     * Set in onCreateOptionsMenu; updateSwitchStorageMenu dereferences it, so that method must not
     * run before the menu exists.
     */
    MenuItem fileSwitchStorage = null;

    public FileListFragement() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Taken here so both fields are ready before onCreateView, which uses the file manager to
        // check storage access.
        wmmApp = (WMMApp) context.getApplicationContext();
        fileManager = wmmApp.getFileManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_files_list, container, false);

        mView = rootView;

        ListView fileListView = (ListView) mView.findViewById(R.id.fileListView);
        fileListView.setOnItemClickListener(this);
        fileListView.setOnItemLongClickListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.fileSwipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        Button cancelBtn = (Button) mView.findViewById(R.id.fileCancelBtn);
        cancelBtn.setOnClickListener(this);

        Button selectBtn = (Button) mView.findViewById(R.id.fileSelectBtn);
        selectBtn.setOnClickListener(this);

        Button permissionBtn = (Button) mView.findViewById(R.id.fileListPermissionBtn);
        permissionBtn.setOnClickListener(this);

        ImageButton upBtn = (ImageButton) mView.findViewById(R.id.upButton);
        upBtn.setOnClickListener(this);

        // The restored flag only matters when access is already present; otherwise it is forced to
        // true just below.
        if (savedInstanceState != null) {
            isWaitingForPermissions = savedInstanceState.getBoolean("isWaitingForPermissions");
        }

        if (fileManager.hasStorageAccess()) {
            // The load sleeps 1000 ms on a background thread. Its results are delivered on the UI
            // thread, which cannot run them until this method returns, so the listeners, actions
            // and showRawPaths set below are in place by then.
            requestFileListViewPopulation(1000);
        } else {
            isWaitingForPermissions = true;
            checkForPermissions();
            showPermissionContainer();
        }

        // Applies the current mode to the confirmation bar and instructions; this needs mView,
        // which is set above.
        setSelectable(isSelectable);

        populateFileActions();

        // Prepare the menu
        setHasOptionsMenu(true);

        // Read once per view; onPostExecute uses it to choose between the raw path and the
        // converted one.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        showRawPaths = sharedPref.getBoolean(getString(R.string.show_raw_paths), false);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isWaitingForPermissions", isWaitingForPermissions);
    }

    /**
     * Instantiate all the file actions remembered by the app for further use.
     */
    @SuppressLint("UseSparseArrays")
    private void populateFileActions() {
        // Create the container for the actions
        actions = new HashMap<Integer, FileAction>();

        // Create the Select file action
        FileAction selectFileAction = new SelectFileAction(ACTION_SELECT_FILE, getActivity(), this);
        // Marked singular so the multi-file dialog opened by the Select button leaves it out; it
        // is still offered for a single file from onMoreBtnPressed.
        selectFileAction.setSingularOnly(true);
        actions.put(ACTION_SELECT_FILE, selectFileAction);

        // Create the Send file action
        FileAction sendFileAction = new SendFileAction(ACTION_SEND_FILE, getActivity(), this);
        actions.put(ACTION_SEND_FILE, sendFileAction);

        // Create the Delete file action
        FileAction deleteFileAction = new DeleteFileAction(ACTION_DELETE_FILE, getActivity(), this);
        actions.put(ACTION_DELETE_FILE, deleteFileAction);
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
        // Cleared so that later async results can tell the view is gone; the path display in
        // onPostExecute checks for null.
        mView = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The Cancel button has been clicked
            case R.id.fileCancelBtn:
                setSelectable(false);
                break;

            // The Select button has been clicked
            case R.id.fileSelectBtn:
                onSelectBtnClicked();
                break;

            case R.id.upButton:
                requestGotoParent();
                break;

            case R.id.fileListPermissionBtn:
                // Asks again for storage access; the running poll notices when access is granted.
                fileManager.initializeStorageAccess(getActivity());
                break;

            default:
                // Do nothing
                break;
        }
    }

    // Indicate that we want to add a search menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_file_list, menu);

        // Create the search manager
        MenuItem searchItem = menu.findItem(R.id.action_file_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.search_file_hint));

        // Register the query listener
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs on every keystroke and always against the full fileList, not the
                // list currently shown.
                updateFileListViewForQuery(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                updateFileListViewForQuery(query);
                return true;
            }
        };

        searchView.setOnQueryTextListener(queryTextListener);

        // Determine whether the "Switch Storage" option should be activated
        fileSwitchStorage = menu.findItem(R.id.action_file_switch_storage);
        // Called here because fileSwitchStorage has only just been assigned.
        updateSwitchStorageMenu();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onRefresh() {
        // Reloads after a 1100 ms pause; the spinner is stopped in onPostExecute, or at once when
        // storage access is missing.
        updateFiles();
    }

    private void checkForPermissions() {
        if (isWaitingForPermissions) {
            // Keep checking once every second
            final int DELAY_MILLIS = 1000;

            // The Handler binds to the looper of the thread that created the fragment, the UI
            // thread, so every check runs there.
            final Handler handler = permissionHandler;

            // Each run checks once. If access is still missing, it calls checkForPermissions
            // again, which posts the next run one second later, so a chain has one check queued at
            // a time. An exception is printed and ends the chain, because nothing is posted again.
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Check for permissions
                    try {
                        boolean result = fileManager.hasStorageAccess();
                        Log.d("CHECKING_PERM", String.valueOf(result));

                        if (result) {
                            // Permissions granted, hide permission container
                            Runnable uiUpdater = new Runnable() {
                                @Override
                                public void run() {
                                    hidePermissionContainer();
                                    requestFileListViewPopulation(2000);
                                }
                            };
                            // Shows the list and starts a load after 2000 ms; the flag is cleared
                            // afterwards so the chain stops.
                            getActivity().runOnUiThread(uiUpdater);
                            fileManager.initializeStorageAccess(getActivity());
                            isWaitingForPermissions = false;
                        } else {
                            // Permissions not yet granted, keep checking periodically
                            checkForPermissions();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            handler.postDelayed(runnable, DELAY_MILLIS);
        }
    }

    /**
     * Swaps the list for the permission prompt; hidePermissionContainer does the reverse.
     */
    private void showPermissionContainer() {
        ((LinearLayout) mView.findViewById(R.id.fileListPermissionsContainer)).setVisibility(View.VISIBLE);
        ((ListView) mView.findViewById(R.id.fileListView)).setVisibility(View.GONE);
    }

    private void hidePermissionContainer() {
        ((LinearLayout) mView.findViewById(R.id.fileListPermissionsContainer)).setVisibility(View.GONE);
        ((ListView) mView.findViewById(R.id.fileListView)).setVisibility(View.VISIBLE);
    }

    public boolean isSelectable() {
        return isSelectable;
    }

    /**
     * Entering the mode shows the Cancel/Select bar and the instructions. Leaving it also resets
     * currentAction and clears the selected flag of every entry in fileList. The flags live on the
     * entries themselves, so they survive re-sorting and search filtering while the mode lasts.
     */
    public void setSelectable(boolean selectable) {
        // Update "selectable" flag
        isSelectable = selectable;

        LinearLayout container = (LinearLayout) mView.findViewById(R.id.fileListConfirmationBtnContainer);
        TextView instructions = (TextView) mView.findViewById(R.id.fileListInstructionTextView);

        if (selectable) {
            // Show the confirmation buttons
            container.setVisibility(View.VISIBLE);
            instructions.setVisibility(View.VISIBLE);
        } else {
            // Hide the confirmation buttons
            container.setVisibility(View.GONE);
            instructions.setVisibility(View.GONE);

            // Reset selection status
            currentAction = NO_ACTION;
        }

        if (fileListAdapter != null) {
            fileListAdapter.setSelectable(selectable);

            // Deactivate all the files
            if (!selectable) {
                if (fileList != null) {
                    for (MediaEntity mediaEntity : fileList) {
                        mediaEntity.setSelected(false);
                    }
                }
            }
        }

        if (fileListAdapter != null) {
            fileListAdapter.notifyDataSetChanged();
        }
    }

    private void setInstructionText(String text) {
        TextView instructionTextView = (TextView) mView.findViewById(R.id.fileListInstructionTextView);
        instructionTextView.setText(text);
    }

    /**
     * Starts selection for one action code. Unknown codes, missing storage access or an action
     * that is already pending are ignored. If selection mode is already on, the action runs at
     * once on the entries selected so far. Example: with the mode off, ACTION_SEND_FILE sets
     * currentAction to 2, shows that action's info text and turns the mode on; pressing Select
     * later sends the ticked files and resets to NO_ACTION.
     */
    public void activateSelectionForAction(int action) {
        // Only done if we have permission to access external storage
        if (fileManager.hasStorageAccess()) {

            if (actions.containsKey(action)) {
                if (currentAction == NO_ACTION) {
                    currentAction = action;

                    // If the selection mode is not activated yet, activate it
                    if (!isSelectable) {
                        // Update instruction and selection mode
                        FileAction fileAction = actions.get(action);

                        setInstructionText(fileAction.getInfoText());

                        setSelectable(true);
                    } else {
                        onSelectBtnClicked();
                    }
                }
            }
        }
    }

    /**
     * Plain selection with no pending action, so the Select button later opens the action dialog.
     */
    public void activateSelection() {
        // Only done if we have permission to access external storage
        if (fileManager.hasStorageAccess()) {
            currentAction = NO_ACTION;

            setInstructionText(getString(R.string.instructions_select_files));

            setSelectable(true);
        }
    }

    /**
     * Leaving selection mode clears the selected flags on the entries before the action runs, but
     * the given list keeps its entries, so the action still receives every file passed in.
     */
    public void performActionForFiles(int action, List<MediaEntity> selectedFiles) {
        // Only done if the requested action is within our action list
        if (actions.containsKey(action)) {
            currentAction = NO_ACTION;
            setSelectable(false);

            // Execute the action and update accordingly
            FileAction fileAction = actions.get(action);
            fileAction.executeAction(selectedFiles);
        }
    }

    /**
     * In the dialog branch selection mode stays on; the other branch always leaves it, even when
     * the code is unknown.
     */
    public void onSelectBtnClicked() {
        // Without a pending action, let the user pick one for the selected files
        if (currentAction == NO_ACTION) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FileActionSelectDialog dialog = FileActionSelectDialog.newInstance();
            // Only actions not marked singular are included, so Select is left out when several
            // files are chosen.
            dialog.setFileActions(getMultipleItemsFileActions());
            dialog.setSelectedFiles(getSelectedFiles());
            dialog.show(fm, "file_action_select_dialog");
        } else {
            // Try to execute the current action for all selected files
            if (actions.containsKey(currentAction)) {
                FileAction action = actions.get(currentAction);
                List<MediaEntity> selectedFiles = getSelectedFiles();
                action.executeAction(selectedFiles);
            } else {
                Log.d("ACTION_ERROR", currentAction + " is not a valid file action!");
            }

            currentAction = NO_ACTION;
            setSelectable(false);
        }
    }

    /**
     * Select turns selection mode back on once it finishes; delete shows a toast and reloads after
     * 1100 ms; any other code, such as send, needs nothing here.
     */
    @Override
    public void onActionCompleted(int actionCode) {
        // When an action has completed, we have to deal with them accordingly

        if (actionCode == ACTION_SELECT_FILE) {
            // Ensure that selection is activated if the Select action has been used
            setSelectable(true);

        } else if (actionCode == ACTION_DELETE_FILE) {
            // Delete action done. Show a notification and update the list view
            Toast.makeText(wmmApp, R.string.deleted, Toast.LENGTH_SHORT).show();
            updateFiles();
        }
    }

    private List<FileAction> getMultipleItemsFileActions() {
        List<FileAction> output = new ArrayList<FileAction>();

        for (FileAction action : actions.values()) {
            if (!action.isSingularOnly()) {
                output.add(action);
            }
        }

        return output;
    }

    /**
     * Actions not restricted to files; these are the ones offered for folders.
     */
    private List<FileAction> getDirectoriesFileActions() {
        List<FileAction> output = new ArrayList<FileAction>();

        for (FileAction action : actions.values()) {
            if (!action.isFileOnly()) {
                output.add(action);
            }
        }

        return output;
    }

    /**
     * Keeps only the actions whose validate accepts the given entry, checked across the whole
     * action map.
     */
    private List<FileAction> getValidFileActions(MediaEntity file) {
        List<FileAction> output = new ArrayList<FileAction>();

        if (file.isDirectory()) {
            getDirectoriesFileActions();
        } else {
            new ArrayList<FileAction>(actions.values());
        }

        for (FileAction action : actions.values()) {
            if (action.validate(file)) {
                output.add(action);
            }
        }

        return output;
    }

    /**
     * Does nothing when no directory is set or it has no parent, so the Up button has no effect at
     * the top. Otherwise it leaves selection mode and reloads at once.
     */
    public void requestGotoParent() {
        if (wmmApp.getCurrentRootDir() != null && wmmApp.getCurrentRootDir().getParentFile() != null) {
            wmmApp.setCurrentRootDir(wmmApp.getCurrentRootDir().getParentFile());

            setSelectable(false);

            requestFileListViewPopulation(0);
        }
    }

    /**
     * Initiate a request for this app to populate the file list view asynchronously
     * @param delay the amount of delay to be paused before the population process
     */
    public void requestFileListViewPopulation(int delay) {
        // Only done if we have permission to access external storage
        if (fileManager.hasStorageAccess()) {
            // The progress bar is shown in onPreExecute and hidden again once the results arrive.
            new PopulateListView().execute(delay);
        } else {
            // Problem encountered. Disable the refresher
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Only runs when there is an external card. A directory inside internal storage is replaced by
     * the file manager's root directory, and any other directory by its internal directory; the
     * list then reloads and the menu title flips to match.
     */
    public void requestSwitchStorage() {
        // Change current directory into Internal/External storage
        if (fileManager.hasExternalSdCard()) {
            DocumentFile current = wmmApp.getCurrentRootDir();
            boolean isInternalStorage = fileManager.isFileInInternalStorage(current);

            if (isInternalStorage) {
                // Switch to external storage
                wmmApp.setCurrentRootDir(fileManager.getRootDir());
            } else {
                wmmApp.setCurrentRootDir(fileManager.getInternalDir());
            }

            requestFileListViewPopulation(0);
            updateSwitchStorageMenu();
        }
    }

    /**
     * Update the current list of files to match the files currently available on the internal/external storage
     */
    public void updateFiles() {
        requestFileListViewPopulation(1100);
    }

    /**
     * Without a card the item is hidden, but its title is still set by the check below: inside
     * internal storage it offers the card option, otherwise the other one.
     */
    private void updateSwitchStorageMenu() {
        // Set visibility depending on whether we have external storage
        if (!fileManager.hasExternalSdCard()) {
            fileSwitchStorage.setVisible(false);
        }

        DocumentFile current = wmmApp.getCurrentRootDir();
        boolean isInternalStorage = fileManager.isFileInInternalStorage(current);

        // Update menu display string
        if (isInternalStorage) {
            fileSwitchStorage.setTitle(R.string.action_file_switch_storage_sd);
        } else {
            fileSwitchStorage.setTitle(R.string.action_file_switch_storage);
        }
    }

    public void updateFileListViewForQuery(String query) {
        List<MediaEntity> filteredMusic = getFileListForQuery(query);
        // Stored before the list is shown so the next reload filters the same way.
        currentFileQuery = query;
        populateFileListView(filteredMusic);
    }

    /**
     * For a null or empty query this returns fileList itself, not a copy, so the sort in
     * populateFileListView reorders fileList in place. Otherwise it builds a new list of the
     * entries whose contains accepts the query. Before the first load the result is empty.
     */
    public List<MediaEntity> getFileListForQuery(String query) {
        List<MediaEntity> output = new ArrayList<MediaEntity>();

        if (fileList != null) {
            if (query == null || query.isEmpty()) {
                output = fileList;
            } else {
                for (MediaEntity obj : fileList) {
                    if (obj.contains(query)) {
                        output.add(obj);
                    }
                }
            }
        }

        return output;
    }

    public List<MediaEntity> getSelectedFiles() {
        List<MediaEntity> output = new ArrayList<MediaEntity>();

        if (fileList != null) {
            for (MediaEntity obj : fileList) {
                if (obj.isSelected()) {
                    output.add(obj);
                }
            }
        }

        return output;
    }

    /**
     * Stores the comparator mode and reloads after 10 ms so the new order is shown.
     */
    public void setFileOrdering(int fileOrdering) {
        this.fileOrdering = fileOrdering;

        requestFileListViewPopulation(10);
    }

    /**
     * Populate the List view with the list of files
     * @param files The list of media objects to be displayed
     */
    public void populateFileListView(List<MediaEntity> files) {
        // Sort the media objects
        Collections.sort(files, new MediaEntityComparator(fileOrdering));

        // A new adapter is built for every list shown and is told the current mode; without an
        // activity the list is sorted but not shown.
        if (getActivity() != null) {
            fileListAdapter = new FileListAdapter(getActivity(), files, fileManager, this);
            fileListAdapter.setSelectable(isSelectable);

            ListView fileListView = (ListView) mView.findViewById(R.id.fileListView);
            fileListView.setAdapter(fileListAdapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // In selection mode a tap toggles the entry's flag. Otherwise a folder becomes the new
        // current directory and loads at once, and a file is opened by its path.
        MediaEntity file = (MediaEntity) adapterView.getItemAtPosition(position);

        if (isSelectable) {
            file.setSelected(!file.isSelected());

            fileListAdapter.notifyDataSetChanged();

        } else {
            // It has been opened
            if (file.isDirectory()) {
                wmmApp.setCurrentRootDir(file.getFile());
                requestFileListViewPopulation(0);
            } else {
                fileManager.openFile(getActivity(), file.getPath());
            }
        }
    }

    /**
     * Returns false in selection mode, leaving the event unconsumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The long-click event will only be registered if we are not in Selection mode
        boolean consumed = false;
        if (!isSelectable()) {
            MediaEntity file = (MediaEntity) adapterView.getItemAtPosition(position);
            onMoreBtnPressed(file);

            consumed = true;
        }

        return consumed;
    }

    @Override
    public void onMoreBtnPressed(MediaEntity file) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FileActionSelectDialog dialog = FileActionSelectDialog.newInstance();

        // Create the list of file actions based on the context of the file
        List<FileAction> fileActions;

        // Folders get only the actions not restricted to files; a file gets every action,
        // including the singular Select one, since it is the only entry.
        if (file.isDirectory()) {
            fileActions = getDirectoriesFileActions();
        } else {
            fileActions = new ArrayList<FileAction>(actions.values());
        }

        dialog.setFileActions(fileActions);

        List<MediaEntity> selectedFiles = new ArrayList<MediaEntity>();
        selectedFiles.add(file);
        dialog.setSelectedFiles(selectedFiles);

        dialog.show(fm, "file_action_select_dialog");
    }

    /**
     * Matches by name against the full fileList; with several matches, the last one sets the final
     * scroll position. It needs fileList to be loaded, which onPostExecute ensures by assigning it
     * first.
     */
    public void scrollToSelectedFile(String filename) {
        for (int i = 0; i < fileList.size(); ++i) {
            MediaEntity file = fileList.get(i);

            if (file.getName().equals(filename) && mView != null) {
                ListView songListView = (ListView) mView.findViewById(R.id.fileListView);
                // The position is taken in the list shown, which a search may have filtered.
                songListView.setSelection(fileListAdapter.getPosition(file));
            }
        }
    }


    /**
     * Takes one Integer, the delay in milliseconds to sleep before loading. The current root
     * directory is read after the sleep, so a directory change during the delay is picked up.
     */
    private class PopulateListView extends AsyncTask<Integer, Void, List<MediaEntity>> {

        @Override
        protected void onPreExecute() {
            // Show the progress bar
            ((ProgressBar)mView.findViewById(R.id.fileListProgressBar)).setVisibility(View.VISIBLE);
        }

        @Override
        protected List<MediaEntity> doInBackground(Integer... params) {
            try {
                // An interrupt cuts the delay short, and loading still goes ahead.
                Thread.sleep(params[0]);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return fileManager.getFilesFast(wmmApp.getCurrentRootDir());
        }

        @Override
        protected void onPostExecute(List<MediaEntity> result) {
            // The raw result is shown first and stored; the query step then replaces it with the
            // sorted, filtered view built from fileList.
            populateFileListView(result);
            fileList = result;

            updateFileListViewForQuery(currentFileQuery);

            // Stop the swipe refresh layout
            swipeRefreshLayout.setRefreshing(false);

            // Scroll to the song to be selected
            String filename = wmmApp.getSelectedFilename();
            if (filename != null) {
                scrollToSelectedFile(filename);
                wmmApp.scheduleResetSelectedFilename();
            }

            // Update the path display
            if (mView != null) {
                String path = fileManager.convertDocumentFileToSystemPath(wmmApp.getCurrentRootDir());

                // The converted path is shown unless the raw-paths preference was on when the view
                // was created.
                if (!showRawPaths) {
                    path = fileManager.convertPathToBeautifulPath(path);
                }

                TextView textView = (TextView) mView.findViewById(R.id.fileListPathTextView);
                textView.setText(path);

                // Hide the progress bar
                ((ProgressBar)mView.findViewById(R.id.fileListProgressBar)).setVisibility(View.GONE);
            }
        }
    }

}
