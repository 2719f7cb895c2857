/*
 * Passes Downloader events for one item to its Audio472461 screen. Completion goes to
 * Audio472461.onDownloadComplete, and the message of a no-network or failed status becomes
 * errorMessage, which that completion then shows.
 */
package com.draderen.monstaxalbumoffline;

/**
 * Download callback tied to the activity and item it was created for.
 */
final class Audio472461DownloadListener implements Downloader.DownloadListener {

    final Audio472461 activity;
    final AudioItem item;

    Audio472461DownloadListener(Audio472461 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult) {
        // Downloader reports a failure status before completion, so errorMessage is already set
        // when this runs.
        Audio472461.onDownloadComplete(activity, item, downloadresult);
    }

    @Override
    public final void onStatusChanged(String s, int i) {
        // only these two codes keep the message
        if (i == Downloader.STATUS_NO_NETWORK || i == Downloader.STATUS_FAILED) {
            // Any other code leaves the previous errorMessage unchanged.
            activity.errorMessage = s;
        }
    }
}
