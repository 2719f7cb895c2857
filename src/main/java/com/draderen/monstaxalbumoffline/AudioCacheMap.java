/*
 * Keeps a CacheItem per track in a concurrent map and stores the map in a small binary format.
 * Readers such as getItem never create entries and give a fresh empty item for an unknown or null
 * key, while every setter goes through item(), which creates the entry on first use. setStatus
 * also tells statusListener, and setFileName deletes a file that a new name replaces and tells
 * deleteListener.
 */
package com.draderen.monstaxalbumoffline;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one audio cache file, keyed by the track's address. Their files lie in one
 * directory of the app's files.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDelete(String key, String filePath, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	// "ACMP", the first four bytes of every cache file
	private static final int MAGIC = 0x41434d50;

	/**
	 * Each listener is read once into a local before the null check, so a change on another thread
	 * between the check and the call cannot cause a NullPointerException.
	 */
	volatile StatusListener statusListener;
	volatile DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Takes over the items of another map. Its items replace these, except where only this map
	 * has the track's file.
	 */
	void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem item = items.get(entry.getKey());
			// The local entry survives only when it has the file and the other one does not. For
			// example, local cached=true and other cached=false keeps the local item; every other
			// case stores the other map's item object itself.
			if (item == null || !item.cached || entry.getValue().cached) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	boolean contains(String key) {
		return key != null && items.containsKey(key);
	}

	CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	void setStatus(String key, CacheItem.Status status) {
		item(key).status = status;
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	boolean isCached(String key) {
		return getItem(key).cached;
	}

	void setCached(String key, boolean cached) {
		item(key).cached = cached;
	}

	void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	String getDirectory() {
		return new File(AlbumApplication.context.getFilesDir(), "audio").getPath();
	}

	/**
	 * A file name for the track that no other address shares: the hash of its address, then the
	 * last part of its path.
	 */
	String createFileName(String key) {
		String last = Uri.parse(key).getLastPathSegment();
		// For example, a key whose hashCode is 0x1a2b and whose path ends in track.mp3 gives
		// "00001a2b_track.mp3". A negative hash prints as its 8 hex digits of two's complement, so
		// -1 gives "ffffffff". A key with no path segment ends in "_audio".
		return String.format("%08x_%s", key.hashCode(), last != null ? last : "audio");
	}

	/**
	 * A new name deletes the file that the old one named, if there is one.
	 */
	void setFileName(String key, String fileName) {
		// The old path is taken before the name changes. A file is deleted only when the resulting
		// path differs, so setting the same name again keeps the file.
		String oldPath = getFilePath(key);
		item(key).fileName = fileName;
		File oldFile = new File(oldPath);
		if (!oldPath.equals(getFilePath(key)) && oldFile.exists()) {
			boolean success = oldFile.delete();
			DeleteListener listener = deleteListener;
			if (listener != null) {
				listener.onDelete(key, oldPath, success);
			}
		}
	}

	/**
	 * The path of the track's file, or "" when it has none.
	 */
	String getFilePath(String key) {
		String fileName = getItem(key).fileName;
		return fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getPath();
	}

	static AudioCacheMap read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		// Layout, matched by write: the magic number, the item count, then for each item the key,
		// status name, cached flag, progress and file name, with strings in modified UTF-8.
		if (in.readInt() != MAGIC) {
			throw new IOException("Not an audio cache file");
		}
		AudioCacheMap map = new AudioCacheMap(null);
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = map.item(in.readUTF());
			item.status = CacheItem.Status.valueOf(in.readUTF());
			item.cached = in.readBoolean();
			item.progress = in.readInt();
			item.fileName = in.readUTF();
		}
		return map;
	}

	void write(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);
		// The copy makes the count written match the entries written, even while other threads
		// change the map.
		Map<String, CacheItem> snapshot = new HashMap<>(items);
		out.writeInt(MAGIC);
		out.writeInt(snapshot.size());
		for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeBoolean(item.cached);
			out.writeInt(item.progress);
			out.writeUTF(item.fileName);
		}
		out.flush();
	}

	private CacheItem item(String key) {
		// Creates and stores the entry atomically, so concurrent setters on a new key share one
		// item.
		return items.computeIfAbsent(key, k -> new CacheItem());
	}
}
