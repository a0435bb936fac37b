/*
 * Handles user drags on the episode seek bar. The service seeks only when it is on this episode's
 * track, but the time label and the cache's saved position for the current file update either way.
 */
package com.mivorio.dev86290.app245500;

import android.widget.SeekBar;

final class EpisodeSeekListener implements SeekBar.OnSeekBarChangeListener {
    final Podcast4013_Episode episode;

    EpisodeSeekListener(Podcast4013_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by code, such as the once-a-second updater, has fromUser false and is
        // ignored here.
        if (fromUser && this.episode.audioService != null) {
            boolean match = false;

            if (this.episode.playlist != null && this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist()) && this.episode.audioService.getCurrentIndex() == this.episode.trackIndex)
                match = true;

            if (match)
                this.episode.audioService.seekTo(progress);

            this.episode.setCurrentTime(TimeFormat.formatPosition(progress));

            if (this.episode.audioCacheService != null) {
                // The position is saved per file, which lets it be restored when the service is
                // not on this track.
                this.episode.audioCacheService.putInt(this.episode.getCurrentFile(), progress);
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
