/*
 * Plays a playlist's tracks in a service that screens bind to and send start actions to, and
 * reports every change by local broadcast. onStartCommand turns actions into play, pause, stop or
 * a step through the list. startTrack opens a fresh MediaPlayer from a bundled asset, a downloaded
 * copy in the shared audio cache or the web link, and prepares it asynchronously. onPrepared,
 * onCompletion and onError then move the state on. The playlist manager reaches the service
 * through a weak static reference and posts its calls to a main-thread handler. setState mirrors
 * each state into the playlist, where setPlaylist later reads it back.
 */
package com.elrerex.mileycyrustopsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Bound and started service that plays the tracks of a playlist with MediaPlayer and reports its
 * state, now-playing text, track, seek position and errors by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	static final String ACTION_PLAY = "com.appmaker.mileycyrustopsongs.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.appmaker.mileycyrustopsongs.audio.action.PAUSE";
	static final String ACTION_STOP = "com.appmaker.mileycyrustopsongs.audio.action.STOP";
	static final String ACTION_PREVIOUS = "com.appmaker.mileycyrustopsongs.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "com.appmaker.mileycyrustopsongs.audio.action.NEXT";
	static final String EXTRA_TRACK_INDEX = "com.appmaker.mileycyrustopsongs.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.appmaker.mileycyrustopsongs.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.appmaker.mileycyrustopsongs.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.appmaker.mileycyrustopsongs.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "com.appmaker.mileycyrustopsongs.extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.appmaker.mileycyrustopsongs.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "com.appmaker.mileycyrustopsongs.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.appmaker.mileycyrustopsongs.extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = "com.appmaker.mileycyrustopsongs.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.appmaker.mileycyrustopsongs.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.appmaker.mileycyrustopsongs.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.appmaker.mileycyrustopsongs.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.appmaker.mileycyrustopsongs.broadcast.ERROR";
	/**
	 * Name of the cache map that getCachedPath consults for downloaded copies.
	 */
	static final String CACHE_FILENAME = "audio_cache.dat";

	/** The live instance, for the static calls of the playlist manager (made on its worker thread). */
	private static volatile WeakReference<AudioService> instance = new WeakReference<>(null);

	/** Where the next prepared track starts, in ms; it is used once. */
	public int startPosition;

	private LocalBroadcastManager broadcastManager;
	private Handler handler;
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * True once the current player has finished preparing; position, duration and seeks reach the
	 * player only while it is set, and releasePlayer clears it.
	 */
	private boolean prepared;
	/**
	 * Set only when the source is the web link itself, not an asset or a cached file.
	 */
	private boolean streaming;
	private boolean autoResume;
	/**
	 * Compared by normalized uri to tell a new track from a resumed one; stopPlayback sets it to
	 * null.
	 */
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Taken from each start intent, keeping its last value when the extra is absent, and echoed in
	 * every state broadcast.
	 */
	private int playerType;
	/**
	 * Id of a playlist requested through a load intent and not yet delivered; null when nothing
	 * waits.
	 */
	private String waitingPlaylistId;
	/**
	 * Index to play once that playlist arrives; -1 or an out-of-range value plays the first track
	 * in play order.
	 */
	private int waitingTrackIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Main-thread handler for the playlist manager's posted calls; onDestroy empties its
		// queue.
		handler = new Handler(Looper.getMainLooper());
		instance = new WeakReference<>(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (intent != null)
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action))
			handlePlay(intent);
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stopPlayback();
		else if (ACTION_PREVIOUS.equals(action)) {
			// With no playlist, previous and next are ignored; an index with no track stops
			// playback.
			if (playlist != null)
				playOrStop(playlist.previous());
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null)
				playOrStop(playlist.next(Playlist.AdvanceType.MANUAL));
		}
		// If the process is killed, the service is not recreated until a new start request
		// arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Drops playlist callbacks still queued, so none runs on the destroyed service.
		handler.removeCallbacksAndMessages(null);
		// The reference is cleared only while it still points here, so an instance published since
		// then is kept.
		if (instance.get() == this)
			instance = new WeakReference<>(null);
		super.onDestroy();
	}

	/** Called by the playlist manager when it has loaded a playlist; a service waiting for it plays the waiting track. */
	static void playlistLoaded(final Playlist loaded) {
		final AudioService service = instance.get();
		// The call is posted so that the list is taken on the main thread, the thread that runs
		// the player callbacks.
		if (service != null && loaded != null)
			service.handler.post(() -> service.takeLoadedPlaylist(loaded));
	}

	/** Called by the playlist manager after expanding; a service holding the same list takes the expanded one. */
	static void playlistExpanded(final Playlist expanded) {
		final AudioService service = instance.get();
		if (service != null && expanded != null)
			service.handler.post(() -> service.takeExpandedPlaylist(expanded));
	}

	private void takeLoadedPlaylist(Playlist loaded) {
		// Any list other than the awaited one is ignored, and so is every list when none is
		// awaited.
		if (waitingPlaylistId == null || !waitingPlaylistId.equals(loaded.id))
			return;
		waitingPlaylistId = null;
		playlist = loaded;
		play(waitingTrackIndex);
	}

	private void takeExpandedPlaylist(Playlist expanded) {
		if (playlist == null || playlist == expanded || !playlist.isSame(expanded))
			return;
		// The current track is looked up by uri in the expanded list, because its index there may
		// differ; for example, a track at 2 that now sits at 5 makes 5 current. With no match, the
		// expanded list keeps its own index.
		AudioItem item = currentItem != null ? currentItem : playlist.getCurrentItem();
		if (item != null && item.uri != null) {
			for (int i = 0; i < expanded.size(); i++) {
				if (item.uri.equalsIgnoreCase(expanded.getItemUri(i))) {
					expanded.setCurrentIndex(i);
					break;
				}
			}
		}
		// The service's state is carried over, so the new list reports what is actually playing.
		expanded.playerState = state;
		playlist = expanded;
	}

	private void handlePlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// With no id, or the held list's id, the held list plays directly; a different id loads
		// that list first.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// The track belongs to a list this service doesn't hold: have it loaded, then play it
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Without a load intent the request is dropped, and any earlier wait stays as it was.
			if (loadIntent == null)
				return;
			waitingPlaylistId = playlistId;
			waitingTrackIndex = index;
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				// If the load intent was cancelled, the wait is abandoned and nothing plays.
				waitingPlaylistId = null;
			}
			return;
		}
		play(index);
	}

	/** Plays the track at index (outside the list: the first in play order); resumes it when paused on it. */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0)
			return;
		if (playlist.isValidIndex(index))
			playlist.setCurrentIndex(index);
		else {
			// Resetting to -1 before next(MANUAL) makes an index such as -1 or one past the end
			// start from the track that play order puts first.
			playlist.setCurrentIndex(-1);
			index = playlist.next(Playlist.AdvanceType.MANUAL);
		}
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		// A request for the track already in the player never restarts it: if paused it resumes,
		// and if playing or preparing it is left alone.
		if (player != null && AudioItem.isSame(item, currentItem)) {
			if (state == PlaybackState.Paused) {
				// Paused before preparation finished: returning to Preparing lets onPrepared start
				// it.
				if (prepared) {
					player.start();
					setState(PlaybackState.Playing);
				} else
					setState(PlaybackState.Preparing);
				return;
			}
			if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
				return;
		}
		startTrack(item);
	}

	private void playOrStop(int index) {
		// When getItem returns null for the index the playlist gave, playback stops instead of
		// starting a track.
		AudioItem item = playlist.getItem(index);
		if (item != null)
			startTrack(item);
		else
			stopPlayback();
	}

	/** Opens the item's source in a new player and prepares it; onPrepared starts it. */
	private void startTrack(AudioItem item) {
		// The old player is released first; any late callbacks from it are ignored by the mp !=
		// player checks.
		releasePlayer();
		// Worked out before currentItem is replaced, so TRACK_CHANGED goes out only for a
		// different track, not for a replay of the same one.
		boolean changed = !AudioItem.isSame(item, currentItem);
		currentItem = item;
		// Reset here and set again only when falling back to the web link.
		streaming = false;
		MediaPlayer mp = new MediaPlayer();
		player = mp;
		mp.setOnPreparedListener(this);
		mp.setOnCompletionListener(this);
		mp.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Asset paths are relative to the playlist's folder when it has one; for example,
				// folder songs and uri a.mp3 open songs/a.mp3.
				AssetFileDescriptor fd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
				try {
					mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// MediaPlayer lets the caller close the descriptor once setDataSource returns,
					// and this finally also closes it when setDataSource throws.
					fd.close();
				}
			} else {
				// Web files the cache holds play from disk; any other non-asset source is streamed
				// from its uri.
				String path = getCachedPath(item);
				if (path != null)
					mp.setDataSource(path);
				else {
					mp.setDataSource(item.uri);
					streaming = true;
				}
			}
			if (changed)
				broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
			// Preparing is set before prepareAsync, so a pause that arrives before onPrepared
			// turns it into Paused.
			setState(PlaybackState.Preparing);
			mp.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Any failure to open the source or start preparing stops playback and broadcasts an
			// error that names the track.
			fail(item);
		}
	}

	/** The local file of a web file that the shared cache holds as downloaded, else null. */
	private static String getCachedPath(AudioItem item) {
		// Live streams are never looked up in the cache.
		if (item.type != null && item.type.isStream())
			return null;
		AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
		if (map != null && map.hasFile(item.uri)) {
			CacheItem cacheItem = map.getItem(item.uri);
			String path = map.getPath(item.uri);
			// A record whose file is no longer on disk is ignored, and the track streams instead.
			if (cacheItem != null && cacheItem.cached && path != null && new File(path).exists())
				return path;
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Callbacks from a player that has been replaced or released are ignored.
		if (mp != player)
			return;
		prepared = true;
		if (startPosition > 0)
			mp.seekTo(startPosition);
		// startPosition is cleared here whether or not it was used.
		startPosition = 0;
		// A pause that came while preparing leaves the track paused at its start
		if (state != PlaybackState.Paused) {
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player)
			return;
		// Advances with END_OF_TRACK, unlike the MANUAL step of the next action; an index with no
		// track stops playback.
		if (playlist != null)
			playOrStop(playlist.next(Playlist.AdvanceType.END_OF_TRACK));
		else
			stopPlayback();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player)
			fail(currentItem);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** Stops, then reports the error last so that the screen keeps showing its text. */
	private void fail(AudioItem item) {
		// The name shown is the title, else the uri, else empty when there is no item.
		String name = item == null ? "" : item.title != null && !item.title.isEmpty() ? item.title : item.uri;
		stopPlayback();
		broadcastManager.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, name)));
	}

	private void pause() {
		// In Paused or Stopped the call changes nothing.
		if (state == PlaybackState.Playing && player != null) {
			player.pause();
			setState(PlaybackState.Paused);
		} else if (state == PlaybackState.Preparing)
			setState(PlaybackState.Paused);
	}

	private void stopPlayback() {
		releasePlayer();
		currentItem = null;
		streaming = false;
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Cleared even when there is no player, so position and duration report -1.
		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		// Every call sends two broadcasts, state and now-playing text, even when the state is
		// unchanged.
		broadcastManager.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
		broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
	}

	private static Intent broadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the playlist; with auto-resume on, a list saved while Playing starts again at its current track. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist == null)
			return;
		// Resumes only a list saved as Playing, with this service stopped and a valid current
		// index; otherwise the list takes the service's own state.
		if (autoResume && playlist.playerState == PlaybackState.Playing && state == PlaybackState.Stopped && playlist.isValidIndex(playlist.getCurrentIndex()))
			startTrack(playlist.getCurrentItem());
		else
			playlist.playerState = state;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/** The current track's title, else its uri; empty when stopped. */
	public String getNowPlayingText() {
		if (state == PlaybackState.Stopped || currentItem == null)
			return "";
		if (currentItem.title != null && !currentItem.title.isEmpty())
			return currentItem.title;
		return currentItem.uri != null ? currentItem.uri : "";
	}

	/** The track in the player, null when stopped. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isActive() {
		return state != PlaybackState.Stopped;
	}

	/** Whether the source is a network link (not a bundled or downloaded file). */
	public boolean isStreaming() {
		return streaming;
	}

	public int getCurrentPosition() {
		// Returns -1 until a player is prepared: when stopped, while preparing, or after an error.
		return player != null && prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return player != null && prepared ? player.getDuration() : -1;
	}

	/** Seeks the prepared track; a track still preparing starts there. */
	public void seekTo(int position) {
		if (player == null)
			return;
		// Before preparation the position is kept for onPrepared; with no player the call does
		// nothing and sends nothing.
		if (prepared)
			player.seekTo(position);
		else
			startPosition = position;
		// The broadcast carries the requested position, not the one the player reaches.
		broadcastManager.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * This getter and the four after it return the action strings that onStartCommand dispatches
	 * on.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
