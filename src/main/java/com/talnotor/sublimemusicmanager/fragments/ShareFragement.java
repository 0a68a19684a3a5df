/*
 * Shows the list of received transfers that the application object loads, and reloads it on a
 * local "SERVER_TRANSFER" broadcast or after the list is cleared. Each reload starts an AsyncTask
 * that sleeps for the given delay and loads the transfers off the UI thread. It then sorts them,
 * binds a fresh adapter and switches the progress bar and empty-list text on the UI thread.
 * Tapping an entry hands its path and name to the hosting activity. onAttach must run before the
 * view is built, since the task and the adapter use the app object and file manager stored there.
 */
package com.talnotor.sublimemusicmanager.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnotor.sublimemusicmanager.FileManager;
import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.WMMApp;
import com.talnotor.sublimemusicmanager.activities.ControlPanelActivity;
import com.talnotor.sublimemusicmanager.adapters.TransferListAdapter;
import com.talnotor.sublimemusicmanager.comparators.TransferEntityComparator;
import com.talnotor.sublimemusicmanager.model.TransferEntity;

import java.util.Collections;
import java.util.List;

public class ShareFragement extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Set in onAttach; the load task reads wmmApp from a background thread.
     */
    private WMMApp wmmApp;
    /**
     * Root view kept for lookups by the task. onDetach clears it, and onPostExecute checks for
     * that so a late result does not touch a view that is gone.
     */
    private View mView;
    private FileManager fileManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_share_tab, container, false);
        mView = rootView;

        ListView listView = (ListView) mView.findViewById(R.id.shareTabListView);
        listView.setOnItemClickListener(this);

        // The first load waits 500 ms before reading the transfers.
        requestPopulateListView(500);

        setHasOptionsMenu(true);
        // Paired with the unregister in onDestroyView, so one registration exists per created
        // view.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(serverTransferReceiver, new IntentFilter("SERVER_TRANSFER"));

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast requires the application class to be WMMApp; any other type throws
        // ClassCastException.
        wmmApp = (WMMApp)context.getApplicationContext();
        fileManager = wmmApp.getFileManager();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered again when the view is created again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(serverTransferReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mView = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_share, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        TransferEntity transfer = (TransferEntity)adapterView.getItemAtPosition(position);

        // A host that is not a ControlPanelActivity throws ClassCastException. The null check
        // covers a fragment that is no longer attached.
        ControlPanelActivity activity = (ControlPanelActivity)getActivity();
        if(activity != null) {
            activity.onInboxFileSelected(transfer.getPath(), transfer.getName());
        }
    }

    public void clearReceivedFilesList() {
        // Resets the stored transfers, then reloads after only 10 ms so the emptied list shows
        // almost at once.
        wmmApp.resetTransfers();
        requestPopulateListView(10);
    }

    private BroadcastReceiver serverTransferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any SERVER_TRANSFER broadcast triggers a full reload; the intent's extras are not
            // read.
            update();
        }
    };

    public void update() {
        requestPopulateListView(10);
    }

    private void requestPopulateListView(int delay) {
        // Each call starts its own task, so repeated calls each load and rebind the whole list.
        new PopulateListView().execute(delay);
    }

    private class PopulateListView extends AsyncTask<Integer,Void,List<TransferEntity>> {
        @Override
        protected void onPreExecute() {
            ProgressBar progressBar = (ProgressBar) mView.findViewById(R.id.inboxProgressBar);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<TransferEntity> doInBackground(Integer... delays) {
            try {
                // delays[0] is in milliseconds. An interrupt is only printed, and loading goes on
                // anyway.
                Thread.sleep(delays[0]);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return wmmApp.loadTransfers();
        }

        @Override
        protected void onPostExecute(List<TransferEntity> result) {
            if(mView != null) {
                populateListView(result);

                TextView textView = (TextView) mView.findViewById(R.id.inboxTextView);
                // The "no files" text shows only when zero transfers are loaded.
                if(result.size() == 0) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }

                ProgressBar progressBar = (ProgressBar) mView.findViewById(R.id.inboxProgressBar);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private void populateListView(List<TransferEntity> transfers) {
        ListView listView = (ListView)mView.findViewById(R.id.shareTabListView);

        // Sorts the loaded list in place, in the order set by TransferEntityComparator.
        Collections.sort(transfers, new TransferEntityComparator());

        // Builds a new adapter each time and replaces the previous one rather than updating it.
        TransferListAdapter adapter = new TransferListAdapter(getActivity(), transfers, fileManager);

        listView.setAdapter(adapter);
    }
}
