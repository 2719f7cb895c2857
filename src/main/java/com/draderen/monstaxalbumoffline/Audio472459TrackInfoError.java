/*
 * Runnable that ends a failed track-info lookup on an Audio472459 screen: it closes the reading
 * dialog and shows a long toast, and it neither touches a track field nor opens the track-info
 * dialog.
 */
package com.draderen.monstaxalbumoffline;

import android.widget.Toast;

final class Audio472459TrackInfoError implements Runnable {
    final com.draderen.monstaxalbumoffline.Audio472459 outer;

    Audio472459TrackInfoError(com.draderen.monstaxalbumoffline.Audio472459 audio472459) {
        this.outer = audio472459;
    }

    @Override
    public final void run() {
        outer.removeDialog(AlbumActivity.DIALOG_READING_TRACK_INFO);
        // A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first in this path as
        // well.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
