package com.elrerex.mileycyrustopsongs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the track list: one per playlist item with its title and description, the current
 * track in bold on a tinted background. A tap selects a track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	/** Told when a row is tapped. */
	public interface OnItemSelectedListener {
		void onPlaylistItemSelected(int position);
	}

	/** Fills the context menu of a row. */
	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/** The background of the current track's row. */
	private static final int CURRENT_BACKGROUND = 0x402196f3;

	private final Context context;
	private final OnItemSelectedListener selectedListener;
	private final OnItemContextMenuListener contextMenuListener;
	private Playlist playlist;

	/**
	 * The listeners may be null; taps and long presses then do nothing.
	 */
	public PlaylistAdapter(Context context, OnItemSelectedListener selectedListener, OnItemContextMenuListener contextMenuListener, Playlist playlist) {
		this.context = context;
		this.selectedListener = selectedListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	/** Shows another playlist (or the same one changed) and rebinds every row. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The AudioItem at position, or null. */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	/**
	 * A null playlist shows an empty list.
	 */
	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The row is not attached to parent here; RecyclerView attaches it.
		View view = LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false);
		final ViewHolder holder = new ViewHolder(view);
		// The listeners read holder.position when the event fires, not when the row is created, so
		// a recycled row reports the track it shows now.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before the first bind the position is NO_POSITION (-1), and no event is passed
				// on.
				if (selectedListener != null && holder.position >= 0) {
					selectedListener.onPlaylistItemSelected(holder.position);
				}
			}
		});
		view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				if (contextMenuListener != null && holder.position >= 0) {
					contextMenuListener.onCreateItemContextMenu(menu, holder.position);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// The click and context menu listeners read this position.
		holder.position = position;
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		String title = item != null ? item.title : null;
		// A track without a title is shown by its uri.
		if ((title == null || title.isEmpty()) && item != null) {
			title = item.uri;
		}
		String description = item != null ? item.description : null;
		holder.title.setText(title != null ? title : "");
		holder.description.setText(description != null ? description : "");
		// An empty description is hidden so it takes up no space.
		holder.description.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);

		// Views are recycled, so the typeface, background and activated state are set on every
		// bind, for a current row and a plain one alike. Otherwise a reused row could keep another
		// track's highlight.
		boolean current = playlist != null && playlist.isCurrentIndex(position);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.itemView.setBackgroundColor(current ? CURRENT_BACKGROUND : Color.TRANSPARENT);
		// Activated lets a state-list background or text colour follow the current track too.
		holder.itemView.setActivated(current);
	}

	/** One row: its title and description views and the position it is bound to. */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		/**
		 * NO_POSITION until onBindViewHolder first sets it.
		 */
		int position = RecyclerView.NO_POSITION;

		public ViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.playlist_item_title);
			description = (TextView) itemView.findViewById(R.id.playlist_item_description);
		}
	}
}
