/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.elrerex.mileycyrustopsongs;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {

	@Override 
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio555505 activity;

	TrackInfoFailureToast(Audio555505 activity) {
		this.activity = activity;
	}

}
