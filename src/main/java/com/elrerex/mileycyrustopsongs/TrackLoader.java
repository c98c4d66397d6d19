package com.elrerex.mileycyrustopsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status page 7.html from a stream's server (at the stream's base link,
 * scheme://host:port/7.html) and parses it into a TrackResult.
 */
final class TrackLoader {

	/** Receives a lookup's outcome: for a failed one onStatus(streamLink, code) comes first. */
	interface Loaded {
		void onLoaded(TrackResult result);
		void onStatus(String link, int status);
	}

	/** The server could not be reached. */
	static final int STATUS_UNREACHABLE = -1;
	/** The server's reply is not a status page. */
	static final int STATUS_NOT_A_STATUS_PAGE = -3;

	private static final int TIMEOUT_MS = 5000;
	private static final int MAX_PAGE_BYTES = 16 * 1024;

	private final String link;
	private TrackResult result;
	private int status;

	TrackLoader(String streamLink) {
		link = streamLink;
	}

	/** Fetches and parses the page; blocks, so it runs on a worker thread. */
	void load() {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(link);
			String protocol = stream.getProtocol();
			// Any other scheme has no status page and counts as unreachable.
			if (!"http".equals(protocol) && !"https".equals(protocol)) {
				status = STATUS_UNREACHABLE;
				return;
			}
			connection = (HttpURLConnection) new URL(protocol, stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// The server answers a browser with the page, a player with the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any reply other than 200 means there is no status page.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				status = STATUS_NOT_A_STATUS_PAGE;
				return;
			}
			result = TrackResult.parse(read(connection.getInputStream()));
			// A page that can't be parsed counts the same as no page.
			if (result == null) {
				status = STATUS_NOT_A_STATUS_PAGE;
			}
		} catch (IOException e) {
			status = STATUS_UNREACHABLE;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Hands the outcome on; called on the main thread after load(). */
	void deliver(Loaded loaded) {
		// The listener always gets exactly one onLoaded. After a failure onStatus comes first, so
		// the error is known before the empty result arrives.
		if (result != null) {
			loaded.onLoaded(result);
		} else {
			loaded.onStatus(link, status);
			loaded.onLoaded(TrackResult.empty());
		}
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// The size is checked before each read, so reading stops once 16384 bytes or more are
			// held. The last read can add up to 4095 bytes past that.
			while (page.size() < MAX_PAGE_BYTES && (count = input.read(buffer)) != -1) {
				page.write(buffer, 0, count);
			}
			return page.toString(StandardCharsets.UTF_8.name());
		}
	}

}
