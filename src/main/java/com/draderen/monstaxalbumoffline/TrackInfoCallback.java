/*
 * Single-method callback through which a track's tags are delivered.
 */
package com.draderen.monstaxalbumoffline;

/**
 * Gets a track's tags, or null when its file has none.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
