package com.elrerex.mileycyrustopsongs;

import android.os.AsyncTask;

/**
 * Base of the track info producers: a lookup that runs off the main thread and hands its result to
 * its callback on the main thread. A cancelled task hands on nothing (AsyncTask then calls
 * onCancelled instead of onPostExecute).
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Receives the status of a stream's server. */
	interface Listener {
		/**
		 * Runs on the main thread, where the task hands on its result.
		 */
		void onTrackInfo(TrackResult result);
	}

}
