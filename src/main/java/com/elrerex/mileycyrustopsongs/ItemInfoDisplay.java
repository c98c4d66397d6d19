/*
 * A Runnable that fills the activity's track-info fields from the item's title and description
 * alone and blanks artist, album, year and shoutcast. It then refreshes the info and shows dialog
 * 2 after removing dialog 3.
 */
package com.elrerex.mileycyrustopsongs;

final class ItemInfoDisplay implements Runnable {

	@Override 
	public final void run() {
		activity.removeDialog(3);
		Audio555505.clearTrackInfo(activity);
		// Here the view is reset before the fields are filled, while TrackInfoDisplay resets it
		// after refreshTrackInfo.
		Audio555505.resetTrackInfoView(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio555505.refreshTrackInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	private final Audio555505 activity;
	private final AudioItem item;

	ItemInfoDisplay(Audio555505 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

}
