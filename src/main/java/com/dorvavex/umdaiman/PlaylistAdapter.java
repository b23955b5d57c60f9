/*
 * Binds a Playlist to RecyclerView rows that show each track's title, in bold for the current
 * track, and its description. Each row's holder sends taps to OnTrackClickListener. On a long
 * press it first lets OnTrackContextMenuListener add the track's own entries and then appends nine
 * fixed download and playback entries, each tagged with the row's position.
 */
package com.dorvavex.umdaiman;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row a track with its title and description. A tap plays the track, a long
 * press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Labels of the download and playback entries, context menu groups 11 to 19 in order.
     */
    private static final int[] DOWNLOAD_ENTRY_LABELS = {R.string.audio_context_menu_download_and_play,
            R.string.audio_context_menu_download, R.string.audio_context_menu_cancel_download,
            R.string.audio_context_menu_play, R.string.audio_context_menu_play_track, R.string.audio_context_menu_pause,
            R.string.audio_context_menu_stop, R.string.audio_context_menu_restart, R.string.audio_context_menu_delete_download};

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * May be null, in which case the list shows no rows.
     */
    Playlist playlist;

    PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the bold title when the current index has changed.
        // Changing currentIndex alone does not restyle the rows.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
    }

    /**
     * The current track's title is shown in bold.
     */
    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // position always comes from RecyclerView within getItemCount, so the item is not null.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_row_title);
            description = (TextView) view.findViewById(R.id.track_row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION (-1) while the row is being removed, and the
            // listener receives that value unchanged.
            clickListener.onTrackClick(getAdapterPosition());
        }

        /**
         * The screen adds the track's own entries, then come the download and playback entries,
         * each with the row's position as its item id.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's entries are added first, so they appear above the fixed ones.
            contextMenuListener.onCreateTrackContextMenu(menu, position);
            // group - 11 indexes the labels: group 11 is download and play, and group 19 is delete
            // download. The row position is stored as the item id, so the selection handler can
            // tell which track was chosen.
            for (int group = 11; group <= 19; group++) {
                menu.add(group, position, 0, DOWNLOAD_ENTRY_LABELS[group - 11]);
            }
        }
    }
}
