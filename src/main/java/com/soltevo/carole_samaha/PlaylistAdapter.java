/*
 * Binds a Playlist to RecyclerView rows: getItemCount sizes the list, and onBindViewHolder fills
 * each recycled RowHolder with its track and highlight. Tap and context-menu listeners are
 * attached once per holder when it is created, and they read the row's position only when the
 * event happens. setPlaylist swaps the data and redraws every row, and a null playlist shows an
 * empty list.
 */
package com.soltevo.carole_samaha;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (title and description; the current track's row marked),
 * from the screen's row layout. A tap on a row and a long press (context menu) go to the screen's
 * listeners with the row's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * The position comes from getAdapterPosition at tap time, so it is RecyclerView.NO_POSITION
     * (-1) when the row has no current adapter position.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * The two TextViews are looked up once, when the row is inflated, so binding does not search
     * the view tree each time. The row layout must contain row_title and row_description, or these
     * fields are null and binding throws.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * This can be null, which means no rows. It is not final because setPlaylist replaces it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * notifyDataSetChanged rebinds every visible row, because no finer change information is
     * available. Without it, the rows would keep showing the old playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent so the parent's layout params apply, but it is
        // not attached, because RecyclerView attaches rows itself.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        // The listeners are set per holder rather than per bind. Reading getAdapterPosition at
        // click time means a recycled holder reports the row it shows now, not the one it was
        // created for.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The playlist is non-null here, because a null playlist gives a count of 0 and so no bind
        // calls.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Both branches set a background, so a recycled row that showed the current track loses
        // its highlight.
        holder.itemView.setBackgroundResource(playlist.isCurrent(position) ? R.color.current_row : R.color.row);
    }
}
