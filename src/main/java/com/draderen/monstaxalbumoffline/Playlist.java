/*
 * Holds a playlist's id, name, twelve metadata strings and track list, and moves it to and from
 * private app files. PlaylistFile writes a header of magic number and save time, then the id, name
 * and metadata as flagged strings, then a track count and the tracks; reading walks the same
 * fields in the same order. getMetadata and setMetadata fix that metadata order for both
 * directions and for PlaylistExpander, which gathers tracks from parallel arrays and copies itself
 * into a plain Playlist. Both helpers keep volatile status fields, so another thread can poll
 * their progress or ask them to stop between tracks.
 */
package com.draderen.monstaxalbumoffline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with its id, name and metadata. PlaylistFile saves one in the app's private
 * files and reads it back; PlaylistExpander builds one from arrays of track data.
 */
public class Playlist {
	final String id;
	String name;
	String title;
	String description;
	String category;
	String author;
	String artwork;
	String coverArt;
	String options;
	String settings;
	String flags;
	String genre;
	String creator;
	String info;
	/**
	 * final only fixes the list itself; its contents stay mutable and are shared with anyone
	 * holding the playlist.
	 */
	final List<AudioItem> tracks = new ArrayList<>();

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	// The metadata after id and name, in the order it is copied and saved
	String[] getMetadata() {
		// The index order here must match setMetadata's, because readPlaylist fills this array by
		// position and hands it back to setMetadata, and files already saved depend on it.
		return new String[] {title, description, category, author, artwork, coverArt, options, settings, flags, genre, creator, info};
	}

	/**
	 * Expects at least twelve entries; a shorter array throws ArrayIndexOutOfBoundsException.
	 */
	void setMetadata(String[] metadata) {
		title = metadata[0];
		description = metadata[1];
		category = metadata[2];
		author = metadata[3];
		artwork = metadata[4];
		coverArt = metadata[5];
		options = metadata[6];
		settings = metadata[7];
		flags = metadata[8];
		genre = metadata[9];
		creator = metadata[10];
		info = metadata[11];
	}

	/**
	 * Reads a saved playlist (open, then readPlaylist) or writes one (write). A missing file throws
	 * FileNotFoundException and a broken one IOException. Setting cancelMode from another thread
	 * stops a read or write before its next track with an InterruptedIOException: CANCEL only
	 * cancels it, ABORT also counts as a failure.
	 */
	static class PlaylistFile {
		enum CancelMode { NONE, CANCEL, ABORT }

		private enum State { PENDING, OPENING, OPENED, READING, WRITING, DONE }

		// "PLST", the first four bytes of every playlist file
		private static final int MAGIC = 0x504c5354;

		/**
		 * Volatile so that a value set on another thread is seen by stopIfCancelled before the
		 * next track.
		 */
		volatile CancelMode cancelMode = CancelMode.NONE;
		/**
		 * The time the file was saved, in milliseconds since the epoch.
		 */
		long timestamp;
		private final Playlist playlist;
		private String filename;
		/**
		 * Volatile so the is... queries see the current state from any thread.
		 */
		private volatile State state = State.PENDING;
		private volatile boolean cancelled;
		private volatile boolean failed;

		PlaylistFile() {
			this(null);
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the header of the file, which holds its save time.
		 */
		void open(Context context, String filename) throws IOException {
			this.filename = filename;
			state = State.OPENING;
			// The stream is closed at once: opening only checks the magic number and loads
			// timestamp.
			try (DataInputStream in = openHeader(context)) {
				state = State.OPENED;
			} catch (IOException e) {
				// end marks the file DONE and sets failed before the exception reaches the caller.
				throw end(e);
			}
		}

		/**
		 * Reads the whole playlist of the file that open named.
		 */
		Playlist readPlaylist(Context context) throws IOException {
			state = State.READING;
			// Reopens the file from its start and rereads the header, so timestamp is refreshed;
			// filename must already have been set by open.
			try (DataInputStream in = openHeader(context)) {
				Playlist read = new Playlist(readString(in), readString(in));
				String[] metadata = read.getMetadata();
				for (int i = 0; i < metadata.length; i++) {
					metadata[i] = readString(in);
				}
				read.setMetadata(metadata);
				// A count of zero or less reads no tracks.
				for (int count = in.readInt(); count > 0; count--) {
					stopIfCancelled();
					// The path has no presence flag and is read with readUTF; the other three
					// fields may be null.
					read.tracks.add(new AudioItem(in.readUTF(), readString(in), readString(in), readString(in)));
				}
				state = State.DONE;
				return read;
			} catch (IOException e) {
				throw end(e);
			}
		}

		/**
		 * Saves the playlist given to the constructor, stamped with the current time. A write that
		 * fails or is cancelled leaves no file.
		 */
		void write(Context context, String filename) throws IOException {
			state = State.WRITING;
			// try-with-resources closes the stream before the catch runs, so deleteFile removes a
			// closed file; failures in openFileOutput or close land there too.
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				// timestamp is updated even when the write later fails.
				timestamp = System.currentTimeMillis();
				out.writeInt(MAGIC);
				out.writeLong(timestamp);
				writeString(out, playlist.id);
				writeString(out, playlist.name);
				for (String value : playlist.getMetadata()) {
					writeString(out, value);
				}
				out.writeInt(playlist.tracks.size());
				for (AudioItem track : playlist.tracks) {
					// Checked before each track, so a cancel set after the last track has no
					// effect and the file is kept.
					stopIfCancelled();
					out.writeUTF(track.path);
					writeString(out, track.title);
					writeString(out, track.description);
					writeString(out, track.type);
				}
				state = State.DONE;
			} catch (IOException e) {
				context.deleteFile(filename);
				throw end(e);
			}
		}

