/*
 * Robolectric tests of AudioCacheService, reached as a CacheController through the LocalBinder it
 * returns on bind, and of AudioCacheMap on its own. Tracks are served by an AudioHost on a free
 * port and by a raw HttpServer that stalls halfway through until the release latch opens, which
 * lets tests act on a download that is still running. A receiver registered in setUp collects
 * every local broadcast of the listed actions into broadcasts, and find and await look them up by
 * action and source URI. Several tests clear that list first, because find returns the earliest
 * match.
 */
package com.draderen.monstaxalbumoffline;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import host.AndroidHost;
import host.AudioHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String BROADCAST = "com.draderen.monstaxalbumoffline.AudioCache.broadcast.";
	private static final String EXTRA = "com.draderen.monstaxalbumoffline.extra.";

	private final Application application = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final CountDownLatch release = new CountDownLatch(1);
	private final byte[] track = new byte[200000];
	private Path served;
	private AudioHost audioHost;
	private HttpServer slowHost;
	private AndroidHost host;
	private CacheController cache;

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < track.length; i++) {
			// Fills the track with a varying pattern, so the byte-for-byte comparisons catch data
			// that is reordered or cut short.
			track[i] = (byte) (i * 31);
		}
		served = Files.createTempDirectory("served");
		Files.write(served.resolve("one.mp3"), track);
		Files.write(served.resolve("two.mp3"), track);
		Files.write(served.resolve("page.html"), "<html></html>".getBytes());
		// Port 0 lets the system pick a free port; address then builds the URLs.
		audioHost = new AudioHost(0, served);
		// Sends the first half of the track, then the rest once released
		slowHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		slowHost.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Declares the full length up front, which the notification reports as its maximum of
			// track.length.
			exchange.sendResponseHeaders(200, track.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(track, 0, track.length / 2);
				out.flush();
				// Blocks the handler thread until the test or tearDown counts the latch down.
				release.await();
				out.write(track, track.length / 2, track.length / 2);
			} catch (InterruptedException e) {
				// The handler may only throw IOException, so the interrupt is wrapped.
				throw new IOException(e);
			}
		});
		slowHost.start();
		// Resets the three cache names used here to null before each test.
		for (String name : new String[] {"one.cache", "two.cache", "other.cache"}) {
			AudioCacheService.putCacheMap(name, null);
		}
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED", "STATUS_CHANGE"}) {
			filter.addAction(BROADCAST + name);
		}
		// An intent is delivered only if all its categories are in the filter, so this also admits
		// broadcasts that carry the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		startService();
	}

	@After
	public void tearDown() {
		// Opens the latch first, so a slow response still blocked is not left waiting when the
		// hosts stop.
		release.countDown();
		host.stop();
		audioHost.close();
		slowHost.stop(0);
	}

	// Starts the service anew, as a new process does, and binds it as a client does
	private void startService() {
		if (host != null) {
			host.stop();
		}
		host = new AndroidHost(AudioCacheService.class);
		application.bindService(new Intent(application, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// cache stays null until this callback has run.
				cache = (CacheController) ((LocalBinder<?>) service).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		host.run();
	}

	private String slowTrack() {
		return "http://127.0.0.1:" + slowHost.getAddress().getPort() + "/slow.mp3";
	}

	private Intent find(String name, String key) {
		for (Intent intent : broadcasts) {
			// A null key matches any URI; the first match in arrival order is returned.
			if ((BROADCAST + name).equals(intent.getAction()) && (key == null || key.equals(intent.getStringExtra(EXTRA + "FROM_URI")))) {
				return intent;
			}
		}
		return null;
	}

	private Intent await(String name, String key) {
		host.waitFor(() -> find(name, key) != null);
		return find(name, key);
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(R.id.audio_download_notification);
	}

	private AudioCacheMap readCacheFile(String name) throws IOException {
		try (InputStream in = application.openFileInput(name)) {
			return AudioCacheMap.read(in);
		}
	}

	@Test
	public void downloadPutsTheTrackInTheCache() throws IOException {
		cache.selectCache("one.cache");
		String one = audioHost.address("one.mp3");
		String two = audioHost.address("two.mp3");
		// One download goes through a DOWNLOAD intent and the other through enqueueDownload, so
		// both ways in are covered.
		application.startService(new Intent("com.draderen.monstaxalbumoffline.AudioCache.action.DOWNLOAD", null, application, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", one));
		assertTrue(cache.enqueueDownload(two));
		Intent downloaded = await("DOWNLOADED", one);
		await("DOWNLOADED", two);
		String path = cache.getItemPath(one);
		assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(path.startsWith(new File(application.getFilesDir(), "audio").getPath()));
		assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
		assertTrue(cache.isItemCached(one));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(one).status);
		// Each URI gets its own file.
		assertFalse(path.equals(cache.getItemPath(two)));
		// Once host.run returns, no download notification remains.
		host.run();
		assertNull(notification());
		// the last download to end saves the cache
		assertTrue(readCacheFile("one.cache").isCached(two));

		// Downloading a cached URI again only reports ALREADY_IN_CACHE with the existing path and
		// sets the status back to READY, without starting the service.
		assertTrue(cache.download(one, false, false, null));
		assertEquals(path, await("ALREADY_IN_CACHE", one).getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(CacheItem.Status.READY, cache.getItem(one).status);
		assertNull(shadowOf(application).peekNextStartedService());
		assertNull(notification());
	}

	@Test
	public void downloadFailsOnMissingTracksPagesAndNoNetwork() {
		cache.selectCache("one.cache");
		host.run();
		// Drops the broadcasts from selecting the cache, so find sees only this test's ones.
		broadcasts.clear();
		String missing = audioHost.address("missing.mp3");
		String page = audioHost.address("page.html");
		cache.enqueueDownload(missing);
		host.waitFor(() -> cache.getItem(missing).status == CacheItem.Status.ERROR);
		cache.enqueueDownload(page);
		host.waitFor(() -> cache.getItem(page).status == CacheItem.Status.ERROR);
		// find returns the first ERROR, the one for the missing track, whose message carries the
		// 404.
		assertTrue(find("ERROR", null).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertFalse(cache.isItemCached(page));
		// The page that failed is left with no file on disk.
		assertFalse(new File(cache.getItemPath(page)).exists());

		ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Without a network, download returns false and neither starts the service nor posts a
		// notification.
		assertFalse(cache.download(audioHost.address("one.mp3"), false, false, null));
		assertNull(shadowOf(application).peekNextStartedService());
		assertNull(notification());
	}

	@Test
	public void cancelStopsQueuedAndRunningDownloads() {
		cache.selectCache("one.cache");
		String slow = slowTrack();
		String queued = audioHost.address("one.mp3");
		cache.enqueueDownload(slow);
		// The slow host has sent exactly half, so progress stops there until the latch opens.
		host.waitFor(() -> notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) == track.length / 2);
		// The notification text is the cached file name, whose part after the first underscore is
		// the track's name.
		assertEquals("slow.mp3", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().split("_", 2)[1]);
		assertEquals(track.length, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		cache.enqueueDownload(queued);
		// The second download waits behind the slow one.
		assertEquals(CacheItem.Status.QUEUED, cache.getItem(queued).status);
		cache.cancelDownload(queued);
		cache.cancelDownload(slow);
		// Both cancels are issued while the slow transfer is still stalled, and one step runs
		// before the rest of the data is released.
		host.step();
		release.countDown();
		host.waitFor(() -> cache.getItem(slow).status == CacheItem.Status.CANCELLED && cache.getItem(queued).status == CacheItem.Status.CANCELLED);
		assertFalse(cache.isItemCached(slow));
		// The part already written for the cancelled download is removed.
		assertFalse(new File(cache.getItemPath(slow)).exists());
		host.run();
		assertNull(notification());
	}

	@Test
	public void deleteRemovesTheTrackFile() {
		cache.selectCache("one.cache");
		String one = audioHost.address("one.mp3");
		String two = audioHost.address("two.mp3");
		cache.enqueueDownload(one);
		cache.enqueueDownload(two);
		await("DOWNLOADED", two);
		String path = cache.getItemPath(one);
		// The DELETE intent reports the removed path, deletes the file and sets the item back to
		// READY.
		application.startService(new Intent("com.draderen.monstaxalbumoffline.AudioCache.action.DELETE", null, application, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", one));
		assertEquals(path, await("DELETED", one).getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isItemCached(one));
		assertEquals(CacheItem.Status.READY, cache.getItem(one).status);

		assertTrue(cache.deleteItem(two));
		await("DELETED", two);
		// A second delete of the same item returns false.
		assertFalse(cache.deleteItem(two));
	}

	@Test
	public void cacheFilesKeepTheItemsBetweenInstances() throws IOException, InterruptedException {
		String one = audioHost.address("one.mp3");
		cache.selectCache("one.cache");
		cache.enqueueDownload(one);
		await("DOWNLOADED", one);
		String path = cache.getItemPath(one);

		cache.selectCache("two.cache");
		host.run();
		assertFalse(cache.isItemAvailable(one));
		// Switching to two.cache saved one.cache, which now holds the download.
		assertTrue(readCacheFile("one.cache").isCached(one));
		Intent save = new Intent("com.draderen.monstaxalbumoffline.AudioCache.action.SAVE_CACHE", null, application, AudioCacheService.class);
		broadcasts.clear();
		// ONLY_IF_CHANGED with nothing changed sends no SAVED broadcast.
		application.startService(new Intent(save).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		host.run();
		assertNull(find("SAVED", null));
		// Two changes to a new key make the next ONLY_IF_CHANGED save run.
		cache.setItemFlag("key", true);
		cache.setItemStatus("key", CacheItem.Status.READY);
		application.startService(new Intent(save).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		assertEquals("two.cache", await("SAVED", null).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(readCacheFile("two.cache").isCached("key"));
		broadcasts.clear();
		application.startService(save);
		// One step and a short sleep start the save before the late change below is made.
		host.step();
		Thread.sleep(5);
		// a change made while the save runs is saved by the next one
		cache.setItemStatus("late", CacheItem.Status.READY);
		await("SAVED", null);
		broadcasts.clear();
		// The late change left the map changed again, so this ONLY_IF_CHANGED save does run.
		application.startService(new Intent(save).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		host.run();
		assertEquals("two.cache", find("SAVED", null).getStringExtra(EXTRA + "FILENAME"));

		// Dropping the in-memory map and restarting the service makes selectCache read one.cache
		// from disk.
		AudioCacheService.putCacheMap("one.cache", null);
		startService();
		cache.selectCache("one.cache");
		assertEquals("one.cache", await("LOADED", null).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(cache.isItemCached(one));
		assertEquals(path, cache.getItemPath(one));
		// The file path and the DOWNLOADED status come back from the file unchanged.
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(one).status);
		broadcasts.clear();
		// A LOAD_CACHE intent reloads the current file and broadcasts LOADED again.
		application.startService(new Intent("com.draderen.monstaxalbumoffline.AudioCache.action.LOAD_CACHE", null, application, AudioCacheService.class));
		assertEquals("one.cache", await("LOADED", null).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(cache.isItemCached(one));
	}

	@Test
	public void mergeTakesInAnotherCacheFileAndDeletesIt() {
		String one = audioHost.address("one.mp3");
		cache.selectCache("other.cache");
		cache.enqueueDownload(one);
		await("DOWNLOADED", one);
		cache.selectCache("one.cache");
		host.run();
		// Drops the in-memory map, so the merge has to read other.cache from disk.
		AudioCacheService.putCacheMap("other.cache", null);
		assertFalse(cache.isItemAvailable(one));

		cache.mergeCache("other.cache");
		await("LOADED", null);
		assertTrue(cache.isItemCached(one));
		// The merged file is deleted once it has been taken in.
		host.waitFor(() -> !application.getFileStreamPath("other.cache").exists());
		// With the file gone, a second merge starts no service.
		cache.mergeCache("other.cache");
		assertNull(shadowOf(application).peekNextStartedService());

		cache.mergeCache("missing.cache");
		// After the first merge of a missing file has run, merging it again starts no service
		// either.
		host.run();
		cache.mergeCache("missing.cache");
		assertNull(shadowOf(application).peekNextStartedService());
	}

	@Test
	public void downloadEndingAfterItsCacheWasLeftIsRecordedInThatFile() throws IOException {
		String slow = slowTrack();
		cache.selectCache("one.cache");
		cache.enqueueDownload(slow);
		host.waitFor(() -> cache.getItem(slow).status == CacheItem.Status.DOWNLOADING);
		// Switches caches while the download is still running against the stalled host.
		cache.selectCache("two.cache");
		host.step();
		release.countDown();
		String path = await("DOWNLOADED", slow).getStringExtra(EXTRA + "TO_PATH");
		// The finished download is not added to two.cache, the map now selected, but is recorded
		// in one.cache on disk.
		assertFalse(cache.isItemAvailable(slow));
		AudioCacheMap saved = readCacheFile("one.cache");
		assertTrue(saved.isCached(slow));
		assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(slow));
		assertEquals(path, saved.getFilePath(slow));
		assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
		host.run();
		assertNull(notification());
	}

	@Test
	public void itemQueriesAndSettersReachTheCurrentMap() {
		cache.selectCache("one.cache");
		host.run();
		broadcasts.clear();
		// A status change is broadcast as STATUS_CHANGE, with the status name and the key as
		// extras.
		cache.setItemStatus("key", CacheItem.Status.QUEUED);
		host.run();
		assertEquals("QUEUED", find("STATUS_CHANGE", null).getStringExtra(EXTRA + "STATUS"));
		assertEquals("key", find("STATUS_CHANGE", null).getStringExtra(EXTRA + "FILE"));
		cache.setItemProgress("key", 40);
		cache.setItemFlag("key", true);
		assertEquals(40, cache.getItem("key").progress);
		assertEquals(CacheItem.Status.QUEUED, cache.getItem("key").status);
		// A set flag alone makes the item both available and cached.
		assertTrue(cache.isItemAvailable("key"));
		assertTrue(cache.isItemCached("key"));
		// No file name was set for the key, so the path is empty.
		assertEquals("", cache.getItemPath("key"));
		assertFalse(cache.isItemAvailable("other"));
		assertFalse(cache.isItemCached("other"));
		// An unknown key yields an item with status READY.
		assertEquals(CacheItem.Status.READY, cache.getItem("other").status);
	}

	@Test
	public void cacheMapKeepsCachedFilesAndDeletesReplacedOnes() throws IOException {
		List<String> deleted = new ArrayList<>();
		// The listener records every file the map deletes, with its key, path and success flag.
		AudioCacheMap map = new AudioCacheMap((key, filePath, success) -> deleted.add(key + " " + filePath + " " + success));
		// The audio directory must exist before the track file can be written.
		new File(map.getDirectory()).mkdirs();
		map.setFileName("a", map.createFileName("http://127.0.0.1/x/a.mp3"));
		String path = map.getFilePath("a");
		// The created file name ends with the URL's last name after an underscore, here _a.mp3.
		assertTrue(path.endsWith("_a.mp3"));
		Files.write(new File(path).toPath(), track);
		map.setCached("a", true);
		AudioCacheMap other = new AudioCacheMap(null);
		other.setStatus("a", CacheItem.Status.QUEUED);
		other.setStatus("b", CacheItem.Status.ERROR);
		// Merging keeps a's cached entry and path over the other map's QUEUED status, and adds b
		// with its ERROR status.
		map.merge(other);
		assertTrue(map.isCached("a"));
		assertEquals(path, map.getFilePath("a"));
		assertEquals(CacheItem.Status.ERROR, map.getStatus("b"));

		// Giving a a new file name deletes the old file and reports it once, with success true.
		map.setFileName("a", "other.mp3");
		assertFalse(new File(path).exists());
		assertEquals(1, deleted.size());
		assertEquals("a " + path + " true", deleted.get(0));
	}
}
