/*
 * Runs on the UI thread when the long-pressed track has no cached file: it closes the reading
 * dialog, ends any pending lookup, forgets the old dialog 2 and shows a new one with only the
 * title and the item's file name.
 */
package com.draderen.monstaxalbumoffline;

final class Audio472455InfoFallback implements Runnable
{
  final Audio472455 outer;
  private final AudioItem item;

  Audio472455InfoFallback(Audio472455 paramAudio472455, AudioItem paramAudioItem)
  {
    this.outer = paramAudio472455;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(AlbumActivity.DIALOG_READING_TRACK_INFO);
    Audio472455.endTrackInfoLookup(this.outer);
    Audio472455.removeTrackInfoDialog(this.outer);
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackYear = "";
    this.outer.trackComment = "";
    this.outer.trackFileName = this.item.fileName;
    Audio472455.updateTrackInfoText(this.outer);
    this.outer.trackInfoDialogOpen = true;
    this.outer.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
  }
}
