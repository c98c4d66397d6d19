package com.elrerex.mileycyrustopsongs;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio cache's records by source link, at most {@code capacity} of them: the least recently used one is
 * dropped first and its cached file deleted. Thread-safe; saved to and loaded from the app's files.
 */
public class AudioCacheMap {

	/** Told when dropping a record deleted its cached file (deleted) or failed to (not deleted). */
	public interface CacheMapListener {
		void onFileDeleted(String fromUri, String filePath, boolean deleted);
	}

	/** A map that keeps nothing. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Relative to the external storage root (see getDirectory).
	 */
	private static final String DIRECTORY = "Android/data/com.elrerex.mileycyrustopsongs/files/audio_cache";
	/**
	 * Written first in each file, and load rejects any other value. A change to the record layout
	 * needs a new version.
	 */
	private static final int FORMAT_VERSION = 1;
	// Saves and loads of any map's file go one at a time
	private static final Object FILE_LOCK = new Object();
	/**
	 * Keeps file names apart even for one link within the same millisecond.
	 */
	private static final AtomicInteger SEQUENCE = new AtomicInteger();

	/**
	 * Read under the map's lock but called outside it.
	 */
	public AudioCacheManager.CacheStatusListener statusListener;
	public CacheMapListener deleteListener;

	private final int capacity;
	// In access order: the first record is the least recently used
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int capacity, CacheMapListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	public synchronized boolean contains(String link) {
		// containsKey leaves the access order alone. The get calls in the other lookups make the
		// record the most recently used.
		return link != null && items.containsKey(link);
	}

	/** A copy of the link's record, or an empty one when there is none. */
	public synchronized CacheItem getItem(String link) {
		final CacheItem item = link != null ? items.get(link) : null;
		// A copy, so callers can't change the record outside the lock.
		return item != null ? new CacheItem(item) : CacheItem.empty();
	}

	public synchronized CacheItem.CacheStatus getStatus(String link) {
		final CacheItem item = link != null ? items.get(link) : null;
		return item != null ? item.status : CacheItem.CacheStatus.NONE;
	}

	public void setStatus(String link, CacheItem.CacheStatus status) {
		// A progress of -1 leaves the stored progress as it is.
		setProgressAndStatus(link, -1, status);
	}

	public synchronized void setCached(String link, boolean cached) {
		// Setters create a missing record, which may drop the least recently used one.
		final CacheItem item = obtain(link);
		if (item != null) {
			item.cached = cached;
		}
	}

	public synchronized void setProgress(String link, int progress) {
		final CacheItem item = obtain(link);
		if (item != null) {
			item.progress = progress;
		}
	}

	/** Sets the progress (unless negative) and the status, and tells the status listener. */
	public void setProgressAndStatus(String link, int progress, CacheItem.CacheStatus status) {
		final AudioCacheManager.CacheStatusListener listener;
		// A null status changes nothing and tells nobody.
		if (status == null) {
			return;
		}
		synchronized (this) {
			final CacheItem item = obtain(link);
			if (item == null) {
				return;
			}
			if (progress >= 0) {
				item.progress = progress;
			}
			item.status = status;
			listener = statusListener;
		}
		// Outside the lock: the listener may call back into the map
		if (listener != null) {
			listener.onStatusChanged(link, status);
		}
	}

	/** Whether the link's file is recorded as cached under a file name (not while queued, downloading or deleted). */
	public synchronized boolean hasFile(String link) {
		final CacheItem item = link != null ? items.get(link) : null;
		return item != null && item.cached && item.filename != null && item.filename.length() > 0;
	}

	/** The full path of the link's cached file, or "" when it has no file name. */
	public String getPath(String link) {
		final String name = getName(link);
		// Example: name ab_cd_1.mp3 gives the cache folder path followed by /ab_cd_1.mp3.
		return name.length() > 0 ? getDirectory() + "/" + name : "";
	}

	/** The file name of the link's cached file, or "". */
	public synchronized String getName(String link) {
		final CacheItem item = link != null ? items.get(link) : null;
		return item != null && item.filename != null ? item.filename : "";
	}

	public synchronized void setFileName(String link, String fileName) {
		final CacheItem item = obtain(link);
		if (item != null) {
			item.filename = fileName != null ? fileName : "";
		}
	}

	/** A new unique file name for the link's file, keeping the link's extension. */
	public String createFileName(String link) {
		String path = link != null ? link : "";
		// Query and fragment are cut first, so their dots and slashes can't give an extension.
		path = path.replaceFirst("[?#].*$", "");
		// Only the path part of the link can give an extension
		final int scheme = path.indexOf("://");
		if (scheme >= 0) {
			final int slash = path.indexOf('/', scheme + 3);
			// A link with no path after the host has no extension.
			path = slash >= 0 ? path.substring(slash) : "";
		}
		final String last = path.substring(path.lastIndexOf('/') + 1);
		final int dot = last.lastIndexOf('.');
		String extension = "";
		if (dot >= 0 && last.length() - dot <= 6 && last.substring(dot + 1).matches("[A-Za-z0-9]+")) {
			extension = last.substring(dot).toLowerCase(Locale.ROOT);
		}
		// Link hash, time in base 36 and a sequence number, so a link stored twice gets two
		// distinct names.
		return Integer.toHexString(link != null ? link.hashCode() : 0)
				+ "_" + Long.toString(System.currentTimeMillis(), 36)
				+ "_" + SEQUENCE.incrementAndGet()
				+ extension;
	}

