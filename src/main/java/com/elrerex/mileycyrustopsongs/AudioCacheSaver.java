/*
 * Saves a registered cache map to the app's files on an IntentService's worker thread, and builds
 * the foreground notification that this service, AudioCacheLoader and AudioCacheUpdater all show.
 * Each start is counted and enters the foreground. The worker looks up the map stored under the
 * requested file name, calls its save and broadcasts SAVED or ERROR with the name. The map must
 * have been put with AudioCacheService.putCacheMap before the request, or the result is ERROR.
 */
package com.elrerex.mileycyrustopsongs;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service that writes the cache map stored under a file name (AudioCacheService.getCacheMap) to that file in the
 * app's files on its worker thread, in the foreground, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	static final String CHANNEL_ID = "audio_cache";
	private static final int NOTIFICATION_ID = 0x5ca1;

	// Requests started and not yet handled
	private final AtomicInteger pending = new AtomicInteger();

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The request is counted before it is queued, and the finally in onHandleIntent decrements
		// once for it.
		pending.incrementAndGet();
		startForeground(NOTIFICATION_ID, buildNotification(this, R.string.cache_saving));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			final String fileName = intent != null ? intent.getStringExtra("com.example.mileycyrustopsongs.extra.FILENAME") : null;
			// A null or unregistered name gives null here, so ERROR is sent without touching any
			// file.
			final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
			String action = "com.example.mileycyrustopsongs.AudioCacheSaver.broadcast.ERROR";
			if (cacheMap != null) {
				try {
					// save writes a temporary file and then renames it, so a failure here leaves
					// any earlier copy of the file unchanged.
					cacheMap.save(this, fileName);
					action = "com.example.mileycyrustopsongs.AudioCacheSaver.broadcast.SAVED";
				} catch (IOException | RuntimeException ignored) {
				}
			}
			final Intent broadcast = new Intent(action);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.example.mileycyrustopsongs.extra.FILENAME", fileName);
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		} finally {
			// Only the last outstanding request takes the service out of the foreground.
			if (pending.decrementAndGet() <= 0) {
				stopForeground(true);
			}
		}
	}

	/** The notification the cache's worker services show in the foreground (creating the channel if missing). */
	static Notification buildNotification(Service service, int titleId) {
		// The channel is created on API 26 and later, where notifications need one; once it
		// exists, later calls skip this block.
		final NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& manager != null
				&& manager.getNotificationChannel(CHANNEL_ID) == null) {
			final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			manager.createNotificationChannel(channel);
		}
		// The notification is ongoing, has no timestamp and alerts only once, so repeated
		// startForeground calls for queued requests do not alert again.
		return new NotificationCompat.Builder(service, CHANNEL_ID)
				.setContentTitle(service.getString(titleId))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}
}
