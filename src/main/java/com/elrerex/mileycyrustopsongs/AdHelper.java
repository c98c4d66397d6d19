// A stand-in for the ad service, which this app does not reach: it serves no ad, so each ad slot is emptied and hidden.
package com.elrerex.mileycyrustopsongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Fills the screens' ad slots; as a stand-in for the ad service it shows no ad. */
public final class AdHelper {
	/** Slots already answered since the last reset. */
	private static final Set<LinearLayout> answered = Collections.newSetFromMap(new WeakHashMap<LinearLayout, Boolean>());

	private AdHelper() {
	}

	/** Answers the slot's ad request once until reset(): with no ad, the slot is emptied and hidden. */
	static void loadContentAd(Activity activity, LinearLayout layout) {
		if (layout == null)
			return;
		synchronized (answered) {
			if (!answered.add(layout))
				return;
		}
		layout.removeAllViews();
		layout.setVisibility(View.GONE);
	}

	/** Forgets the slots answered so far, so the next loadContentAd requests again. */
	static void reset() {
		synchronized (answered) {
			answered.clear();
		}
	}
}
