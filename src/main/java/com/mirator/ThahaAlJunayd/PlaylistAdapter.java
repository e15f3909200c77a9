/*
 * Binds each track of a Playlist to a row inflated from audio_playlist_item: a title, an optional
 * description and an artist/album/year line. The playlist's current index is marked with a bold
 * title and an activated row. Taps and context-menu creation are passed back to the two listeners
 * along with the row's position. setPlaylist swaps the data and redraws every row, and a null
 * playlist shows as an empty list.
 */
package com.mirator.ThahaAlJunayd;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, the current one marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Gets the adapter position of a tapped row; nothing is called when no listener was given.
     */
    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    /**
     * Called while the system builds a row's context menu after a long press, with that row's
     * position so the menu can act on the right track.
     */
    public interface OnItemLongClickListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    /**
     * May be null; onCreateViewHolder then inflates with the parent's context.
     */
    private final Context context;

    private final OnItemClickListener clickListener;

    private final OnItemLongClickListener longClickListener;

    /**
     * May be null at any time; getItem then returns null and getItemCount returns zero.
     */
    private Playlist playlist;

    /**
     * Each view may be null when the layout lacks its id, and onBindViewHolder skips any view that
     * is null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView details;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_title);
            description = itemView.findViewById(R.id.item_description);
            details = itemView.findViewById(R.id.item_details);
        }
    }

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemLongClickListener longClickListener,
                           Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
    }

    /**
     * The whole list may differ, so every row is rebound rather than only the changed ones.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist; otherwise whatever the playlist returns for that position.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context inflaterContext = (context != null) ? context : parent.getContext();
        View view = LayoutInflater.from(inflaterContext)
                .inflate(R.layout.audio_playlist_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        AudioItem item = getItem(position);
        // This one flag drives both the bold title and the activated state of the row.
        boolean current = (playlist != null) && playlist.isCurrentIndex(position);

        if (holder.title != null) {
            // Untitled tracks show their URI.
            String title = (item == null) ? "" :
                    (isEmpty(item.title) ? item.uri : item.title);
            holder.title.setText(title);
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            // A blank description hides its view with GONE, so the row collapses instead of
            // leaving an empty line.
            String description = (item != null) ? item.description : null;
            holder.description.setText(isEmpty(description) ? "" : description);
            holder.description.setVisibility(isEmpty(description) ?
                    View.GONE : View.VISIBLE);
        }
        if (holder.details != null) {
            String details = (item != null) ? buildDetails(item) : "";
            holder.details.setText(details);
            holder.details.setVisibility(isEmpty(details) ? View.GONE : View.VISIBLE);
        }

        holder.itemView.setActivated(current);
        // Holders are recycled, so both listeners are set again on every bind; each captures the
        // position bound this time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(
                new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v,
                                                    ContextMenu.ContextMenuInfo info) {
                        if (longClickListener != null) {
                            longClickListener.onCreateItemContextMenu(menu, position);
                        }
                    }
                });
        // Without this a long press would not open the context menu set above.
        holder.itemView.setLongClickable(true);
    }

    // "artist, album, year" from the parts that are set.
    private static String buildDetails(AudioItem item) {
        StringBuilder details = new StringBuilder();
        // For example artist "A", album " " and year "1999" give "A, 1999": the whitespace-only
        // album is skipped and no extra comma is written.
        for (String part : new String[]{item.artist, item.album, item.year}) {
            if (!isEmpty(part)) {
                if (details.length() > 0) {
                    details.append(", ");
                }
                details.append(part);
            }
        }
        return details.toString();
    }

    /**
     * Whitespace-only text counts as empty, as well as null.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
