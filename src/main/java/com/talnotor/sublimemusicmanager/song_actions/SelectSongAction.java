/*
 * Marks the first song in the list as selected and then reports this action's code to the
 * listener.
 */
package com.talnotor.sublimemusicmanager.song_actions;

import android.content.Context;

import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.model.MusicEntity;

import java.util.List;

public class SelectSongAction extends SongAction
{

  public SelectSongAction(int actionCode, Context context, OnActionCompletedListener mListener)
  {
    super(actionCode, context, null, mListener, context.getString(R.string.select_song), null,
        R.drawable.ic_check_dark);
  }

  @Override
  public void executeAction(List<MusicEntity> songList)
  {
    // Only index 0 is changed and the other songs stay as they were. An empty list throws
    // IndexOutOfBoundsException.
    MusicEntity song = songList.get(0);
    song.setSelected(true);
    // The flag is set before the listener runs, so the listener already sees the song as selected.
    getmListener().onActionCompleted(getActionCode());
  }
}
