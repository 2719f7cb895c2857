/*
 * Checks connectivity through the system ConnectivityManager reached from
 * AlbumApplication.context, which must be set before the first call.
 */
package com.draderen.monstaxalbumoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	/**
	 * Whether the device has a connected network.
	 */
	static boolean isAvailable() {
		ConnectivityManager manager = (ConnectivityManager) AlbumApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no default network, and that case counts
		// as offline.
		return network != null && network.isConnected();
	}
}
