/*
 * Runs when track info cannot be read: it closes the reading dialog and shows a long toast with
 * the failure message.
 */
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
        outer.removeDialog(AlbumActivity.DIALOG_READING_TRACK_INFO);
        // Dialog 2 is not shown.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
