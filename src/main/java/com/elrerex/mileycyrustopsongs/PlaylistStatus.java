package com.elrerex.mileycyrustopsongs;

/**
 * The state of the playlist manager's last job (load, expand or save), kept in preferences.
 */
public enum PlaylistStatus {
	/**
	 * Each job has an in-progress state followed by its outcomes.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
