/*
 * Runnable handed out by createTrackInfoError for an Audio472461 screen. Running it changes no
 * info field and leaves showTrackInfo as it was.
 */
package com.draderen.monstaxalbumoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a long toast instead of opening dialog 2.
 */
final class Audio472461TrackInfoError
    implements Runnable {

    final Audio472461 activity;

    Audio472461TrackInfoError(Audio472461 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(AlbumActivity.DIALOG_READING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
