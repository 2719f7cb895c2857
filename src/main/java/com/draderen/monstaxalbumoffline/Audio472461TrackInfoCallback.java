/*
 * Each instance is bound to one screen and one item by createTrackInfoCallback. The result's
 * artist, album and genre join the item's title and path in the screen's info fields, which
 * updateTrackInfoText reads as a whole.
 */
package com.draderen.monstaxalbumoffline;

/**
 * Closes dialog 3, fills the activity's info fields for the item, then shows dialog 2.
 */
final class Audio472461TrackInfoCallback implements TrackInfoCallback {

    final Audio472461 activity;
    final AudioItem item;

    Audio472461TrackInfoCallback(Audio472461 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(AlbumActivity.DIALOG_READING_TRACK_INFO);
        Audio472461.endTrackInfoLookup(activity);
        activity.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre blank. Title and path
        // always come from the item.
        if (trackinfo != null) {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // No source fills the comment here, so it is always blank.
        activity.infoComment = "";
        activity.infoPath = item.path;
        Audio472461.updateTrackInfoText(activity);
        // Set only after the text is rebuilt, and before dialog 2 opens.
        activity.showTrackInfo = true;
        Audio472461.removeTrackInfoDialog(activity);
        activity.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
    }
}
