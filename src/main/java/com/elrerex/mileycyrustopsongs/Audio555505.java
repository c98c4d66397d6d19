/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, while a
 * bound AudioCacheService tracks downloaded copies. The playlist is built from four parallel
 * string-array resources or, when expandable, is loaded or expanded by
 * Audio555505_PlaylistManager, whose results arrive as local broadcasts. Service broadcasts update
 * the seek bar, times, title and buttons only while the service holds this screen's playlist.
 * Services are bound and receivers registered in onStart, and both are released in onStop. Shuffle
 * and repeat modes persist in shared preferences, and per-track actions come from the item context
 * menu.
 */
package com.elrerex.mileycyrustopsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the transport and mode buttons and as the PlaylistAdapter's
 * selection and context-menu listener, so item selections, long presses and button presses all
 * arrive at methods of this activity.
 */
public class Audio555505 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemSelectedListener, PlaylistAdapter.OnItemContextMenuListener
{
	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it, under the "material" key, whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ParentReachability reachability = new AndromoActivity.ParentReachability();

	private boolean activityRetained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Holds the toolbar refresh item while the options menu shows one. When it is null, starting
	 * or stopping the refresh animation only updates startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation that was asked for before the menu existed.
	 * onCreateOptionsMenu starts it once the item is found, and the flag is saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists, which can be rebuilt on demand.
	 */
	private boolean needRefreshAction;

	/**
	 * This screen's playlist. When the service already holds an equal playlist, the service's own
	 * instance replaces it, so index and shuffle-order changes made here then reach the service
	 * directly.
	 */
	private Playlist playlist;
	/**
	 * Null until onServiceConnected runs and again after onDestroy; most handlers test it before
	 * use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	private AudioCacheService cacheService;
	private AudioCacheManager pendingCacheTask;
	/**
	 * Kept so onStop can cancel a reconciliation that is still running.
	 */
	private Audio555505.CacheSyncTask syncTask;

	/**
	 * The seek bar and title view references are dropped in onStop; updateControls or a Stopped
	 * broadcast looks the seek bar up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private View trackInfoView;
	/**
	 * -1 means the default source has not been looked up yet; onCreate resolves it, and the share
	 * actions use it for a fallback title.
	 */
	int defaultSourceId = -1;
	/**
	 * Vertical scroll offset of the track info dialog, saved with the instance state so a
	 * recreated dialog opens at the same place.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog (dialog 2). When the dialog is prepared, any section
	 * whose text is null or empty is hidden.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being looked up. A non-null value restored from saved state makes
	 * onCreate ask for a fresh playlist load.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * isNewLink reports false for a link equal to this value, so a stream whose URL matches it
	 * shows an empty result without a lookup.
	 */
	volatile String lastBadLink;

	/**
	 * Asks for track 0 to start once both the service and the playlist are ready. onCreate resets
	 * it, and updateAdapter or onServiceConnected clears it after acting.
	 */
	private boolean autoStartPending;
	/**
	 * True when the playlist comes from the playlist manager rather than being built in onCreate;
	 * it steers onRestart, onStop and the refresh menu item.
	 */
	private boolean playlistExpandable;

	/**
	 * A ringtone request waiting on a permission. The code is 1 for ringtone, 2 for notification
	 * or 3 for alarm, and the argument is the list position; -1 in both means nothing is pending.
	 * Both values survive the confirm dialog, the permission prompt and the system settings
	 * screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private boolean cacheBound;

	/**
	 * Last text handed to setTrackTitle. Comparisons with the no_track string decide whether later
	 * updates may overwrite or clear the title.
	 */
	private String statusText;
	private int swatchColor;
	/**
	 * One Toast reused by showToast, so rapid mode toggles replace the text instead of queuing
	 * several toasts.
	 */
	private Toast statusToast = null;
	/**
	 * Both colours start as white with partial alpha. applyToolbarColors replaces them with the
	 * toolbar theme's foreground and inactive colours.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	// Services binding
	private boolean serviceBound = false;
	/**
	 * Stops onStart from binding again while a bind is still waiting for its connection; onStop
	 * clears it together with serviceBound.
	 */
	private boolean bindRequested = false;

	/**
	 * True while the track info dialog is, or should be, on screen. It is saved so the dialog
	 * content is prepared again after recreation.
	 */
	boolean showingTrackInfo;

