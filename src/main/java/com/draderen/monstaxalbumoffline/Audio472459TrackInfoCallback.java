/*
 * Receives the result of a track-info lookup for one item and shows it on an Audio472459 screen.
 * It closes the reading dialog, sets the screen's track fields from the item and the info,
 * rebuilds the text and opens the track-info dialog. All fields must be written before
 * updateTrackInfoText reads them.
 */
package com.draderen.monstaxalbumoffline;

final class Audio472459TrackInfoCallback implements TrackInfoCallback {
    final com.draderen.monstaxalbumoffline.Audio472459 outer;
    final AudioItem item;

    Audio472459TrackInfoCallback(com.draderen.monstaxalbumoffline.Audio472459 audio472459, AudioItem item) {
        this.outer = audio472459;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
        outer.removeDialog(AlbumActivity.DIALOG_READING_TRACK_INFO);
        Audio472459.endTrackInfoLookup(outer);
        outer.trackTitle = this.item.title;
        // A null info blanks artist, album and genre with empty strings instead of leaving nulls.
        if (info != null) {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackGenre = info.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        // The comment stays blank even when info is present; only artist, album and genre are
        // taken from TrackInfo.
        outer.trackComment = "";
        outer.trackFilename = this.item.fileName;
        Audio472459.updateTrackInfoText(outer);
        // Set only after every track field is filled, and before dialog 2 is shown.
        outer.trackInfoReady = true;
        Audio472459.removeTrackInfoDialog(outer);
        outer.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
    }
}
