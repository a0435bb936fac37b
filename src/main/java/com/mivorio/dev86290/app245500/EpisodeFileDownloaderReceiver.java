/*
 * Turns file downloader broadcasts for the episode's current file into status text, a progress bar
 * in kilobytes, and refreshed menu items. Each branch first matches FROM_URI against
 * getCurrentFile, so downloads of other files are ignored. The bar is found once on demand and
 * kept in episode.downloadProgress. EpisodeAudioCacheServiceReceiver uses the same field and hides
 * the bar when a download completes.
 */
package com.mivorio.dev86290.app245500;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows download progress for the shown episode from file downloader broadcasts, and hides the
 * progress bar on cancel or error.
 */
public class EpisodeFileDownloaderReceiver extends BroadcastReceiver {
    final Podcast4013_Episode episode;

	public EpisodeFileDownloaderReceiver(
	        Podcast4013_Episode episode) {
        super();
        this.episode = episode;
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.mivorio.dev86290.app245500.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev86290.app245500.extra.FROM_URI");
            if((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(episode.getCurrentFile())) {
                // Both byte extras default to 0, so a broadcast without TOTAL_BYTES takes the
                // unknown-size branch.
                long progress = intent.getLongExtra("com.mivorio.dev86290.app245500.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.mivorio.dev86290.app245500.extra.TOTAL_BYTES", 0);
                // A total of 0 means the size is unknown. Only the bytes received are shown, and
                // the progress bar is left as it is.
                if (total > 0) {
                    // formatProgress fills the resource format string from the two byte counts.
                    episode.setStatusText("Downloading " 
                            + TimeFormat.formatProgress(progress, total, episode.getString(R.string.progress_size_format_string)));
                    // The bar works in kilobytes because the byte counts are longs and ProgressBar
                    // takes ints.
                    int progressKb = TimeFormat.toKilobytes(progress);
                    int totalKb = TimeFormat.toKilobytes(total);
                    if(episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgress != null) {
                        // The maximum is set again on every broadcast, so a total that changes
                        // between broadcasts simply rescales the bar.
                        episode.downloadProgress.setMax(totalKb);
                        episode.downloadProgress.setProgress(progressKb);
                        // The bar hides once progress reaches the total.
                        episode.downloadProgress.setVisibility((progressKb < totalKb) ? View.VISIBLE : View.GONE);
                    }
                } else {
                    // The received byte count is formatted with one decimal place and a unit
                    // through the "%.1f %s" pattern.
                    episode.setStatusText("Downloading " + TimeFormat.formatBytes(progress, "%.1f %s"));
                }
                // The menu refreshes on every progress broadcast, whether the size is known or
                // not.
                episode.updateMenuItems();
            }
        } else if("com.mivorio.dev86290.app245500.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev86290.app245500.extra.FROM_URI");
            if((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(episode.getCurrentFile())) {
                // CANCELLED and ERROR both hide the bar, so a stopped download leaves no stale
                // progress showing.
                episode.showStatus(CacheState.CANCELLED);
                if(episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                }
                if(episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }
                episode.updateMenuItems();
            }
        } else if("com.mivorio.dev86290.app245500.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev86290.app245500.extra.FROM_URI");
            if((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(episode.getCurrentFile())) {
                String error = intent.getStringExtra("com.mivorio.dev86290.app245500.extra.ERROR_MESSAGE");
                // A non-empty message is shown after "Error: ". Otherwise the generic ERROR status
                // is used.
                if((error != null) && (error.length() > 0)) {
                    episode.setStatusText("Error: " + error);
                } else {
                    episode.showStatus(CacheState.ERROR);
                }
                if(episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                }
                if(episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }
                episode.updateMenuItems();
            }
        }
    }
}
