/*
 * Runs on the UI thread when reading the tags threw, replacing the reading dialog with a long
 * error toast.
 */
package com.draderen.monstaxalbumoffline;

import android.widget.Toast;

final class Audio472455TrackInfoError implements Runnable
{
  final Audio472455 outer;

  Audio472455TrackInfoError(Audio472455 paramAudio472455)
  {
    this.outer = paramAudio472455;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(AlbumActivity.DIALOG_READING_TRACK_INFO);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
