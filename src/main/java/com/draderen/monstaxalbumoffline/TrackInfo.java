/*
 * Immutable holder for a track's artist, album, year and genre strings, handed to
 * TrackInfoCallback.
 */
package com.draderen.monstaxalbumoffline;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
	final String artist;
	final String album;
	final String year;
	final String genre;

	TrackInfo(String artist, String album, String year, String genre) {
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.genre = genre;
	}
}
