/*
 * Adapts a Playlist to a RecyclerView. Each row holder binds its track's title, falling back to
 * the uri, and shows the playing mark only on the current index while the playlist's playerState
 * is Playing. Clicks and context-menu requests go to the two callbacks given to the constructor,
 * with the row's adapter position. setPlaylist swaps the list and redraws every row.
 */
package com.dornevel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, a row for each track from the screen's row layout: its title, and a mark on the
 * track that plays. A tap on a row plays it; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
  public interface ItemClickListener {
    void onItemClicked(int index);
  }

  /** Adds the row's items to its context menu: item id = track index, group id = action. */
  public interface ContextMenuCreator {
    void onCreateItemContextMenu(ContextMenu menu, int index);
  }

  private final LayoutInflater inflater;
  private final ItemClickListener clickListener;
  private final ContextMenuCreator menuCreator;
  private final int rowLayoutId;
  private Playlist playlist;

  public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator, Playlist playlist, int rowLayoutId) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.menuCreator = menuCreator;
    this.playlist = playlist;
    this.rowLayoutId = rowLayoutId;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // Everything is rebound because the rows, their count and the current mark may all differ.
    notifyDataSetChanged();
  }

  /** The track at a position, or null. */
  public Object getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    // With no playlist the list is empty, so RecyclerView does not call onBindViewHolder, which
    // reads the playlist without checking for null.
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    AudioItem item = playlist.getItem(position);
    // An empty or null title shows the uri instead.
    holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
    boolean playing = playlist.isCurrentIndex(position) && playlist.playerState == AudioService.PlaybackState.Playing;
    // INVISIBLE rather than GONE keeps the mark's space, so the row does not shift when playback
    // starts or stops.
    holder.playing.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
  }

  class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final View playing;

    RowHolder(View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.row_title);
      playing = row.findViewById(R.id.row_playing);
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View v) {
      // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is being updated,
      // and the listener receives that value as it is.
      clickListener.onItemClicked(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      menuCreator.onCreateItemContextMenu(menu, getAdapterPosition());
    }
  }
}
