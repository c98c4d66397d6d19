package com.elrerex.mileycyrustopsongs;

/**
 * Receives the tags a file producer read: a TrackInfo, or null when none could be read.
 */
interface InfoCallback {
	/**
	 * info may be null.
	 */
	void onTrackInfo(TrackInfo info);
}
