package com.draderen.monstaxalbumoffline;

import android.widget.Toast;

final class Audio472455$19 implements Runnable
{
  final Audio472455 outer;

  Audio472455$19(Audio472455 paramAudio472455)
  {
    this.outer = paramAudio472455;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
