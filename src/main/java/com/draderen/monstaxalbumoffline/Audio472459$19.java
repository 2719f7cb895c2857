package com.draderen.monstaxalbumoffline;

import android.widget.Toast;

final class Audio472459$19 implements Runnable {
    final com.draderen.monstaxalbumoffline.Audio472459 outer;

    Audio472459$19(com.draderen.monstaxalbumoffline.Audio472459 audio472459) {
        this.outer = audio472459;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first in this path as
        // well.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
