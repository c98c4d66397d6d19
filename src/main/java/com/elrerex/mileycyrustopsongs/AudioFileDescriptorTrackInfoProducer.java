package com.elrerex.mileycyrustopsongs;

/**
 * Looks up a stream's status page (TrackLoader) off the main thread and hands the outcome to its
 * TrackLoader.Loaded on the main thread.
 */
final class AudioFileDescriptorTrackInfoProducer extends TrackInfoTask<String, TrackLoader> {

	private final TrackLoader.Loaded loaded;

	AudioFileDescriptorTrackInfoProducer(TrackLoader.Loaded loaded) {
		this.loaded = loaded;
	}

	@Override
	protected TrackLoader doInBackground(String... streamLinks) {
		// With no link the loader gets null. It is still loaded and delivered.
		TrackLoader loader = new TrackLoader(streamLinks.length > 0 ? streamLinks[0] : null);
		loader.load();
		return loader;
	}

	@Override
	protected void onPostExecute(TrackLoader loader) {
		// Runs on the main thread, so the callback may touch views.
		loader.deliver(loaded);
	}

}
