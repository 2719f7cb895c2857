/*
 * Hands each completed download, with its bound item, to Audio472455.onDownloadComplete, and
 * stores the message of a failing status in the screen's lastErrorMessage for the toast of a
 * failed result.
 */
package com.draderen.monstaxalbumoffline;

/**
 * Listener bound to one AudioItem, so each result is paired with the item it was started for.
 */
final class Audio472455DownloadListener implements Downloader.DownloadListener
{
  final Audio472455 outer;
  private final AudioItem item;

  Audio472455DownloadListener(Audio472455 paramAudio472455, AudioItem paramAudioItem)
  {
    this.outer = paramAudio472455;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDownloadComplete(DownloadResult paramDownloadResult)
  {
    Audio472455.onDownloadComplete(this.outer, this.item, paramDownloadResult);
  }

  @Override
  public final void onStatusChanged(String message, int code)
  {
    // Only codes -1 and -3 store the message. All other codes are ignored.
    switch (code)
    {
    // Default comes first but matches only other codes; the two failing cases have no body and
    // fall out of the switch to the assignment.
    default:
      return;
    case Downloader.STATUS_NO_NETWORK:
    case Downloader.STATUS_FAILED:
    }
    this.outer.lastErrorMessage = message;
  }
}
