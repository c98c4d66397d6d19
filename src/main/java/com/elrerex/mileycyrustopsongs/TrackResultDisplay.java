package com.elrerex.mileycyrustopsongs;

/**
 * Passes a loaded track result on to the activity for display.
 */
final class TrackResultDisplay implements TrackLoader.Loaded {

	@Override 
	public final void onLoaded(TrackResult result) {
		// The item is the one this display was built for, not one taken from the result.
		Audio555505.showTrackInfo(activity, item, result);
	}

	@Override 
	public final void onStatus(String link, int status) {
		// remember the link whose status page could not be had, so it is not asked for again
		if (status == TrackLoader.STATUS_NOT_A_STATUS_PAGE || status == TrackLoader.STATUS_UNREACHABLE) {
			// Only one link is held. A later failure replaces it, and other statuses leave it
			// unchanged.
			activity.lastBadLink = link;
		}
	}

	private final Audio555505 activity;
	private final AudioItem item;

	TrackResultDisplay(Audio555505 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

}
