/*
 * Robolectric tests that start each album screen against a local AudioHost serving only tracks 1
 * and 2 of each album, with an AndroidHost built for AudioCacheService. setUp writes the served
 * files, resets each screen's cache map and each manager's current playlist, then starts both
 * hosts. start builds a screen, records its controller for tearDown and waits until its list shows
 * three rows and its cache is bound. The tests check playlist saving and loading, downloads on
 * tap, track info on long press and the cover's sizing.
 */
package com.draderen.monstaxalbumoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.AndroidHost;
import host.AudioHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumScreensTest {
	// The screens, in the order of PlaylistManagerTest.MANAGERS
	static final List<Class<? extends AlbumActivity>> SCREENS = Arrays.asList(
			Audio471013.class, Audio472452.class, Audio472455.class, Audio472457.class, Audio472459.class, Audio472461.class);

	private final Application application = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends AlbumActivity>> started = new ArrayList<>();
	private AudioHost audioHost;
	private AndroidHost host;

	@Before
	public void setUp() throws IOException {
		Path served = Files.createTempDirectory("served");
		for (Class<? extends AlbumActivity> screen : SCREENS) {
			// Drops the first five characters of the class name: Audio471013 gives the album
			// folder 471013.
			String album = screen.getSimpleName().substring(5);
			Files.createDirectories(served.resolve(album));
			// track 3 is not served
			Files.write(served.resolve(album + "/track1.mp3"), new byte[] {1, 2, 3});
			Files.write(served.resolve(album + "/track2.mp3"), new byte[] {4, 5, 6});
			// Resets each screen's cache map entry to null before each test.
			AudioCacheService.putCacheMap(screen.getSimpleName() + ".cache", null);
		}
		for (PlaylistManagerTest.Manager manager : PlaylistManagerTest.MANAGERS) {
			// Clearing each manager's current playlist means a screen starts with no playlist in
			// memory.
			manager.setCurrent.accept(null);
		}
		// The fixed port has to match the port in the track URLs the tests assert.
		audioHost = new AudioHost(47128, served);
		host = new AndroidHost(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		for (ActivityController<? extends AlbumActivity> controller : started) {
			// Some tests destroy their screens themselves; those are skipped so that none is
			// destroyed twice.
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		host.stop();
		audioHost.close();
	}

	private ActivityController<? extends AlbumActivity> start(Class<? extends AlbumActivity> screen) {
		ActivityController<? extends AlbumActivity> controller = Robolectric.buildActivity(screen).setup();
		started.add(controller);
		// Three rows are expected although only two tracks are served, and cache must be non-null
		// before the tests use activity.cache.
		host.waitFor(() -> tracks(controller.get()).getCount() == 3 && controller.get().cache != null);
		host.run();
		return controller;
	}

	private static ListView tracks(Activity screen) {
		return screen.findViewById(R.id.tracks);
	}

	private static String row(Activity screen, int position) {
		return tracks(screen).getAdapter().getItem(position).toString();
	}

	private static void tap(Activity screen, int position) {
		// Passes no view and uses the position as the row id.
		tracks(screen).performItemClick(null, position, position);
	}

	private static void longPress(Activity screen, int position) {
		ListView list = tracks(screen);
		// The listener is called directly with a null view, and the position doubles as the id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	@Test
	public void screensListTheirAlbumAndLoadItOnTheNextStart() {
		for (int i = 0; i < SCREENS.size(); i++) {
			Class<? extends AlbumActivity> screen = SCREENS.get(i);
			PlaylistManagerTest.Manager manager = PlaylistManagerTest.MANAGERS.get(i);
			ActivityController<? extends AlbumActivity> first = start(screen);
			String album = screen.getSimpleName().substring(5);
			// Track 3 is listed even though the host does not serve it.
			assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), Arrays.asList(row(first.get(), 0), row(first.get(), 1), row(first.get(), 2)));
			assertEquals("http://127.0.0.1:47128/" + album + "/track3.mp3", manager.current.get().tracks.get(2).path);
			// The first start ends with the playlist saved and a cache map in place.
			assertEquals(PlaylistStatus.SAVED, manager.status.apply(application));
			assertNotNull(AudioCacheService.getCacheMap(screen.getSimpleName() + ".cache"));
			first.pause().stop().destroy();

			// With the in-memory playlist cleared, the second start has to read the saved file,
			// which leaves the status FRESH.
			manager.setCurrent.accept(null);
			ActivityController<? extends AlbumActivity> next = start(screen);
			assertEquals(PlaylistStatus.FRESH, manager.status.apply(application));
			assertEquals("Track 3", row(next.get(), 2));
			next.pause().stop().destroy();
		}
	}

	@Test
	public void tappingATrackDownloadsItOrShowsWhyNot() {
		ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (Class<? extends AlbumActivity> screen : SCREENS) {
			AlbumActivity activity = start(screen).get();
			tap(activity, 0);
			// The row label gains "(available offline)" once the download finishes.
			host.waitFor(() -> row(activity, 0).equals("Track 1 (available offline)"));
			assertTrue(activity.cache.isItemCached("http://127.0.0.1:47128/" + screen.getSimpleName().substring(5) + "/track1.mp3"));

			// Track 3 is missing on the host, so its download ends in a toast and its label stays
			// unchanged.
			tap(activity, 2);
			host.waitFor(() -> "Unable to download Track 3".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("Track 3", row(activity, 2));

			NetworkInfo network = connectivity.getActiveNetworkInfo();
			// With no active network the toast appears at once, so no wait is needed before the
			// assert.
			shadowOf(connectivity).setActiveNetworkInfo(null);
			tap(activity, 1);
			assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
			shadowOf(connectivity).setActiveNetworkInfo(network);
			// Clears the last toast so that the next screen's wait cannot match a toast left by
			// this one.
			ShadowToast.reset();
		}
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void longPressShowsTheTrackInfo() {
		for (Class<? extends AlbumActivity> screen : SCREENS) {
			AlbumActivity activity = start(screen).get();
			// not in the cache yet
			longPress(activity, 1);
			assertEquals("Track 2", shadowOf(latestDialog()).getTitle().toString());
			assertTrue(latestDialog().isShowing());
			// Even a track not yet cached gets a dialog with a non-empty message.
			assertNotEquals("", shadowOf(latestDialog()).getMessage().toString());

			tap(activity, 0);
			host.waitFor(() -> row(activity, 0).endsWith("(available offline)"));
			String path = activity.cache.getItemPath("http://127.0.0.1:47128/" + screen.getSimpleName().substring(5) + "/track1.mp3");
			// Tags are registered on the cached file's path, the file whose tags the long press
			// reads.
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
			longPress(activity, 0);
			Dialog reading = ShadowDialog.getLatestDialog();
			// While the tags are being read, a dialog with id 3 is shown.
			assertEquals(reading, shadowOf(activity).getDialogById(3));
			host.waitFor(() -> latestDialog() != reading && latestDialog().isShowing());
			// Robolectric's removeDialog forgets the dialog without dismissing it
			assertNull(shadowOf(activity).getDialogById(3));
			assertEquals("Track 1", shadowOf(latestDialog()).getTitle().toString());
			assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith("Artist\nAlbum\n"));

			// Makes the retriever throw for this path, so the next lookup fails with a toast and
			// dialog 3 is gone again.
			ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
			longPress(activity, 0);
			host.waitFor(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
			assertNull(shadowOf(activity).getDialogById(3));
			ShadowToast.reset();
		}
	}

	@Test
	public void coverKeepsItsProportions() {
		Activity activity = start(Audio471013.class).get();
		View cover = activity.findViewById(R.id.cover);
		View album = activity.findViewById(R.id.album);
		// the layout caps the cover's height at 0.4 of the album view's; the square cover keeps its width to that
		cover.measure(View.MeasureSpec.makeMeasureSpec(album.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(album.getHeight(), View.MeasureSpec.AT_MOST));
		assertEquals(Math.round(album.getHeight() * 0.4), cover.getMeasuredHeight());
		assertEquals(cover.getMeasuredHeight(), cover.getMeasuredWidth());
		// a reference view that is not an ancestor caps nothing
		AspectRatioImageView apart = new AspectRatioImageView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.referenceView, "@id/tracks").addAttribute(R.attr.heightRatio, "0.5").build());
		((ViewGroup) album).addView(apart);
		apart.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		assertEquals(Arrays.asList(300, 200), Arrays.asList(apart.getMeasuredWidth(), apart.getMeasuredHeight()));

		AspectRatioImageView wide = new AspectRatioImageView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build());
		// A ColorDrawable has no intrinsic size of its own, so these overrides give it a 2:1 one.
		wide.setImageDrawable(new ColorDrawable(0) {
			@Override
			public int getIntrinsicWidth() {
				return 200;
			}

			@Override
			public int getIntrinsicHeight() {
				return 100;
			}
		});
		// With adjust set to width and an exact width of 300, the height follows the 2:1 image:
		// 300 * 100 / 200 = 150, within the 1000 limit.
		wide.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(Arrays.asList(300, 150), Arrays.asList(wide.getMeasuredWidth(), wide.getMeasuredHeight()));
	}
}
