/*
 * Runs after each global layout of the activity's view tree. It records that layout has happened,
 * then attaches the adapter the activity holds, so the adapter is set only on a grid that has been
 * laid out.
 */
package com.mivorio.dev86290.app245500;

import android.view.ViewTreeObserver;
import android.widget.GridView;

/**
 * Marks the grid as laid out and hands it the adapter that applyAdapter kept until then.
 */
final class GridLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final Flickr3151 activity;

    GridLayoutListener(Flickr3151 activity) {
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        this.activity.laidOut = true;
        GridView gridView = (GridView) this.activity.findViewById(R.id.gridview);
        // The identity check stops later layouts from setting the same adapter again, which would
        // rebind every cell.
        if (gridView != null && this.activity.adapter != null && gridView.getAdapter() != this.activity.adapter) {
            gridView.setAdapter(this.activity.adapter);
        }
    }
}
