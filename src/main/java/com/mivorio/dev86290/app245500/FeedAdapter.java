/*
 * Binds feed rows from a cursor to list cells, filling each cell's title from the COLUMN_TITLE
 * column.
 */
package com.mivorio.dev86290.app245500;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

/**
 * One cell per feed entry, inflated from the given layout. A layout with an entry_title text
 * shows the entry's title there.
 */
public class FeedAdapter extends ResourceCursorAdapter {

    public FeedAdapter(Context context, Cursor cursor, int layout) {
        // Flags 0 registers no content observer, so the adapter does not requery by itself when
        // the cursor's data changes.
        super(context, layout, cursor, 0);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView title = (TextView) view.findViewById(R.id.entry_title);
        if (title != null) {
            // getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no title
            // column.
            title.setText(cursor.getString(cursor.getColumnIndexOrThrow(RSSActivityBase.COLUMN_TITLE)));
        }
    }
}
