// Stand-in for the Android support library's android.support.v7.widget.LinearLayoutManager, which no registry here
// serves: own code written from its callers, with only the members they use.
package android.support.v7.widget;

import android.content.Context;

/** The vertical row layout of a RecyclerView: scrolls to a row and tells the first wholly visible one. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
	public LinearLayoutManager(Context context) {
		// Rows are always vertical here and live in the RecyclerView, which setLayoutManager links; no context is kept.
	}

	/** Scrolls the list so the row at the position is at its top. */
	public void scrollToPosition(int position) {
		// The library scrolls only as far as shows the row.
		if (recyclerView != null)
			recyclerView.scrollToRow(position);
	}

	/** The first row wholly inside the visible part of the list, RecyclerView.NO_POSITION when none is. */
	public int findFirstCompletelyVisibleItemPosition() {
		return recyclerView != null ? recyclerView.firstCompletelyVisibleRow() : RecyclerView.NO_POSITION;
	}
}
