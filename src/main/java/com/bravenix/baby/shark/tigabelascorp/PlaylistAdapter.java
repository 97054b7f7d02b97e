package com.bravenix.baby.shark.tigabelascorp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's list: one per playlist track, adapter position = playlist index.
 * A row shows the track's title and its play state: it is activated while it is the playlist's
 * current track and also selected while that track plays, which its state-tinted icon shows.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /** Told when a row is tapped. */
    public interface OnTrackSelectedListener {
        void onTrackSelected(int index);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu contextMenu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist,
                           int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText((item != null) ? item.title : "");
        boolean current = playlist.isCurrent(position);
        holder.itemView.setActivated(current);
        holder.itemView.setSelected(current && (playlist.state == AudioService.PlaybackState.Playing));
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_row_title);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
