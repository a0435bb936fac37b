/*
 * Play button handler for the episode screen: starts the current track in the screen's stored play
 * mode, then records a play event with Analytics.
 */
package com.mivorio.dev86290.app245500;

import android.view.View;

final class EpisodePlayClickListener implements View.OnClickListener {
    final Podcast4013_Episode episode;

    EpisodePlayClickListener(Podcast4013_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onClick(View view) {
        this.episode.playCurrent(this.episode.playMode);

        Analytics.trackEvent("Podcast Episode", "Play", "Podcast4013");
    }
}
