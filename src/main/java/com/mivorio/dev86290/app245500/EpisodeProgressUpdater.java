/*
 * Moves the episode seek bar and time label to the service's position while this episode's track
 * is playing or paused. It reposts the screen's seekUpdater after one second only while the
 * service is playing, so after a pause the loop ends once this run has made its update.
 */
package com.mivorio.dev86290.app245500;

final class EpisodeProgressUpdater implements Runnable {
    final Podcast4013_Episode episode;

    EpisodeProgressUpdater(Podcast4013_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        if (this.episode.seekBar != null && this.episode.audioService != null && (this.episode.audioService.isPlaying() || this.episode.audioService.isPaused())) {
            boolean match = false;

            // match is false when the service is on another playlist or track, and the bar is then
            // left untouched.
            if (this.episode.playlist != null && this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist()) && this.episode.audioService.getCurrentIndex() == this.episode.trackIndex)
                match = true;

            if (match) {
                int currentPosition = this.episode.audioService.getPosition();

                // Any position at or below zero resets the bar and shows 0:00.
                if (currentPosition > 0) {
                    this.episode.seekBar.setProgress(currentPosition);
                    this.episode.setCurrentTime(TimeFormat.formatPosition(currentPosition));
                }
                else {
                    this.episode.seekBar.setProgress(0);
                    this.episode.setCurrentTime("0:00");
                }
            }

            if (this.episode.audioService.isPlaying())
                this.episode.seekBar.postDelayed(this.episode.seekUpdater, 1000L);
        }
    }
}
