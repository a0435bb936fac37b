/*
 * Moves the podcast screen's seek bar and elapsed time to the service's position, and reposts the
 * screen's progressUpdater after one second while audio plays. If the seek bar is missing it
 * refreshes the whole playback view instead.
 */
package com.mivorio.dev86290.app245500;

final class ProgressUpdater implements Runnable {

    final Podcast4013   podcast;

    ProgressUpdater(Podcast4013 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        if (this.podcast.audioService == null)
            return;

        if (this.podcast.seekBar != null) {
            int currentPosition = this.podcast.audioService.getPosition();

            // A position of -1 is passed to the bar as it is, while the label shows 0:00.
            if (currentPosition != -1) {
                this.podcast.seekBar.setProgress(currentPosition);
                this.podcast.setElapsedTime(TimeFormat.formatPosition(currentPosition));
            }
            else {
                this.podcast.seekBar.setProgress(currentPosition);
                this.podcast.setElapsedTime("0:00");
            }

            if (this.podcast.audioService.isPlaying())
                this.podcast.seekBar.postDelayed(this.podcast.progressUpdater, 1000L);
        }
        else
            this.podcast.refreshPlaybackView();
    }
}
