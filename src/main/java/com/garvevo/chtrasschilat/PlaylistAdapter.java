/*
 * Shows a Playlist in a RecyclerView: getItemCount and onBindViewHolder read the shared playlist
 * field, and setPlaylist swaps it and redraws every row. Each bound row passes its live adapter
 * position, read at the time of the event, to the item listener on a tap and to the menu listener
 * when a context menu is built.
 */
package com.garvevo.chtrasschilat;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item: title (bold for the current track) and description. A tap selects
 * the item; a long press opens the row's context menu, built by the menu listener, whose choices
 * reach the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface PlaylistItemListener {
        void onItemSelected(int position);
    }

    public interface PlaylistMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title, description;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistMenuListener menuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener, PlaylistMenuListener menuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so the bold title follows the new playlist's current index.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is not called for it.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        return new RowHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        // getItem returns null for an index outside the list, and the null checks below then leave
        // the row blank.
        AudioItem item = playlist.getItem(position);
        String description = item != null ? item.description : null;
        holder.title.setText(item != null ? item.title : null);
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(description);
        // GONE also removes the line's space, so a row with a null or empty description shows only
        // its title.
        holder.description.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);
        // The position is read at click time, not captured at bind time, so it stays right after
        // rows move; it is RecyclerView.NO_POSITION (-1) while the row is being removed.
        holder.itemView.setOnClickListener(v -> itemListener.onItemSelected(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener((menu, v, info) -> menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition()));
    }
}
