package com.talnotor.sublimemusicmanager.song_actions;

import android.content.Context;

import com.talnotor.sublimemusicmanager.FileManager;
import com.talnotor.sublimemusicmanager.model.MusicEntity;

import java.util.List;

/**
 * Base class for song actions. The default executeAction does nothing, so each subclass overrides
 * it.
 */
public class SongAction
{
  private int actionCode; // For identifying which action was executed.
  private Context context;
  /**
   * This may be null, since subclasses that do not touch files pass null.
   */
  private FileManager fileManager;
  /**
   * This may be null. PlaySongAction passes null, so callers of getmListener() must not assume a
   * listener exists.
   */
  private OnActionCompletedListener mListener;
  private String name; // Name of the action.
  /**
   * Drawable resource id shown with the action.
   */
  private int icon; // Resource ID of the icon.
  /**
   * This may be null. The edit, play and select actions pass no info text.
   */
  private String infoText; // Informational text for the action.
  /**
   * The constructor always leaves this false. Only setSingularOnly changes it, and no shown code
   * reads it apart from the getter.
   */
  private boolean isSingularOnly = false; // If true, then the action is permitted on only one song.

  public SongAction(int actionCode, Context context, FileManager fileManager,
                    OnActionCompletedListener mListener, String name, String infoText, int icon)
  {
    this.actionCode = actionCode;
    this.context = context;
    this.fileManager = fileManager;
    this.mListener = mListener;
    this.name = name;
    this.infoText = infoText;
    this.icon = icon;
  }

  /**
   * Execute the action on the given songs.
   * @param songList List of songs to act on.
   */
  public void executeAction(List<MusicEntity> songList)
  {

  }

  // Accessor methods
  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public int getIcon()
  {
    return icon;
  }

  public void setIcon(int icon)
  {
    this.icon = icon;
  }

  public Context getContext()
  {
    return context;
  }

  public void setContext(Context context)
  {
    this.context = context;
  }

  public FileManager getFileManager()
  {
    return fileManager;
  }

  public void setFileManager(FileManager fileManager)
  {
    this.fileManager = fileManager;
  }

  public OnActionCompletedListener getmListener()
  {
    return mListener;
  }

  public void setmListener(OnActionCompletedListener mListener)
  {
    this.mListener = mListener;
  }

  public int getActionCode()
  {
    return actionCode;
  }

  public void setActionCode(int actionCode)
  {
    this.actionCode = actionCode;
  }

  public String getInfoText()
  {
    return infoText;
  }

  public void setInfoText(String infoText)
  {
    this.infoText = infoText;
  }

  public boolean isSingularOnly()
  {
    return isSingularOnly;
  }

  public void setSingularOnly(boolean singularOnly)
  {
    isSingularOnly = singularOnly;
  }

  public interface OnActionCompletedListener
  {
    /**
     * Receives the actionCode given at construction, so one listener can tell several actions
     * apart.
     */
    void onActionCompleted(int actionCode);
  }
}
