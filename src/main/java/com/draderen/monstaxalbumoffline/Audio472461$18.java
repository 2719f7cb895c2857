package com.draderen.monstaxalbumoffline;

/**
 * Shows dialog 2 with only the item's title and path, the same fields a null track-info result
 * leaves filled.
 */
final class Audio472461$18 implements Runnable {

    final Audio472461 activity;
    final AudioItem item;

    Audio472461$18(Audio472461 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio472461.access$5300(activity);
        Audio472461.access$5500(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        Audio472461.access$5100(activity);
        activity.showTrackInfo = true;
        activity.showDialog(2);
    }
}
