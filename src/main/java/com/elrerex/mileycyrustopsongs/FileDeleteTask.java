package com.elrerex.mileycyrustopsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	/** Told on the main thread whether the deletion succeeded. */
	public interface FileDeleteCallback {
		void onDeleted(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// No paths at all counts as failure. A null or empty path also fails, but the remaining
		// paths are still deleted.
		boolean success = paths != null && paths.length > 0;
		if (paths != null) {
			for (String path : paths) {
				if (path == null || path.length() == 0) {
					success = false;
					continue;
				}
				final File file = new File(path);
				// A file that is already gone counts as deleted
				if (!file.delete() && file.exists()) {
					success = false;
				}
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			// A null result is reported as failure.
			callback.onDeleted(success != null && success);
		}
	}
}
