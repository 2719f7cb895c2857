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
        Audio472457.access$3300(outer, item, downloadresult);
    }

    @Override
    public final void onStatusChanged(String message, int code)
    {
        // Only codes -3 and -1 record the message as downloadError; all other codes leave it
        // unchanged.
        if (code == -3 || code == -1)
            outer.downloadError = message;
    }
}
