/*
 * Each run flips the episode's shared showTimeNext flag, so runs posted one after another
 * alternate; while currentTimeText is null the flag is left as it is.
 */
package com.mivorio.dev86290.app245500;

import android.view.View;

// Alternately shows and hides the current time text on each run.
final class EpisodeVisibilityToggler implements Runnable {
    final Podcast4013_Episode episode;

    EpisodeVisibilityToggler(Podcast4013_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        if (this.episode.currentTimeText != null) {
            if (this.episode.showTimeNext)
                this.episode.currentTimeText.setVisibility(View.VISIBLE);
            else
                this.episode.currentTimeText.setVisibility(View.INVISIBLE);

            // Flipped only after the visibility is set, so the next run applies the opposite
            // state.
            this.episode.showTimeNext = !this.episode.showTimeNext;
        }
    }
}
