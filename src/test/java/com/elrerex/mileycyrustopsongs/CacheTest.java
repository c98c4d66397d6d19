/*
 * Drives AudioCacheService through the screen's row context menus against a local HTTP server,
 * then checks the cache folder's files, the map saved as audio_cache.dat and which menu groups
 * each row offers. setUp starts the server, writes a fresh saved playlist of the five links and
 * builds a Host; each test launches the screen and settles after every menu pick, so service
 * intents, looper work and AsyncTasks have run before the checks. The last test uses AudioCacheMap
 * alone to check its least-recently-used eviction.
 */
package com.elrerex.mileycyrustopsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The audio cache, driven from a row's context menu: download, download and play, cancel, delete, and the map's
 * eviction. A local server serves the web tracks of a saved playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	/**
	 * Each constant is both a row position in the list and an index into uris, because setUp
	 * writes the playlist items in this order.
	 */
	private static final int SONG = 0, PAGE = 1, SLOW = 2, ASSET = 3, MISSING = 4;
	/**
	 * Bytes served for a song; the reply helper sends them as 50 chunks of 1000.
	 */
	private static final int SIZE = 50000;

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private Host host;
	private AudioCacheService cache;
	private final String[] uris = new String[5];

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system choose a free port, read back below to build the links; the
		// cached thread pool lets the slow reply keep streaming while other requests are answered.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/song.mp3", ex -> reply(ex, "audio/mpeg", new byte[SIZE], 0));
		server.createContext("/page.mp3", ex -> reply(ex, "text/html; charset=utf-8", "<html></html>".getBytes(), 0));
		// Pausing 50 ms after each of the 50 chunks stretches this download to about 2.5 seconds,
		// long enough to cancel it midway.
		server.createContext("/slow.mp3", ex -> reply(ex, "audio/mpeg", new byte[SIZE], 50));
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		uris[SONG] = base + "/song.mp3";
		uris[PAGE] = base + "/page.mp3";
		uris[SLOW] = base + "/slow.mp3";
		// The bundled track is a plain file name rather than a link, and gets type AUDIO_FILE
		// below while the others are WEB_AUDIO_FILE.
		uris[ASSET] = "track1.wav";
		// No context serves this path, so the server answers it with a not-found reply.
		uris[MISSING] = base + "/missing.mp3";
		// The saved playlist (fresh), as Playlist.PlaylistLoader reads it
		JSONArray items = new JSONArray();
		for (int i = 0; i < uris.length; i++) {
			items.put(new JSONObject().put("uri", uris[i]).put("title", "Track " + i).put("type", i == ASSET ? "AUDIO_FILE" : "WEB_AUDIO_FILE"));
		}
		// Stamping the current time keeps the saved file fresh, so the screen shows these five
		// rows instead of the bundled list.
		JSONObject playlist = new JSONObject().put("id", "Audio555505/playlist_0").put("className", Audio555505.class.getName())
				.put("timestamp", System.currentTimeMillis()).put("items", items);
		try (OutputStream out = app.openFileOutput("Audio555505_playlist.json", 0)) {
			out.write(playlist.toString().getBytes("UTF-8"));
		}
		host = new Host();
		// The screen's started intents are run on this same instance by Host, so its state can be
		// read directly in the tests.
		cache = host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Sends the body in chunks of 1000 bytes, pausing between them; stops when the client is gone. */
	private static void reply(com.sun.net.httpserver.HttpExchange ex, String type, byte[] body, long pauseMillis) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		// The full body length is declared before any chunk is written.
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			for (int at = 0; at < body.length; at += 1000) {
				out.write(body, at, Math.min(1000, body.length - at));
				out.flush();
				// For the fast replies the pause is 0 ms, so the loop does not wait.
				Thread.sleep(pauseMillis);
			}
		} catch (IOException | InterruptedException gone) {
			// the download was cancelled
		}
	}

	/**
	 * The recycler's first child holds the row views, so a row index here matches the playlist
	 * order.
	 */
	private static ContextMenuBuilder menu(Audio555505 a, int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(row).createContextMenu(menu);
		return menu;
	}

	/** The cache and playback entries (groups 11-19) of a row's context menu. */
	private static String entries(Audio555505 a, int row) {
		ContextMenuBuilder menu = menu(a, row);
		TreeSet<Integer> groups = new TreeSet<>();
		for (int i = 0; i < menu.size(); i++) {
			// Groups below 11 are skipped; the TreeSet sorts the ids and drops repeats, so a group
			// with several entries appears once, as in "[11, 12, 14, 18]".
			if (menu.getItem(i).getGroupId() >= 11) {
				groups.add(menu.getItem(i).getGroupId());
			}
		}
		return groups.toString();
	}

	/** Picks a row's context-menu entry of the group, as a long press and a tap do. */
	private static void select(Audio555505 a, int row, int group) {
		ContextMenuBuilder menu = menu(a, row);
		MenuItem entry = null;
		// If a group holds several entries, the last one found is picked.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				entry = menu.getItem(i);
			}
		}
		assertNotNull("no entry of group " + group, entry);
		a.onContextItemSelected(entry);
	}

	/** The files in the cache folder. */
	private String files() {
		String[] names = new File(cache.getCacheDirectory()).list();
		// File.list returns null when the folder does not exist, which is reported as empty.
		return names == null ? "[]" : Arrays.toString(names);
	}

	@Test
	public void downloadKeepsTheFileAcrossARestartAndDeleteRemovesIt() throws Exception {
		ActivityController<Audio555505> c = host.launch(null);
		Audio555505 a = c.get();
		// The web track offers groups 11 and 12 (download and play, download) that the bundled row
		// does not.
		assertEquals("[11, 12, 14, 18]", entries(a, SONG));
		assertEquals("[14, 18]", entries(a, ASSET));

		select(a, SONG, 12);
		host.settle();
		String name = cache.getItemName(uris[SONG]);
		assertEquals("[" + name + "]", files());
		assertEquals(SIZE, new File(cache.getCacheDirectory(), name).length());
		// Loading the map from its file shows that the record was written to disk, not just kept
		// in the service.
		CacheItem saved = AudioCacheMap.load(app, "audio_cache.dat").getItem(uris[SONG]);
		assertTrue(saved.cached);
		assertEquals(name, saved.filename);
		// Group 19, delete, appears once the file is cached.
		assertEquals("[11, 12, 14, 18, 19]", entries(a, SONG));
		// Asking again for the cached file downloads nothing and leaves the service out of the foreground.
		select(a, SONG, 12);
		host.settle();
		assertTrue(shadowOf(cache).isForegroundStopped());

		// The service instance outlives the destroyed screen, so the new screen's menu and the
		// saved map must both still show the file as cached.
		c.pause().stop().destroy();
		a = host.launch(null).get();
		assertTrue(cache.getCacheItem(uris[SONG]).cached);
		assertTrue(AudioCacheMap.load(app, "audio_cache.dat").getItem(uris[SONG]).cached);
		assertEquals("[11, 12, 14, 18, 19]", entries(a, SONG));

		select(a, SONG, 19);
		host.settle();
		assertEquals("[]", files());
		assertFalse(cache.getCacheItem(uris[SONG]).cached);
		assertEquals("[11, 12, 14, 18]", entries(a, SONG));
	}

	@Test
	public void downloadAndPlayPlaysTheLocalCopy() {
		Audio555505 a = host.launch(null).get();
		select(a, SONG, 11);
		host.settle();
		AudioService player = host.service(AudioService.class);
		// Not streaming shows the player took the downloaded copy rather than the link.
		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
		assertEquals(uris[SONG], player.getCurrentItem().uri);
		assertTrue(cache.getCacheItem(uris[SONG]).cached);
		// While playing, group 16 pauses; once paused, group 15 takes its place.
		assertEquals("[11, 12, 14, 16, 17, 18, 19]", entries(a, SONG));

		select(a, SONG, 16);
		host.settle();
		assertTrue(player.isPaused());
		assertEquals("[11, 12, 15, 16, 17, 18, 19]", entries(a, SONG));
	}

	@Test
	public void cancelDuringASlowDownloadLeavesNoFile() throws Exception {
		Audio555505 a = host.launch(null).get();
		select(a, SLOW, 12);
		// Started without waiting for the download, which runs until it ends or is cancelled
		host.runStartedServices();
		File part = new File(cache.getItemPath(uris[SLOW]) + ".part");
		// Polls at most 500 times with 10 ms sleeps, about 5 seconds, idling the main looper each
		// round, until the .part file exists and the status reads DOWNLOADING.
		for (int i = 0; i < 500 && (!part.exists() || cache.getCacheItem(uris[SLOW]).status != CacheItem.CacheStatus.DOWNLOADING); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(part.exists());
		// Group 13, cancel, is offered while the download runs.
		assertEquals("[11, 12, 13, 14, 18]", entries(a, SLOW));

		select(a, SLOW, 13);
		host.settle();
		assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(uris[SLOW]).status);
		assertFalse(cache.getCacheItem(uris[SLOW]).cached);
		// The partial file is removed along with the record's cached flag.
		assertEquals("[]", files());
		assertEquals("[11, 12, 14, 18]", entries(a, SLOW));
	}

	@Test
	public void anHtmlOrMissingReplyEndsInErrorWithNoFile() {
		Audio555505 a = host.launch(null).get();
		// PAGE answers with an HTML body behind an .mp3 name, MISSING answers not found; each must
		// end in ERROR without offering delete.
		for (int row : new int[] {PAGE, MISSING}) {
			select(a, row, 12);
			host.settle();
			assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(uris[row]).status);
			assertFalse(cache.getCacheItem(uris[row]).cached);
			assertEquals("[11, 12, 14, 18]", entries(a, row));
		}
		assertEquals("[]", files());
	}

	@Test
	public void loadCacheSwitchesToTheLoadedFile() throws Exception {
		// Capacity 10 and no removal listener; only the saved file matters here.
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setStatus(uris[SONG], CacheItem.CacheStatus.READY);
		other.save(app, "other.dat");
		// The load intent is sent straight to the service, not through the screen.
		app.startService(new Intent("com.example.mileycyrustopsongs.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
				.putExtra("com.example.mileycyrustopsongs.extra.FILENAME", "other.dat"));
		host.settle();
		assertEquals("other.dat", cache.currentFileName);
		assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(uris[SONG]).status);
	}

	@Test
	public void theMapDropsTheLeastRecentlyUsedRecordAndItsCachedFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// Capacity 2; the listener records each removal as "link path removed".
		AudioCacheMap map = new AudioCacheMap(2, (link, path, removed) -> deleted.add(link + " " + path + " " + removed));
		new File(map.getDirectory()).mkdirs();
		map.setFileName("a", map.createFileName("http://h/a.mp3"));
		map.setCached("a", true);
		File a = new File(map.getPath("a"));
		assertTrue(a.createNewFile());
		map.setStatus("b", CacheItem.CacheStatus.READY);
		// Reading a marks it most recently used, so adding c evicts b instead.
		map.getItem("a");
		map.setStatus("c", CacheItem.CacheStatus.QUEUED);
		// Runs any queued looper and task work before the checks.
		host.settle();
		assertFalse(map.contains("b"));
		assertTrue(map.contains("a"));
		// Evicting b, which had no cached file, reported nothing to the listener.
		assertEquals("[]", deleted.toString());

		// A third record now evicts a, the least recently used; its file is deleted and the
		// listener reports true.
		map.setStatus("d", CacheItem.CacheStatus.QUEUED);
		host.settle();
		assertFalse(map.contains("a"));
		assertTrue(map.contains("c") && map.contains("d"));
		assertFalse(a.exists());
		assertEquals("[a " + a.getPath() + " true]", deleted.toString());
	}
}
