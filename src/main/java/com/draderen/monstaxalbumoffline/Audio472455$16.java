package com.draderen.monstaxalbumoffline;

/**
 * Listener bound to one AudioItem, so each result is paired with the item it was started for.
 */
final class Audio472455$16 implements Downloader.DownloadListener
{
  final Audio472455 outer;
  private final AudioItem val$item;

  Audio472455$16(Audio472455 paramAudio472455, AudioItem paramAudioItem)
  {
    this.outer = paramAudio472455;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onDownloadComplete(DownloadResult paramDownloadResult)
  {
    Audio472455.access$3300(this.outer, this.val$item, paramDownloadResult);
  }

  @Override
  public final void onStatusChanged(String paramString, int paramInt)
  {
    // Only codes -1 and -3 store the message. All other codes are ignored.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.outer.lastErrorMessage = paramString;
  }
}
