/*
 * Edit action that does nothing to the songs itself: it only reports its action code, so the
 * listener decides what happens next.
 */
package com.talnotor.sublimemusicmanager.song_actions;

import android.content.Context;

import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.model.MusicEntity;

import java.util.List;

public class EditSongAction extends SongAction
{

  public EditSongAction(int actionCode, Context context, OnActionCompletedListener mListener)
  {
    // No FileManager and no info text are given, so those getters return null.
    super(actionCode, context, null, mListener, context.getString(R.string.edit_song), null,
        R.drawable.ic_edit_dark);
  }

  @Override
  public void executeAction(List<MusicEntity> songList)
  {
    getmListener().onActionCompleted(getActionCode());
  }
}
