package com.elrerex.mileycyrustopsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a web file's tags (artist, album, year) from its link off the main thread and hands the
 * TrackInfo (null when none can be read) to its InfoCallback on the main thread.
 */
final class UrlTrackInfoProducer extends TrackInfoTask<String, TrackInfo> {

	private final InfoCallback callback;

	UrlTrackInfoProducer(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... links) {
		// Only links[0] is read. Any further links are ignored.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// If the retriever cannot open the link it throws here. The retriever is released
			// before null is returned, so it is not left open.
			retriever.setDataSource(links[0], new HashMap<String, String>());
		} catch (RuntimeException e) {
			TrackInfo.release(retriever);
			return null;
		}
		return TrackInfo.readAndRelease(retriever);
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// This runs on the main thread. The callback must accept null when no tags could be read.
		callback.onTrackInfo(info);
	}

}
