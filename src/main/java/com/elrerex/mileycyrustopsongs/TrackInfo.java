package com.elrerex.mileycyrustopsongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A file's tags: artist, album and year ("" for a missing tag).
 */
final class TrackInfo {

	/**
	 * Never null once read: a missing tag is "".
	 */
	public String artist, album, year;

	/**
	 * Reads the tags of the retriever's data source and releases the retriever; null when none of
	 * the tags has text or they can't be read.
	 */
	static TrackInfo readAndRelease(MediaMetadataRetriever retriever) {
		try {
			TrackInfo info = new TrackInfo();
			info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			// Tags are trimmed, so a tag that is only whitespace counts as missing.
			return info.artist.isEmpty() && info.album.isEmpty() && info.year.isEmpty() ? null : info;
		} catch (RuntimeException e) {
			// A retriever without a usable data source throws here, which counts as unreadable.
			return null;
		} finally {
			// The retriever is released on every path, the null result included.
			release(retriever);
		}
	}

	/** Releases a retriever, ignoring its failure to do so. */
	static void release(MediaMetadataRetriever retriever) {
		try {
			// Newer APIs declare that release can throw IOException, so both kinds are caught.
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// nothing is left to free
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value == null ? "" : value.trim();
	}

}
