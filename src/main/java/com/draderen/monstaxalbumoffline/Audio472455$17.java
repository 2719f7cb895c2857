package com.draderen.monstaxalbumoffline;

final class Audio472455$17 implements TrackInfoCallback
{
  final Audio472455 outer;
  private final AudioItem val$item;

  Audio472455$17(Audio472455 paramAudio472455, AudioItem paramAudioItem)
  {
    this.outer = paramAudio472455;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.outer.removeDialog(3);
    Audio472455.access$5300(this.outer);
    this.outer.trackTitle = this.val$item.title;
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
    this.outer.trackFileName = this.val$item.fileName;
    Audio472455.access$5100(this.outer);
    // The flag is set before showDialog(2), so it is already true while the dialog is being built.
    this.outer.trackInfoDialogOpen = true;
    Audio472455.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
