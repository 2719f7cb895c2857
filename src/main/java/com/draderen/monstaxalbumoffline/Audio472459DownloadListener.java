/*
 * Adapts Downloader callbacks for one Audio472459 screen and one item. A finished download goes to
 * Audio472459.onDownloadComplete with both. A failed or no-network status stores the string
 * Downloader sends with it in the screen's downloadPath.
 */
package com.draderen.monstaxalbumoffline;

final class Audio472459DownloadListener implements Downloader.DownloadListener {
    final com.draderen.monstaxalbumoffline.Audio472459 outer;
    final AudioItem item;

    Audio472459DownloadListener(com.draderen.monstaxalbumoffline.Audio472459 audio472459, AudioItem item) {
        this.outer = audio472459;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadResult) {
        // The item given at construction travels with every result, so each listener serves a
        // single track.
        Audio472459.onDownloadComplete(this.outer, this.item, downloadResult);
    }

    @Override
    public final void onStatusChanged(String filePath, int result) {
        // Only -3 and -1 record the file path; every other code is ignored. The fall-through from
        // -1 into the default return only exits the method.
        switch (result) {
            case Downloader.STATUS_NO_NETWORK:
            case Downloader.STATUS_FAILED:
                outer.downloadPath = filePath;
            default:
                return;
        }
    }
}