	// Context menu entries
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	/**
	 * Controls whether the share item appears on the toolbar or is removed from the options menu;
	 * the flags above it gate the matching context-menu entries.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility that the next blink tick applies to the current-time text; each tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the UI thread, so runnables that the track info path posts to
	 * it run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 when absent. It is
	 * consumed once, by updateAdapter or onServiceConnected, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connection the UI is refreshed from the service first, then the playlists of the activity
	 * and the service are reconciled, then any pending auto-play runs.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			updateControls();

			// A paused track of this playlist shows as a blinking current time.
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
					startBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service playlist equal to ours replaces ours, so both sides share one object;
				// an empty or missing service playlist is replaced by ours instead. A non-empty
				// but different service playlist is left alone, which keeps another screen's
				// playback running.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSame(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// An explicit track from the intent wins over autoStartPending. Both are cleared
				// so updateAdapter does not start playback a second time.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else if (autoStartPending)
				{
					playTrack(0);
					autoStartPending = false;
				}
			}

			// The indicators are refreshed from the stored modes after the playlist reconciliation
			// above.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service is pointed at the shared cache file, this screen's own file
	 * is merged into it, and a CacheSyncTask checks the cache records against the files on
	 * storage.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// Open the shared cache file
			// Moves the shared cache service over to the shared cache file. A cache already open
			// under another filename is saved and closed first, so switching files loses no
			// entries.
			if ("audio_cache.dat".length() > 0)
			{
				// A null cacheMap means no cache file is open yet, so the switch goes straight to
				// the shared file. An open cache with no name takes the switch with true; one with
				// a name is saved and closed first.
				if (cacheService.cacheMap != null)
				{
					if (!"audio_cache.dat".equals(cacheService.currentFileName))
					{
						if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0)
							cacheService.switchCacheFile("audio_cache.dat", true);
						else
						{
							cacheService.saveCache(cacheService.currentFileName);
							cacheService.closeCache(cacheService.currentFileName);
							cacheService.switchCacheFile("audio_cache.dat", false);
						}
					}
				}
				else
					cacheService.switchCacheFile("audio_cache.dat", false);
			}

			// Merge this activity's own cache file into the shared one
			// This screen's own cache file is merged into the shared one once and then deleted.
			// The merge is skipped when it is already merged or when that file is itself the open
			// cache.
			if ("Audio555505_cache.dat".length() > 0 && !AudioCacheService.isFileNotFound(cacheService, "Audio555505_cache.dat")
					&& !"Audio555505_cache.dat".equals(cacheService.currentFileName))
			{
				// The merge runs in AudioCacheLoader, started through the cache service's context,
				// so it is not tied to this activity's lifetime.
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.example.mileycyrustopsongs.extra.FILENAME", "Audio555505_cache.dat");
				intent.putExtra("com.example.mileycyrustopsongs.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}

			// The task reads this activity's playlist and both services, so it starts only once
			// the cache service is known. The audio service may still be null here, and the task
			// handles that with a reduced pass.
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio555505.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The bound state is dropped so onStart binds again.
			pendingCacheTask = null;
		}
	};

	/**
	 * Mirrors the audio service's broadcasts into the controls. Every action is ignored unless the
	 * service holds this screen's playlist, so playback started from another playlist does not
	 * change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			AudioService.PlaybackState playbackState;
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.appmaker.mileycyrustopsongs.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.appmaker.mileycyrustopsongs.extra.STATE");
				// The extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws on a null or unknown name.
				playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					// A new track is being prepared, so the bar and time start over at zero and
					// the title shows the track about to play.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;

					case Stopped:
						// onStop nulls seekBar, so a Stopped broadcast that arrives later looks it
						// up again before resetting it.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// The no_track placeholder is left in place; any other title is cleared
						// when playback stops.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
				}
				// Rows are redrawn after every state change so their play-state marks follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.appmaker.mileycyrustopsongs.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.appmaker.mileycyrustopsongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.appmaker.mileycyrustopsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.appmaker.mileycyrustopsongs.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to no_track. A real text that arrives while the service
				// is stopped is blanked instead, unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.appmaker.mileycyrustopsongs.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.appmaker.mileycyrustopsongs.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.appmaker.mileycyrustopsongs.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.appmaker.mileycyrustopsongs.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.appmaker.mileycyrustopsongs.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded playlist replaces this screen's
	 * playlist and keeps the user's shuffle and repeat modes; it is handed to the service when the
	 * service was playing this playlist or none. A failed load falls back to expanding from the
	 * resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it compares the service against the
				// playlist this screen had until now.
				boolean autoStart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				// The modes are read before the playlist is swapped, so the new playlist carries
				// the current choices rather than those stored in the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist receivedPlaylist = Audio555505_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null)
				{
					playlist = receivedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's current track is carried into the new playlist before the
					// adapter shows it.
					mergePlaylistState(playlist);
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is written back through the playlist manager.
					savePlaylist();

					if (autoStart)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();

					if (audioService != null && isCurrentPlaylistPlaying())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
							startBlink();
					}
				}
			}
			else if ("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load but without saving here, because expandPlaylist asked the
				// manager to save after expanding. The refresh animation stops whether or not a
				// playlist arrived.
				boolean autoStart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist receivedPlaylist = Audio555505_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null)
				{
					playlist = receivedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylistState(playlist);
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (autoStart)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.STATUS");
				if (text != null)
				{
					// The status extra must name a PlaylistStatus constant. Only an expansion
					// error affects the screen, by stopping the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reconciles the cache records of this playlist's tracks with the files on storage in the
	 * background. It returns Boolean.TRUE when any record changed, so onPostExecute redraws the
	 * list once. With the audio service connected it also starts queued downloads on Wi-Fi and
	 * sets play marks from the live playback state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio555505 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean updateAdapter = false;
			if (playlist != null && activity.cacheService != null)
			{
				String state = Environment.getExternalStorageState();
				// Files are checked when external storage is mounted, even read-only; otherwise
				// every cached record counts as missing.
				boolean external = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean wifi = StorageChecker.isOnWifi();

				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item takes the place of
					// the current track, so no row matches it.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n; ++i)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						boolean isCurrentItem;
						// Tracks match by normalized URI, ignoring case; a null URI on either side
						// means no match.
						if (currentItem == null || item.uri == null || currentItem.uri == null)
							isCurrentItem = false;
						else
							isCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));

						if (activity.cacheService.containsItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// A record flagged as cached whose file cannot be found loses the
							// flag. Example: a cached track with a filename, while storage is
							// unmounted, has found false, so setItemFlag(uri, false) runs and the
							// list is marked for redraw.
							if (cacheItem.cached)
							{
								boolean found = false;
								if (external && activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0)
								{
									File file = new File(activity.cacheService.getItemPath(uri));
									if (file.exists())
										found = true;
								}
								if (!found)
								{
									activity.cacheService.setItemFlag(uri, false);
									updateAdapter = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								// A finished download that is not yet flagged becomes cached when
								// its file exists; otherwise its status drops to NONE.
								boolean found = false;
								if (external && activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0)
								{
									File file = new File(activity.cacheService.getItemPath(uri));
									if (file.exists())
										found = true;
								}
								if (found)
									activity.cacheService.setItemFlag(uri, true);
								else
									activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
								updateAdapter = true;
							}

							// The status is read from the record fetched above. Queued tracks are
							// requested only on Wi-Fi and only when they are downloadable and not
							// a stream.
							CacheItem.CacheStatus status = cacheItem.status;
							if (wifi && status == CacheItem.CacheStatus.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isStream())
									activity.cacheService.requestDownload(item.uri);
							}
							else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
							{
								// A PLAYING or STREAMING mark left on a track that is not the one
								// playing now becomes STOPPED.
								if (!isCurrentPlaylist || !isCurrentItem)
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
									updateAdapter = true;
								}
							}
						}

						// The current track's mark follows the service: STREAMING or PLAYING while
						// playing, PAUSED while paused. In any other state, continue skips the
						// redraw flag.
						if (isCurrentPlaylist && isCurrentItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
								else
									activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
							}
							else if (activity.audioService.isPaused())
								activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
							else
								continue;
							updateAdapter = true;
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run; queued downloads and
					// play marks are left as they are.
					int n = activity.playlist.size();
					for (int i = 0; i < n; ++i)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						if (activity.cacheService.containsItem(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.cached)
							{
								boolean found = false;
								if (external && activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0)
								{
									File file = new File(activity.cacheService.getItemPath(uri));
									if (file.exists())
										found = true;
								}
								// A file that exists needs no change, so continue leaves the
								// redraw flag untouched.
								if (found)
									continue;
								activity.cacheService.setItemFlag(uri, false);
							}
							else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								boolean found = false;
								if (external && activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0)
								{
									File file = new File(activity.cacheService.getItemPath(uri));
									if (file.exists())
										found = true;
								}
								if (found)
									activity.cacheService.setItemFlag(uri, true);
								else
									activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
							}
							else
								continue;
							updateAdapter = true;
						}
					}
				}
			}

			return updateAdapter;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The result is always a Boolean from doInBackground. A task cancelled by onStop
			// leaves the list alone.
			boolean updateList = (Boolean)result;
			if (!isCancelled())
			{
				if (updateList && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Each run of the task shows or hides the current-time text according to blinkVisible and then
	 * flips the flag. Nothing happens while no time view has been found.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself every 1000 ms while the service is playing.
	 * Once playback stops the chain ends until updateControls posts it again. A position of -1 is
	 * shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int seekPosition;
				seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The base class decides from this whether the toolbar offers navigation to a parent
		// screen.
		return Audio555505.reachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio555505_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio555505_activity_title);

		// The music controls are inflated from a ViewStub. An inflated id of -1 (View.NO_ID) keeps
		// the id set in the inflated layout itself.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(-1);
			if (controls.inflate() == null)
				controls.setVisibility(View.GONE);
		}
		// Each transport and mode button reports to onClick, which tells them apart by view id.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Tells RecyclerView that adapter changes do not change its own size, so it can skip
		// relayout of itself when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultSourceId == -1)
			defaultSourceId = SourceInfo.getDefaultSourceId(this);

		// A restored track info dialog or a pending lookup forces a playlist reload with a maximum
		// age of 0.
		boolean forceReload = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			forceReload = showingTrackInfo;
			lastBadLink = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				forceReload = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// The intent extra asks for a particular track once the playlist and the service are
			// ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoStartPending = false;

		// When the playlist manager is already loading or expanding, its broadcast will deliver
		// the playlist, so only the flags and the refresh animation are restored here.
		if (!Audio555505_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				// Load the saved playlist; it is reloaded if it is older than the maximum age
				needRefreshAction = true;

				// 86400000 ms is 24 hours; a restored track info dialog or lookup passes 0
				// instead.
				long maxAgeMillis;
				if (showingTrackInfo || forceReload)
					maxAgeMillis = 0;
				else
					maxAgeMillis = 86400000L;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Create static playlist
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio555505/playlist_0";
				builder.state = Playlist.Builder.State.BUILDING;

				Resources resources = getResources();
				String[] files = resources.getStringArray(R.array.Audio555505_track_files);
				String[] titles = resources.getStringArray(R.array.Audio555505_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio555505_track_descriptions);
				String[] typeNames = resources.getStringArray(R.array.Audio555505_track_types);
				builder.items = null;
				builder.state = Playlist.Builder.State.BUILDING;
				fill:
				{
					if (files != null && titles != null && descriptions != null && typeNames != null
							&& files.length == titles.length && files.length == descriptions.length
							&& files.length == typeNames.length)
					{
						builder.items = new ArrayList<>(files.length);
						int count = files.length;
						for (int i = 0; i < count; i++)
						{
							// A cancelled builder leaves the labelled block, which skips the
							// timestamp and the BUILT state.
							if (builder.state == Playlist.Builder.State.CANCELLED)
								break fill;
							// Each type name must match an AudioItem.Type constant exactly, or
							// valueOf throws.
							AudioItem.Type type = AudioItem.Type.valueOf(typeNames[i]);
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.uri = files[i];
							itemBuilder.title = titles[i];
							itemBuilder.description = descriptions[i];
							itemBuilder.type = type;
							builder.items.add(itemBuilder.build());
						}
					}
					builder.timestamp = System.currentTimeMillis();
					builder.state = Playlist.Builder.State.BUILT;
				}

				builder.sourceType = Playlist.SourceType.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();

				updateAdapter();
			}
		}
		else
		{
			// On a fresh start the flags come from Playlist; after recreation the saved values
			// restored above stay.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);

			if (Audio555505_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys change the music stream volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Check screen rotation
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Opaque white tells applyToolbarColors to take the foreground colour from the toolbar
		// theme.
		applyToolbarColors(0xffffffff);
	}

	/**
	 * Opaque white (0xffffffff) means no toolbar colour was given, so the active colour comes from
	 * the toolbar theme, and the inactive colour is derived from the theme and the active one.
	 * Transport buttons, title and times take the active colour; shuffle and repeat start inactive
	 * until their indicators are updated.
	 */
	private void applyToolbarColors(int toolbarColor)
	{
		if (toolbarColor == 0xffffffff)
		{
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeAttributes(this, toolbarThemeId));
		}
		else
			activeColor = toolbarColor;

