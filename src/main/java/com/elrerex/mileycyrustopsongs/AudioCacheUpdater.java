/*
 * Records a finished download in a cache file on an IntentService's worker thread. Start requests
 * are counted and put the service in the foreground. Only SET_DOWNLOADED is acted on: it takes the
 * map registered with AudioCacheService or reads it from disk, then marks the key as a cached,
 * DOWNLOADED file. The map is then re-registered and saved, and SAVED or ERROR is broadcast. The
 * foreground ends when no counted request is left.
 */
package com.elrerex.mileycyrustopsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service that records a finished download in a cache file that is not the current one (SET_DOWNLOADED): it takes
 * the map stored under that name or loads it, marks the link cached and DOWNLOADED, saves it and broadcasts SAVED
 * (with the autoplay extras) or ERROR, on its worker thread and in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

	private static final int NOTIFICATION_ID = 0x5ca3;

	// Requests started and not yet handled
	private final AtomicInteger pending = new AtomicInteger();

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		pending.incrementAndGet();
		startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this, R.string.cache_updating));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// Intents with any other action still release their count and the foreground, but send
			// no broadcast.
			if (intent != null
					&& "com.example.mileycyrustopsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
				setDownloaded(intent);
			}
		} finally {
			if (pending.decrementAndGet() <= 0) {
				stopForeground(true);
			}
		}
	}

	private void setDownloaded(Intent intent) {
		final String fileName = intent.getStringExtra("com.example.mileycyrustopsongs.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.example.mileycyrustopsongs.extra.KEY");
		final String path = intent.getStringExtra("com.example.mileycyrustopsongs.extra.PATH");
		boolean saved = false;
		// All three extras must be non-empty; otherwise nothing changes and ERROR is sent.
		if (fileName != null && fileName.length() > 0
				&& key != null && key.length() > 0
				&& path != null && path.length() > 0) {
			try {
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
				// When no map is registered under this name, the saved one is read; if no file
				// exists yet, an empty map of the default size is started. Other read errors, such
				// as an unknown format, reach the outer catch and report ERROR.
				if (cacheMap == null) {
					try {
						cacheMap = AudioCacheMap.load(this, fileName);
					} catch (FileNotFoundException e) {
						cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					}
				}
				// Only the last path segment is kept, because getPath joins names to the map's own
				// directory; for example, a path ending in /audio_cache/a.mp3 records a.mp3.
				cacheMap.setFileName(key, path.substring(path.lastIndexOf('/') + 1));
				// Name and cached flag are set before the status, so a status listener told of
				// DOWNLOADED finds both in place.
				cacheMap.setCached(key, true);
				cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				// The map is registered before the save, so lookups by this name see the update
				// even when the save below fails and ERROR is sent.
				AudioCacheService.putCacheMap(fileName, cacheMap);
				cacheMap.save(this, fileName);
				saved = true;
			} catch (IOException | RuntimeException ignored) {
			}
		}
		final Intent broadcast = new Intent(saved
				? "com.example.mileycyrustopsongs.AudioCacheUpdater.broadcast.SAVED"
				: "com.example.mileycyrustopsongs.AudioCacheUpdater.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.mileycyrustopsongs.extra.KEY", key);
		// PATH and the autoplay extras are added only on SAVED; KEY is sent either way and may be
		// null on ERROR.
		if (saved) {
			broadcast.putExtra("com.example.mileycyrustopsongs.extra.PATH", path);
			broadcast.putExtra("com.example.mileycyrustopsongs.extra.AUTOPLAY",
					intent.getBooleanExtra("com.example.mileycyrustopsongs.extra.AUTOPLAY", false));
			final Parcelable autoplayIntent = intent.getParcelableExtra("com.example.mileycyrustopsongs.extra.AUTOPLAY_INTENT");
			if (autoplayIntent != null) {
				broadcast.putExtra("com.example.mileycyrustopsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
