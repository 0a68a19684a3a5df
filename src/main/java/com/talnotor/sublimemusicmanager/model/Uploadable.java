package com.talnotor.sublimemusicmanager.model;

/**
 * MusicEntity must implement this, because SendSongAction adds songs straight into a list of
 * Uploadable.
 */
public interface Uploadable
{
  public String getPath(); // File path.

  public String getName(); // Uploaded file name.
}
