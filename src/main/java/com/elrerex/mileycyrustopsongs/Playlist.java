package com.elrerex.mileycyrustopsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Random;

/**
 * A list of tracks with its identity, its play modes, its current track and its play order; it is
 * built in memory, expanded from resource arrays or read from a saved JSON file.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum SourceType { AUTOMATIC, FILE }

	/** How a move to the next track was caused: by the user, or by the end of the current track. */
	public enum AdvanceType { MANUAL, END_OF_TRACK }

	/**
	 * Shared by all playlists and guarded by the Playlist.class lock, both in ensureInitialized
	 * and around the shuffle.
	 */
	private static Random random;

	public String id;
	public String name;
	public String type;
	public String attributes;
	public String version;
	public String extras;
	public String className;
	public String folder;
	public SourceType sourceType = SourceType.AUTOMATIC;
	public long timestamp;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * -1 means no current track. setCurrentIndex keeps it -1 or valid; readers check it with
	 * isValidIndex.
	 */
	public int currentIndex = -1;
	public ArrayList<AudioItem> items = new ArrayList<>();
	/**
	 * Used only when it is a permutation of 0..size()-1; playOrder makes a new one otherwise.
	 */
	public ArrayList<Integer> shuffleOrder = new ArrayList<>();
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private Playlist() {
	}

	/** The playlist that the loader read, with the loader's timestamp (the time it was saved). */
	public Playlist(PlaylistLoader loader, Context context) {
		Playlist source = loader.playlist;
		if (source == null) {
			throw new IllegalStateException("The loader has read no playlist");
		}
		id = source.id;
		name = source.name;
		type = source.type;
		attributes = source.attributes;
		version = source.version;
		extras = source.extras;
		className = source.className;
		folder = source.folder;
		sourceType = source.sourceType;
		shuffleMode = source.shuffleMode;
		repeatMode = source.repeatMode;
		currentIndex = source.currentIndex;
		// New lists, so changes to either list's order leave the other alone; the AudioItem
		// objects are shared.
		items = new ArrayList<>(source.items);
		shuffleOrder = new ArrayList<>(source.shuffleOrder);
		playerState = source.playerState;
		// The loader's timestamp (the save time), not source.timestamp, which fromJson leaves at
		// 0.
		timestamp = loader.timestamp;
	}

	/** Prepares the random source used for shuffling. */
	public static synchronized void ensureInitialized() {
		if (random == null) {
			random = new Random();
		}
	}

	/** Whether the screen's list is kept in a saved playlist file (bool resource playlist_expandable). */
	public static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	public int size() {
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/** The item at index, or null when the index is invalid. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean isCurrentIndex(int index) {
		// An index of -1 is never current, even when currentIndex is -1.
		return currentIndex != -1 && index == currentIndex;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Makes index the current track; an invalid index leaves no current track (-1). */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Whether other is the same list: same id and class name. */
	public boolean isSame(Playlist other) {
		// Two null ids (or class names) count as equal.
		return other != null && Objects.equals(id, other.id) && Objects.equals(className, other.className);
	}

	/** Makes a fresh random play order over all items. */
	public void shuffle() {
		ensureInitialized();
		int n = size();
		ArrayList<Integer> order = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			order.add(i);
		}
		synchronized (Playlist.class) {
			Collections.shuffle(order, random);
		}
		// Assigned only once fully shuffled, so shuffleOrder is never seen half built.
		shuffleOrder = order;
	}

	/**
	 * Moves to the next track in play order and returns the new current index. MANUAL wraps around;
	 * at the end of a track ONE_TRACK stays, ALL_TRACKS wraps and OFF gives -1 after the last. With
	 * no current track the first in play order is chosen.
	 */
	public int next(AdvanceType advanceType) {
		int n = size();
		if (n == 0) {
			currentIndex = -1;
			return currentIndex;
		}
		ArrayList<Integer> order = playOrder();
		// Example with order [2, 0, 1]: current 0 is position 1, so next is 1. From 1 (last),
		// MANUAL and ALL_TRACKS go to 2, and END_OF_TRACK with OFF gives -1.
		int position = isValidIndex(currentIndex) ? order.indexOf(currentIndex) : -1;
		if (position == -1) {
			currentIndex = order.get(0);
		} else if (advanceType == AdvanceType.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK) {
			// stays on the same track
		} else if (position < n - 1) {
			currentIndex = order.get(position + 1);
		} else if (advanceType == AdvanceType.END_OF_TRACK && repeatMode == RepeatMode.OFF) {
			currentIndex = -1;
		} else {
			currentIndex = order.get(0);
		}
		return currentIndex;
	}

	/**
	 * Moves to the previous track in play order, wrapping around, and returns the new current index.
	 * With no current track the last in play order is chosen.
	 */
	public int previous() {
		int n = size();
		if (n == 0) {
			currentIndex = -1;
			return currentIndex;
		}
		ArrayList<Integer> order = playOrder();
		int position = isValidIndex(currentIndex) ? order.indexOf(currentIndex) : -1;
		// No current track (-1) or the first position both go to the last position; with order [2,
		// 0, 1] and current 2 this gives 1.
		currentIndex = order.get(position > 0 ? position - 1 : n - 1);
		return currentIndex;
	}

	/** The item indices in play order: the shuffle order when shuffling (made anew if it does not fit), else 0..n-1. */
	private ArrayList<Integer> playOrder() {
		int n = size();
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// Items may have changed since the last shuffle, so a stale order is replaced rather
			// than used.
			if (!isPermutation(shuffleOrder, n)) {
				shuffle();
			}
			// The field itself; next and previous only read it.
			return shuffleOrder;
		}
		ArrayList<Integer> order = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			order.add(i);
		}
		return order;
	}

	private static boolean isPermutation(ArrayList<Integer> order, int n) {
		if (order == null || order.size() != n) {
			return false;
		}
		// seen catches duplicates: [0, 0, 2] with n = 3 fails even though the size matches.
		boolean[] seen = new boolean[n];
		for (Integer i : order) {
			if (i == null || i < 0 || i >= n || seen[i]) {
				return false;
			}
			seen[i] = true;
		}
		return true;
	}

	/** Builds a playlist from its public fields. */
	public static class Builder {

		public enum State { BUILDING, BUILT, CANCELLED }

		public String id;
		public String name;
		public State state = State.BUILDING;
		public ArrayList<AudioItem> items;
		/**
		 * Taken when the builder is made, not at build.
		 */
		public long timestamp = System.currentTimeMillis();
		public SourceType sourceType = SourceType.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** Defaults to the class name of the context the builder was made with. */
		public String className;
		public String folder;

		public Builder(Context context) {
			// With a null context className is null.
			className = context != null ? context.getClass().getName() : null;
		}

		/** The playlist of these fields (no items when none were given), with a play order when shuffling. */
		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			// Copied, so later changes to the builder's list leave the playlist alone.
			playlist.items = items != null ? new ArrayList<>(items) : new ArrayList<>();
			playlist.timestamp = timestamp;
			playlist.sourceType = sourceType;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.className = className;
			playlist.folder = folder;
			// Only when shuffling; a sequential playlist keeps an empty shuffleOrder.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			// A cancelled builder stays CANCELLED but still returns the playlist.
			if (state != State.CANCELLED) {
				state = State.BUILT;
			}
			return playlist;
		}
	}

	/**
	 * Reads a playlist from, or writes one to, a JSON file in the app's files directory. Its timestamp
	 * is the time the file was saved.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

		/**
		 * Volatile so a cancel set on another thread is seen by a running load or save.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		public volatile long timestamp;
		private volatile Playlist playlist;

		/** A loader that reads a playlist with load. */
		public PlaylistLoader() {
		}

		/** A loader that writes the given playlist with save. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/**
		 * Reads the saved playlist. Does nothing when cancelled.
		 *
		 * @throws FileNotFoundException when there is no such file
		 * @throws IOException when the file cannot be read or is not a playlist (state FAILED)
		 */
		public void load(Context context, String filename) throws FileNotFoundException, IOException {
			// Cancelled before starting: nothing is read and the state stays CANCELLED.
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			Playlist loaded;
			long savedAt;
			try {
				String text;
				try (InputStream in = context.openFileInput(filename)) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						// Checked per 8 KiB chunk. Returning closes the stream and leaves the
						// playlist and timestamp unchanged.
						if (isCancelled()) {
							return;
						}
						bytes.write(buffer, 0, count);
					}
					text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
				}
				JSONObject json = new JSONObject(text);
				// A file without a timestamp gives 0.
				savedAt = json.optLong("timestamp", 0L);
				loaded = fromJson(json);
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unreadable playlist file " + filename, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			// A cancel during parsing discards the result.
			if (isCancelled()) {
				return;
			}
			// Set before state, which is volatile, so a thread that sees DONE also sees this
			// playlist and timestamp.
			playlist = loaded;
			timestamp = savedAt;
			state = LoaderState.DONE;
		}

		/** Writes every field of the playlist this loader was made with; the saved timestamp is now. */
		public void save(Context context, String filename) throws IOException {
			// A loader made without a playlist, and not loaded since, has nothing to save.
			if (playlist == null) {
				state = LoaderState.FAILED;
				throw new IOException("No playlist to save");
			}
			state = LoaderState.RUNNING;
			long now = System.currentTimeMillis();
			byte[] data;
			try {
				JSONObject json = toJson(playlist);
				json.put("timestamp", now);
				data = json.toString(1).getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Cannot write playlist " + filename, e);
			}
			// Written beside the file first, so a failed write never leaves half a playlist.
			String tempName = filename + ".tmp";
			try {
				try (OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE)) {
					out.write(data);
				}
				File target = context.getFileStreamPath(filename);
				// On failure the earlier saved file stays as it was.
				if (!context.getFileStreamPath(tempName).renameTo(target)) {
					throw new IOException("Cannot rename " + tempName + " to " + filename);
				}
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			// Updated even when cancelled, since the file has been written.
			timestamp = now;
			// A cancel does not undo the write; the state just stays CANCELLED.
			if (!isCancelled()) {
				state = LoaderState.DONE;
			}
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject();
			// JSONObject.put with a null value stores no key, so null fields are absent from the
			// file and string() reads them back as null.
			json.put("id", p.id);
			json.put("name", p.name);
			json.put("type", p.type);
			json.put("attributes", p.attributes);
			json.put("version", p.version);
			json.put("extras", p.extras);
			json.put("className", p.className);
			json.put("folder", p.folder);
			json.put("sourceType", p.sourceType != null ? p.sourceType.name() : null);
			json.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
			json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
			// Written as it stands; fromJson passes it through setCurrentIndex, so an index
			// outside the items becomes -1.
			json.put("currentIndex", p.currentIndex);
			json.put("playerState", p.playerState != null ? p.playerState.name() : null);
			JSONArray items = new JSONArray();
			if (p.items != null) {
				for (AudioItem item : p.items) {
					JSONObject jsonItem = new JSONObject();
					jsonItem.put("uri", item.uri);
					jsonItem.put("title", item.title);
					jsonItem.put("description", item.description);
					jsonItem.put("artist", item.artist);
					jsonItem.put("album", item.album);
					jsonItem.put("year", item.year);
					jsonItem.put("type", item.type != null ? item.type.name() : null);
					items.put(jsonItem);
				}
			}
			json.put("items", items);
			// Saved in sequential mode too, so switching back to shuffle can reuse it.
			JSONArray order = new JSONArray();
			if (p.shuffleOrder != null) {
				for (Integer i : p.shuffleOrder) {
					order.put(i);
				}
			}
			json.put("shuffleOrder", order);
			return json;
		}

		/** Missing fields get their defaults; a wrong enum name throws IllegalArgumentException. */
		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = string(json, "id");
			p.name = string(json, "name");
			p.type = string(json, "type");
			p.attributes = string(json, "attributes");
			p.version = string(json, "version");
			p.extras = string(json, "extras");
			p.className = string(json, "className");
			p.folder = string(json, "folder");
			String value = string(json, "sourceType");
			p.sourceType = value != null ? SourceType.valueOf(value) : SourceType.AUTOMATIC;
			value = string(json, "shuffleMode");
			p.shuffleMode = value != null ? ShuffleMode.valueOf(value) : ShuffleMode.SEQUENTIAL;
			value = string(json, "repeatMode");
			p.repeatMode = value != null ? RepeatMode.valueOf(value) : RepeatMode.OFF;
			value = string(json, "playerState");
			p.playerState = value != null ? AudioService.PlaybackState.valueOf(value) : AudioService.PlaybackState.Stopped;
			JSONArray items = json.optJSONArray("items");
			if (items != null) {
				for (int i = 0; i < items.length(); i++) {
					JSONObject jsonItem = items.getJSONObject(i);
					AudioItem.Builder builder = new AudioItem.Builder();
					builder.uri = string(jsonItem, "uri");
					builder.title = string(jsonItem, "title");
					builder.description = string(jsonItem, "description");
					builder.artist = string(jsonItem, "artist");
					builder.album = string(jsonItem, "album");
					builder.year = string(jsonItem, "year");
					value = string(jsonItem, "type");
					builder.type = value != null ? AudioItem.Type.valueOf(value) : null;
					p.items.add(builder.build());
				}
			}
			JSONArray order = json.optJSONArray("shuffleOrder");
			if (order != null) {
				ArrayList<Integer> shuffleOrder = new ArrayList<>(order.length());
				for (int i = 0; i < order.length(); i++) {
					// A non-numeric entry throws JSONException and fails the whole load.
					shuffleOrder.add(order.getInt(i));
				}
				// An order that does not fit the items is dropped; a new one is made when needed.
				if (isPermutation(shuffleOrder, p.items.size())) {
					p.shuffleOrder = shuffleOrder;
				}
			}
			// After the items are read, so the index is checked against them.
			p.setCurrentIndex(json.optInt("currentIndex", -1));
			return p;
		}

		private static String string(JSONObject json, String key) throws JSONException {
			// A missing key and a JSON null both give null.
			return json.has(key) && !json.isNull(key) ? json.getString(key) : null;
		}
	}

	/**
	 * Builds a playlist's items from the four parallel resource arrays (files, titles, descriptions,
	 * types), stopping when cancelled.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		public String type;
		public String attributes;
		public String version;
		public String extras;
		public volatile ExpanderState state = ExpanderState.PENDING;
		private final String id;
		private final String name;
		private final ArrayList<AudioItem> items = new ArrayList<>();

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds one item per entry of the arrays; arrays of different lengths add nothing. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (isCancelled()) {
				return this;
			}
			state = ExpanderState.RUNNING;
			// A null array or a length mismatch adds nothing without any error, but the state
			// still becomes RUNNING.
			if (files != null && titles != null && descriptions != null && types != null
					&& files.length == titles.length && files.length == descriptions.length
					&& files.length == types.length) {
				for (int i = 0; i < files.length; i++) {
					if (isCancelled()) {
						// Items added before the cancel are kept.
						break;
					}
					AudioItem.Builder builder = new AudioItem.Builder();
					builder.uri = files[i];
					builder.title = titles[i];
					builder.description = descriptions[i];
					// types[i] must be an exact AudioItem.Type name; otherwise
					// IllegalArgumentException propagates and earlier items stay.
					builder.type = AudioItem.Type.valueOf(types[i]);
					items.add(builder.build());
				}
			}
			return this;
		}

		/** The expanded playlist, timestamped now; null when cancelled. */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.type = type;
			playlist.attributes = attributes;
			playlist.version = version;
			playlist.extras = extras;
			// className and folder are left null here.
			playlist.sourceType = SourceType.AUTOMATIC;
			playlist.timestamp = System.currentTimeMillis();
			playlist.items = new ArrayList<>(items);
			// DONE even when addTracks was never called.
			state = ExpanderState.DONE;
			return playlist;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}
}
