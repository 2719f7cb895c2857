/*
 * Takes the result of a track info lookup for one item, closes the reading dialog, ends the
 * lookup, and copies the item's title and path plus the tag's artist, album and year into
 * Audio472457 before refreshing the text and showing the track info dialog.
 */
package com.draderen.monstaxalbumoffline;

final class AudioTrackInfoCallback implements TrackInfoCallback
{
    final Audio472457 outer;
    final AudioItem item;

    AudioTrackInfoCallback(Audio472457 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(AlbumActivity.DIALOG_READING_TRACK_INFO);
        Audio472457.endTrackInfoLookup(outer);
        outer.trackTitle = item.title;
        // A null result leaves the three tag fields blank rather than null.
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackPath = item.path;
        Audio472457.updateTrackInfoText(outer);
        outer.trackInfoShown = true;
        Audio472457.removeTrackInfoDialog(outer);
        outer.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
    }
}
