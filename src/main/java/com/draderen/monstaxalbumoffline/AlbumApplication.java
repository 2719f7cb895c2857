package com.draderen.monstaxalbumoffline;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the parts that are not handed one: the network check and the
 * audio cache directory.
 */
public class AlbumApplication extends Application {
	/**
	 * Null until onCreate runs.
	 */
	static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}
}
