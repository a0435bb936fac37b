/*
 * Click handler that calls the episode screen's pausePlayback, whatever the current playback state
 * is.
 */
package com.mivorio.dev86290.app245500;

import android.view.View;

final class EpisodeToggleClickListener implements View.OnClickListener {
    final Podcast4013_Episode episode;

    EpisodeToggleClickListener(Podcast4013_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onClick(View view) {
        this.episode.pausePlayback();
    }
}
