// Stand-in for the Android support library's android.support.v7.widget.RecyclerView, which no registry here serves:
// own code written from its callers, with only the members they use. A plain scrolling list: every row is created
// and bound at once (no recycling), and made again on notifyDataSetChanged.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** A vertical list of rows made by an Adapter, in a ScrollView. */
public class RecyclerView extends ScrollView {
	public static final int NO_POSITION = -1;

	final LinearLayout rows;
	private Adapter<?> adapter;
	private LayoutManager layoutManager;
	private int pendingScrollPosition = NO_POSITION;

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** Every row is made at once here, so a fixed size changes nothing. */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		if (this.layoutManager != null)
			this.layoutManager.recyclerView = null;
		this.layoutManager = layoutManager;
		// A manager still set on another list is taken over here; the library throws
		// IllegalArgumentException.
		if (layoutManager != null)
			layoutManager.recyclerView = this;
	}

	public LayoutManager getLayoutManager() {
		return layoutManager;
	}

	/** Shows the adapter's rows in place of the old adapter's. */
	public void setAdapter(Adapter adapter) {
		if (this.adapter != null)
			this.adapter.recyclerView = null;
		this.adapter = adapter;
		if (adapter != null)
			adapter.recyclerView = this;
		fillRows();
	}

	public Adapter getAdapter() {
		return adapter;
	}

	void fillRows() {
		rows.removeAllViews();
		if (adapter != null)
			addRows(adapter);
	}

	private <VH extends ViewHolder> void addRows(Adapter<VH> adapter) {
		int count = adapter.getItemCount();
		for (int position = 0; position < count; position++) {
			VH holder = adapter.onCreateViewHolder(rows, adapter.getItemViewType(position));
			adapter.onBindViewHolder(holder, position);
			rows.addView(holder.itemView);
		}
	}

	/** Scrolls the row's top to the top of the list, at once when laid out, else after the next layout. */
	void scrollToRow(int position) {
		if (isLaidOut() && !isLayoutRequested()) {
			pendingScrollPosition = NO_POSITION;
			applyScroll(position);
		} else
			pendingScrollPosition = position;
	}

	private void applyScroll(int position) {
		if (position >= 0 && position < rows.getChildCount())
			scrollTo(0, rows.getTop() + rows.getChildAt(position).getTop() - getPaddingTop());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (pendingScrollPosition != NO_POSITION) {
			int position = pendingScrollPosition;
			pendingScrollPosition = NO_POSITION;
			applyScroll(position);
		}
	}

	/** The first row lying wholly inside the visible part of the list, NO_POSITION when none does. */
	int firstCompletelyVisibleRow() {
		if (!isLaidOut())
			return NO_POSITION;
		int visibleTop = getScrollY() + getPaddingTop();
		int visibleBottom = getScrollY() + getHeight() - getPaddingBottom();
		for (int position = 0; position < rows.getChildCount(); position++) {
			View row = rows.getChildAt(position);
			int rowTop = rows.getTop() + row.getTop();
			int rowBottom = rows.getTop() + row.getBottom();
			if (rowTop >= visibleTop && rowBottom <= visibleBottom)
				return position;
			if (rowTop >= visibleBottom)
				break;
		}
		return NO_POSITION;
	}

	/** Makes and binds the rows. */
	public abstract static class Adapter<VH extends ViewHolder> {
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position) {
			return 0;
		}

		/** Makes the list's rows again from the current data. */
		public final void notifyDataSetChanged() {
			if (recyclerView != null)
				recyclerView.fillRows();
		}
	}

	/** One row's view. */
	public abstract static class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			// A null view is kept here; the library throws IllegalArgumentException.
			this.itemView = itemView;
		}
	}

	/** Places the rows; knows the list it is set on. */
	public abstract static class LayoutManager {
		RecyclerView recyclerView;
	}
}
