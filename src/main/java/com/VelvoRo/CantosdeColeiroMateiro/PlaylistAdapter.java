/*
 * Binds a Playlist to RecyclerView rows. The row count and each row's content come from the
 * playlist, which setPlaylist can swap at any time and which may be null. Each holder gets its
 * click and context-menu listeners once, when it is made. Those listeners read the row's position
 * only when they fire, so a recycled holder reports the row it shows now. Binding reads the
 * playlist's current-track flag to choose bold text and the activated state.
 */
package com.VelvoRo.CantosdeColeiroMateiro;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen. Every row layout carries android.R.id.text1 (the track title)
 * and android.R.id.text2 (its description). The current track's row is activated and its title
 * bold. A tap reports the row to the TrackSelectListener; a long press opens the context menu the
 * ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the adapter position of the tapped row, the same index getItem takes.
     */
    public interface TrackSelectListener {
        void onItemClick(int index);
    }

    /**
     * Fills the menu for the long-pressed row; the index is the row's adapter position at the
     * moment the menu is built.
     */
    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout inflated for every row; it must hold TextViews with the ids text1 and text2, or
     * binding fails.
     */
    private final int rowLayoutRes;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context c, TrackSelectListener l, ContextMenuListener m, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(c);
        this.selectListener = l;
        this.menuListener = m;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since nothing here compares the old playlist with the new one.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null when there is no playlist; otherwise whatever the playlist returns for that
        // position.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
        // Inflating with attachToRoot false leaves adding the row to the RecyclerView itself.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(rowLayoutRes, parent, false)) {
        };
        // Listeners are set once per holder here rather than in onBindViewHolder.
        // getAdapterPosition is read at click time, so the index stays correct after rows move.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // The playlist needs no null check here: with no playlist getItemCount is 0 and no row is
        // ever bound.
        boolean current = playlist.isCurrent(position);
        TextView title = (TextView) holder.itemView.findViewById(android.R.id.text1);
        title.setText(item.title);
        title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
        // Set on every bind, so a recycled row that showed the current track is reset to false
        // when it shows another.
        holder.itemView.setActivated(current);
    }
}
