/*
 * Shows track details for one item without tag data: it closes the reading dialog, ends the
 * lookup, sets Audio472457's title and path from the item with artist, album, year and comment
 * blank, then opens the track info dialog.
 */
package com.draderen.monstaxalbumoffline;

final class AudioInfoFallback implements Runnable
{
    final Audio472457 outer;
    final AudioItem item;

    AudioInfoFallback(Audio472457 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(AlbumActivity.DIALOG_READING_TRACK_INFO);
        Audio472457.endTrackInfoLookup(outer);
        Audio472457.removeTrackInfoDialog(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackPath = item.path;
        Audio472457.updateTrackInfoText(outer);
        outer.trackInfoShown = true;
        outer.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
    }
}
