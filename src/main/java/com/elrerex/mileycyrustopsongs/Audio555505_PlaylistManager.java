/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist and checks
 * its age, EXPAND rebuilds the current playlist with tracks from string-array resources, and SAVE
 * writes the current playlist to a file. Progress is kept as a PlaylistStatus, both in a field and
 * in shared preferences, so other components can poll it through readStatus and its helpers.
 * Results go out as local broadcasts. CANCEL is acted on in onStartCommand, on the main thread and
 * before queueing, by flagging the service and the active loader or expander. The static
 * currentPlaylist is replaced after each successful load or expansion.
 */
package com.elrerex.mileycyrustopsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio555505_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives this service instance; IntentService stops itself once its
	 * queue drains, and getCurrentPlaylist keeps returning the same value afterwards.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent while
	 * onStartCommand and onDestroy read or change them on the main thread; savePlaylist also
	 * reuses playlistLoader for saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status;
	/**
	 * Only ever set to true, by CANCEL, so every later LOAD handled by this instance reports
	 * CANCELLED_LOADING and every later EXPAND skips building.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio555505_PlaylistManager() {
		super("Audio555505_PlaylistManager");
		// Only the field starts at UNKNOWN; the stored preference keeps whatever an earlier
		// instance last wrote.
		this.status = PlaylistStatus.UNKNOWN;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts need this manager, and IntentService delivers intents to onHandleIntent only
		// after onCreate has run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override 
	public void onDestroy() {
		// If the service is destroyed while not saving and the playlist loader is still pending or running, mark it as cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL can reach a load or
		// expansion that onHandleIntent is still running; the intent is null when the system
		// restarts the service.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}
        // Every intent, CANCEL included, is still passed on and queued; the CANCEL branch in
        // onHandleIntent then does nothing.
        return super.onStartCommand(intent, flags, startId);
	}

	@Override 
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked, so an empty or missing
				// filename moves the status straight from LOADING to ERROR_LOADING.
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.FILENAME");
				// With no extra, the limit is 86400000 ms, which is 24 hours; createLoadIntent
				// passes 0 instead, which turns the age check off.
				final long maxAge = intent.getLongExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Any of the three cancel sources (the service flag, the loader, the expander)
					// turns the result into CANCELLED_LOADING, even when a playlist was loaded.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast goes out, so
								// receivers that call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// A null playlist that was not cancelled leaves status as STALE,
							// NOT_FOUND or ERROR_LOADING, all set inside loadPlaylist; its name
							// lets receivers tell which case occurred.
							broadcastIntent.putExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				// The static field is read only once, so the whole expansion works on one playlist
				// even if setCurrentPlaylist replaces it during the run.
				final Playlist oldPlaylist = currentPlaylist;

				if (oldPlaylist != null) {
					String oldPlaylistId = oldPlaylist.id;
					// Callers must supply all four array IDs: the default 0 is not a valid
					// resource, and getStringArray throws Resources.NotFoundException for it.
					final int filesResID = intent.getIntExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test here; savePlaylist then rejects
					// it and reports ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist newPlaylist = null;

					if (!cancelled) {
						final Resources resources = getResources();

						if (resources != null) {
							// The new expander keeps the old playlist's id and name, and the lines
							// below carry over its type, attributes, version and extras before the
							// new tracks are added.
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);

								Playlist.PlaylistExpander expander = playlistExpander;
								expander.type = oldPlaylist.type;
								expander.attributes = oldPlaylist.attributes;
								expander.version = oldPlaylist.version;
								expander.extras = oldPlaylist.extras;

								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build() returned a playlist.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);

					} else if (newPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);

						// AudioService is told about the new playlist before currentPlaylist is
						// replaced and the PLAYLIST_EXPANDED broadcast is sent.
						AudioService.playlistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs after the EXPANDED broadcast and overwrites the stored
						// EXPANDED status with SAVING, then with SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(newPlaylist, filename);
						}

					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}

				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// SAVE always writes the static currentPlaylist; if that is null or the filename
				// is missing, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.FILENAME"));

			} else if ("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * @param filename
	 * @param maxAge maximum age in milliseconds before the saved playlist is stale; 0 or less accepts any age
	 * @return the loaded playlist, or null if it is stale, cancelled or could not be read
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// The clock is read before loading, so the time the load takes does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis(); 
				playlistLoader.load(Audio555505_PlaylistManager.this, filename);

				// A cancelled load returns null without changing status; onHandleIntent then sees
				// isCancelled and reports CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
					if (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Example: a timestamp saved 3600000 ms ago with maxAge 86400000 gives FRESH. A
				// timestamp later than now gives a negative difference, which counts as STALE
				// unless maxAge is 0 or less.
				final long difference = now - playlistLoader.timestamp;
				if (maxAge <= 0 || (difference >= 0 && difference <= maxAge)) {
					playlist = new Playlist(playlistLoader, Audio555505_PlaylistManager.this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(playlist);

				} else {
					updateStatus(PlaylistStatus.STALE);
				}

			} catch (FileNotFoundException fnfe) {
				updateStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {
			updateStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in the shared field means a CANCEL arriving during the
			// save marks this loader CANCELLED, while onDestroy leaves it alone because status is
			// SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null) {
				return;
			}

			try { 
				playlistLoader.save(Audio555505_PlaylistManager.this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);

			} catch (IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Assigns a new playlist status.
	 */
	private void updateStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		// commit() writes synchronously on the worker thread, so readStatus called from another
		// component sees the new status as soon as this returns.
		putStatusPreference("STATUS", status);
	}

	private void putStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences playlistManagerPrefs = this.getSharedPreferences("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager", Context.MODE_PRIVATE);

		if (playlistManagerPrefs != null) {
			SharedPreferences.Editor editor = playlistManagerPrefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerPrefs = contextWrapper.getSharedPreferences("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager", Context.MODE_PRIVATE);

		// Falls back to UNKNOWN when no status has been stored.
		if (playlistManagerPrefs != null && playlistManagerPrefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string does not name a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(playlistManagerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent startIntent = new Intent("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.action.LOAD", null, context, Audio555505_PlaylistManager.class);
		startIntent.putExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check and replaces the 24-hour default used in
		// onHandleIntent.
		startIntent.putExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return startIntent;
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status most recently set, so callers must call updateStatus before
		// broadcastError.
		broadcastIntent.putExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			broadcastIntent.putExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Every action and broadcast string in this class begins with this prefix, so receivers can
	 * use it to build or match them.
	 */
	public static String getActionPrefix() {
		return "com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.";
	}
}
