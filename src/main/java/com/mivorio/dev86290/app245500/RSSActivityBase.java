/*
 * Subclasses supply the feed address, title, adapter, list and detail screen through the abstract
 * hooks, while the base keeps the cursor of the latest load in entries. Loading starts in onCreate
 * and again on the refresh menu item, and showEntries swaps in the new cursor. Every action taken
 * by position first moves entries to that position and returns quietly when there is no cursor or
 * the position is out of range.
 */
package com.mivorio.dev86290.app245500;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * An RSS feed screen. The feed at getFeedUrl() is loaded and parsed off the main thread, its
 * entries go into a cursor handed to createAdapter, and the adapter goes to applyAdapter. A tap on
 * an entry opens it in getDetailActivity(), a long press shows its options.
 */
public abstract class RSSActivityBase extends SherlockActivity {

    static final String COLUMN_ID = "_id";
    static final String COLUMN_TITLE = "title";
    static final String COLUMN_LINK = "link";
    static final String COLUMN_DESCRIPTION = "description";
    static final String COLUMN_IMAGE = "image";
    static final String COLUMN_THUMBNAIL = "thumbnail";

    /**
     * getEntryField looks columns up by name with getColumnIndexOrThrow, so the loaded cursor must
     * carry these names or the lookup throws IllegalArgumentException.
     */
    static final String[] COLUMNS = {
        COLUMN_ID, COLUMN_TITLE, COLUMN_LINK, COLUMN_DESCRIPTION, COLUMN_IMAGE, COLUMN_THUMBNAIL
    };

    /** The entries of the last load, in feed order. */
    Cursor entries = null;

    protected abstract ContentMode getContentMode();

    protected abstract FeedAdapter createAdapter(Cursor cursor);

    protected abstract void addExtras(Intent intent);

    protected abstract void applyAdapter(FeedAdapter adapter);

    protected abstract boolean isGridEnabled();

    protected abstract boolean isHeaderHidden();

    protected abstract String getFeedUrl();

    protected abstract int getItemLayout();

    protected abstract ListView getListView();

    protected abstract String getFeedTitle();

    protected abstract void onPreLoad();

    protected abstract void onPostLoad();

    protected abstract Class getDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // With a hidden header no title shows at all; otherwise getFeedTitle is read once, here.
        if (isHeaderHidden()) {
            actionBar.setDisplayShowTitleEnabled(false);
        } else {
            actionBar.setTitle(getFeedTitle());
        }
        // Runs on every creation, including recreation after rotation, since entries is not
        // restored.
        loadFeed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.rss_refresh) {
            loadFeed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts loading the feed; onPreLoad runs now, onPostLoad once the adapter is applied.
     */
    final void loadFeed() {
        onPreLoad();
        // getFeedUrl is read on the main thread before the task starts.
        new FeedLoadTask(this).execute(getFeedUrl());
    }

    /**
     * Called on the main thread with the loaded entries. An unreachable feed gives an empty
     * cursor, so the grid or list is emptied rather than left stale.
     */
    final void showEntries(Cursor cursor) {
        this.entries = cursor;
        FeedAdapter adapter = createAdapter(cursor);
        // The base attaches the adapter to the list only in list mode and when a list exists;
        // applyAdapter receives it in every case.
        if (!isGridEnabled() && getListView() != null) {
            getListView().setAdapter(adapter);
        }
        applyAdapter(adapter);
        onPostLoad();
    }

    final String getEntryField(int position, String column) {
        // Null when nothing is loaded or the position is out of range, e.g. position 5 of a
        // three-entry cursor.
        if (entries == null || !entries.moveToPosition(position)) {
            return null;
        }
        return entries.getString(entries.getColumnIndexOrThrow(column));
    }

    public final void openEntry(int position) {
        if (entries == null || !entries.moveToPosition(position)) {
            return;
        }
        // Under any other content mode a tap does nothing.
        if (getContentMode() == ContentMode.SHOW_RSS_CONTENT) {
            Intent intent = new Intent(this, getDetailActivity());
            intent.putExtra("RSS_TITLE", getEntryField(position, COLUMN_TITLE));
            intent.putExtra("RSS_DESCRIPTION", getEntryField(position, COLUMN_DESCRIPTION));
            intent.putExtra("RSS_IMAGE", getEntryField(position, COLUMN_IMAGE));
            // Called after the base extras, so a subclass extra with the same key replaces the
            // base value.
            addExtras(intent);
            startActivity(intent);
        }
    }

    public final void showEntryOptions(int position) {
        if (entries == null || !entries.moveToPosition(position)) {
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle(getEntryField(position, COLUMN_TITLE))
            .setItems(R.array.rss_entry_options, new EntryOptionsListener(this, position))
            .show();
    }

    /**
     * No position check here: an invalid position gives a null subject and text.
     */
    final void shareEntry(int position) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getEntryField(position, COLUMN_TITLE));
        intent.putExtra(Intent.EXTRA_TEXT, getEntryField(position, COLUMN_LINK));
        startActivity(Intent.createChooser(intent, getString(R.string.rss_share_via)));
    }

    final void openEntryInBrowser(int position) {
        String link = getEntryField(position, COLUMN_LINK);
        // A missing or empty link opens nothing.
        if (link != null && link.length() > 0) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
    }
}
