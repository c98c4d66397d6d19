/*
 * Drives AudioService through the screen by tapping rows, clicking controls and picking
 * options-menu items, then checks the service state and the visible views. Host reports every
 * playable source as 2000 ms long, so host.play(2000) carries a track to its end and the
 * end-of-track rules run. With no saved playlist the screen lists the three bundled tracks named
 * in TITLES; two tests write their own playlist file or launch with an AutoPlayTrack extra. Every
 * action is followed by host.settle so service intents and looper work have finished before the
 * asserts.
 */
package com.elrerex.mileycyrustopsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Playback: the play job (a tapped row, the controls, the menu's stop), the end-of-track rules,
 * shuffle and repeat with their survival across a restart, a failing source and AutoPlayTrack.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * Row order of the bundled list; shuffle-order values index into it.
	 */
	private static final String[] TITLES = {"Track One", "Track Two", "Track Three"};
	/**
	 * JUnit makes a new instance per test, so each test gets a fresh Host and the service it
	 * creates.
	 */
	private final Host host = new Host();
	private final AudioService service = host.service(AudioService.class);
	private Audio555505 a;

	private ActivityController<Audio555505> launch(Intent extras) {
		ActivityController<Audio555505> c = host.launch(extras);
		a = c.get();
		return c;
	}

	private void tapRow(int i) {
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(i).performClick();
		host.settle();
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		host.settle();
	}

	private void menu(int id) {
		a.onOptionsItemSelected(new RoboMenuItem(id));
		host.settle();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The playing track's title, else the name of the service's state. */
	private String playing() {
		// When nothing plays this yields the state's enum name, such as "Stopped".
		return service.isPlaying() ? service.getCurrentItem().title : service.getState().name();
	}

	private void assertRowMarked(int marked) {
		ViewGroup rows = (ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0);
		for (int i = 0; i < rows.getChildCount(); i++) {
			assertEquals("row " + i, i == marked, rows.getChildAt(i).isActivated());
		}
	}

	@Test
	public void tappingARowPlaysItsTrack() {
		launch(null);
		tapRow(1);
		assertEquals("Track Two", playing());
		assertEquals("Track Two", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		// The 2000 ms track length formats as 0:02.
		assertEquals("0:02", text(R.id.time_total));
		assertRowMarked(1);
	}

	@Test
	public void controlsMoveSeekPauseResumeAndStop() {
		launch(null);
		tapRow(1);
		click(R.id.next);
		assertEquals("Track Three", playing());
		assertEquals("Track Three", text(R.id.track_title));
		assertRowMarked(2);
		click(R.id.prev);
		assertEquals("Track Two", playing());

		// The seek bar moves the track and shows the new time
		SeekBar seekBar = a.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag of the bar would.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
		host.settle();
		assertEquals(1000, service.getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		int held = service.getCurrentPosition();
		assertTrue(held >= 1000);
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		// While paused the current time blinks: hidden after 500 ms, shown again after another 500
		// ms, while the position holds.
		host.play(500);
		assertFalse(shown(R.id.time_current));
		host.play(500);
		assertTrue(shown(R.id.time_current));
		assertEquals(held, service.getCurrentPosition());

		// Play resumes where the track was paused
		click(R.id.play);
		assertEquals("Track Two", playing());
		assertTrue(service.getCurrentPosition() >= held);
		assertTrue(shown(R.id.pause));
		// While playing, the current time stays shown.
		host.play(1500);
		assertTrue(shown(R.id.time_current));

		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(a.getString(R.string.no_track), text(R.id.track_title));
		assertTrue(shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void trackEndFollowsTheRepeatMode() {
		launch(null);
		// Repeat off: the end of a track plays the next, the end of the last stops
		tapRow(0);
		// 2000 ms reaches the end of track one, and with repeat off the next row starts.
		host.play(2000);
		assertEquals("Track Two", playing());
		tapRow(2);
		host.play(2000);
		// The end of the last row with repeat off stops playback rather than wrapping.
		assertEquals("Stopped", playing());
		assertEquals(a.getString(R.string.no_track), text(R.id.track_title));

		// The first press of repeat sets repeat-current, so track two plays again at its end.
		click(R.id.indicator_repeat);
		assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		tapRow(1);
		host.play(2000);
		assertEquals("Track Two", playing());
		assertRowMarked(1);

		// The second press gives ALL_TRACKS: the end of the last track wraps to the first, and
		// prev from the first goes to the last.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		tapRow(2);
		host.play(2000);
		assertEquals("Track One", playing());
		click(R.id.prev);
		assertEquals("Track Three", playing());
		click(R.id.next);
		assertEquals("Track One", playing());
		assertRowMarked(0);
	}

	@Test
	public void shuffleOrderIsFollowedAndModesSurviveRestart() {
		ActivityController<Audio555505> c = launch(null);
		click(R.id.indicator_shuffle);
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// Shuffle on again makes a new order; one unlike the list's own shows that the service follows it
		List<Integer> order = service.getPlaylist().shuffleOrder;
		// A shuffle of three can land on 0,1,2 one time in six, so the order is redrawn up to 50
		// times until it differs.
		for (int tries = 0; order.equals(Arrays.asList(0, 1, 2)) && tries < 50; tries++) {
			menu(R.id.shuffle_mode_on);
			order = service.getPlaylist().shuffleOrder;
		}
		// Copied so the checks below use this order even if the playlist's list is later replaced
		// or changed.
		order = new ArrayList<>(order);
		assertNotEquals(Arrays.asList(0, 1, 2), order);
		// Sorting back to 0,1,2 shows the order is a permutation of the three rows.
		assertEquals(Arrays.asList(0, 1, 2), order.stream().sorted().collect(Collectors.toList()));
		// Play with no track chosen starts the first in play order; next and a track's end follow the order
		click(R.id.play);
		assertEquals(TITLES[order.get(0)], playing());
		click(R.id.next);
		assertEquals(TITLES[order.get(1)], playing());
		host.play(2000);
		assertEquals(TITLES[order.get(2)], playing());
		// With repeat all, next from the last position of the order wraps to its first.
		click(R.id.next);
		assertEquals(TITLES[order.get(0)], playing());

		// A new screen shows the paused track and keeps the modes and the order
		click(R.id.pause);
		c.pause().stop().destroy();
		launch(null);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(TITLES[order.get(0)], text(R.id.track_title));
		assertTrue(shown(R.id.play));
		host.play(500);
		// The paused track's time blinks again on the new screen.
		assertFalse(shown(R.id.time_current));
		click(R.id.play);
		assertEquals(TITLES[order.get(0)], playing());
		click(R.id.next);
		assertEquals(TITLES[order.get(1)], playing());
		// A third press from ALL_TRACKS turns repeat off.
		click(R.id.indicator_repeat);
		assertEquals(a.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
	}

	@Test
	public void failingSourceShowsTheErrorAsTitle() throws Exception {
		// A port bound and then closed most likely has no listener, so Host's probe fails and the
		// player gets no media info for this link.
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		String json = "{\"id\":\"Audio555505/playlist_0\",\"timestamp\":" + System.currentTimeMillis()
				+ ",\"items\":[{\"uri\":\"http://127.0.0.1:" + port + "/gone.mp3\",\"title\":\"Gone\",\"type\":\"WEB_AUDIO_FILE\"},"
				+ "{\"uri\":\"track1.wav\",\"title\":\"Track One\",\"type\":\"AUDIO_FILE\"}]}";
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio555505_playlist.json", 0)) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		launch(null);
		// Starts the bundled track first, so the failing tap replaces a playing track.
		tapRow(1);
		tapRow(0);
		assertTrue(service.isStopped());
		assertEquals(a.getString(R.string.error_playing_track, "Gone"), text(R.id.track_title));
		assertTrue(shown(R.id.play));
		// A bundled track, which reaches the player as a file descriptor, still plays
		tapRow(1);
		assertEquals("Track One", playing());
	}

	@Test
	public void autoPlayTrackPlaysOnceBound() {
		// AutoPlayTrack 1 picks the second row, played once the screen binds to the service.
		ActivityController<Audio555505> c = launch(new Intent().putExtra("AutoPlayTrack", 1));
		assertEquals("Track Two", playing());
		assertEquals("Track Two", text(R.id.track_title));
		assertRowMarked(1);

		// Only once: binding again on a later start of the same screen plays nothing
		menu(R.id.stop);
		// Restarting without recreating the screen binds again on the same instance.
		c.pause().stop().restart().start().resume();
		host.settle();
		assertTrue(service.isStopped());
	}
}
