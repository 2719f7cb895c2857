/*
 * Holds one track's fixed data.
 */
package com.draderen.monstaxalbumoffline;

/**
 * One track of a playlist. The path is the track's address; fileName is its last part.
 */
public class AudioItem {
	final String path;
	final String title;
	final String description;
	final String type;
	final String fileName;

	AudioItem(String path, String title, String description, String type) {
		this.path = path;
		this.title = title;
		this.description = description;
		this.type = type;
		// Everything after the last '/', or the whole path when there is none, since lastIndexOf
		// gives -1 and substring(0) follows. For example, "a/b/song.mp3" gives "song.mp3".
		fileName = path.substring(path.lastIndexOf('/') + 1);
	}
}
