/*
 * Refreshes the episode screen's status and menu from whichever services are bound. Live playback
 * wins: a playing or paused service shows PLAYING or PAUSED, otherwise the cache service's stored
 * state for the current file is shown. With neither service bound no status is set, but the menu
 * still updates.
 */
package com.mivorio.dev86290.app245500;

final class EpisodeCacheStateRunnable implements Runnable {
    final EpisodeAudioCacheServiceReceiver receiver;

    EpisodeCacheStateRunnable(EpisodeAudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        Podcast4013_Episode episode = this.receiver.episode;
        if (episode.audioService != null) {
            if (episode.audioService.isPlaying())
                episode.showStatus(CacheState.PLAYING);
            else if (episode.audioService.isPaused())
                episode.showStatus(CacheState.PAUSED);
            else if (episode.audioCacheService != null)
                episode.showStatus(episode.audioCacheService.getState(episode.getCurrentFile()));
        }
        else if (episode.audioCacheService != null)
            episode.showStatus(episode.audioCacheService.getState(episode.getCurrentFile()));

        episode.updateMenuItems();
    }
}
