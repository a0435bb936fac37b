/*
 * Scrolls the given view to x 0 and the podcast screen's trackInfoScrollY, read when the runnable
 * runs, so the offset used is whatever the field holds at that moment.
 */
package com.mivorio.dev86290.app245500;

import android.widget.ScrollView;

final class ScrollToTopRunnable implements Runnable {
    final Podcast4013   podcast;
    final ScrollView    scrollView;

    ScrollToTopRunnable(Podcast4013 podcast, ScrollView scrollView) {
        this.podcast    = podcast;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.podcast.trackInfoScrollY);
    }
}
