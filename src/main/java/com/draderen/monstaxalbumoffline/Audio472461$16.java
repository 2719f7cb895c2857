package com.draderen.monstaxalbumoffline;

/**
 * Download callback tied to the activity and item it was created for.
 */
final class Audio472461$16 implements Downloader.DownloadListener {

    final Audio472461 activity;
    final AudioItem item;

    Audio472461$16(Audio472461 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult) {
        Audio472461.access$3300(activity, item, downloadresult);
    }

    @Override
    public final void onStatusChanged(String s, int i) {
        // only these two codes keep the message
        if (i == -3 || i == -1) {
            // Any other code leaves the previous errorMessage unchanged.
            activity.errorMessage = s;
        }
    }
}
