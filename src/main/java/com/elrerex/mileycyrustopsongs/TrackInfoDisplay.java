/*
 * A callback that removes dialog 3, copies artist, album and year from the received TrackInfo into
 * the activity along with the item's title and description, then refreshes and shows dialog 2.
 */
package com.elrerex.mileycyrustopsongs;

final class TrackInfoDisplay implements InfoCallback {

	@Override 
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		Audio555505.clearTrackInfo(activity);

		activity.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year left as empty strings.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;

		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio555505.refreshTrackInfo(activity);

		activity.showingTrackInfo = true;
		// Runs after refreshTrackInfo and after showingTrackInfo is set, the reverse of the order
		// in ItemInfoDisplay.
		Audio555505.resetTrackInfoView(activity);
		activity.showDialog(2);
	}

	private final Audio555505 activity;
	private final AudioItem item;

	TrackInfoDisplay(Audio555505 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

}
