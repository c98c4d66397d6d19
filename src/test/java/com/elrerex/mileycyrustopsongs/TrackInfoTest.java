/*
 * Checks the track-info action of a row's context menu (group 6) for a bundled file and for live
 * streams. The bundled case feeds tags through Robolectric's metadata retriever, keyed by the
 * asset's offset, then checks the dialog fields, their return after recreation, and that empty
 * fields are hidden. The stream case runs a local HTTP server whose reply is held by a latch, to
 * test a cancelled lookup, a parsed status page and a refusing link that lastBadLink remembers so
 * it is not looked up twice.
 */
package com.elrerex.mileycyrustopsongs;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * "Track info" on a row: the progress dialog while the track's details are looked up, then the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * The dialog joins its lines with the platform separator, so expected texts are built with it.
	 */
	private static final String NL = System.getProperty("line.separator");
	private final Host host = new Host();

	/**
	 * The retriever's metadata and the DataSource transform are static, so they are cleared to
	 * keep one test's tags out of the next.
	 */
	@After
	public void resetRetriever() {
		ShadowMediaMetadataRetriever.reset();
		DataSource.reset();
	}

	/**
	 * Does not settle, so callers can see the progress dialog before the lookup finishes.
	 */
	private void info(Audio555505 a, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		a.onContextItemSelected(item);
	}

	private static String text(int id) {
		TextView view = ShadowDialog.getLatestDialog().findViewById(id);
		// A hidden field reads as null, so assertNull means the line is not shown.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void bundledTrackShowsItsTagsAndComesBackAfterRotation() throws Exception {
		ActivityController<Audio555505> c = host.launch(null);
		Audio555505 a = c.get();
		// The lookup is keyed by the asset's place in the package, so only track2.wav's tags are given.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		String track2;
		// The same start offset the transform sees when the activity opens this asset.
		try (AssetFileDescriptor fd = a.getAssets().openFd("track2.wav")) {
			track2 = "asset@" + fd.getStartOffset();
		}
		// The trailing space checks that the shown artist is trimmed.
		ShadowMediaMetadataRetriever.addMetadata(track2, METADATA_KEY_ARTIST, "Miley ");
		ShadowMediaMetadataRetriever.addMetadata(track2, METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(track2, METADATA_KEY_YEAR, "2009");

		info(a, 1);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		host.settle();
		assertEquals("Track Two", text(R.id.title_text));
		assertEquals("Miley", text(R.id.artist_text));
		assertEquals("Tones", text(R.id.album_text));
		assertEquals("2009", text(R.id.year_text));
		assertEquals("A middle tone", text(R.id.description_text));
		assertNull(text(R.id.shoutcast_text));
		// The task reference is cleared once the lookup has finished.
		assertNull(a.trackInfoTask);

		// Rotation: the info dialog comes back with its values.
		c.recreate();
		host.settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Track Two", text(R.id.title_text));
		assertEquals("Tones", text(R.id.album_text));

		// A track without tags: the title and description alone, no lines left from the last one.
		info(c.get(), 0);
		host.settle();
		assertEquals("Track One", text(R.id.title_text));
		assertNull(text(R.id.artist_text));
		assertNull(text(R.id.album_text));
		assertNull(text(R.id.year_text));
		assertEquals("A low tone", text(R.id.description_text));
	}

	@Test
	public void streamShowsItsStatusAndARefusingServerIsAskedOnce() throws Exception {
		// Holds the server's reply until countDown, so the first lookup is still waiting when it
		// is cancelled.
		CountDownLatch answer = new CountDownLatch(1);
		// Port 0 takes a free loopback port; its number is read back to build the link.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			try {
				answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// The expected texts show how this body is read: 12 listeners, 40 peak, 100 maximum, 9
			// unique, 128 kbps, and the text after the sixth comma kept whole as the song title.
			byte[] body = "<html><body>12,1,40,100,9,128,Song, with comma</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// A bound port that does not listen refuses every connection, and no one else can take it meanwhile.
		Socket closed = new Socket();
		// Bound but never listening, so connections to this port are refused while the socket
		// holds it.
		closed.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		String good = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		String bad = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
		try {
			String json = "{\"id\":\"Audio555505/playlist_0\",\"className\":\"" + Audio555505.class.getName() + "\",\"timestamp\":"
					+ System.currentTimeMillis() + ",\"items\":[" + item(good, "Radio Seven") + "," + item(bad, "Radio Down") + "]}";
			try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio555505_playlist.json", 0)) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			Audio555505 a = host.launch(null).get();

			// A cancelled lookup shows nothing, though its answer comes later.
			info(a, 0);
			Dialog progress = ShadowDialog.getLatestDialog();
			// Idling the main looper lets the cancel take effect before the reply is released.
			progress.cancel();
			shadowOf(Looper.getMainLooper()).idle();
			// The reply now reaches a cancelled lookup, which must show nothing.
			answer.countDown();
			host.settle();
			assertFalse(progress.isShowing());
			assertFalse(a.showingTrackInfo);
			assertNull(a.trackInfoTask);

			info(a, 0);
			host.settle();
			// The stream title, a blank line, then the current song.
			assertEquals("Radio Seven" + NL + NL + "Song, with comma", text(R.id.title_text));
			assertEquals("Online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL + "Maximum listeners: 100"
					+ NL + "Bitrate: 128 kbps", text(R.id.shoutcast_text));
			assertEquals("Live", text(R.id.description_text));
			assertNull(a.lastBadLink);

			// The refusing server: the title alone, and the link is kept so the next request skips the lookup.
			for (int i = 0; i < 2; i++) {
				info(a, 1);
				// Only the first request starts a task; the second finds the link in lastBadLink
				// and skips the lookup.
				assertEquals(i == 0, a.trackInfoTask != null);
				host.settle();
				assertEquals("Radio Down", text(R.id.title_text));
				assertNull(text(R.id.shoutcast_text));
				assertEquals(bad, a.lastBadLink);
			}
		} finally {
			// Runs even when an assertion fails, so the port and the server are released.
			closed.close();
			server.stop(0);
		}
	}

	private static String item(String link, String title) {
		// Every stream item carries the description "Live", which the info dialog shows.
		return "{\"uri\":\"" + link + "\",\"title\":\"" + title + "\",\"description\":\"Live\",\"type\":\"LIVE_STREAM\"}";
	}
}
