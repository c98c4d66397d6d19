/*
 * Checks the text sent by share intents from the options menu and from a row's context menu (group
 * 4), and the go-to-current-track and stop items. menu and context pick an item, then sent takes
 * the next started activity and returns its EXTRA_TEXT after checking it is a plain-text
 * ACTION_SEND.
 */
package com.elrerex.mileycyrustopsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Sharing from the options menu and from a row's context menu, go to current track and stop. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	private final Host host = new Host();
	/**
	 * JUnit makes a new instance per test, so each test gets a freshly launched activity.
	 */
	private final Audio555505 a = host.launch(null).get();

	private String menu(int id) {
		a.onOptionsItemSelected(new RoboMenuItem(id));
		host.settle();
		return sent();
	}

	private String context(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		a.onContextItemSelected(item);
		host.settle();
		return sent();
	}

	/** The text of the share intent started last, null when none was started. */
	private String sent() {
		// getNextStartedActivity removes the intent it returns, so each call sees only activities
		// started since the previous one.
		Intent intent = shadowOf(a).getNextStartedActivity();
		if (intent == null)
			return null;
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/**
	 * The recycler's first child holds the rows; clicking one starts its track.
	 */
	private void play(int row) {
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(row).performClick();
		host.settle();
	}

	@Test
	public void shareFromTheOptionsMenuSendsWhatIsPlayingElseTheAppsLabel() {
		String label = a.getPackageManager().getApplicationLabel(a.getApplicationInfo()).toString();
		assertEquals(a.getString(R.string.listening_to, label), menu(R.id.share));
		play(1);
		assertTrue(host.service(AudioService.class).isPlaying());
		assertEquals("Listening to Track Two", menu(R.id.share));
	}

	@Test
	public void shareFromARowSendsItsTextOrTheErrorToast() {
		assertEquals("Listening to Track Three", context(4, 2));
		// Position 99 has no row, so no intent is started and a toast reports the failure.
		assertNull(context(4, 99));
		assertEquals(a.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void goToCurrentTrackShowsItsToastAndStopStopsPlaybackLeavingTheTrackToShare() {
		play(0);
		assertNull(menu(R.id.goto_current_track));
		assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		// Stop starts no activity, and the stopped track stays the one shared.
		assertNull(menu(R.id.stop));
		assertTrue(host.service(AudioService.class).isStopped());
		assertEquals("Listening to Track One", menu(R.id.share));
	}
}
