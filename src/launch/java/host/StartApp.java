/*
 * Launches each launcher activity of the app's package in turn under Robolectric. For each one it
 * writes a 4096-byte file into the directory the audio host is given, one file per track address
 * of that album. It then waits for the track list, taps the first row, waits for that row's
 * offline mark, and prints the title and every row. The Android host built around
 * AudioCacheService stops in finally, even after a failure.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.draderen.monstaxalbumoffline.AudioCacheService;
import com.draderen.monstaxalbumoffline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the app here: launches each launcher entry of the manifest, the six album screens, under
 * Robolectric as Android's launcher does, with the stand-in audio host serving the albums' tracks,
 * taps each screen's first track to download it, and prints what each screen shows. Run it with
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Path served = Files.createTempDirectory("audio-host");
		AndroidHost android = new AndroidHost(AudioCacheService.class);
		try (AudioHost audioHost = new AudioHost(47128, served)) {
			Application application = RuntimeEnvironment.getApplication();
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
			for (ResolveInfo entry : application.getPackageManager().queryIntentActivities(main, 0)) {
				Intent launch = new Intent(main).setClassName(application, entry.activityInfo.name);
				// setup() takes the activity through create, start and resume, so onCreate has
				// already asked for the playlist; the unchecked cast is what the annotation
				// covers.
				Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(entry.activityInfo.name), launch).setup().get();
				// the stand-in host serves a placeholder file at each track address of the album
				String album = entry.activityInfo.name.substring(entry.activityInfo.name.lastIndexOf("Audio") + 5);
				// The album key is the text after the last "Audio" in the class name, so
				// Audio471013 gives 471013 and the array files_471013.
				int files = activity.getResources().getIdentifier("files_" + album, "array", activity.getPackageName());
				for (String address : activity.getResources().getStringArray(files)) {
					// The scheme, host and port are dropped: everything after the first slash past
					// the scheme becomes a path under the served directory.
					Path file = served.resolve(address.substring(address.indexOf('/', "http://".length()) + 1));
					Files.createDirectories(file.getParent());
					Files.write(file, new byte[4096]);
				}
				ListView tracks = activity.findViewById(R.id.tracks);
				// The first row must exist before the click, because onItemClick reads the track
				// at position 0.
				android.waitFor(() -> tracks.getCount() > 0);
				android.run();
				tracks.performItemClick(null, 0, 0);
				// The wait relies on the available_offline format ending with this suffix.
				android.waitFor(() -> tracks.getAdapter().getItem(0).toString().endsWith("(available offline)"));
				System.out.println(activity.getTitle());
				for (int i = 0; i < tracks.getCount(); i++) {
					System.out.println("  " + tracks.getAdapter().getItem(i));
				}
			}
		} finally {
			android.stop();
		}
	}
}