		// Set inactive color
		inactiveColor = activeColor;
		// Without a toolbar theme the inactive colour stays equal to the active one, so the
		// indicators look the same in every mode.
		int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this, toolbarThemeId), activeColor);

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(activeColor);
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(activeColor);
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(activeColor);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
	{
		// An opaque white swatch leaves the controls background as it is; any other swatch paints
		// it.
		if (swatchColor != 0xffffffff)
		{
			this.swatchColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(this.swatchColor);
		}

		applyToolbarColors(toolbarColor);
	}

	private static String getEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Binds both services and registers the three receivers. Each step is guarded, so a second
	 * onStart before onStop does not bind or register twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			// Bind the media player service
			bindRequested = true;
			Intent intent = new Intent("com.appmaker.mileycyrustopsongs.audio.action.START", null, this, AudioService.class);
			// Both this bind intent and the later play intents from the play button and
			// download-and-play pass player type 0.
			intent.putExtra("com.appmaker.mileycyrustopsongs.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound whenever it is not bound yet; its connection callback sets
		// cacheBound.
		if (!cacheBound)
			bindService(new Intent("com.example.mileycyrustopsongs.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.appmaker.mileycyrustopsongs.broadcast.STATE_CHANGED");
			filter.addAction("com.appmaker.mileycyrustopsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.appmaker.mileycyrustopsongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.appmaker.mileycyrustopsongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.appmaker.mileycyrustopsongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.appmaker.mileycyrustopsongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.appmaker.mileycyrustopsongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		updateControls();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Returning to a stopped screen with an expandable playlist: an EXPANDED status from the
		// manager triggers a new expansion, and a SAVED status triggers a load with the 24-hour
		// limit. Other statuses change nothing.
		if (playlistExpandable)
		{
			AdHelper.reset();

			PlaylistStatus status = Audio555505_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The first fully visible row is stored so updateAdapter can scroll back to it.
		saveScrollPosition();
		activityRetained = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Undoes onStart. It saves the expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache task, unbinds and unregisters. bindRequested is cleared with
	 * serviceBound so the next onStart binds again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			if (!Audio555505_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so lookups after the next start find them again.
		trackTitleView = null;
		seekBar = null;

		// The next start's service connection starts the blink again if playback is still paused.
		stopBlink();
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// A lookup that is still running is cancelled before the activity goes, and the service
		// reference is dropped.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info texts, the dialog flags, the refresh flags and the title so onCreate
	 * can restore them. The dialog's scroll offset is read only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putString("LastBad7Html", lastBadLink);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Registers an empty playlist carrying this screen's id, modes and class name with the
	 * playlist manager, then asks it to expand the four resource arrays and save the result to the
	 * JSON file. The outcome comes back as PLAYLIST_EXPANDED or ERROR, and the refresh animation
	 * runs until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio555505_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio555505/playlist_0";
		builder.sourceType = Playlist.SourceType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		Audio555505_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555505_track_files);
		intent.putExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555505_track_titles);
		intent.putExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555505_track_descriptions);
		intent.putExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555505_track_types);
		intent.putExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.FILENAME", "Audio555505_playlist.json");
		intent.putExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, with this activity as both of its listeners, or hands the
	 * existing adapter the current playlist, then restores the saved scroll row. A pending
	 * auto-play starts only when the service is stopped, or is paused on another playlist, so a
	 * track already playing here is not restarted.
	 */
	private void updateAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			restoreScrollPosition();

			if (playlist != null && audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
						playTrack(autoPlayTrack);
					// The requested track is consumed even when playback was not started.
					autoPlayTrack = -1;
				}
				else if (autoStartPending)
				{
					boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
						playTrack(0);
				}
				else
					return;
				autoStartPending = false;
			}
		}
	}

	@Override
	public final void onPlaylistItemSelected(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the position as current. When the adapter has an item there and the service is
	 * connected, it gives the service this playlist and sends the play action with the track
	 * index. trackTitleView is set to null so the next updateControls writes the new title;
	 * without a binding, the play intent is also used to bind.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.appmaker.mileycyrustopsongs.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
			else
				updateControls();
		}
	}

	/**
	 * A private file shared by name by every instance, unlike getPreferences, which holds this
	 * activity's scroll and track state.
	 */
	private SharedPreferences getModePreferences()
	{
		return getSharedPreferences("com.appmaker.mileycyrustopsongs.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the playlist and the indicator, stores its name
	 * synchronously with commit, and shows the status text when there is one.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusText)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0)
			showToast(statusText);
	}

	/**
	 * The activity playlist is shuffled first so the service playlist can copy its order, which
	 * makes both play tracks in the same sequence. Example: 12 entries in our shuffle order
	 * against 12 service items are copied; 12 against 10 makes the service shuffle on its own. The
	 * mode name is stored with commit and the status text is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String statusText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Reuse this activity's shuffle order so both playlists agree
				boolean copied = false;
				if (playlist != null)
				{
					if (playlist.shuffleOrder != null)
					{
						if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())
						{
							servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
							copied = true;
						}
					}
				}
				if (!copied)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0)
			showToast(statusText);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored value defaults to OFF, so the playlist and service fallbacks are reached only
		// when no preferences object is returned. Example: nothing stored yields OFF; a stored
		// name that is not a RepeatMode constant makes valueOf throw.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same lookup as getRepeatMode, with SEQUENTIAL as the stored default.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getModePreferences();
		if (preferences != null)
		{
			String repeatModeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getModePreferences();
		if (preferences != null)
		{
			String shuffleModeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}

		return shuffleMode;
	}

	private void restoreScrollPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// RecyclerView.NO_POSITION (-1) means no row is fully visible, so 0 is stored instead.
			// The playlist's player state and current track are stored along with it.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * When enabled, share is shown on the toolbar with its icon. Refresh stays only while
	 * needRefreshAction is set, and a refresh animation asked for earlier starts now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current modes; any repeat mode other than
	 * ONE_TRACK and ALL_TRACKS checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null)
		{
			SubMenu subMenu = shuffle.getSubMenu();
			if (subMenu != null)
			{
				MenuItem shuffleMenu = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleMenu != null)
					shuffleMenu.setChecked(true);
			}
		}

		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null)
		{
			SubMenu subMenu = repeat.getSubMenu();
			if (subMenu != null)
			{
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}

				MenuItem repeatMenu = subMenu.findItem(id);
				if (repeatMenu != null)
					repeatMenu.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.refresh:
			{
				// The scroll row is saved before the rebuild so the list returns to it when the
				// expanded playlist arrives.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;

			case R.id.share:
			{
				// The shared text comes from the service while it is active, with the URI added
				// for web links. Otherwise it comes from the playlist's current track, and when
				// both give nothing, from the default source title.
				String nowPlayingString = "";
				if (audioService != null && audioService.isActive())
				{
					String itemTitle = audioService.getNowPlayingText();
					if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track)))
						nowPlayingString = getString(R.string.listening_to, itemTitle);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isWebLink())
					{
						if (nowPlayingString.length() > 0)
							nowPlayingString += " ";
						nowPlayingString += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					nowPlayingString = buildListeningText(playlist.getCurrentItem());

				if (nowPlayingString.length() == 0)
				{
					String sourceTitle = SourceInfo.getSourceTitle(this, defaultSourceId);
					nowPlayingString = getString(R.string.listening_to, sourceTitle);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
				startActivity(intent);

				handled = true;
			}
			break;

			// handled stays false for the shuffle items, so the base class also receives them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
			}
			break;

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			}
			break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * True whenever the service holds a playlist that isSame matches with this one, whatever the
	 * playback state.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected decodes. Example: long-pressing row 4 when it is the paused current
	 * track adds Resume as group 15 with item id 4.
	 */
	@Override  // Context menu for list items
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Ringtone is offered only on devices with telephony, the same check that setRingtone
			// repeats.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareContextEnabled)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			if (item != null)
			{
				// The entries below follow the conditions that onContextItemSelected checks.
				boolean isCurrentTrack = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position);
				if (isCurrentTrack && audioService.isPaused())
					menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
				else
					menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
				if (isCurrentTrack)
				{
					menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
					menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
				}
				// Reset position needs the service and either this row being the current track or
				// a bound cache service that stores progress.
				if (audioService != null && (isCurrentTrack || cacheService != null))
					menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset_position);
				if (item.isDownloadable() && !item.type.isStream())
				{
					menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
				}
				// Cancel appears while a download is queued or running, and Delete while a cached
				// file exists.
				if (cacheService != null && cacheService.cacheMap != null)
				{
					CacheItem.CacheStatus status = cacheService.cacheMap.getStatus(item.uri);
					if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
						menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
					if (cacheService.hasCachedFile(item.uri))
						menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_cached_file);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the row position; -1 means the entry was not built by
		// onCreateItemContextMenu.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		switch (groupId)
		{
			case 6:  // Track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// showDialog(3) shows the progress dialog, and onPrepareDialog starts the
						// lookup for this item.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 1:  // Ringtone
				if (ringtoneEnabled)
				{
					// On API 23 and later the write-settings grant is obtained before the storage
					// permission; without it the system settings screen is opened first.
					if (canWriteSettings())
						requestFileSavePermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
				}
				break;

			case 2:  // Notification sound
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestFileSavePermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
				}
				break;

			case 3:  // Alarm sound
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestFileSavePermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
				}
				break;

			case 4:  // Share
				if (shareContextEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String itemText = buildListeningText(audioItem);
							if (itemText.length() == 0)
							{
								String sourceTitle = SourceInfo.getSourceTitle(this, defaultSourceId);
								itemText = getString(R.string.listening_to, sourceTitle);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, itemText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				break;

			// Resume takes the same path as Play and restarts the row through playTrack.
			case 14:  // Play
			case 15:
			{
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case 12:  // Download
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable())
					{
						if (!audioItem.type.isStream())
						{
							// With the cache service bound, the download is requested directly;
							// otherwise an intent starts the service with the URI and no autoplay.
							if (cacheService != null)
								cacheService.requestDownload(audioItem.uri);
							else
							{
								Intent intent = new Intent("com.example.mileycyrustopsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.mileycyrustopsongs.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.example.mileycyrustopsongs.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
			}
			break;

			case 11:  // Download and play
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable())
					{
						if (!audioItem.type.isStream())
						{
							// Builds a play PendingIntent for the audio service that also carries
							// a PendingIntent to reload the playlist from its JSON file, so the
							// cache service can start this track when the download ends. The two
							// PendingIntents get separate request codes from RequestCodes.next().
							int playRequestCode = RequestCodes.next();
							Playlist playlist = this.playlist;
							String title = audioItem.title;

							Intent autoplayIntent = new Intent("com.appmaker.mileycyrustopsongs.audio.action.PLAY", null, this, AudioService.class);
							autoplayIntent.putExtra("com.appmaker.mileycyrustopsongs.extra.TRACK_INDEX", position);
							autoplayIntent.putExtra("com.appmaker.mileycyrustopsongs.extra.PLAYER_TYPE", 0);
							if (playlist != null)
								autoplayIntent.putExtra("com.appmaker.mileycyrustopsongs.extra.PLAYLIST_ID", playlist.id);
							autoplayIntent.putExtra("com.appmaker.mileycyrustopsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio555505_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								autoplayIntent.putExtra("com.appmaker.mileycyrustopsongs.extra.TITLE", title);
							Intent loadPlaylistIntent = Audio555505_PlaylistManager.createLoadIntent(this, "Audio555505_playlist.json");
							PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
							autoplayIntent.putExtra("com.appmaker.mileycyrustopsongs.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

							PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, autoplayIntent, 0);
							if (pendingIntent != null)
							{
								if (cacheService != null)
								{
									boolean overwrite = false;
									boolean autoplay = true;
									cacheService.download(audioItem.uri, overwrite, autoplay, pendingIntent);
								}
								else
								{
									Intent intent = new Intent("com.example.mileycyrustopsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.example.mileycyrustopsongs.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.example.mileycyrustopsongs.extra.AUTOPLAY", true);
									intent.putExtra("com.example.mileycyrustopsongs.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;

			case 13:  // Cancel download
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// The cancel goes to FileDownloader with the URI, a timestamp and the
						// cache file name, and only while the record is queued or downloading.
						AudioCacheService service = cacheService;
						String sourceUri = audioItem.uri;
						if (service.cacheMap != null && sourceUri != null && sourceUri.length() > 0)
						{
							CacheItem.CacheStatus status = service.cacheMap.getStatus(sourceUri);
							if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
							{
								Intent intent = new Intent("com.example.mileycyrustopsongs.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.example.mileycyrustopsongs.extra.FROM_URI", sourceUri);
								intent.putExtra("com.example.mileycyrustopsongs.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("com.example.mileycyrustopsongs.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
								service.startService(intent);
							}
						}
					}
				}
			}
			break;

			case 19:  // Delete cached file
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						String uri = audioItem.uri;
						// The file is deleted directly through the bound cache service, otherwise
						// through a DELETE intent.
						if (cacheService != null)
							cacheService.deleteCachedFile(uri);
						else
						{
							Intent intent = new Intent("com.example.mileycyrustopsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.mileycyrustopsongs.extra.FROM_URI", uri);
							startService(intent);
						}
					}
				}
			}
			break;

			case 16:  // Pause
			{
				if (audioService != null)
				{
					// Pause and stop act only on the current track of the playlist the service
					// holds; other rows are ignored.
					boolean isCurrentPlaylist = playlist != null && playlist.isSame(audioService.getPlaylist());
					if (isCurrentPlaylist && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
			break;

			case 17:  // Stop
			{
				if (audioService != null)
				{
					boolean isCurrentPlaylist = playlist != null && playlist.isSame(audioService.getPlaylist());
					if (isCurrentPlaylist && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
			break;

			case 18:  // Reset position
			{
				if (audioService != null && playlist != null)
				{
					boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
					boolean updateProgress = false;
					// For the current track the service seeks to 0 and the stored progress is
					// reset. For other rows only the stored progress is reset, and only with the
					// cache service bound.
					if (isCurrentPlaylist && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemProgress(playlist.getItemUri(position), 0);
						updateProgress = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getItemUri(position), 0);
						updateProgress = true;
					}
					if (updateProgress)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Records the pending request, then asks for storage permission, after a rationale dialog when
	 * shouldShowRequestPermissionRationale is true. When the permission is already granted it sets
	 * the sound at once. The request code equals the ringtone type, 1 to 3, which
	 * onRequestPermissionsResult maps back.
	 */
	private void requestFileSavePermission(int setRingtoneType, int position)
	{
		pendingRequestCode = setRingtoneType;
		pendingRequestArg = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio555505.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRequestArg = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingRequestCode = -1;
							pendingRequestArg = -1;
						}
					});
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, setRingtoneType);
		}
		else
		{
			switch (setRingtoneType)
			{
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request is done, so the pending values go back to -1.
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by which. Cancelling the dialog, as
	 * with Back, goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onCancel)
	{
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, onConfirm).setNegativeButton(android.R.string.cancel, onConfirm)
			.setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Codes 1, 2 and 3 match the ringtone types used by requestFileSavePermission; a granted first
	 * result sets the sound for the stored position. The pending values are reset after any
	 * result.
	 */
	@Override  // ActivityCompat.OnRequestPermissionsResultCallback
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Explains the need and, on OK, opens the system write-settings screen for this package with
	 * request code 50, which onActivityResult checks.
	 */
	private void requestWriteSettingsPermission(int setRingtoneType, int position)
	{
		pendingRequestCode = setRingtoneType;
		pendingRequestArg = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" + getPackageName()));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}
			});
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M) this reports true without asking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Called by the lookup path. The task and item are cleared at once, and the dialog work is
	 * posted to the UI-thread handler.
	 */
	private void showTrackInfo(AudioItem item, TrackResult shoutcastResult)
	{
		// Called from the track info task
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);  // Dismiss progress dialog

					// With a non-empty stream result, the title gains a blank line and the song
					// title, and the stream text lists status, listeners, peak, maximum and
					// bitrate, one per line. Example: title "Radio" and song "Tune" give "Radio",
					// an empty line, then "Tune". Any other result leaves the stream section
					// empty.
					if (shoutcastResult != null && shoutcastResult != TrackResult.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						String shoutcastTrack = shoutcastResult.getSongTitle();
						if (shoutcastTrack.length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastResult.getSongTitle();
						else
							trackInfoTitle = item.title;
						int isOnline = shoutcastResult.online;
						StringBuilder shoutcastInfo = new StringBuilder();
						String statusText = getString(isOnline != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastInfo.append(statusText).append(lineSeparator).append(getString(R.string.metadata_current_listeners, shoutcastResult.currentListeners, shoutcastResult.uniqueListeners)).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, shoutcastResult.peakListeners)).append(lineSeparator).append(getString(R.string.metadata_max_listeners, shoutcastResult.maxListeners)).append(lineSeparator).append(getString(R.string.metadata_bitrate, shoutcastResult.bitrate));
						trackInfoShoutcast = shoutcastInfo.toString();
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Dialog 2 is removed and shown again so onCreateDialog inflates a fresh view
					// and onPrepareDialog fills it from the fields set above.
					removeDialog(2);  // Drop the old info dialog so the new values show
					showingTrackInfo = true;
					showDialog(2);  // Display track info dialog

					isNewLink(item.uri);
				}
			});
		}
	}

	/**
	 * Entry points that let the lookup helper classes reach this activity's fields.
	 */
	static void showTrackInfo(Audio555505 activity, AudioItem item, TrackResult result)
	{
		activity.showTrackInfo(item, result);
	}

	static void clearTrackInfo(Audio555505 activity)
	{
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
	}

	static void refreshTrackInfo(Audio555505 activity)
	{
		// The old info dialog is dropped, so the next showDialog(2) shows the new values.
		activity.removeDialog(2);
	}

	static void resetTrackInfoView(Audio555505 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/**
	 * False for a null link or one equal to lastBadLink, true otherwise.
	 */
	private boolean isNewLink(String link)
	{
		if (link == null || link.equals(lastBadLink))
			return false;
		return true;
	}

	/**
	 * Dialog 2 shows the track info and dialog 3 a cancellable progress spinner; the framework
	 * keeps each created dialog until removeDialog drops it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView)
							 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								 @Override
								 public void onClick(DialogInterface dialog, int which) {
									 // Closing the dialog either way clears the flag, so it is not
									 // restored after recreation.
									 showingTrackInfo = false;
								 }
							 }).setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialogInterface) {
										showingTrackInfo = false;
									}
							  }).create();
			}
			break;

			case 3:
			{
				// Progress dialog shown while the track info is looked up
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel the track info lookup
						if (trackInfoTask != null)
						{
							// Besides stopping the lookup, the spinner dialog is removed so the
							// next request builds a new one.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Fills the info view from the fields. Each section's heading, line and text are hidden
		// when its value is null or empty, and an empty title shows the track_has_no_title string.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);

				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the description text has been
							// laid out, when the offset can be reached.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Starts the lookup for trackInfoItem. Streams use their URL unless it equals
			// lastBadLink, assets are opened from the playlist folder in the app's assets, and
			// other items are read from their URI. Without an item the spinner is removed.
			AudioItem audioItem = trackInfoItem;
			if (audioItem != null)
			{
				if (audioItem.type.isStream())
				{
					// Stream: look up its Shoutcast metadata
					if (isNewLink(audioItem.uri))
					{
						trackInfoItem = audioItem;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(TrackResult result)
							{
								showTrackInfo(audioItem, result);
							}
						};
						AudioFileDescriptorTrackInfoProducer task = new AudioFileDescriptorTrackInfoProducer(new TrackResultDisplay(this, audioItem));
						trackInfoTask = task;
						task.execute(new String[] { audioItem.uri });
					}
					else
						showTrackInfo(audioItem, TrackResult.empty());

				}
				else
				{
					trackInfoItem = audioItem;

					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(TrackResult result)
						{
							showTrackInfo(audioItem, result);
						}
					};
					if (audioItem.isAsset())
					{
						// Asset file
						AssetFileDescriptorTrackInfoProducer task = new AssetFileDescriptorTrackInfoProducer(new TrackInfoDisplay(this, audioItem));
						trackInfoTask = task;

						try
						{
							// A non-empty folder is prefixed to the path. Example: folder "tracks"
							// and URI "a.mp3" open "tracks/a.mp3".
							String fullPath = audioItem.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder))
								fullPath = folder + "/" + fullPath;
							AssetFileDescriptor assetFd = getAssets().openFd(fullPath);
							task.execute(new AssetFileDescriptor[] { assetFd });
						}
						catch (IOException e)
						{
							// When the asset cannot be opened the dialog still appears, showing
							// the item's own title and description.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(audioItem, null);
									}
								});
							}
						}
					}
					else
					{
						UrlTrackInfoProducer task = new UrlTrackInfoProducer(new TrackInfoDisplay(this, audioItem));
						trackInfoTask = task;
						task.execute(new String[] { audioItem.uri });
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Back from the write-settings screen: with the grant, the pending ringtone request
		// continues to the storage permission step; without it, the request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRequestArg != -1)
					requestFileSavePermission(pendingRequestCode, pendingRequestArg);
			}
			else
			{
				// Permission not granted
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only a phone type of NONE reports
		// false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Sets the row's audio as ringtone, notification or alarm through SetRingtoneService, passing
	 * the item, its folder and the type. It requires mounted external storage, a valid row, a
	 * non-stream item and, for ringtones, telephony; each failure shows its own toast.
	 */
	private void setRingtone(int position, int type)
	{
		if (isExternalStorageMounted())
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);

				if (item != null)
				{
					// Set ringtone, notification sound, or alarm alert
					if (item.type.isStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.appmaker.mileycyrustopsongs.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.appmaker.mileycyrustopsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.appmaker.mileycyrustopsongs.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String typeName = null;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds the share text for a track: the title followed by artist, album and year in brackets,
	 * whichever are present, plus the URI for web links. Example: title "Song", artist "A" and
	 * album "B" give "Song (A, B)". Without a title the URI is used, and the result is always
	 * wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem item)
	{
		String listeningText = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String albumArtist = item.artist;
				String album = item.album;
				String albumYear = item.year;
				boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasAlbumYear = albumYear != null && albumYear.length() > 0;
				if (hasAlbumArtist || hasAlbum || hasAlbumYear)
				{
					title += " (";
					if (hasAlbumArtist)
					{
						title += albumArtist;
						if (hasAlbum)
							title += ", " + album;
						if (hasAlbumYear)
							title += ", " + albumYear;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasAlbumYear)
							title += ", " + albumYear;
					}
					else if (hasAlbumYear)
						title += albumYear;
					title += ")";
				}

				if (item.isWebLink())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				listeningText = title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					listeningText = item.uri;
			}
		}

		return getString(R.string.listening_to, listeningText);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Play hands the service this playlist and plays its current index, or index 0
				// when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.appmaker.mileycyrustopsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.appmaker.mileycyrustopsongs.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// While the service plays this playlist, previous and next go to the service;
				// otherwise only the local current index moves and the rows are redrawn.
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between the two modes and shows a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// each step with a toast.
				switch (getRepeatMode())
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Without a refresh item yet, the request is kept in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.g.b(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.g.a(refreshMenuItem);
		// Any pending request is dropped too.
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar on each call. While the service holds this playlist, the bar is
	 * enabled and, during active playback, set to the duration and position with the progress poll
	 * restarted. The title is replaced only when no title view is cached or it shows no_track.
	 * Otherwise the controls reset to 0:00 and no_track.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);

				if (audioService.isActive())
				{
					int duration;
					int seekPosition;

					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				// User drags update the time text; the service seeks only while it still holds
				// this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist manager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.action.LOAD", null, this, Audio555505_PlaylistManager.class);
		intent.putExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.FILENAME", "Audio555505_playlist.json");
		intent.putExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.action.SAVE", null, this, Audio555505_PlaylistManager.class);
		intent.putExtra("com.elrerex.mileycyrustopsongs.PlaylistManager.extra.FILENAME", "Audio555505_playlist.json");
		// The manager saves whatever playlist is registered as current, so it is set before the
		// service starts.
		Audio555505_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// When both buttons exist, exactly one of play and pause is shown; pause is shown only
		// while this screen's playlist is playing.
		playing = playing && isCurrentPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// SHUFFLE keeps the current icon and tints it active; every other mode restores the plain
		// icon in the inactive colour.
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));  // Switch to normal shuffle icon image
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));  // Switch to normal shuffle icon image
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// ONE_TRACK swaps in the single-track icon, and ALL_TRACKS uses the plain icon, which ends
		// up tinted with the active colour. OFF and any other mode use the inactive colour.
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));  // Switch to normal icon image
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));  // Switch to repeat single icon image
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));  // Switch to normal repeat icon image
					int defaultColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(defaultColor);
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));  // Switch to normal repeat icon image
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String statusText)
	{
		// Null or empty text shows nothing.
		if (statusText != null && statusText.length() > 0)
		{
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null)
			{
				statusToast.setText(statusText);
				statusToast.show();
			}
		}
	}

	private void setTotalTime(String totalTime)
	{
		// Time and title views are looked up on first use and kept.
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	private void setTrackTitle(String trackTitle)
	{
		// The text is recorded even when the view is missing, so it is saved with the instance
		// state and compared against no_track later.
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	private void startBlink()
	{
		if (blinkTimer != null)
		{
			// The running flag keeps repeated calls from posting the task more than once.
			BlinkTimer timer = blinkTimer;
			if (!timer.running)
			{
				timer.handler.postDelayed(timer.task, timer.interval);
				timer.running = true;
			}
		}
	}

	private void stopBlink()
	{
		// Stopping also makes the time visible again, so a blink does not leave it hidden. Nothing
		// happens until the time view has been found.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected
	private void mergePlaylistState(Playlist loadedPlaylist)
	{
		// Does anything only when the service is connected and a playlist was loaded. The loaded
		// playlist is handed to the service at the end, even when the service had none.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				Playlist current = playlist;
				boolean same = true;
				// The activity playlist and the service playlist count as the same when they are
				// one object or agree on every compared field.
				if (current != servicePlaylist)
				{
					if (current != null)
					{
						if (!ObjectUtils.equal(servicePlaylist.className, current.className) || !ObjectUtils.equal(servicePlaylist.id, current.id)
								|| !ObjectUtils.equal(servicePlaylist.sourceType, current.sourceType) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.currentIndex, current.currentIndex)
								|| !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder))
							same = false;
					}
					else
						same = false;
				}
				// When they differ, a loaded playlist that is not the one the service plays is not
				// handed over. Otherwise the current track is kept: the service's index if its
				// item matches the playing item, else the first loaded item equal to it, else the
				// first with the same URI ignoring case. Example: the playing URI matches loaded
				// item 3, so index 3 becomes current.
				if (!same)
				{
					if (!servicePlaylist.isSame(loadedPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null)
						{
							if (loadedPlaylist.items != null)
							{
								int size = loadedPlaylist.items.size();
								for (int n = 0; n < size; n++)
								{
									if (currentItem.equals(loadedPlaylist.items.get(n)))
									{
										index = n;
										break;
									}
								}
							}
							if (index == -1)
							{
								String uri = currentItem.uri;
								if (loadedPlaylist.items != null && uri != null)
								{
									int size = loadedPlaylist.items.size();
									for (int n = 0; n < size; n++)
									{
										if (uri.equalsIgnoreCase(loadedPlaylist.items.get(n).uri))
										{
											index = n;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1 or out of range leaves the loaded playlist's current index as
					// it is.
					if (loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);
				}
				// The service's playback state is copied so the saved state and the rows reflect
				// it.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}
}
