/*
 * Runs one set of behaviour tests against six playlist managers that offer the same service under
 * different method names. The Manager record maps each one onto common lambdas, and every test
 * loops over MANAGERS and drives the service only through intents. run() starts those intents on
 * the Robolectric application and lets AndroidHost deliver them and drain the worker threads. It
 * then returns the last local broadcast caught by the receivers that setUp registers. State
 * carried between steps lives in each manager's static current playlist, its stored status
 * preferences and files in the app's file directory, which saveAlbum edits directly to forge save
 * times.
 */
package com.draderen.monstaxalbumoffline;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String EXAMPLE = "com.example.monstaxalbumoffline.";
	private static final String DRADEREN = "com.draderen.monstaxalbumoffline.";

	/**
	 * What the test needs to know of one manager: its names and static members.
	 */
	static final class Manager {
		/**
		 * The service class that intent() names as its component, so the host can find or create
		 * the service.
		 */
		final Class<?> type;
		/**
		 * Ends with a dot and is followed by "action.", "broadcast." or nothing. storeStatus
		 * relies on that final dot.
		 */
		final String prefix;
		/**
		 * For example, EXAMPLE as the base gives
		 * "com.example.monstaxalbumoffline.PlaylistManager.extra.", and every extra key is this
		 * string plus a name such as FILENAME.
		 */
		final String extra;
		final BiFunction<Context, String, Intent> load;
		final Supplier<Playlist> current;
		final Consumer<Playlist> setCurrent;
		/**
		 * Reads the status that the manager stores in shared preferences, as
		 * statusQueriesReadTheStoredStatus checks.
		 */
		final Function<ContextWrapper, PlaylistStatus> status;
		final Function<ContextWrapper, Boolean> loading;
		final Function<ContextWrapper, Boolean> saving;
		final Function<ContextWrapper, Boolean> expanding;

		Manager(Class<?> type, String prefix, String base, BiFunction<Context, String, Intent> load, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
				Function<ContextWrapper, PlaylistStatus> status, Function<ContextWrapper, Boolean> loading, Function<ContextWrapper, Boolean> saving, Function<ContextWrapper, Boolean> expanding) {
			this.type = type;
			this.prefix = prefix;
			this.extra = base + "PlaylistManager.extra.";
			this.load = load;
			this.current = current;
			this.setCurrent = setCurrent;
			this.status = status;
			this.loading = loading;
			this.saving = saving;
			this.expanding = expanding;
		}

		Intent intent(String action) {
			// Passing the class as component makes the intent explicit, so AndroidHost.deliver can
			// take the service to create from getComponent().
			return new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), type);
		}

		// The preferences name is the action prefix without its final dot
		void storeStatus(PlaylistStatus value) {
			// For example, a prefix "a.b." gives preferences named "a.b". commit() writes
			// synchronously, so a status query made right after this sees the value.
			RuntimeEnvironment.getApplication().getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().putString("STATUS", value.name()).commit();
		}
	}

	/**
	 * The six managers spell their members differently (getActionPrefix, getPrefix,
	 * getPackagePrefix, getLoadedPlaylist, readStatus, isLoadingOrExpanding) and use one of two
	 * extra bases. This table maps them all to one shape, so each test is written once and
	 * repeated per entry.
	 */
	static final List<Manager> MANAGERS = Arrays.asList(
			new Manager(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getActionPrefix(), EXAMPLE, Audio471013_PlaylistManager::createLoadIntent,
					Audio471013_PlaylistManager::getCurrentPlaylist, Audio471013_PlaylistManager::setCurrentPlaylist, Audio471013_PlaylistManager::getStatus,
					Audio471013_PlaylistManager::isLoading, Audio471013_PlaylistManager::isSaving, Audio471013_PlaylistManager::isExpanding),
			new Manager(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getPrefix(), EXAMPLE, Audio472452_PlaylistManager::createLoadIntent,
					Audio472452_PlaylistManager::getCurrentPlaylist, Audio472452_PlaylistManager::setCurrentPlaylist, Audio472452_PlaylistManager::getStatus,
					Audio472452_PlaylistManager::isLoading, Audio472452_PlaylistManager::isSaving, Audio472452_PlaylistManager::isExpanding),
			new Manager(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getActionPrefix(), DRADEREN, Audio472455_PlaylistManager::createLoadIntent,
					Audio472455_PlaylistManager::getLoadedPlaylist, Audio472455_PlaylistManager::setLoadedPlaylist, Audio472455_PlaylistManager::readStatus,
					Audio472455_PlaylistManager::isLoading, Audio472455_PlaylistManager::isSaving, Audio472455_PlaylistManager::isExpanding),
			new Manager(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getPrefix(), DRADEREN, Audio472457_PlaylistManager::createLoadIntent,
					Audio472457_PlaylistManager::getCurrentPlaylist, Audio472457_PlaylistManager::setCurrentPlaylist, Audio472457_PlaylistManager::readStatus,
					Audio472457_PlaylistManager::isLoadingOrExpanding, Audio472457_PlaylistManager::isSavingOrExpanding, Audio472457_PlaylistManager::isExpanding),
			new Manager(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getPackagePrefix(), EXAMPLE, Audio472459_PlaylistManager::createLoadIntent,
					Audio472459_PlaylistManager::getCurrentPlaylist, Audio472459_PlaylistManager::setCurrentPlaylist, Audio472459_PlaylistManager::getStatus,
					Audio472459_PlaylistManager::isLoading, Audio472459_PlaylistManager::isSaving, Audio472459_PlaylistManager::isExpanding),
			new Manager(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getActionPrefix(), EXAMPLE, Audio472461_PlaylistManager::createLoadIntent,
					Audio472461_PlaylistManager::getCurrentPlaylist, Audio472461_PlaylistManager::setCurrentPlaylist, Audio472461_PlaylistManager::getStatus,
					Audio472461_PlaylistManager::isLoading, Audio472461_PlaylistManager::isSaving, Audio472461_PlaylistManager::isExpanding));

	private final Application application = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private AndroidHost host;

	@Before
	public void setUp() {
		// A new host per test, with no bound services, so every intent delivered here goes to a
		// started service.
		host = new AndroidHost();
		for (Manager manager : MANAGERS) {
			// Clears each manager's static playlist, so nothing left by an earlier test can
			// satisfy a later assertion.
			manager.setCurrent.accept(null);
			IntentFilter filter = new IntentFilter();
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(manager.prefix + "broadcast." + name);
			}
			// A filter must list every category that an intent carries, so this lets broadcasts
			// that carry CATEGORY_DEFAULT still match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// One receiver per manager, all feeding the shared broadcasts list that run() reads.
			LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					broadcasts.add(intent);
				}
			}, filter);
		}
	}

	// Starts the intents the way a client does and returns the one broadcast they end with
	private Intent run(Manager manager, Intent... intents) {
		// Only broadcasts caused by these intents remain, which lets the tests read
		// broadcasts.get(0) as the first one.
		broadcasts.clear();
		for (Intent intent : intents) {
			// Intents are started in the given order, so a CANCEL passed first reaches the service
			// before the LOAD or EXPAND after it.
			application.startService(intent);
		}
		// Delivers the recorded starts and waits until the main looper and the worker loopers are
		// idle, so every broadcast has arrived before the list is read.
		host.run();
		assertFalse(broadcasts.isEmpty());
		return broadcasts.get(broadcasts.size() - 1);
	}

	private static void assertBroadcast(Manager manager, String name, PlaylistStatus status, Intent broadcast) {
		assertEquals(manager.prefix + "broadcast." + name, broadcast.getAction());
		// A null status expects no STATUS extra, because getStringExtra gives null for a missing
		// key.
		assertEquals(status != null ? status.name() : null, broadcast.getStringExtra(manager.extra + "STATUS"));
	}

	/**
	 * Every text field gets a distinct value, so a field dropped or swapped in the save and load
	 * round trip fails the list comparison. The second track's null description checks that a null
	 * survives as well.
	 */
	private static Playlist album() {
		Playlist playlist = new Playlist("album-id", "Album");
		playlist.title = "Title";
		playlist.description = "Description";
		playlist.category = "Category";
		playlist.author = "Author";
		playlist.artwork = "Artwork";
		playlist.coverArt = "Cover";
		playlist.options = "Options";
		playlist.settings = "Settings";
		playlist.flags = "Flags";
		playlist.genre = "Genre";
		playlist.creator = "Creator";
		playlist.info = "Info";
		playlist.tracks.add(new AudioItem("http://127.0.0.1/a/one.mp3", "One", "First", "audio/mpeg"));
		playlist.tracks.add(new AudioItem("http://127.0.0.1/a/two.mp3", "Two", null, "audio/mpeg"));
		return playlist;
	}

	@Test
	public void loadGivesBackWhatSaveWrote() {
		for (Manager manager : MANAGERS) {
			// SAVE takes its playlist from the manager's current one and is given only a file
			// name.
			manager.setCurrent.accept(album());
			Intent saved = run(manager, manager.intent("SAVE").putExtra(manager.extra + "FILENAME", "album.playlist"));
			assertBroadcast(manager, "PLAYLIST_SAVED", null, saved);
			assertEquals("album.playlist", saved.getStringExtra(manager.extra + "FILENAME"));
			// Clears the playlist so that whatever the load yields must have come from the file.
			manager.setCurrent.accept(null);

			Intent loaded = run(manager, manager.load.apply(application, "album.playlist"));
			assertBroadcast(manager, "PLAYLIST_LOADED", null, loaded);
			assertEquals("album.playlist", loaded.getStringExtra(manager.extra + "FILENAME"));
			assertEquals("album-id", loaded.getStringExtra(manager.extra + "PLAYLIST_ID"));
			Playlist playlist = manager.current.get();
			// The loaded playlist must be the very object that AudioService holds, not a copy.
			assertSame(playlist, AudioService.playlist);
			assertEquals(PlaylistStatus.FRESH, manager.status.apply(application));
			assertEquals("album-id", playlist.id);
			assertEquals(Arrays.asList("Album", "Title", "Description", "Category", "Author", "Artwork", "Cover", "Options", "Settings", "Flags", "Genre", "Creator", "Info"),
					Arrays.asList(playlist.name, playlist.title, playlist.description, playlist.category, playlist.author, playlist.artwork, playlist.coverArt,
							playlist.options, playlist.settings, playlist.flags, playlist.genre, playlist.creator, playlist.info));
			assertEquals(2, playlist.tracks.size());
			AudioItem two = playlist.tracks.get(1);
			// The expected fileName "two.mp3" is the last segment of the track's path, which the
			// save does not write as a field of its own.
			assertEquals(Arrays.asList("http://127.0.0.1/a/two.mp3", "Two", null, "audio/mpeg", "two.mp3"), Arrays.asList(two.path, two.title, two.description, two.type, two.fileName));
		}
	}

	private void saveAlbum(long savedAt) throws IOException {
		// Writes a real playlist file first, so only the save time differs from one that a manager
		// would write.
		new Playlist.PlaylistFile(album()).write(application, "album.playlist");
		try (RandomAccessFile file = new RandomAccessFile(application.getFileStreamPath("album.playlist"), "rw")) {
			// the save time follows the four bytes that mark a playlist file
			file.seek(4);
			// writeLong stores the 8 bytes big-endian at offsets 4 to 11 and leaves the rest of
			// the file untouched.
			file.writeLong(savedAt);
		}
	}

	@Test
	public void loadReportsWhyNothingWasLoaded() throws IOException {
		// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
		long day = 24 * 60 * 60 * 1000L;
		for (Manager manager : MANAGERS) {
			application.deleteFile("album.playlist");
			assertBroadcast(manager, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, run(manager, manager.load.apply(application, "album.playlist")));
			// An empty name is expected to give an ERROR broadcast, not PLAYLIST_NOT_LOADED as for
			// a missing file.
			assertBroadcast(manager, "ERROR", PlaylistStatus.ERROR_LOADING, run(manager, manager.load.apply(application, "")));

			// Built by hand with no max-age extra, so the manager's default age limit applies to
			// this LOAD.
			Intent withoutMaxAge = manager.intent("LOAD").putExtra(manager.extra + "FILENAME", "album.playlist");
			// Saved 25 hours ago, one hour past a day, so the file must count as stale.
			saveAlbum(System.currentTimeMillis() - day - 60 * 60 * 1000L);
			assertBroadcast(manager, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, run(manager, withoutMaxAge));
			// Saved 23 hours ago, inside a day, so the file loads.
			saveAlbum(System.currentTimeMillis() - day + 60 * 60 * 1000L);
			assertBroadcast(manager, "PLAYLIST_LOADED", null, run(manager, withoutMaxAge));
			// A save time one hour in the future is also expected to count as stale, not as fresh.
			saveAlbum(System.currentTimeMillis() + 60 * 60 * 1000L);
			assertBroadcast(manager, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, run(manager, withoutMaxAge));
			// createLoadIntent turns the age check off
			assertBroadcast(manager, "PLAYLIST_LOADED", null, run(manager, manager.load.apply(application, "album.playlist")));

			try (RandomAccessFile file = new RandomAccessFile(application.getFileStreamPath("album.playlist"), "rw")) {
				// 20 bytes keep the 4-byte mark and the 8-byte save time and leave only 8 bytes of
				// the body. A truncated file must then report ERROR_LOADING as a
				// PLAYLIST_NOT_LOADED broadcast.
				file.setLength(20);
			}
			assertBroadcast(manager, "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, run(manager, manager.load.apply(application, "album.playlist")));
		}
	}

	private Intent expand(Manager manager, boolean save) {
		// Every manager is expanded from the same _472457 resource arrays. The save flag chooses
		// whether the expansion ends with PLAYLIST_SAVED or only PLAYLIST_EXPANDED.
		return manager.intent("EXPAND")
				.putExtra(manager.extra + "FILES_RES_ID", R.array.files_472457)
				.putExtra(manager.extra + "TITLES_RES_ID", R.array.titles_472457)
				.putExtra(manager.extra + "DESCRIPTIONS_RES_ID", R.array.descriptions_472457)
				.putExtra(manager.extra + "TRACK_TYPES_RES_ID", R.array.types_472457)
				.putExtra(manager.extra + "FILENAME", "expanded.playlist")
				.putExtra(manager.extra + "SAVE_AFTER_EXPANDING", save);
	}

	@Test
	public void expandAddsTheArraysTracksAndSaves() {
		String[] files = application.getResources().getStringArray(R.array.files_472457);
		String[] titles = application.getResources().getStringArray(R.array.titles_472457);
		for (Manager manager : MANAGERS) {
			Playlist old = album();
			manager.setCurrent.accept(old);
			broadcasts.clear();
			Intent saved = run(manager, expand(manager, true));
			// The expansion broadcasts first and the save last, so the first and last entries of
			// broadcasts are checked separately.
			assertBroadcast(manager, "PLAYLIST_EXPANDED", null, broadcasts.get(0));
			assertEquals("album-id", broadcasts.get(0).getStringExtra(manager.extra + "PLAYLIST_ID"));
			assertBroadcast(manager, "PLAYLIST_SAVED", null, saved);
			Playlist expanded = manager.current.get();
			assertSame(expanded, AudioService.playlist);
			assertEquals("album-id", expanded.id);
			assertEquals("Description", expanded.description);
			// The track count equals files.length, not files.length plus the album's two tracks,
			// so expanding replaces the tracks while keeping the id and description.
			assertEquals(files.length, expanded.tracks.size());
			assertEquals(files[2], expanded.tracks.get(2).path);
			assertEquals(titles[2], expanded.tracks.get(2).title);

			manager.setCurrent.accept(null);
			// Loading the saved file back proves that SAVE_AFTER_EXPANDING really wrote
			// expanded.playlist.
			assertBroadcast(manager, "PLAYLIST_LOADED", null, run(manager, manager.load.apply(application, "expanded.playlist")));
			assertEquals(files[2], manager.current.get().tracks.get(2).path);

			manager.setCurrent.accept(old);
			run(manager, expand(manager, false));
			// Without the save step, the stored status must stay EXPANDED.
			assertEquals(PlaylistStatus.EXPANDED, manager.status.apply(application));
		}
	}

	@Test
	public void expandAndSaveNeedAPlaylistAndAName() {
		for (Manager manager : MANAGERS) {
			// Each manager's current playlist is null at this point, so expand and save both fail
			// for want of a playlist.
			assertBroadcast(manager, "ERROR", PlaylistStatus.ERROR_EXPANDING, run(manager, expand(manager, true)));
			assertBroadcast(manager, "ERROR", PlaylistStatus.ERROR_SAVING, run(manager, manager.intent("SAVE").putExtra(manager.extra + "FILENAME", "album.playlist")));
			manager.setCurrent.accept(album());
			// With a playlist but no FILENAME extra, save must fail too.
			assertBroadcast(manager, "ERROR", PlaylistStatus.ERROR_SAVING, run(manager, manager.intent("SAVE")));
			// Neither failed save may have created the file.
			assertFalse(application.getFileStreamPath("album.playlist").exists());
		}
	}

	@Test
	public void cancelStopsTheLoadOrExpandAfterIt() throws IOException {
		saveAlbum(System.currentTimeMillis());
		for (Manager manager : MANAGERS) {
			// CANCEL is started before the LOAD in the same run, so it is expected to cancel that
			// load, and the current playlist must stay null.
			assertBroadcast(manager, "ERROR", PlaylistStatus.CANCELLED_LOADING, run(manager, manager.intent("CANCEL"), manager.load.apply(application, "album.playlist")));
			assertNull(manager.current.get());
			manager.setCurrent.accept(album());
			run(manager, manager.intent("CANCEL"), expand(manager, true));
			// The cancellation is the first broadcast of this run. The album keeps its two tracks,
			// so no part of the expansion was applied.
			assertBroadcast(manager, "ERROR", PlaylistStatus.CANCELLED_EXPANDING, broadcasts.get(0));
			assertEquals(2, manager.current.get().tracks.size());
			// a new instance is not cancelled
			assertBroadcast(manager, "PLAYLIST_LOADED", null, run(manager, manager.load.apply(application, "album.playlist")));
		}
	}

	@Test
	public void statusQueriesReadTheStoredStatus() {
		for (Manager manager : MANAGERS) {
			assertEquals(PlaylistStatus.UNKNOWN, manager.status.apply(application));
			manager.storeStatus(PlaylistStatus.EXPANDING);
			// EXPANDING counts as loading, saving and expanding at once. LOADING and SAVING below
			// each count only as themselves.
			assertEquals(Arrays.asList(true, true, true), Arrays.asList(manager.loading.apply(application), manager.saving.apply(application), manager.expanding.apply(application)));
			manager.storeStatus(PlaylistStatus.LOADING);
			assertEquals(Arrays.asList(true, false, false), Arrays.asList(manager.loading.apply(application), manager.saving.apply(application), manager.expanding.apply(application)));
			manager.storeStatus(PlaylistStatus.SAVING);
			assertEquals(Arrays.asList(false, true, false), Arrays.asList(manager.loading.apply(application), manager.saving.apply(application), manager.expanding.apply(application)));
			// Apart from the booleans, the raw status reads back unchanged.
			assertEquals(PlaylistStatus.SAVING, manager.status.apply(application));
		}
	}

	@Test
	public void playlistFileStopsBetweenTracksWhenCancelled() throws IOException {
		Playlist.PlaylistFile writer = new Playlist.PlaylistFile(album());
		// CANCEL mode is expected to stop the write with an InterruptedIOException that counts as
		// cancelled but not as failed.
		writer.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		try {
			writer.write(application, "album.playlist");
			fail();
		} catch (InterruptedIOException e) {
			assertTrue(writer.isCancelled());
			assertFalse(writer.hasFailed());
		}
		// A cancelled write must leave no file behind.
		assertFalse(application.getFileStreamPath("album.playlist").exists());

		new Playlist.PlaylistFile(album()).write(application, "album.playlist");
		Playlist.PlaylistFile reader = new Playlist.PlaylistFile();
		// Opening succeeds and does not count as cancelled; the cancel mode only takes effect once
		// reading starts.
		reader.open(application, "album.playlist");
		assertFalse(reader.isCancelled());
		// ABORT differs from CANCEL in also marking the reader as failed, and it must leave the
		// reader no longer running.
		reader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
		try {
			reader.readPlaylist(application);
			fail();
		} catch (InterruptedIOException e) {
			assertTrue(reader.isCancelled());
			assertTrue(reader.hasFailed());
			assertFalse(reader.isRunning());
		}
	}
}
