/*
 * Runnable bound to one Audio472459 screen and one item. It closes the reading dialog, ends the
 * lookup, fills the screen's track fields and opens the track-info dialog without any looked-up
 * info.
 */
package com.draderen.monstaxalbumoffline;

final class Audio472459InfoFallback implements Runnable {
    final com.draderen.monstaxalbumoffline.Audio472459 outer;
    final AudioItem item;

    Audio472459InfoFallback(com.draderen.monstaxalbumoffline.Audio472459 audio472459, AudioItem item) {
        this.outer = audio472459;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same sequence as the track-info callback, but all fields other than title and filename
        // are blanked.
        outer.removeDialog(AlbumActivity.DIALOG_READING_TRACK_INFO);
        Audio472459.endTrackInfoLookup(outer);
        // Unlike the track-info callback, this runs before the track fields are assigned.
        Audio472459.removeTrackInfoDialog(outer);
        outer.trackTitle = this.item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        // The filename is the part of the item's path after its last '/'.
        outer.trackFilename = this.item.fileName;
        Audio472459.updateTrackInfoText(outer);
        // Set once updateTrackInfoText has read every field, and before the dialog opens.
        outer.trackInfoReady = true;
        outer.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
    }
}
