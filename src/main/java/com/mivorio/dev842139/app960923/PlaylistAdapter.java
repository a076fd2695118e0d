/*
 * Drives a RecyclerView from a Playlist that can be null or swapped through setPlaylist. Row
 * listeners are attached once per holder and look up the holder's position at event time, so they
 * stay correct as holders are recycled. Binding reads the playlist's current index and
 * playbackState. The adapter does not watch the playlist itself, so a change of track or playback
 * state shows only once rows are rebound.
 */
package com.mivorio.dev842139.app960923;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description. The current track's
 * title is bold and its row shows whether it plays or is paused. A tap on a row and the row's
 * context menu go to the listeners given.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface TrackClickListener {
        void onTrackClick(int index);
    }

    public interface TrackMenuListener {
        void onTrackMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * The layout inflated for every row; it must contain the row_state, row_title and
     * row_description views that TrackHolder looks up.
     */
    private final int rowLayoutResId;
    /**
     * Not final because setPlaylist replaces it; while null the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since the new playlist may differ anywhere.
        notifyDataSetChanged();
    }

    /**
     * Returns null for an index with no track.
     */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder, which dereferences playlist
        // without a check, never runs then.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not captured at bind time, because the
                // holder is reused for other rows; it can be RecyclerView.NO_POSITION (-1) while
                // the row is being removed.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row with no description takes no space for it.
        holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);

        // 0 stands for no icon. For example, the current row while Paused gets the pause icon, and
        // any other state gets none. Every non-current row is cleared too, since a recycled holder
        // would otherwise keep an earlier row's icon.
        int state = 0;
        if (current) {
            switch (playlist.playbackState) {
                case Preparing:
                case Playing:
                    state = R.drawable.ic_play_arrow_black_24dp;
                    break;
                case Paused:
                    state = R.drawable.ic_pause_black_24dp;
                    break;
                default:
                    break;
            }
        }
        holder.state.setImageDrawable(state != 0 ? context.getDrawable(state) : null);
    }

    /**
     * Holds the row's three views, looked up once, so binding does not search the layout again.
     */
    static class TrackHolder extends RecyclerView.ViewHolder {
        final ImageView state;
        final TextView title;
        final TextView description;

        TrackHolder(View itemView) {
            super(itemView);
            state = itemView.findViewById(R.id.row_state);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
        }
    }
}
