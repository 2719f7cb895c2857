package com.draderen.monstaxalbumoffline;

import android.widget.Toast;

final class AudioTrackInfoError implements Runnable
{
    final Audio472457 outer;

    AudioTrackInfoError(Audio472457 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG; dialog 2 is not shown.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
