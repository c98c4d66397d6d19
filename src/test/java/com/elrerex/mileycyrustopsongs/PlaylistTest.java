/*
 * Checks the playlist manager through screen launches and directly started intents, recording its
 * local broadcasts and reading the file it saves; the last test drives Playlist's next and
 * previous without the service. The save helper writes a two-track file of a chosen age, and ages
 * of 23 and 25 hours fall on either side of the point where a saved file is treated as stale and
 * the bundled tracks are expanded again. The rows helper reads each shown row as "title |
 * description".
 */
package com.elrerex.mileycyrustopsongs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The track list: the saved playlist file, its refresh, the playlist manager and the play order. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static final String FILE = "Audio555505_playlist.json";
	private static final String PREFIX = "com.elrerex.mileycyrustopsongs.Audio555505.PlaylistManager.";
	private static final String EXTRA = "com.elrerex.mileycyrustopsongs.PlaylistManager.extra.";
	/**
	 * The three bundled tracks as rows shows them, "title | description".
	 */
	private static final List<String> BUNDLED = Arrays.asList("Track One | A low tone", "Track Two | A middle tone", "Track Three | A high tone");
	private static final long HOUR = 3600000L;

	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	/** The manager's broadcasts as "ACTION STATUS". */
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		// The default category is added so broadcasts that carry it still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Dropping the prefix and the 10 characters of "broadcast." turns an ERROR
				// broadcast with status ERROR_SAVING into "ERROR ERROR_SAVING".
				broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	@Test
	public void firstStartExpandsAndSavesTheListASecondStartLoadsIt() throws Exception {
		ActivityController<Audio555505> first = host.launch(null);
		assertEquals(BUNDLED, rows(first.get()));
		// With no saved file the manager reports NOT_FOUND, expands the bundled resources and
		// saves the result.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		assertEquals("Track Three", saved().getJSONArray("items").getJSONObject(2).getString("title"));

		first.pause().stop().destroy();
		host.settle();
		broadcasts.clear();
		assertEquals(BUNDLED, rows(host.launch(null).get()));
		assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
		assertFalse(broadcasts.toString(), broadcasts.contains("PLAYLIST_EXPANDED"));
	}

	@Test
	public void aFreshSavedFileIsShownAStaleOneIsExpandedAgain() throws Exception {
		// A file saved 23 hours ago is still fresh and is shown as it is.
		save(23 * HOUR);
		ActivityController<Audio555505> first = host.launch(null);
		Audio555505 a = first.get();
		assertEquals(Arrays.asList("Saved A | first", "Saved B | second"), rows(a));
		// The file's current track is kept; its shuffle mode gives way to the preferences' (none: sequential).
		ViewGroup list = (ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0);
		// The file's currentIndex 1 marks the second row.
		assertTrue(list.getChildAt(1).isActivated());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, Audio555505_PlaylistManager.getCurrentPlaylist().shuffleMode);

		first.pause().stop().destroy();
		host.settle();
		// At 25 hours the file is stale, so the bundled tracks replace it and are saved over it.
		save(25 * HOUR);
		assertEquals(BUNDLED, rows(host.launch(null).get()));
		assertTrue(broadcasts.contains("PLAYLIST_NOT_LOADED STALE"));
		assertEquals(3, saved().getJSONArray("items").length());
	}

	@Test
	public void refreshExpandsAgainAndItsBusyStateEnds() throws Exception {
		// A file saved now, so the screen starts with its two rows.
		save(0);
		Audio555505 a = host.launch(null).get();
		assertEquals(2, rows(a).size());
		assertNotNull("options menu", shadowOf(a).getOptionsMenu());
		MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);

		assertTrue(a.onOptionsItemSelected(refresh));
		// The refresh item stays disabled while the expansion is pending, until settle runs it.
		assertFalse(refresh.isEnabled());
		host.settle();
		assertTrue(refresh.isEnabled());
		assertEquals(BUNDLED, rows(a));

		// A failed expansion (the manager finds no playlist to expand) ends the busy state too.
		a.onOptionsItemSelected(refresh);
		assertFalse(refresh.isEnabled());
		// Clearing the current playlist before the queued expansion runs makes it fail.
		Audio555505_PlaylistManager.setCurrentPlaylist(null);
		host.settle();
		assertTrue(refresh.isEnabled());
		assertEquals("ERROR ERROR_EXPANDING", broadcasts.get(broadcasts.size() - 1));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio555505_PlaylistManager.readStatus(app));
		assertEquals(BUNDLED, rows(a));
	}

	@Test
	public void theListExpandedWhileTheScreenIsStoppedReachesThePlayer() throws Exception {
		save(0);
		ActivityController<Audio555505> c = host.launch(null);
		Audio555505 a = c.get();
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(0).performClick();
		host.settle();
		// The refresh is sent, then the screen stops before its work has run.
		a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(R.id.refresh));
		c.pause().stop();
		host.settle();
		// The three expanded tracks reach the player even though the screen was stopped.
		assertEquals(3, host.service(AudioService.class).getPlaylist().size());
	}

	@Test
	public void managerReportsItsErrorsAndCancels() throws Exception {
		// Before any work the saved status is UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, Audio555505_PlaylistManager.readStatus(app));
		// A LOAD with no file name fails.
		run("LOAD", null);
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio555505_PlaylistManager.readStatus(app));

		// SAVE fails with no current playlist, and again with a playlist but no file name; no file
		// is written.
		Audio555505_PlaylistManager.setCurrentPlaylist(null);
		run("SAVE", FILE);
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio555505_PlaylistManager.readStatus(app));
		Playlist playlist = playlist(3);
		Audio555505_PlaylistManager.setCurrentPlaylist(playlist);
		run("SAVE", null);
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio555505_PlaylistManager.readStatus(app));
		assertFalse(app.getFileStreamPath(FILE).exists());
		assertEquals(Arrays.asList("ERROR ERROR_LOADING", "ERROR ERROR_SAVING", "ERROR ERROR_SAVING"), broadcasts);

		// A cancel wins over a load that would succeed, and over a later expansion.
		save(0);
		broadcasts.clear();
		// CANCEL is queued before LOAD, and Host runs started intents in the order they were sent.
		app.startService(intent("CANCEL", null));
		run("LOAD", FILE);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio555505_PlaylistManager.readStatus(app));
		// The current playlist is the one set above: the cancelled load did not replace it.
		assertEquals(playlist, Audio555505_PlaylistManager.getCurrentPlaylist());
		Intent expand = intent("EXPAND", FILE);
		// The expansion reads its tracks from these four resource arrays.
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio555505_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio555505_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio555505_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio555505_track_types);
		app.startService(expand);
		host.settle();
		// The earlier cancel still applies to this later expansion.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio555505_PlaylistManager.readStatus(app));
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts);
		assertEquals(playlist, Audio555505_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void nextAndPreviousFollowThePlayOrder() {
		Playlist p = playlist(3);
		// -1 means no current track.
		assertEquals(-1, p.getCurrentIndex());
		p.setCurrentIndex(2);
		// A manual next from index 2 wraps to 0, and previous from 0 wraps back to 2.
		assertEquals(0, p.next(Playlist.AdvanceType.MANUAL));
		assertEquals(2, p.previous());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats index 2 at a track's end, but a manual next still moves on.
		assertEquals(2, p.next(Playlist.AdvanceType.END_OF_TRACK));
		assertEquals(0, p.next(Playlist.AdvanceType.MANUAL));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		assertEquals(0, p.next(Playlist.AdvanceType.END_OF_TRACK));
		p.repeatMode = Playlist.RepeatMode.OFF;
		// Repeat off: from 0 the end of track goes to 1; from the last index it gives -1.
		assertEquals(1, p.next(Playlist.AdvanceType.END_OF_TRACK));
		p.setCurrentIndex(2);
		assertEquals(-1, p.next(Playlist.AdvanceType.END_OF_TRACK));

		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// With order 2, 0, 1 and no current track, next walks 2, 0, 1 and then -1 at the order's
		// end.
		p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
		assertEquals(2, p.next(Playlist.AdvanceType.MANUAL));
		assertEquals(0, p.next(Playlist.AdvanceType.END_OF_TRACK));
		assertEquals(1, p.next(Playlist.AdvanceType.END_OF_TRACK));
		assertEquals(-1, p.next(Playlist.AdvanceType.END_OF_TRACK));
		p.setCurrentIndex(2);
		// From index 2, first in the order, previous wraps to 1, the last; from 1 it goes to 0.
		assertEquals(1, p.previous());
		assertEquals(0, p.previous());
		// A new shuffle must still hold each index exactly once.
		p.shuffle();
		List<Integer> order = new ArrayList<>(p.shuffleOrder);
		order.sort(null);
		assertEquals(Arrays.asList(0, 1, 2), order);
	}

	/**
	 * Builds a playlist whose items are track1.wav up to trackN.wav.
	 */
	private Playlist playlist(int size) {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.id = "test";
		builder.items = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			AudioItem.Builder item = new AudioItem.Builder();
			item.uri = "track" + (i + 1) + ".wav";
			builder.items.add(item.build());
		}
		return builder.build();
	}

	private Intent intent(String action, String filename) {
		Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio555505_PlaylistManager.class);
		return filename != null ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
	}

	private void run(String action, String filename) {
		app.startService(intent(action, filename));
		host.settle();
	}

	/** Writes a saved playlist of two other tracks, saved age ago, whose file modes are current track 1 and shuffle. */
	private void save(long age) throws Exception {
		// The timestamp is now minus age; the file also sets shuffle mode and current index 1.
		String json = "{\"id\":\"Audio555505/playlist_0\",\"timestamp\":" + (System.currentTimeMillis() - age)
				+ ",\"shuffleMode\":\"SHUFFLE\",\"currentIndex\":1,\"items\":["
				+ "{\"uri\":\"track3.wav\",\"title\":\"Saved A\",\"description\":\"first\",\"type\":\"AUDIO_FILE\"},"
				+ "{\"uri\":\"track1.wav\",\"title\":\"Saved B\",\"description\":\"second\",\"type\":\"AUDIO_FILE\"}]}";
		try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write(json.getBytes(UTF_8));
		}
	}

	private JSONObject saved() throws Exception {
		File file = app.getFileStreamPath(FILE);
		assertTrue(file + " is missing", file.exists());
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
	}

	private static List<String> rows(Audio555505 activity) {
		ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.playlist_item_title)).getText() + " | "
					+ ((TextView) list.getChildAt(i).findViewById(R.id.playlist_item_description)).getText());
		}
		return rows;
	}
}
