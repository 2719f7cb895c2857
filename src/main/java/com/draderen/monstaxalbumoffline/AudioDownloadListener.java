/*
 * Connects one AudioItem's download to Audio472457: completion is handed with the item to a static
 * handler, while no-network and failure messages are kept in downloadError.
 */
package com.draderen.monstaxalbumoffline;

final class AudioDownloadListener implements Downloader.DownloadListener
{
    final Audio472457 outer;
    final AudioItem item;

    AudioDownloadListener(Audio472457 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        Audio472457.onDownloadComplete(outer, item, downloadresult);
    }

    @Override
    public final void onStatusChanged(String message, int code)
    {
        // Other status codes leave downloadError as it was.
        if (code == Downloader.STATUS_NO_NETWORK || code == Downloader.STATUS_FAILED)
            outer.downloadError = message;
    }
}
