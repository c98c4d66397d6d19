// Stand-in for the Android support library's obfuscated android.support.v4.view.g (the menu item helper that turns
// the refresh item's busy state on and off), which no registry here serves. A plain stand-in: instead of swapping in
// a progress action view, a busy item is shown disabled.
package android.support.v4.view;

import android.view.MenuItem;

/** The refresh item's busy state: b starts it, a ends it. */
public final class g {
	private g() {
	}

	/** Marks the item busy: it cannot be chosen until a ends it. */
	public static void b(MenuItem item) {
		item.setEnabled(false);
	}

	/** Ends the busy state. */
	public static void a(MenuItem item) {
		item.setEnabled(true);
	}
}
