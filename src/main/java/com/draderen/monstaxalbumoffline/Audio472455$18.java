package com.draderen.monstaxalbumoffline;

final class Audio472455$18 implements Runnable
{
  final Audio472455 outer;
  private final AudioItem val$item;

  Audio472455$18(Audio472455 paramAudio472455, AudioItem paramAudioItem)
  {
    this.outer = paramAudio472455;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio472455.access$5300(this.outer);
    Audio472455.access$5500(this.outer);
    this.outer.trackTitle = this.val$item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackYear = "";
    this.outer.trackComment = "";
    this.outer.trackFileName = this.val$item.fileName;
    Audio472455.access$5100(this.outer);
    this.outer.trackInfoDialogOpen = true;
    this.outer.showDialog(2);
  }
}
