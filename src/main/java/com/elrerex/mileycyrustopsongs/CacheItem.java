package com.elrerex.mileycyrustopsongs;

/**
 * One record of the audio cache: whether the source link's file is cached, its file name in the cache folder,
 * its status and its download progress.
 */
public class CacheItem {

	public boolean cached;
	/**
	 * Empty rather than null, so a fresh record always has a usable file name.
	 */
	public String filename = "";
	public CacheStatus status = CacheStatus.NONE;
	public int progress;

	/** The states a record of the cache goes through (downloads and playback). */
	public enum CacheStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	CacheItem() {
	}

	/**
	 * Copies every field, so the copy can change status or progress without touching the record it
	 * came from.
	 */
	CacheItem(CacheItem other) {
		cached = other.cached;
		filename = other.filename;
		status = other.status;
		progress = other.progress;
	}

	/** A record of nothing: not cached, no file, status NONE. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
