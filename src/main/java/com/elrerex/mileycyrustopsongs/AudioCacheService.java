package com.elrerex.mileycyrustopsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Service that keeps the audio cache map, starts downloads of remote audio files
 * and broadcasts their status, progress and results.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    private static final int DEFAULT_CACHE_SIZE = 1024;
    private static final String PREF_CLASS_NAME = "AudioCacheService";

    // Name of the file(s) currently being saved and loaded
    private String savingFileName, loadingFileName;
    // The name of the file we want to load (when ready)
    private String queuedLoadFileName = "";

    // Last time the cache map changed (status changes and loaded maps)
    private long lastActivityTime;
    // Last time the cache-map was saved
    private long lastSavedTime;

    // Manager for all notifications
    private NotificationManager notificationManager;

    // Downloading notification, progress, title and content
    private NotificationCompat.Builder downloadNotificationBuilder;
    // Number of active downloads (can be multiple concurrent downloads)
    private int activeDownloadCount;

    // List of pending downloads (to match up downloads with notifications)
    private Set<String> pendingDownloads;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    LocalBroadcastManager broadcastManager;
    String currentFileName = "";
    /** Listen for file download events **/
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /** Cache of AudioCacheMap organized by file names **/
    private static Map<String, AudioCacheMap> cacheMaps;
    /** Listen for the results of cached file deletions **/
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public final void onFileDeleted(final String fromUri,
                final String filePath,
                boolean deleted) {
            // Check for success
            if (deleted) {
                broadcastDeleted(fromUri, filePath);
            } else {
                final String msg = getString(R.string.unable_to_delete_file, filePath);
                broadcastErrorMessage(fromUri, msg);
            }
        }
    };
    AudioCacheMap cacheMap =
            new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
    private AudioCacheManager.CacheStatusListener statusListener;
    /** Listen for status change events **/
    private AudioCacheManager.CacheStatusListener mapStatusListener = new AudioCacheManager.CacheStatusListener() {
        @Override
        public final void onStatusChanged(final String fromUri, CacheItem.CacheStatus status) {
            // Any status change counts as an edit, so hasUnsavedChanges becomes true.
            lastActivityTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.example.mileycyrustopsongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.mileycyrustopsongs.extra.STATUS", status.name());
            intent.putExtra("com.example.mileycyrustopsongs.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            // The external listener is optional and called after the broadcast.
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
            return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a reference to the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        StorageChecker.init(this);
        // Create an notification manager
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the (API >= 26) channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean enableVibration = false,
                    enableLights = false;
            int importance = NotificationManager.IMPORTANCE_LOW,
                    lockscreenVisibility = Notification.VISIBILITY_SECRET;

            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // The channel id must match the one used by getDownloadNotificationBuilder.
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(lockscreenVisibility);
            channel.setShowBadge(false);
            channel.enableLights(enableLights);
            channel.enableVibration(enableVibration);

            notificationManager.createNotificationChannel(channel);
        }

        // The map made at field initialisation is normally used; it is only replaced if it was
        // cleared or is the shared EMPTY map, which must not get this service's listener.
        if (cacheMap == null
                || cacheMap == AudioCacheMap.EMPTY
        ) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
        }
        // Status changes from the map are broadcast as STATUS_CHANGE and mark the map as changed
        // for the next save.
        cacheMap.statusListener = mapStatusListener;

        // Listen for broadcast requests
        if (downloaderReceiver == null) {
            // Listen for download and success intents
            IntentFilter intentFilter = new IntentFilter("com.example.mileycyrustopsongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.mileycyrustopsongs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.mileycyrustopsongs.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.mileycyrustopsongs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.mileycyrustopsongs.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        // Listen for cache-map save event
        if (saverReceiver == null) {
            // Listen for broadcast save results
            final IntentFilter intentFilter = new IntentFilter("com.example.mileycyrustopsongs.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.mileycyrustopsongs.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.mileycyrustopsongs.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }
        // Listen for cache-map load event
        if (loaderReceiver == null) {
            // Listen for broadcast load results
            final IntentFilter intentFilter = new IntentFilter("com.example.mileycyrustopsongs.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.mileycyrustopsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.mileycyrustopsongs.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.mileycyrustopsongs.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        // Listen for cache-map (item) updates event
        if (updaterReceiver == null) {
            // Listen for broadcast update results
            final IntentFilter intentFilter = new IntentFilter("com.example.mileycyrustopsongs.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.mileycyrustopsongs.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.mileycyrustopsongs.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }
    /**
     * Listen for saved, cancelled and error broadcasts from AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            final String action = intent.getAction();
            if ("com.example.mileycyrustopsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Get the url
                final String fromUri = intent.getStringExtra("com.example.mileycyrustopsongs.extra.KEY");
                // Check that the url is valid
                if (fromUri != null
                        && fromUri.length() > 0
                ) {
                    // Get path
                    final String filePath = intent.getStringExtra("com.example.mileycyrustopsongs.extra.PATH");
                    // Get auto-play flag
                    final boolean autoplay = intent.getBooleanExtra("com.example.mileycyrustopsongs.extra.AUTOPLAY", false);
                    // Start playing if requested
                    if (autoplay) {
                        // Execute the pending auto-play intent
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.example.mileycyrustopsongs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // If this is a downloaded file then update the user interface and notification
                    if (isPendingDownload(fromUri)) {

                        // Update and remove from the list of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast the success of the save operation
                        broadcastDownloaded(fromUri, filePath);

                        // Update the active download and stop foreground if there are none left
                        activeDownloadCount -= 1;
                        // The count is clamped at zero so stray completions can't push it
                        // negative; when it reaches zero the map is saved if it changed and the
                        // foreground notification is removed.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            // Save the cache if anything changed
                            saveIfChanged();
                            // Stop the service foreground
                            stopForeground(true);
                        }
                    } else {
                        // Broadcast the success of the save operation
                        broadcastDownloaded(fromUri, filePath);
                    }
                }
            } else if ("com.example.mileycyrustopsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Get the url
                final String fromUri = intent.getStringExtra("com.example.mileycyrustopsongs.extra.KEY");
                // Check that the url is valid
                if (fromUri != null
                        && fromUri.length() > 0
                        && isPendingDownload(fromUri)
                ) {
                    // Update and remove from the list of pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Update the active download and stop foreground if there are none left
                    activeDownloadCount -= 1;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        // Save the cache if anything changed
                        saveIfChanged();
                        // Stop the service foreground
                        stopForeground(true);
                    }
                }
            } else if ("com.example.mileycyrustopsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Get the url
                final String fromUri = intent.getStringExtra("com.example.mileycyrustopsongs.extra.KEY");
                // Check that the url is valid
                if (fromUri != null
                        && fromUri.length() > 0
                        && isPendingDownload(fromUri)
                ) {
                    // Update and remove from the list of pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Update the active download and stop foreground if there are none left
                    activeDownloadCount -= 1;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        // Save the cache if anything changed
                        saveIfChanged();
                        // Stop the service foreground
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * FileDownloaderReceiver
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Get the cached name from the intent
            final String cachedName = intent.getStringExtra("com.example.mileycyrustopsongs.extra.AUDIO_CACHE_FILENAME");
            // Check if the currently cached file matches
            final boolean currentProfileMatches = cachedName != null && cachedName.equals(currentFileName);

           // Check if this is a download started intent
            if ("com.example.mileycyrustopsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // Get the url
                final String fromUri = intent.getStringExtra("com.example.mileycyrustopsongs.extra.FROM_URI");

                // Check that the url is valid and part of the current profile
                if (fromUri != null
                        && fromUri.length() > 0
                        && (currentProfileMatches
                        || cacheMap.contains(fromUri)
                )
                ) {

                    // Get the file path
                    final String filePath = intent.getStringExtra("com.example.mileycyrustopsongs.extra.TO_PATH");
                    // Update the status
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // Update and add to the list of pending downloads
                    addPendingDownload(fromUri);
                    // Broadcast that the download started
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.mileycyrustopsongs.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.mileycyrustopsongs.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.example.mileycyrustopsongs.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            // Check what action we're handling
            if ("com.example.mileycyrustopsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // Get the url
                final String fromUri = intent.getStringExtra("com.example.mileycyrustopsongs.extra.FROM_URI");
                // Check that the url is valid
                if (fromUri != null && fromUri.length() > 0) {

                    // Downloads for another profile are still handled here when the key is also in
                    // the live map, so its status and cached flag stay in step.
                    if (currentProfileMatches
                            || cacheMap.contains(fromUri)
                    ) {
                        // Get the file path
                        final String filePath = intent.getStringExtra("com.example.mileycyrustopsongs.extra.TO_PATH");
                        // Get whether we need to update the UI or not
                        boolean updateUI =
                                (currentProfileMatches
                                        || isPendingDownload(fromUri)
                                );
                        // Mark the item as cached
                        cacheMap.setCached(fromUri, true);
                        // Set the status to downloaded
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // Get auto-play flag
                        final boolean autoplay = intent.getBooleanExtra("com.example.mileycyrustopsongs.extra.AUTOPLAY", false);
                        // Start playing if requested
                        if (autoplay) {
                            // Execute the pending auto-play intent
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.example.mileycyrustopsongs.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }


                        // If this is a downloaded file then update the user interface and notification
                        boolean decrementDownloadCount = updateUI;

                        // Update and remove from the list of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast the success of the download
                        broadcastDownloaded(fromUri, filePath);

                        // Update the active download count and stop foreground if we're done
                        if (decrementDownloadCount) {
                            activeDownloadCount -= 1;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                // Save the cache if anything changed
                                saveIfChanged();
                                // Stop the service foreground
                                stopForeground(true);
                            }
                        }
                    }

                    // Record the download in the cache file it belongs to
                    // if it isn't the current profile
                    if (!currentProfileMatches) {
                        final String filePath = intent.getStringExtra("com.example.mileycyrustopsongs.extra.TO_PATH");
                        if (cachedName != null
                                && !cachedName.isEmpty()
                                && fromUri != null
                                && !fromUri.isEmpty()
                                && filePath != null
                                && !filePath.isEmpty()
                        ) {
                            // Ask the updater service to mark the item as downloaded
                            final Intent serviceIntent = new Intent("com.example.mileycyrustopsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Pass through the extras of the download intent (auto-play flag and intent)
                            if (intent != null) {
                                // All extras of the download intent, including the auto-play flag
                                // and intent, are copied first, so the KEY and PATH extras put
                                // next are added to them and override any with the same name.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            // Add the data to save
                            serviceIntent.putExtra("com.example.mileycyrustopsongs.extra.AUDIO_CACHE_FILENAME", cachedName);
                            serviceIntent.putExtra("com.example.mileycyrustopsongs.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.example.mileycyrustopsongs.extra.PATH", filePath);
                            // Start the service and execute the start-command
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    } // End if this was the current cached file
                }

            } else if ("com.example.mileycyrustopsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // Get the url
                final String fromUri = intent.getStringExtra("com.example.mileycyrustopsongs.extra.FROM_URI");

                // Check that the url is valid
                if (fromUri != null
                        && fromUri.length() > 0
                        && (currentProfileMatches
                        || cacheMap.contains(fromUri)
                )
                ) {

                    // Get progress and total bytes
                    long progressBytes = intent.getLongExtra("com.example.mileycyrustopsongs.extra.PROGRESS_BYTES", 0),
                            totalBytes = intent.getLongExtra("com.example.mileycyrustopsongs.extra.TOTAL_BYTES", 0);
                    // Get the file path
                    final String filePath = intent.getStringExtra("com.example.mileycyrustopsongs.extra.TO_PATH");
                    // Get the filename from the path
                    String fileName = "";
                    // Keeps only the last path part for display: "/data/x/song.mp3" shows as
                    // "song.mp3"; a path with no separator is shown as it is.
                    if (filePath != null) {
                        int index = filePath.lastIndexOf('/');
                        if (index < 0) {
                            index = filePath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            fileName = filePath.substring(index + 1);
                        } else {
                            fileName = filePath;
                        }
                    }

                    // Update notification progress
                    getDownloadNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false);
                    Notification notification = getDownloadNotificationBuilder().build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.example.mileycyrustopsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // Get the url
                final String fromUri = intent.getStringExtra("com.example.mileycyrustopsongs.extra.FROM_URI");
                // Check that the url is valid
                if (fromUri != null && fromUri.length() > 0) {

                    if (currentProfileMatches
                            || cacheMap.contains(fromUri)
                    ) {

                        // Update the status
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // Check if this is a pending download
                        final boolean pendingDownload = (currentProfileMatches || isPendingDownload(fromUri));
                        if (pendingDownload) {
                            // Update and remove from the list of pending downloads
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }

                        if (pendingDownload) {
                            // Update the active download and stop foreground if there are none left
                            activeDownloadCount -= 1;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                // Save the cache if anything changed
                                saveIfChanged();
                                // Stop the service foreground
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.example.mileycyrustopsongs.FileDownloader.broadcast.ERROR".equals(action)) {

                // Get the url
                final String fromUri = intent.getStringExtra("com.example.mileycyrustopsongs.extra.FROM_URI");
                // Check that the url is valid
                if (fromUri != null && fromUri.length() > 0) {

                    if (currentProfileMatches
                            || cacheMap.contains(fromUri)
                    ) {

                        // Update the status
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        // Broadcast the error
                        // (or rebroadcast the download error message, if any)
                        final String errorMessage = intent.getStringExtra("com.example.mileycyrustopsongs.extra.ERROR_MESSAGE");
                        // A message from the downloader is passed on under the FILE extra; with
                        // none, a generic error with an empty message is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.mileycyrustopsongs.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.example.mileycyrustopsongs.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        // Check if this is a pending download
                        final boolean pendingDownload = (currentProfileMatches || isPendingDownload(fromUri));
                        if (pendingDownload) {
                            // Update and remove from the list of pending downloads
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }

                        if (pendingDownload) {
                            // Update the active download and stop foreground if there are none left
                            activeDownloadCount -= 1;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                // Save the cache if anything changed
                                saveIfChanged();
                                // Stop the service foreground
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * AudioCacheSaverReceiver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            final String action = intent.getAction();
            // Check what action we're handling
            if ("com.example.mileycyrustopsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Get the file name from the intent
                final String fileName = intent.getStringExtra("com.example.mileycyrustopsongs.extra.FILENAME");
                // Check if this is our saved file, otherwise we don't care
                if (fileName != null
                        && fileName.equals(savingFileName)
                ) {
                    // Store the time so we can track any new changes
                    lastSavedTime = System.currentTimeMillis();
                    // Broadcast the save
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.mileycyrustopsongs.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.mileycyrustopsongs.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Reset the active saver-file name
                    savingFileName = "";
                    // Check if we need to load a cache-file queued while the save operation was running
                    if (queuedLoadFileName != null
                            && queuedLoadFileName.length() > 0
                    ) {
                        // Start the loader
                        startLoader(queuedLoadFileName);
                        // Clear the queue
                        queuedLoadFileName = "";
                    }
                }
            } else if ("com.example.mileycyrustopsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Get the file name from the intent
                final String fileName = intent.getStringExtra("com.example.mileycyrustopsongs.extra.FILENAME");
                // Check if this is our cache file, otherwise we don't care
                if (fileName != null
                        && fileName.equals(savingFileName)
                ) {
                    // Broadcast the cancellation
                    broadcastCancelled(fileName);
                    // Reset the active saver-file name
                    savingFileName = "";
                    // Check if we need to load a cache-file queued while the save operation was running
                    if (queuedLoadFileName != null
                            && queuedLoadFileName.length() > 0
                    ) {
                        // Start the loader
                        startLoader(queuedLoadFileName);
                        // Clear the queue
                        queuedLoadFileName = "";
                    }
                }
            } else if ("com.example.mileycyrustopsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Get the file name from the intent
                final String fileName = intent.getStringExtra("com.example.mileycyrustopsongs.extra.FILENAME");
                // Check if this is our cache file, otherwise we don't care
                if (fileName != null
                        && fileName.equals(savingFileName)
                ) {
                    // Broadcast the error
                    broadcastError();
                    // Reset the active saver-file name
                    savingFileName = "";
                    // Check if we need to load a cache-file queued while the save operation was running
                    if (queuedLoadFileName != null
                            && queuedLoadFileName.length() > 0
                    ) {
                        // Start the loader
                        startLoader(queuedLoadFileName);
                        // Clear the queue
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }
    /**
     * AudioCacheLoaderReceiver
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            final String action = intent.getAction();
            // Check what action we're handling
            if ("com.example.mileycyrustopsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Get the file name from the intent
                final String fileName = intent.getStringExtra("com.example.mileycyrustopsongs.extra.FILENAME");
                // Check for merge flag and handle separately
                final boolean mergeAndDelete =
                        intent.getBooleanExtra("com.example.mileycyrustopsongs.extra.MERGE_AND_DELETE", false);
                // A merge-and-delete load belongs to a different cache file than the current one:
                // its map is folded into the current map and the file is then removed, instead of
                // switching to it.
                if (mergeAndDelete) {
                    // Stays true unless the loaded map was merged
                    boolean fileNotFound = true;
                    if (fileName != null
                            && fileName.length() > 0
                            && !fileName.equals(currentFileName)
                    ) {
                        // This repeats the check above, so it is always true when reached.
                        if (fileName != null
                                && fileName.length() > 0
                                && !fileName.equals(currentFileName)
                        ) {
                            // Find the loaded map in the static collection
                            AudioCacheMap newMap = getCacheMap(fileName);
                            if (newMap != null) {
                                if (newMap != null) {
                                    // Update the listener
                                    newMap.deleteListener = mapListener;
                                    newMap.statusListener = mapStatusListener;
                                    // Merge the current map into the loaded map
                                    if (newMap != cacheMap) {
                                        if (cacheMap != null) {
                                            newMap.merge(cacheMap);
                                        }
                                    }
                                    // The merged map takes over as the live map and is stored
                                    // under the current file name, not the loaded one, so the
                                    // loaded file's entry can be dropped below.
                                    cacheMap = newMap;
                                    // Store the merged map under the current file name
                                    putCacheMap(currentFileName, cacheMap);
                                }
                                // Delete the stale cache file
                                File cacheFile = getFileStreamPath(fileName);
                                final String filePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                            // Don't care
                                        }
                                    })
                                            .execute(filePath);
                                }
                                // Marks the merged file as not found in preferences, so
                                // isFileNotFound reports it as gone even before the delete task
                                // finishes.
                                setFileNotFound(AudioCacheService.this, fileName);
                                // Remove stale cache file in-memory file
                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }
                                // Only a map that was found in the static collection counts as
                                // loaded; otherwise nothing is broadcast.
                                fileNotFound = false;
                            }
                        }
                    }
                    if (!fileNotFound) {
                        // Store the last activity time
                        lastActivityTime = System.currentTimeMillis();
                        // Broadcast the load
                        broadcastLoaded(fileName);
                    }
                } else {
                    // Check if this is our loaded file
                    if (fileName != null
                            && fileName.length() > 0
                            && fileName.equals(loadingFileName)
                    ) {
                        // Switch the cache to this cache map
                        switchCacheFile(fileName, true);
                        // Check if this is the current 'load-queued' file and clear it if so
                        if (fileName.equals(queuedLoadFileName)) {
                            queuedLoadFileName = "";
                        }
                        // Store the last activity time
                        lastActivityTime = System.currentTimeMillis();
                        // Broadcast the load
                        broadcastLoaded(fileName);
                        // Reset the active loader-file name
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.mileycyrustopsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Get the file name from the intent
                final String fileName = intent.getStringExtra("com.example.mileycyrustopsongs.extra.FILENAME");
                // Check if this is our cache file, otherwise we don't care
                if (fileName != null
                        && fileName.equals(loadingFileName)
                ) {
                    // Broadcast the cancellation
                    broadcastCancelled(fileName);
                    // Reset the active loader-file name
                    loadingFileName = "";
                }
            } else if ("com.example.mileycyrustopsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Get the file name from the intent
                final String fileName = intent.getStringExtra("com.example.mileycyrustopsongs.extra.FILENAME");
                // Check for merge flag and handle separately
                final boolean mergeAndDelete =
                        intent.getBooleanExtra("com.example.mileycyrustopsongs.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete load, a missing file is just recorded and no error is
                // broadcast, since the current file is not affected.
                if (mergeAndDelete) {
                    setFileNotFound(AudioCacheService.this, fileName);
                } else {
                    // Check if this is our cache file, otherwise we don't care
                    if (fileName != null
                            && fileName.equals(loadingFileName)
                    ) {
                        // Broadcast the error
                        broadcastError();
                        // Reset the active loader-file name
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.mileycyrustopsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Get the file name from the intent
                final String fileName = intent.getStringExtra("com.example.mileycyrustopsongs.extra.FILENAME");
                // Check for merge flag and handle separately
                final boolean mergeAndDelete =
                        intent.getBooleanExtra("com.example.mileycyrustopsongs.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped silently; only errors for the
                // file being loaded are reported.
                if (!mergeAndDelete) {
                    // Check if this is our cache file, otherwise we don't care
                    if (fileName != null
                            && fileName.equals(loadingFileName)
                    ) {
                        // Broadcast the error
                        broadcastError();
                        // Reset the active loader-file name
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        /* Validates the action */
        final String action = intent.getAction();
        /* Service action: start the service */
        if (action.equals("com.example.mileycyrustopsongs.AudioCache.action.START")) {
            // Do nothing
        }
        /* Service action: save cache-map */
        else if (action.equals("com.example.mileycyrustopsongs.AudioCache.action.SAVE_CACHE")) {
            // Get the file name
            String fileName = intent.getStringExtra("com.example.mileycyrustopsongs.extra.FILENAME");
            // Use the current file name if none is specified
            if (
                    (fileName == null || fileName.length() == 0)
                            && currentFileName != null
                            && currentFileName.length() > 0
            ) {
                // Don't complain, just use the current profile
                fileName = currentFileName;
            }
            // Get the save-only-if-changed flag
            final boolean onlyIfChanged = intent.getBooleanExtra("com.example.mileycyrustopsongs.extra.ONLY_IF_CHANGED", false);
            // Check if any changes have been made since last save
            if (
                    !onlyIfChanged
                            || hasUnsavedChanges()
            ) {
                saveCache(fileName);
            }
        }
        /* Service action: load cache-map */
        else if (action.equals("com.example.mileycyrustopsongs.AudioCache.action.LOAD_CACHE")) {
            // Get the file name
            String fileName = intent.getStringExtra("com.example.mileycyrustopsongs.extra.FILENAME");
            // Use the current file name if none is specified
            if (
                    (fileName == null || fileName.length() == 0)
                            && currentFileName != null
                            && currentFileName.length() > 0
            ) {
                // Don't complain, just use the current profile
                fileName = currentFileName;
            }
            startLoader(fileName);
        }
        /* Service action: change values of a media record */
        else if (action.equals("com.example.mileycyrustopsongs.AudioCache.action.SET_ITEM")) {
            // Nothing is done for this action
        }
        /* Service action: download a remote file */
        else if (action.equals("com.example.mileycyrustopsongs.AudioCache.action.DOWNLOAD")) {

            // Get the url
            final String fromUri = intent.getStringExtra("com.example.mileycyrustopsongs.extra.FROM_URI");
            // Get the auto-play flag
            final boolean autoplay = intent.getBooleanExtra("com.example.mileycyrustopsongs.extra.AUTOPLAY", false);
            // Get overwrite existing file flag
            final boolean overwrite = intent.getBooleanExtra("com.example.mileycyrustopsongs.extra.OVERWRITE", false);
            // Get the auto-play intent, if any
            final PendingIntent pendingIntent = intent.getParcelableExtra("com.example.mileycyrustopsongs.extra.AUTOPLAY_INTENT");
            // Pass the url to the HTTP downloader
            download(fromUri, overwrite, autoplay, pendingIntent);
        }
        /* Service action: delete a cached file */
        else if (action.equals("com.example.mileycyrustopsongs.AudioCache.action.DELETE")) {

            // Get the url
            final String fromUri = intent.getStringExtra("com.example.mileycyrustopsongs.extra.FROM_URI");
            // Pass the url to be deleted
            deleteCachedFile(fromUri);
        }
        // Do not restart the service if its process is killed
        return START_NOT_STICKY;
    }

    /**
     * Counts a new download and puts the service in the foreground
     * @param notification the download notification to show
     */
    private void startDownloadForeground(Notification notification) {
        // Each started download raises the count; it is lowered by DOWNLOADED, CANCELLED or ERROR
        // and the foreground is stopped only at zero.
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under the current file name only when the map changed since the last completed save.
     */
    private void saveIfChanged() {
        // Check if there is anything to save first
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    final void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    // Note: stores the reference in a static hash-map stored by filename for later retrieval
    // Check if the filename is correct and we only save one profile at a time
    private void startSaver(final String fileName, final AudioCacheMap cacheMap) {
        // Validate the input
        if (
                fileName != null
                        && fileName.length() > 0
                        && cacheMap != null
                        && !fileName.equals(savingFileName)
        ) {

            final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // Put the map in the static map-cache
            putCacheMap(fileName, cacheMap);
            // Store in intent the name of the map to retrieve from static cache location
            intent.putExtra("com.example.mileycyrustopsongs.extra.FILENAME", fileName);
            // Store the active saver file name
            savingFileName = fileName;
            // Start the service and execute the start-command
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts the AudioCacheLoader service
     * @param fileName the file name of the cache to load, which can't be empty
     */
    final void startLoader(String fileName) {
        // Validate the input
        if (
                fileName != null
                        && fileName.length() > 0
                        && !fileName.equals(loadingFileName)
        ) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.mileycyrustopsongs.extra.FILENAME", fileName);
            // Store the active loader file name
            loadingFileName = fileName;
            // Start the service and execute the start-command
            startService(intent);


            // Check if this is the current 'load-queued' file and clear it if so
            if (fileName.equals(queuedLoadFileName)) {
                queuedLoadFileName = "";
            }
        }
    }
    /**
     * AudioCacheService.putCacheMap
     * Put the cache map into the static collection, or remove the entry if the map is null
     * @param fileName the file name of the cached map
     * @param cacheMap the cache map to put
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        // Validate the input
        if (fileName != null
                && fileName.length() > 0
        ) {
            // The static collection is created on first use; it is a ConcurrentHashMap so the
            // saver and loader services can read it from other threads.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                // A null map removes the entry instead of storing null, since ConcurrentHashMap
                // rejects null values.
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }
    /**
     * AudioCacheService.getCacheMap
     * Get the cache map from the static collection
     * @param fileName the file name of the cached map
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        // Initialize the default cache
        AudioCacheMap cacheMap = null;
        // Validate the input and static cache-list
        if (fileName != null
                && fileName.length() > 0
                && cacheMaps != null
        ) {
            // Look up the map stored for this file name
            cacheMap = cacheMaps.get(fileName);
        }
        if (cacheMap == null) {
            return null;
        }
        // Return the cache with the file name
        return cacheMap;
    }

    /**
     * Switches the live map to the one stored for fileName; if none is stored yet, an empty map is
     * created, registered under that name and a load is started for it, so callers see an empty
     * cache until the loader's LOADED broadcast arrives.
     */
    final void switchCacheFile(String fileName, boolean handleMerge) {
        // Look up the map already stored for this file
        AudioCacheMap newMap = getCacheMap(fileName);
        if (newMap == null) {
            // Apply the new selected (maybe empty) map and cache the (empty) switched-to map
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
            cacheMap.statusListener = mapStatusListener;
            putCacheMap(fileName, cacheMap);
            // Queue it up to load the cache-file
            startLoader(fileName);
        } else {
            // Apply the new selected cache
            newMap.deleteListener = mapListener;
            newMap.statusListener = mapStatusListener;

            // Merge the current map into the switched-to map
            if (handleMerge) {
                if (newMap != cacheMap && cacheMap != null) {
                    newMap.merge(cacheMap);
                }
            }

            cacheMap = newMap;
        }
        // Store the name
        currentFileName = fileName;
    }

    /**
     * Detaches the map of fileName from the service: its listeners are cleared and, if it is the current
     * file, the service gets a fresh empty map and no current file name. The map stays in the static
     * collection, where a saver started just before reads it.
     */
    final void closeCache(String fileName) {
        if (fileName != null
                && fileName.length() > 0
        ) {
            final boolean current = fileName.equals(currentFileName);
            final AudioCacheMap closedMap = current ? cacheMap : getCacheMap(fileName);
            // A non-current file's map is only detached when it isn't the live one
            if (closedMap != null
                    && (current || closedMap != cacheMap)
            ) {
                closedMap.statusListener = null;
                closedMap.deleteListener = null;
            }
            if (current) {
                cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
                cacheMap.statusListener = mapStatusListener;
                currentFileName = "";
            }
        }
    }

    /**
     * Changes are tracked by timestamps: any status change or load after the last confirmed save
     * counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastActivityTime > lastSavedTime;
    }

    // Stores the name of a file in the pending downloads list
    private void addPendingDownload(final String fromUri) {
        if (pendingDownloads == null) {
            // Create the set only when needed
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    // Returns true if the url is in the pending list
    final boolean isPendingDownload(final String fromUri) {
        // Validate the input
        return (
                pendingDownloads != null
                        && fromUri != null
                        && pendingDownloads.contains(fromUri)
        );
    }

    /**
     * Submits a download request
     * @param fromUri a remote URI of a file to store locally
     * @return True if the request was able to be queued, False otherwise
     */
    public final boolean requestDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Built once and reused; progress and text are updated on the same builder and the
     * notification is re-posted under the same id.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {

        if (downloadNotificationBuilder == null) {
            downloadNotificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")

                    // Set the title
                    .setContentTitle(getString(R.string.status_downloading))
                            // Mark it as a service notification
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            // Show the download icon
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                            // Empty ticker text
                    .setTicker("")
                            // Only play the sound and vibrate once
                    .setOnlyAlertOnce(true)
                            // Don't let the notification be dismissed
                    .setOngoing(true)
                            // Do not show the time
                    .setShowWhen(false);
        }
        return downloadNotificationBuilder;
    }

    /**
     * Submits a download request with options
     * @param fromUri a remote URI of a file to store locally
     * @param overwrite whether it should overwrite any existing locally cached file, or not
     * @param autoplay whether the file should be set to play immediately once downloaded
     * @param pendingIntent the intent to execute upon success, when autoplay is set to true
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {

        // Check if this download was already requested
        if (isPendingDownload(fromUri)) {
            // This request is already pending, so nothing to do
            return true;
        }

        // Check if there is currently no URI to download
        if (cacheMap == null
                || fromUri == null
                || fromUri.length() <= 0
        ) {
            return false;
        }

        // Check if the filename is already cached (and that it doesn't need to be overwritten)
        if (!overwrite
                && cacheMap.hasFile(fromUri)
        ) {
            // Get the full path
            final String filePath = cacheMap.getPath(fromUri);
            // Check if the file exists
            if (new File(filePath).exists()) {
                // Set the file status to 'cached and ready'
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                // Broadcast the success of the cached file
                broadcastAlreadyInCache(fromUri, filePath);
                // Return on success, since it was already cached
                return true;
            }
        }

        // Cancel if storage is not available
        if (!StorageChecker.isAvailable()) {
            return false;
        }

        // Add it to the downloading notification
        startDownloadForeground(
                getDownloadNotificationBuilder()
                        .setContentText("")
                        .build()
        );

        // Set the status to 'queued'
        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
        // Get the directory
        final String cacheDirectory = cacheMap.getDirectory();
        // Make the directories if they don't exist
        new File(cacheDirectory).mkdirs();
        // Generate a file name for the item
        final String tempFileName = cacheMap.createFileName(fromUri);
        // Save the file name
        cacheMap.setFileName(fromUri, tempFileName);
        // Setup the file downloader intent
        final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        // Set the data to download
        intent.putExtra("com.example.mileycyrustopsongs.extra.FROM_URI", fromUri);
        // Set the name on disk
        intent.putExtra("com.example.mileycyrustopsongs.extra.TO_PATH", cacheMap.getPath(fromUri));
        // Accept audio content
        intent.putExtra("com.example.mileycyrustopsongs.extra.ACCEPT_HEADER", "audio/*");
        // Set the auto-play flag
        intent.putExtra("com.example.mileycyrustopsongs.extra.AUTOPLAY", autoplay);
        // Set the current file
        intent.putExtra("com.example.mileycyrustopsongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
        // Set the time-stamp for this request
        intent.putExtra("com.example.mileycyrustopsongs.extra.TIMESTAMP", System.currentTimeMillis());
        // Set the intent, if applicable
        if (pendingIntent != null) {
            intent.putExtra("com.example.mileycyrustopsongs.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        // Do NOT overwrite
        intent.putExtra("com.example.mileycyrustopsongs.extra.OVERWRITE", false);
        // Disallow HTML content
        ArrayList<String> disallowedTypes = new ArrayList<>();
        disallowedTypes.add("text/html");
        intent.putStringArrayListExtra("com.example.mileycyrustopsongs.extra.UNACCEPTABLE_MIME_TYPES", disallowedTypes);
        // Start the file downloader service
        startService(intent);
        // Add the request to the pending list (since we won't get it back otherwise)
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Returns true whenever the key has a file entry, even if no path is set or the delete later
     * fails; the outcome is reported by broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap == null
                || fromUri == null
                || fromUri.length() <= 0
        ) {
            return false;
        }
        // Return on error if storage is not available
        if (!StorageChecker.isAvailable()) {
            return false;
        }
        // Check if the filename is already in the cache index
        if (cacheMap.hasFile(fromUri)) {
            // Get the file path
            final String filePath = cacheMap.getPath(fromUri);
            // Only delete if there is a path
            if (filePath != null
                    && filePath.length() > 0
            ) {
                // Check if the file exists
                if (new File(filePath).exists()) {
                    // Create a handler for when the delete operation completes
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            // The cached flag and status only change after the delete task reports
                            // success; a failure leaves the item cached and broadcasts an error
                            // with the path.
                            if (success) {
                                // Mark the item as not cached
                                cacheMap.setCached(fromUri, false);
                                // Reset the file status to 'ready'
                                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                // Broadcast the success of the deleted file
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                // Specify the file that couldn't be deleted
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    })
                            .execute(filePath);
                } else {
                    // Mark the item as not cached
                    cacheMap.setCached(fromUri, false);
                    // Reset the file status to 'ready'
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Returns the status of the media cache
     * @param fromUri the remote key for the media cache
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    public final boolean hasCachedFile(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasFile(fromUri);
        }
        return false;
    }

    /**
     * Sets or clears the flag property of a cached item
     * @param fromUri the remote key for the media cache
     * @param flag the value to update to
     */
    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, flag);
        }
    }

    /**
     * Sets the download progress of a url
     * @param fromUri the remote key of the item
     * @param value the progress to set
     */
    public final void setItemProgress(String fromUri, int value) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, value);
        }
    }

    /**
     * Set the media status
     * @param fromUri the remote key of the item
     * @param value the status to set
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheStatus value) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, value);
        }
    }

    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final String getItemPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    public final String getItemName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getName(fromUri);
        }
        return "";
    }

    @Override
    public void onDestroy() {
        // Stop listener to download events
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Stop listener to cache-map saved event
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Reset the active saver-file name
            savingFileName = "";
        }
        // Stop listener to cache-map load event
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            // Reset the active load-file name
            loadingFileName = "";
        }
        // Stop listener to cache-map update (item) event
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Make sure changes saved
        saveIfChanged();
        // Listeners are cleared because the map may still be held in the static collection and
        // must not call back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    final void broadcastDownloaded(final String fromUri, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.mileycyrustopsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mileycyrustopsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.mileycyrustopsongs.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.mileycyrustopsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mileycyrustopsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.mileycyrustopsongs.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.example.mileycyrustopsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mileycyrustopsongs.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.example.mileycyrustopsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mileycyrustopsongs.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.mileycyrustopsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mileycyrustopsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.mileycyrustopsongs.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.example.mileycyrustopsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mileycyrustopsongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastErrorMessage(String fromUri, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.example.mileycyrustopsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mileycyrustopsongs.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.mileycyrustopsongs.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private static void setFileNotFound(Context context, String fileName) {
        if (fileName != null
                && fileName.length() > 0
        ) {
            // Check that preferences are available
            SharedPreferences sharedPref = context.getSharedPreferences(PREF_CLASS_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor!= null) {
                    // The preference key is "notfound_" followed by the file name, for example
                    // "notfound_songs.cache".
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Unlike setFileNotFound, a null file name here throws on length().
     */
    static boolean isFileNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            // Check that preferences are available
            SharedPreferences sharedPref = context.getSharedPreferences(PREF_CLASS_NAME, Context.MODE_PRIVATE);
            // Only return true if the file was previously not found
            if (sharedPref != null) {
                notFound = sharedPref.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }
}
