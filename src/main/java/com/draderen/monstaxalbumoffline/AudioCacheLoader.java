/*
 * IntentService that loads one saved cache map on its worker thread and reports the outcome by
 * local broadcast. The map is read and registered under its file name before the broadcast goes
 * out, so a receiver of LOADED can fetch it from AudioCacheService. The merge flag is only carried
 * through, and it defaults to false.
 */
package com.draderen.monstaxalbumoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache file named by FILENAME from the app's files, registers its map with
 * AudioCacheService under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_FILENAME = "com.draderen.monstaxalbumoffline.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.draderen.monstaxalbumoffline.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result = "LOADED";
		// FileNotFoundException is a subclass of IOException, so its catch must come first. A
		// wrong magic number or a truncated file falls into the IOException branch and is reported
		// as ERROR.
		try (InputStream in = openFileInput(filename)) {
			AudioCacheService.putCacheMap(filename, AudioCacheMap.read(in));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.draderen.monstaxalbumoffline.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
