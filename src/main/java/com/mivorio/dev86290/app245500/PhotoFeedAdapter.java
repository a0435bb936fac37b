/*
 * Feed adapter that lets the base class bind a row and then points the row's NetworkImageView at
 * the cursor's thumbnail column. The image is fetched through a single ImageLoader shared by all
 * instances.
 */
package com.mivorio.dev86290.app245500;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * A feed cell with the entry's photo (its thumbnail) loaded through the shared Volley ImageLoader.
 */
final class PhotoFeedAdapter extends FeedAdapter {
    /**
     * Static and shared, so setImageLoader must run before the first bindView.
     */
    private static ImageLoader imageLoader = null;

    PhotoFeedAdapter(Context context, Cursor cursor, int layout) {
        super(context, cursor, layout);
    }

    static void setImageLoader(ImageLoader loader) {
        imageLoader = loader;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        NetworkImageView image = (NetworkImageView) view.findViewById(R.id.entry_image);
        // getColumnIndexOrThrow throws if the cursor has no thumbnail column.
        image.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow(RSSActivityBase.COLUMN_THUMBNAIL)), imageLoader);
    }
}
