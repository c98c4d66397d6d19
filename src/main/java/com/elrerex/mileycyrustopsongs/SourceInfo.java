package com.elrerex.mileycyrustopsongs;

import android.content.Context;
import android.content.res.Resources;

/**
 * The sources the tracks come from. The only one is the app itself: its id is the app's label
 * resource and its title the app's label.
 */
final class SourceInfo {

	private SourceInfo() {
	}

	/** The id of the default source: the app's label resource (0 when the label is plain text). */
	static int getDefaultSourceId(Context context) {
		// labelRes is 0 when the label is given as literal text.
		return context.getApplicationInfo().labelRes;
	}

	/** The title of a source: the string with that id, else the app's label. */
	static String getSourceTitle(Context context, int id) {
		// getString(0) would throw, so id 0 goes straight to the label.
		if (id != 0) {
			try {
				return context.getString(id);
			} catch (Resources.NotFoundException e) {
				// fall back on the label
			}
		}
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}

}
