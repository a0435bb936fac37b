/*
 * Keeps the episode screen in step with audio cache broadcasts. Each branch reads the broadcast's
 * file extra and compares it with the episode's current file. On a match it refreshes the status
 * text, the menu items, the download bar or the stored cache state. It holds no state of its own:
 * it reads and writes fields of the episode it was built with directly. A DOWNLOADED or
 * ALREADY_IN_CACHE broadcast may also start playback by sending a PLAY intent through the episode.
 */
package com.mivorio.dev86290.app245500;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Handles AudioCache broadcasts. Apart from LOADED, each branch acts only when the broadcast's
 * file is the episode shown.
 */
public class EpisodeAudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The screen whose fields every branch reads and updates. It is also the Context for the Toast
     * in the DELETED branch.
     */
    final Podcast4013_Episode episode;

	public EpisodeAudioCacheServiceReceiver(
	        Podcast4013_Episode episode) {
        super();
        this.episode = episode;
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions are matched by their full string. An unknown or null action falls through every
        // branch and is ignored.
        String action = intent.getAction();
        if("com.mivorio.dev86290.app245500.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev86290.app245500.extra.FILENAME");
            // Only a load of the cache file that onStop saves refreshes the menu.
            if ((filename != null) && filename.equals(Podcast4013_Episode.CACHE_FILENAME)) {
                episode.updateMenuItems();
            }
        } else if ("com.mivorio.dev86290.app245500.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev86290.app245500.extra.FROM_URI");
            // A missing or empty FROM_URI never matches, so a broadcast without a file changes
            // nothing on screen.
            if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(episode.getCurrentFile())) {
                episode.updateMenuItems();
            }
        } else if("com.mivorio.dev86290.app245500.AudioCache.broadcast.DOWNLOADED".equals(action) 
                || "com.mivorio.dev86290.app245500.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)){
            String fromUri = intent.getStringExtra("com.mivorio.dev86290.app245500.extra.FROM_URI");
            if((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(episode.getCurrentFile())) {
                // The bar is looked up on first need and kept on the episode. If the layout has no
                // download_progress view it stays null and the hide step is skipped.
                if (episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }
                episode.updateMenuItems();
                // The AUTOPLAY extra is the flag given with the download request. When true,
                // playback starts from the shown track.
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev86290.app245500.extra.AUTOPLAY", false);
                if (autoplay) {
                    Intent audioIntent = new Intent("com.mivorio.dev86290.app245500.audio.action.PLAY");
                    episode.showStatus(CacheState.PLAYING);
                    // The cache state is stored only when both a cache service and a playlist are
                    // present. Otherwise the status is shown but not saved.
                    if ((fromUri != null) && (episode.audioCacheService != null)
                            && (episode.playlist != null)) {
                        // -1 means no audio service is bound. The state is then stored without a
                        // position.
                        int position = -1;
                        if (episode.audioService != null) {
                            position = episode.audioService.getPosition();
                        }
                        // With a position, for example 5000 from getPosition, putWithState stores
                        // it together with PLAYING. With -1, putState stores the state alone.
                        if (position != -1) {
                            episode.audioCacheService.putWithState(fromUri, position,
                                    CacheState.PLAYING);
                        } else {
                            episode.audioCacheService.putState(fromUri,
                                    CacheState.PLAYING);
                        }
                    }
                    // The track index tells the service which playlist entry to play. Player type
                    // 2 is the value EpisodeAudioServiceReceiver requires before it applies a
                    // state change to this screen.
                    audioIntent.putExtra("com.mivorio.dev86290.app245500.extra.TRACK_INDEX", episode.trackIndex);
                    audioIntent.putExtra("com.mivorio.dev86290.app245500.extra.PLAYER_TYPE", 2);
                    episode.startAudioService(audioIntent);
                } else {
                    // Without autoplay the file is only marked DOWNLOADED. Its state is saved the
                    // same way as in the playing branch, with or without a position.
                    episode.showStatus(CacheState.DOWNLOADED);
                    if ((fromUri != null) && (episode.audioCacheService != null)
                            && (episode.playlist != null)) {
                        int position = -1;
                        if (episode.audioService != null) {
                            position = episode.audioService.getPosition();
                        }
                        if (position != -1) {
                            episode.audioCacheService.putWithState(fromUri, position,
                                    CacheState.DOWNLOADED);
                        } else {
                            episode.audioCacheService.putState(fromUri,
                                    CacheState.DOWNLOADED);
                        }
                    }
                }
            }
        } else if ("com.mivorio.dev86290.app245500.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev86290.app245500.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(episode.getCurrentFile())) {
                // The deleted text replaces the status at once. With no handler it stays until
                // another broadcast changes the status.
                episode.setStatusText(context.getString(R.string.status_deleted));
                if (episode.handler != null) {
                    // The deleted message stays up for 4500 ms before EpisodeCacheStateRunnable is
                    // run.
                    episode.handler.postDelayed(new EpisodeCacheStateRunnable(this), 4500);
                }
                Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
                      .show();
            }
        } else if("com.mivorio.dev86290.app245500.AudioCache.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev86290.app245500.extra.FROM_URI");
            if((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(episode.getCurrentFile())) {
                // The cancel only updates the status and menu here. Unlike the file downloader's
                // CANCELLED branch, it leaves the progress bar as it is.
                episode.showStatus(CacheState.CANCELLED);
                episode.updateMenuItems();
            }
        } else if("com.mivorio.dev86290.app245500.AudioCache.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev86290.app245500.extra.FROM_URI");
            if((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(episode.getCurrentFile())) {
                String error = intent.getStringExtra("com.mivorio.dev86290.app245500.extra.ERROR_MESSAGE");
                // A non-empty ERROR_MESSAGE is shown after "Error: ". A missing or empty one falls
                // back to the ERROR status.
                if((error != null) && (error.length() > 0)) {
                    episode.setStatusText("Error: " + error);
                } else {
                    episode.showStatus(CacheState.ERROR);
                }
                episode.updateMenuItems();
            }
        } else if("com.mivorio.dev86290.app245500.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // This broadcast names its file in the FILE extra rather than FROM_URI.
            String forFile = intent.getStringExtra("com.mivorio.dev86290.app245500.extra.FILE");
            if((forFile != null) && (forFile.length() > 0) && forFile.equals(episode.getCurrentFile())) {
                String status = intent.getStringExtra("com.mivorio.dev86290.app245500.extra.STATUS");
                if(status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a CacheState
                    // constant.
                    CacheState state = CacheState.valueOf(status);
                    // For example, a STATUS of "DOWNLOADED" becomes CacheState.DOWNLOADED and is
                    // shown, then the menu is refreshed to match.
                    episode.showStatus(state);
                    episode.updateMenuItems();
                }
            }
        }
    }
}
