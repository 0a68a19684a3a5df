/*
 * Tags the chosen songs in the background with an AsyncSongTagger backed by an ITunesParser. The
 * listener is told the action is done only when the tagger calls allSongsCompleted.
 */
package com.talnotor.sublimemusicmanager.song_actions;

import android.content.Context;

import com.talnotor.sublimemusicmanager.FileManager;
import com.talnotor.sublimemusicmanager.R;
import com.talnotor.sublimemusicmanager.model.MusicEntity;
import com.talnotor.sublimemusicmanager.song_parsing.ITunesParser;
import com.talnotor.sublimemusicmanager.workers.AsyncSongTagger;

import java.util.List;

public class AutomaticTagAction extends SongAction implements AsyncSongTagger.OnSongTaggedListener
{
  public AutomaticTagAction(int actionCode, Context context, FileManager fileManager,
                              OnActionCompletedListener mListener)
  {
    super(actionCode, context, fileManager, mListener, context.getString(R.string.automatic_tag),
        context.getString(R.string.instructions_select_songs_tag), R.drawable.ic_autofix);
  }

  @Override
  public void executeAction(List<MusicEntity> songList)
  {
    // This action is passed in as the tagger's listener, so the tagger's callbacks come back to
    // the two methods below.
    AsyncSongTagger tagger = new AsyncSongTagger(getContext(), getFileManager(),
        new ITunesParser(getContext()), this);
    tagger.execute(songList);
  }

  /**
   * Progress for each song is ignored, so nothing is reported until the whole list is done.
   */
  @Override
  public void oneSongCompleted(int code)
  {
    // Stub method.
  }

  @Override
  public void allSongsCompleted(int code)
  {
    // The code from the tagger is not passed on; the listener gets only this action's own code.
    getmListener().onActionCompleted(getActionCode());
  }
}
