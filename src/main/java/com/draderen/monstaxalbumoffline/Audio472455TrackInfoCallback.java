/*
 * Runs on the UI thread when the tag read finishes for the item still being looked up. It closes
 * the reading dialog, ends the lookup and fills artist, album and year from the tags, or empty
 * text when there are none, with the item's file name as the last line.
 */
package com.draderen.monstaxalbumoffline;

final class Audio472455TrackInfoCallback implements TrackInfoCallback
{
  final Audio472455 outer;
  private final AudioItem item;

  Audio472455TrackInfoCallback(Audio472455 paramAudio472455, AudioItem paramAudioItem)
  {
    this.outer = paramAudio472455;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.outer.removeDialog(AlbumActivity.DIALOG_READING_TRACK_INFO);
    Audio472455.endTrackInfoLookup(this.outer);
    this.outer.trackTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.outer.trackArtist = paramTrackInfo.artist;
      this.outer.trackAlbum = paramTrackInfo.album;
      this.outer.trackYear = paramTrackInfo.year;
    }
    else
    {
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
    }
    this.outer.trackComment = "";
    this.outer.trackFileName = this.item.fileName;
    Audio472455.updateTrackInfoText(this.outer);
    // The flag is set before showDialog(2), so it is already true while the dialog is being built.
    this.outer.trackInfoDialogOpen = true;
    // Forgets the built dialog, so showDialog builds it again with the new text.
    Audio472455.removeTrackInfoDialog(this.outer);
    this.outer.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
  }
}