	/** The app's audio cache folder on the external storage. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
	}

	/** Adds the other map's records that this one lacks, as older than its own. */
	public void merge(AudioCacheMap other) {
		// Merging with null or with itself changes nothing.
		if (other == null || other == this) {
			return;
		}
		// Taken before locking this map, so the two maps' locks are never held together, even when
		// two maps merge each other.
		final List<Map.Entry<String, CacheItem>> records = other.snapshot();
		synchronized (this) {
			final LinkedHashMap<String, CacheItem> merged = new LinkedHashMap<>();
			for (Map.Entry<String, CacheItem> record : records) {
				// containsKey does not move this map's records in the access order.
				if (!items.containsKey(record.getKey())) {
					merged.put(record.getKey(), record.getValue());
				}
			}
			if (merged.isEmpty()) {
				return;
			}
			// The other map's new records go first, so they count as least recently used and are
			// trimmed first. This map's own records keep their order.
			merged.putAll(items);
			items.clear();
			items.putAll(merged);
			trim();
		}
	}

	/** Writes the records to the app's file fileName (through a temporary file). */
	void save(Context context, String fileName) throws IOException {
		// Copied first, so the map's lock isn't held while the file is written.
		final List<Map.Entry<String, CacheItem>> records = snapshot();
		synchronized (FILE_LOCK) {
			// Written to a temporary file and then renamed, so a failed write leaves the previous
			// file whole.
			final String tempName = fileName + ".tmp";
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					context.openFileOutput(tempName, Context.MODE_PRIVATE)))) {
				out.writeInt(FORMAT_VERSION);
				out.writeInt(records.size());
				for (Map.Entry<String, CacheItem> record : records) {
					final CacheItem item = record.getValue();
					out.writeUTF(record.getKey());
					out.writeBoolean(item.cached);
					out.writeUTF(item.filename != null ? item.filename : "");
					out.writeUTF(item.status.name());
					out.writeInt(item.progress);
				}
			}
			final File temp = context.getFileStreamPath(tempName);
			// On failure the temporary file is removed and the old file is kept.
			if (!temp.renameTo(context.getFileStreamPath(fileName))) {
				temp.delete();
				throw new IOException("Unable to write " + fileName);
			}
		}
	}

	/**
	 * Reads the records from the app's file fileName into a new map without listeners.
	 * @throws java.io.FileNotFoundException when there is no such file
	 */
	static AudioCacheMap load(Context context, String fileName) throws IOException {
		// Uses the default capacity, not the saved map's. Records beyond it are trimmed after
		// reading.
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		synchronized (FILE_LOCK) {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
				// Any other version fails the load with IOException, as does a truncated file
				// (EOFException).
				if (in.readInt() != FORMAT_VERSION) {
					throw new IOException("Unknown format of " + fileName);
				}
				final int count = in.readInt();
				for (int i = 0; i < count; ++i) {
					final String link = in.readUTF();
					final CacheItem item = new CacheItem();
					item.cached = in.readBoolean();
					item.filename = in.readUTF();
					try {
						item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
					} catch (IllegalArgumentException e) {
						throw new IOException("Unknown status in " + fileName, e);
					}
					item.progress = in.readInt();
					// Records were saved least recently used first, so putting them in file order
					// restores the access order.
					map.items.put(link, item);
				}
			}
		}
		// trim runs under the map's lock like every other caller. It may delete the files of
		// records beyond capacity.
		synchronized (map) {
			map.trim();
		}
		return map;
	}

	// Copies of the records, least recently used first
	private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
		final List<Map.Entry<String, CacheItem>> records = new ArrayList<>(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			records.add(new AbstractMap.SimpleEntry<>(entry.getKey(), new CacheItem(entry.getValue())));
		}
		return records;
	}

	// The link's record, created when missing (then the least recently used ones beyond capacity are dropped)
	private CacheItem obtain(String link) {
		// No record is made for a null link or in a map that keeps nothing.
		if (link == null || capacity <= 0) {
			return null;
		}
		CacheItem item = items.get(link);
		if (item == null) {
			item = new CacheItem();
			// The new record is the most recently used, and capacity is at least 1 here, so
			// trimming never drops it.
			items.put(link, item);
			trim();
		}
		return item;
	}

	// Drops the least recently used records beyond capacity, deleting their cached files off the calling thread
	private void trim() {
		final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		// Iteration follows the access order, so the least recently used records go first.
		while (items.size() > capacity && iterator.hasNext()) {
			final Map.Entry<String, CacheItem> entry = iterator.next();
			iterator.remove();
			final CacheItem item = entry.getValue();
			// Only records marked cached under a file name have a file to delete.
			if (item.cached && item.filename != null && item.filename.length() > 0) {
				final String link = entry.getKey();
				final String path = getDirectory() + "/" + item.filename;
				new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
					@Override
					public void onDeleted(boolean success) {
						// The listener is read when the deletion reports back, so one set after
						// the record was dropped is still told.
						final CacheMapListener listener = deleteListener;
						if (listener != null) {
							listener.onFileDeleted(link, path, success);
						}
					}
				}).execute(path);
			}
		}
	}
}
