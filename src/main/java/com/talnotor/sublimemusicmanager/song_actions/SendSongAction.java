/*
 * Hands the chosen songs to the sharing screen. They are stored as the app's current uploads,
 * ShareFilesActivity is started, and the listener is told the action finished.
 */
package com.talnotor.sublimemusicmanager.song_actions;

import android.content.Context;
import android.content.Intent;

import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.WMMApp;
import com.talnotor.sublimemusicmanager.activities.ShareFilesActivity;
import com.talnotor.sublimemusicmanager.model.MusicEntity;
import com.talnotor.sublimemusicmanager.model.Uploadable;

import java.util.ArrayList;
import java.util.List;

public class SendSongAction extends SongAction
{

  public SendSongAction(int actionCode, Context context, OnActionCompletedListener mListener)
  {
    super(actionCode, context, null, mListener, context.getString(R.string.send_song),
        context.getString(R.string.send_song_action_infotext), R.drawable.ic_upload);
  }

  @Override
  public void executeAction(List<MusicEntity> songList)
  {
    // The songs are copied into a new List<Uploadable> because Java generics do not let a
    // List<MusicEntity> be used as a List<Uploadable>.
    List<Uploadable> uploadables = new ArrayList<>();
    for (MusicEntity e: songList)
    {
      uploadables.add(e);
    }

    WMMApp wmmApp = (WMMApp) getContext().getApplicationContext();
    // The uploads are set on the application object before the activity is started.
    wmmApp.setCurrentUploads(uploadables);
    Intent intent = new Intent(getContext(), ShareFilesActivity.class);
    getContext().startActivity(intent);

    // The listener is called as soon as startActivity returns, not when the sharing screen closes.
    getmListener().onActionCompleted(getActionCode());
  }
}
