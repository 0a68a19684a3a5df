/*
 * Opens one song through the FileManager. It has no completion listener, so nothing is notified
 * once the file is opened.
 */
package com.talnotor.sublimemusicmanager.song_actions;

import android.content.Context;

import com.talnotor.sublimemusicmanager.FileManager;
import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.model.MusicEntity;

import java.util.List;

public class PlaySongAction extends SongAction
{

  public PlaySongAction(int actionCode, Context context, FileManager fileManager)
  {
    super(actionCode, context, fileManager, null, context.getString(R.string.play_song), null,
        R.drawable.ic_play_dark);
  }

  @Override
  public void executeAction(List<MusicEntity> songList)
  {
    // Only the first song is used; an empty list makes get(0) throw IndexOutOfBoundsException.
    MusicEntity song = songList.get(0);
    getFileManager().openFile(getContext(), song.getURI());
  }
}
