/*
 * Runnable bound to one Audio472461 screen and one item. It runs the same close, end-lookup, fill
 * and show steps as Audio472461TrackInfoCallback, but it removes the track-info dialog before
 * filling the fields rather than after.
 */
package com.draderen.monstaxalbumoffline;

/**
 * Shows dialog 2 with only the item's title and path, the same fields a null track-info result
 * leaves filled.
 */
final class Audio472461InfoFallback implements Runnable {

    final Audio472461 activity;
    final AudioItem item;

    Audio472461InfoFallback(Audio472461 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(AlbumActivity.DIALOG_READING_TRACK_INFO);
        Audio472461.endTrackInfoLookup(activity);
        Audio472461.removeTrackInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        // Runs only after all six fields are set, since it reads every one of them.
        Audio472461.updateTrackInfoText(activity);
        activity.showTrackInfo = true;
        activity.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
    }
}
