// A stand-in for the ad service, which this app does not reach: it serves no ad, so each ad slot is hidden.
package com.elrerex.mileycyrustopsongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** Fills the screens' ad slots; as a stand-in for the ad service it shows no ad. */
public final class AdHelper {
	private AdHelper() {
	}

	/** Answers the slot's ad request: with no ad, the slot is hidden. */
	static void loadContentAd(Activity activity, LinearLayout layout) {
		// A null slot is skipped. GONE rather than INVISIBLE, so the empty slot takes up no room
		// on the screen.
		if (layout != null)
			layout.setVisibility(View.GONE);
	}

	/** Starts a new round of ad requests; the stand-in keeps no ad state, so there is nothing to clear. */
	static void reset() {
	}
}
