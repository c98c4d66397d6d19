/*
 * Loads a saved cache map on an IntentService's worker thread. Each start request is counted and
 * puts the service in the foreground with AudioCacheSaver's notification. onHandleIntent then
 * reads the file, registers the map with AudioCacheService and broadcasts the outcome, the file
 * name and the merge flag. The foreground ends when the count of unhandled requests reaches zero.
 */
package com.elrerex.mileycyrustopsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service that reads a cache map from a file in the app's files on its worker thread, in the foreground, stores
 * it with AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR (MERGE_AND_DELETE passed on).
 */
public class AudioCacheLoader extends IntentService {

	private static final int NOTIFICATION_ID = 0x5ca2;

	// Requests started and not yet handled
	private final AtomicInteger pending = new AtomicInteger();

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The request is counted before it is queued, so the count covers every queued request and
		// one that finishes meanwhile cannot end the foreground; the finally in onHandleIntent
		// undoes each increment once.
		pending.incrementAndGet();
		startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this, R.string.cache_loading));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			final String fileName = intent != null ? intent.getStringExtra("com.example.mileycyrustopsongs.extra.FILENAME") : null;
			final boolean mergeAndDelete = intent != null
					&& intent.getBooleanExtra("com.example.mileycyrustopsongs.extra.MERGE_AND_DELETE", false);
			// ERROR stays for a null or empty name and for any read failure other than a missing
			// file, such as a wrong format version or an unknown status.
			String action = "com.example.mileycyrustopsongs.AudioCacheLoader.broadcast.ERROR";
			if (fileName != null && fileName.length() > 0) {
				try {
					final AudioCacheMap cacheMap = AudioCacheMap.load(this, fileName);
					AudioCacheService.putCacheMap(fileName, cacheMap);
					action = "com.example.mileycyrustopsongs.AudioCacheLoader.broadcast.LOADED";
				} catch (FileNotFoundException e) {
					action = "com.example.mileycyrustopsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
				} catch (IOException | RuntimeException ignored) {
				}
			}
			final Intent broadcast = new Intent(action);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The name and flag are echoed on every outcome, ERROR included.
			broadcast.putExtra("com.example.mileycyrustopsongs.extra.FILENAME", fileName);
			broadcast.putExtra("com.example.mileycyrustopsongs.extra.MERGE_AND_DELETE", mergeAndDelete);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		} finally {
			// Only the last outstanding request leaves the foreground, which also removes the
			// notification.
			if (pending.decrementAndGet() <= 0) {
				stopForeground(true);
			}
		}
	}
}
