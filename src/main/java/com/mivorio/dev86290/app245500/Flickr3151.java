/*
 * Shows an RSS photo feed as a four-column grid of thumbnails, supplying the settings and hooks
 * that RSSActivityBase asks for. onCreate sets the grid layout and wires the item listeners and a
 * GridLayoutListener before the base class runs. createAdapter builds PhotoFeedAdapter instances
 * that share one Volley ImageLoader. applyAdapter always keeps the latest adapter but hands it to
 * the grid only once laidOut is true. A tap opens an entry in RSSPhotoContentActivity, and a long
 * press shows the entry's options.
 */
package com.mivorio.dev86290.app245500;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;

public class Flickr3151 extends RSSActivityBase implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Passed to setNumColumns in onCreate, so the grid shows four thumbnails per row.
     */
    private final int columnCount = 4;
    /**
     * This flag and the two below are copied into each detail intent by addExtras, under the keys
     * PHOTO_WALLPAPER, PHOTO_DOWNLOAD and PHOTO_TEXT.
     */
    private final boolean showWallpaperOption = true;
    private final boolean showDownloadOption = true;
    private final boolean showTextOption = true;

    private GridView gridView = null;
    boolean laidOut = false;
    private boolean pendingReload = true;
    private boolean hideHeader = false;

    FeedAdapter adapter = null;
    /**
     * Chooses between the text and the image-only entry layout in getItemLayout.
     */
    private boolean useTextLayout = false;

    private int lastPosition = 0;
    private int scrollPosition = 0;

    int currentPage = 0;
    int totalPages = 0;

    @Override
    protected final ContentMode getContentMode() {
        return ContentMode.SHOW_RSS_CONTENT;
    }

    private com.android.volley.toolbox.ImageLoader imageLoader = null;

    @Override
    protected final FeedAdapter createAdapter(Cursor cursor) {
        // The request queue and loader are built on the first createAdapter call and reused for
        // every later adapter this activity creates.
        if (imageLoader == null) {
            com.android.volley.RequestQueue requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this);
            imageLoader = new com.android.volley.toolbox.ImageLoader(requestQueue, ImageCacheFactory.getImageCache());
        }
        PhotoFeedAdapter adapter = new PhotoFeedAdapter(this, cursor, getItemLayout());
        // The loader is set through the class rather than the instance, so every PhotoFeedAdapter
        // shares it.
        PhotoFeedAdapter.setImageLoader(imageLoader);
        return adapter;
    }

    @Override
    protected final void addExtras(Intent intent) {
        if (intent != null) {
            intent.putExtra("PHOTO_WALLPAPER", this.showWallpaperOption);
            intent.putExtra("PHOTO_DOWNLOAD", this.showDownloadOption);
            intent.putExtra("PHOTO_TEXT", this.showTextOption);
        }
    }

    @Override
    protected final void applyAdapter(FeedAdapter adapter) {
        // Stored even when the grid can't take it yet, so it is still at hand once layout has
        // finished.
        this.adapter = adapter;
        // the grid only gets the adapter once it has been laid out
        if (gridView != null && laidOut) {
            gridView.setAdapter(this.adapter);
        }
    }

    @Override
    protected final boolean isGridEnabled() {
        return true;
    }

    @Override
    protected final boolean isHeaderHidden() {
        return this.hideHeader;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Flickr3151_rss_feed_url);
    }

    @Override
    protected final int getItemLayout() {
        return (useTextLayout) ? R.layout.photo_feed_entry_text : R.layout.photo_feed_entry;
    }

    @Override
    protected final ListView getListView() {
        // Returns null because entries are shown in gridView, and isGridEnabled returns true.
        return null;
    }

    @Override
    protected final String getFeedTitle() {
        return "RSS Photo Feed";
    }

    @Override
    protected final void onPreLoad() {
    }

    @Override
    protected final void onPostLoad() {
    }

    @Override
    protected final Class getDetailActivity() {
        return RSSPhotoContentActivity.class;
    }

    public void onCreate(Bundle savedInstanceState) {
        // The layout and grid listeners are set up before super.onCreate, so the grid already
        // exists when the base class's creation code runs.
        setContentView(R.layout.photo_feed_grid);
        // Cleared on each creation, so applyAdapter holds back the adapter until layout is
        // reported again.
        this.laidOut = false;

        this.gridView = ((GridView) findViewById(R.id.gridview));

        if (this.gridView != null) {
            this.gridView.setOnItemClickListener(this);
            this.gridView.setOnItemLongClickListener(this);
            this.gridView.setNumColumns(columnCount);
            this.gridView.getViewTreeObserver().addOnGlobalLayoutListener(new GridLayoutListener(this));
        }
        super.onCreate(savedInstanceState);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void onItemClick(AdapterView parent, View view, int position, long id) {
        openEntry(position);
    }

    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        showEntryOptions(position);
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
