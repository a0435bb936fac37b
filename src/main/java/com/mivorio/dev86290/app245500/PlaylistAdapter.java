/*
 * List adapter that draws one row per Playlist item, inflating playlist_row or reusing
 * convertView. The title comes from the item. A status label appears only when the CacheStore
 * knows the item's URL; otherwise the status view is hidden. Replacing the playlist or the store
 * redraws the list through notifyDataSetChanged.
 */
package com.mivorio.dev86290.app245500;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The episode list's rows: each episode's title and, from the cache store, its status.
 */
final class PlaylistAdapter extends BaseAdapter {
    private final Context context;
    private Playlist playlist;
    private CacheStore cacheStore;

    PlaylistAdapter(Context context, Playlist playlist, CacheStore cacheStore) {
        this.context = context;
        this.playlist = playlist;
        this.cacheStore = cacheStore;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    void setCacheStore(CacheStore cacheStore) {
        this.cacheStore = cacheStore;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist shows an empty list, so getItem and getView are never asked for a
        // position in it.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they do not follow an item when the playlist is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = (convertView != null) ? convertView : LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false);
        AudioItem item = playlist.getItem(position);
        ((TextView) row.findViewById(R.id.row_title)).setText(item.getTitle());
        String status = "";
        if ((cacheStore != null) && cacheStore.contains(item.getUrl())) {
            status = cacheStore.getState(item.getUrl()).getLabel(context);
        }
        TextView statusView = (TextView) row.findViewById(R.id.row_status);
        statusView.setText(status);
        // Visibility is set in both directions because a recycled row may still carry the previous
        // row's setting.
        statusView.setVisibility((status.length() > 0) ? View.VISIBLE : View.GONE);
        return row;
    }
}
