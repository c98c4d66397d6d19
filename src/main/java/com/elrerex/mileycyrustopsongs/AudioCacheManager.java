package com.elrerex.mileycyrustopsongs;

/**
 * What holds the audio cache: the listener through which a cache map reports the status changes of its records.
 */
public interface AudioCacheManager {

	/** Told of every status set on a record, named by its source link. */
	interface CacheStatusListener {
		/**
		 * fromUri is the record's key as given to the map. status is never null.
		 */
		void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
	}
}
