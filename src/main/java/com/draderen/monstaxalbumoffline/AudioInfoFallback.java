package com.draderen.monstaxalbumoffline;

final class AudioInfoFallback implements Runnable
{
    final Audio472457 outer;
    final AudioItem item;

    AudioInfoFallback(Audio472457 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio472457.access$5300(outer);
        Audio472457.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackPath = item.path;
        Audio472457.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