		boolean isPending() {
			return state == State.PENDING;
		}

		boolean isOpening() {
			return state == State.OPENING;
		}

		boolean isReading() {
			return state == State.READING;
		}

		boolean isWriting() {
			return state == State.WRITING;
		}

		/**
		 * PENDING, OPENED and DONE all count as not running.
		 */
		boolean isRunning() {
			return state == State.OPENING || state == State.READING || state == State.WRITING;
		}

		boolean isCancelled() {
			return cancelled;
		}

		boolean hasFailed() {
			return failed;
		}

		private DataInputStream openHeader(Context context) throws IOException {
			// openFileInput throws FileNotFoundException before any stream exists, so nothing
			// needs closing in that case.
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try {
				if (in.readInt() != MAGIC) {
					throw new IOException(filename + " is not a playlist file");
				}
				timestamp = in.readLong();
				return in;
			} catch (IOException e) {
				// Closed here on a failed check, so the caller owns the stream only when it is
				// returned.
				in.close();
				throw e;
			}
		}

		private void stopIfCancelled() throws InterruptedIOException {
			// Read once so that the check and the exception message use the same value.
			CancelMode mode = cancelMode;
			if (mode != CancelMode.NONE) {
				cancelled = true;
				throw new InterruptedIOException(mode.name());
			}
		}

		private IOException end(IOException e) {
			state = State.DONE;
			// For example, an I/O error with no cancel leaves cancelled false, so failed is true;
			// a cancel with CANCEL leaves failed false; with ABORT failed is true. An I/O error
			// that strikes before the next track check counts as failed even if CANCEL was set.
			failed = !cancelled || cancelMode == CancelMode.ABORT;
			return e;
		}

		private static String readString(DataInputStream in) throws IOException {
			// A false flag stands for null, so null fields survive the round trip.
			return in.readBoolean() ? in.readUTF() : null;
		}

		private static void writeString(DataOutputStream out, String value) throws IOException {
			out.writeBoolean(value != null);
			if (value != null) {
				// writeUTF throws UTFDataFormatException, an IOException, for strings over 65535
				// encoded bytes, and write then deletes the file.
				out.writeUTF(value);
			}
		}
	}

	/**
	 * Builds a playlist with the given id and name, the metadata set on the expander and one track
	 * for each entry of the arrays handed to expand.
	 */
	static class PlaylistExpander extends Playlist {
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		PlaylistExpander(String id, String name) {
			super(id, name);
		}

		/**
		 * titles, descriptions and types must be at least as long as files, or an
		 * ArrayIndexOutOfBoundsException ends the loop. Cancellation is checked at each index and
		 * keeps the tracks added so far; returning this lets build be chained.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
			}
			running = false;
			return this;
		}

		/**
		 * Returns the new playlist, or null once cancelled.
		 */
		Playlist build() {
			if (cancelled) {
				return null;
			}
			// The new playlist gets its own list and a fresh metadata array, so later changes to
			// the expander's list do not reach it; the AudioItem objects are shared.
			Playlist built = new Playlist(id, name);
			built.setMetadata(getMetadata());
			built.tracks.addAll(tracks);
			return built;
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		boolean isPending() {
			return !started;
		}

		/**
		 * False both before expand starts and after it ends; isPending tells those two apart.
		 */
		boolean isRunning() {
			return running;
		}
	}
}
