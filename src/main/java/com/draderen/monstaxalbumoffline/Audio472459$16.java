package com.draderen.monstaxalbumoffline;

final class Audio472459$16 implements Downloader.DownloadListener {
    final com.draderen.monstaxalbumoffline.Audio472459 outer;
    final AudioItem item;

    Audio472459$16(com.draderen.monstaxalbumoffline.Audio472459 audio472459, AudioItem item) {
        this.outer = audio472459;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadResult) {
        Audio472459.access$3300(this.outer, this.item, downloadResult);
    }

    @Override
    public final void onStatusChanged(String filePath, int result) {
        // Only -3 and -1 record the file path; every other code is ignored. The fall-through from
        // -1 into the default return only exits the method.
        switch (result) {
            case -3:
            case -1:
                outer.downloadPath = filePath;
            default:
                return;
        }
    }
}
