/*
 * Each run flips the podcast screen's shared showTimeNext flag, so runs posted one after another
 * alternate; while timeCurrentView is null nothing changes, the flag included.
 */
package com.mivorio.dev86290.app245500;

import android.view.View;

// Alternately shows and hides the elapsed time view on each run.
final class VisibilityToggler implements Runnable {
    final Podcast4013   podcast;

    VisibilityToggler(Podcast4013 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        if (this.podcast.timeCurrentView != null) {
            if (this.podcast.showTimeNext)
                this.podcast.timeCurrentView.setVisibility(View.VISIBLE);
            else
                this.podcast.timeCurrentView.setVisibility(View.INVISIBLE);

            // Flipping after the change makes the next run apply the opposite visibility.
            this.podcast.showTimeNext  = !this.podcast.showTimeNext;
        }
    }
}
