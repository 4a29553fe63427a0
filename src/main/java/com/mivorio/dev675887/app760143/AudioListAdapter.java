/*
 * Binds rows from the Playlist it holds and passes taps and context menu requests, with the row
 * position, back through the two listener interfaces. A row shows a state text only at the
 * playlist's current index, and only while playerState is Preparing, Playing or Paused.
 * AudioService updates playerState but does not rebind rows, so the adapter must be told to rebind
 * before the mark moves. setPlaylist swaps the data and redraws every row.
 */
package com.mivorio.dev675887.app760143;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and, on the current track, a mark of the playlist's
 * player state. A tap plays the row; a long press opens the row's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Package-private and read on every bind; a null playlist shows no rows.
     */
    Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // A null playlist or a null item binds an empty title and hides the description.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        // 0 is never a valid resource id, so it marks that no state text applies.
        int stateText = 0;
        if (playlist != null && playlist.isCurrentIndex(position) && playlist.playerState != null) {
            switch (playlist.playerState) {
                case Preparing:
                    stateText = R.string.audio_list_item_preparing;
                    break;
                case Playing:
                    stateText = R.string.audio_list_item_playing;
                    break;
                case Paused:
                    stateText = R.string.audio_list_item_paused;
                    break;
                default:
                    break;
            }
        }
        // Both branches set the text and the visibility, because a recycled holder keeps whatever
        // an earlier row set.
        if (stateText != 0) {
            holder.state.setText(stateText);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setText(null);
            holder.state.setVisibility(View.GONE);
        }

        // Passes the position captured at bind time, which stays correct only while rows are
        // rebound after every change, as notifyDataSetChanged in setPlaylist does.
        holder.itemView.setOnClickListener(v -> itemClickListener.onItemClick(position));
        // Setting this listener also makes the row long-clickable; the framework then opens the
        // menu and passes the choice to Activity.onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener((menu, v, menuInfo) -> contextMenuListener.onCreateItemContextMenu(menu, position));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            // The views are looked up once per holder and kept, so binding does no view searches.
            title = (TextView) itemView.findViewById(R.id.item_title);
            description = (TextView) itemView.findViewById(R.id.item_description);
            state = (TextView) itemView.findViewById(R.id.item_state);
        }
    }
}
