package com.elrerex.mileycyrustopsongs;

/**
 * Passes a loaded track result on to the activity for display.
 */
final class Audio555505$16 implements TrackLoader.Loaded {

	@Override 
	public final void onLoaded(TrackResult result) {
		Audio555505.showTrackInfo(activity, item, result);
	}

	@Override 
	public final void onStatus(String html, int i) {
		// keep the page returned for these status codes
		if (i == -3 || i == -1) {
			activity.lastBadHtml = html;
		}
	}

	private final Audio555505 activity;
	private final AudioItem item;

	Audio555505$16(Audio555505 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

}
