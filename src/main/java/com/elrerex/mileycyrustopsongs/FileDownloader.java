/*
 * Runs each request in turn on the IntentService worker thread and reports every stage as a local
 * broadcast named by the broadcast prefix plus a stage name, echoing the request's link, path and
 * cache file name. Bytes go to a ".part" file that replaces the target only after a complete read.
 * The cancelled-link set is shared between the main thread, which adds a link when CANCEL arrives,
 * and the worker, which checks it before each read and removes it when the CANCEL intent itself is
 * handled.
 */
package com.elrerex.mileycyrustopsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that downloads files one at a time on its worker thread (FROM_URI to TO_PATH, through TO_PATH + ".part"),
 * broadcasting DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR; its CANCEL action stops a queued or
 * running download of a link, leaving no partial file.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.example.mileycyrustopsongs.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.example.mileycyrustopsongs.FileDownloader.broadcast.";
	private static final String EXTRA = "com.example.mileycyrustopsongs.extra.";
	/**
	 * PROGRESS is throttled to one broadcast per 250 ms of uptime, plus one at the start and one
	 * at the end; a 2-second download sends about ten.
	 */
	private static final long PROGRESS_INTERVAL_MS = 250;

	// Links whose downloads are cancelled (set on the main thread, read by the worker)
	private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

	public FileDownloader() {
		// The name labels the worker thread that runs onHandleIntent.
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancelling is marked at once, so the worker sees it while downloading; the CANCEL request itself is queued
		// behind the downloads it cancels and clears the mark when its turn comes.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (fromUri != null) {
				cancelledUris.add(fromUri);
			}
		}
		// The super call still queues the CANCEL intent, so onHandleIntent receives it after every
		// download queued before it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// Clearing the mark here lets a later request for the same link download again.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (fromUri != null) {
				cancelledUris.remove(fromUri);
			}
			return;
		}
		download(intent);
	}

	private void download(Intent request) {
		final String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
		final String toPath = request.getStringExtra(EXTRA + "TO_PATH");
		if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
			sendError(request, getString(R.string.cache_download_error_request));
			return;
		}
		// A request still queued when its link was cancelled ends without connecting.
		if (cancelledUris.contains(fromUri)) {
			send(request, "CANCELLED");
			return;
		}
		final File target = new File(toPath);
		if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			// Not overwritten: the file is already there
			sendDownloaded(request);
			return;
		}
		send(request, "DOWNLOADING");

		final File partFile = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			// A connect longer than 15 s or a single read stalled over 30 s throws
			// SocketTimeoutException, an IOException caught below.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null && accept.length() > 0) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			// Any status outside 2xx, such as 404 or 304, ends as ERROR with the code in the
			// message.
			if (code < 200 || code > 299) {
				sendError(request, getString(R.string.cache_download_error_http, code, fromUri));
				return;
			}
			final String mimeType = getMimeType(connection.getContentType());
			final ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// With no Content-Type header the type is empty and the check is skipped; matching
			// ignores case.
			if (mimeType.length() > 0 && unacceptable != null) {
				for (String type : unacceptable) {
					if (mimeType.equalsIgnoreCase(type)) {
						sendError(request, getString(R.string.cache_download_error_type, mimeType, fromUri));
						return;
					}
				}
			}
			long totalBytes = -1;
			try {
				// A missing header gives null, which parseLong rejects, so -1 stays as the unknown
				// size.
				totalBytes = Long.parseLong(connection.getHeaderField("Content-Length"));
			} catch (NumberFormatException ignored) {
			}

			final File folder = partFile.getParentFile();
			if (folder != null) {
				// The mkdirs result is ignored; a folder that could not be made surfaces as an
				// IOException from FileOutputStream.
				folder.mkdirs();
			}
			boolean cancelled = false;
			long progressBytes = 0;
			// Both streams are closed by the end of this block, before the part file is renamed or
			// deleted.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
				final byte[] buffer = new byte[16 * 1024];
				long lastProgressTime = SystemClock.uptimeMillis();
				sendProgress(request, 0, totalBytes);
				int count;
				while (true) {
					// Checking before each read means a cancel takes effect within one 16 KiB read
					// or one read timeout.
					if (cancelledUris.contains(fromUri)) {
						cancelled = true;
						break;
					}
					count = in.read(buffer);
					if (count < 0) {
						break;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					final long now = SystemClock.uptimeMillis();
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
						lastProgressTime = now;
						sendProgress(request, progressBytes, totalBytes);
					}
				}
			}
			if (cancelled) {
				partFile.delete();
				send(request, "CANCELLED");
				return;
			}
			// With an unknown size the total is reported as the bytes received, so 5000 bytes of
			// -1 ends as 5000 of 5000.
			sendProgress(request, progressBytes, totalBytes >= 0 ? totalBytes : progressBytes);
			// An existing target is removed first; if that delete fails, renameTo is never tried
			// and the part file is discarded.
			if ((target.exists() && !target.delete()) || !partFile.renameTo(target)) {
				partFile.delete();
				sendError(request, getString(R.string.cache_download_error_write, toPath));
				return;
			}
			sendDownloaded(request);
		} catch (IOException | RuntimeException e) {
			partFile.delete();
			// A null message falls back to the exception's simple name, such as
			// "SocketTimeoutException".
			final String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
			sendError(request, getString(R.string.cache_download_error_failed, fromUri, reason));
		} finally {
			// The finally block disconnects on every path, including the early returns above.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	// The type of a Content-Type header, without its parameters
	private static String getMimeType(String contentType) {
		if (contentType == null) {
			return "";
		}
		final int semicolon = contentType.indexOf(';');
		// For example "Audio/MPEG; charset=UTF-8" becomes "audio/mpeg".
		return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.ROOT);
	}

	private Intent createBroadcast(Intent request, String name) {
		final Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Missing request extras are echoed as null.
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private void send(Intent request, String name) {
		broadcast(createBroadcast(request, name));
	}

	private void sendProgress(Intent request, long progressBytes, long totalBytes) {
		final Intent intent = createBroadcast(request, "PROGRESS");
		intent.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
		intent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
		broadcast(intent);
	}

	private void sendDownloaded(Intent request) {
		final Intent intent = createBroadcast(request, "DOWNLOADED");
		// The autoplay extras are passed on only with DOWNLOADED, including when the file already
		// existed.
		intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		final Parcelable autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
		if (autoplayIntent != null) {
			intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
		}
		broadcast(intent);
	}

	private void sendError(Intent request, String message) {
		final Intent intent = createBroadcast(request, "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Only receivers registered with LocalBroadcastManager in this process get these
		// broadcasts.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
