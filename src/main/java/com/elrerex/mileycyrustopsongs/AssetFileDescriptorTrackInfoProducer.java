package com.elrerex.mileycyrustopsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled file's tags (artist, album, year) from its AssetFileDescriptor off the main thread,
 * closes the descriptor and hands the TrackInfo (null when none can be read) to its InfoCallback on
 * the main thread.
 */
final class AssetFileDescriptorTrackInfoProducer extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final InfoCallback callback;

	AssetFileDescriptorTrackInfoProducer(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// An unreadable file throws here. The retriever is released before null is
				// returned.
				retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			} catch (RuntimeException e) {
				TrackInfo.release(retriever);
				return null;
			}
			return TrackInfo.readAndRelease(retriever);
		} finally {
			try {
				// Closed on every path, after the retriever is done with the descriptor.
				file.close();
			} catch (IOException e) {
				// the descriptor is gone either way
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// Called with null too, when no tags could be read.
		callback.onTrackInfo(info);
	}

}
