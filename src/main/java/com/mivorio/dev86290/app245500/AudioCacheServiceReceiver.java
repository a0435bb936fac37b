/*
 * Receives the cache service's broadcasts for the Podcast4013 screen and updates that screen. A
 * status change redraws the episode list, a deleted file warns only when it belongs to the
 * screen's playlist, and the load of the screen's own cache file starts a CacheLoadTask and
 * redraws the list. A finished or already cached download starts playing that episode when the
 * broadcast asks for autoplay.
 */
package com.mivorio.dev86290.app245500;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class AudioCacheServiceReceiver extends BroadcastReceiver
{
    final Podcast4013 podcast;

    public AudioCacheServiceReceiver(Podcast4013 podcasthost) {
        super();
        podcast = podcasthost;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Any status change tells the list adapter to redraw all its rows.
        if ("com.mivorio.dev86290.app245500.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (!"com.mivorio.dev86290.app245500.AudioCache.broadcast.DOWNLOADED".equals(action) &&
                !"com.mivorio.dev86290.app245500.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
            // Of the actions left here, only DELETED and LOADED are handled; any other is ignored.
            if ("com.mivorio.dev86290.app245500.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev86290.app245500.extra.FROM_URI");
                // Warns only about files of this screen's playlist, found by their URL.
                if (uri != null && uri.length() > 0 &&
                        podcast.playlist != null && podcast.playlist.indexOf(uri) != -1)
                {
                    Toast toast = Toast.makeText(podcast, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if ("com.mivorio.dev86290.app245500.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev86290.app245500.extra.FILENAME");
                // Only the load of this screen's own file is handled; loads of other cache files
                // are ignored.
                if (filename != null && filename.equals("Podcast4013_cache.dat")) {
                    podcast.cacheLoadTask = new CacheLoadTask(podcast);
                    if (podcast.cacheLoadTask != null) {
                        podcast.cacheLoadTask.execute();
                    }

                    BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else {
            // Reached only for DOWNLOADED and ALREADY_IN_CACHE.
            String uri = intent.getStringExtra("com.mivorio.dev86290.app245500.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                int trackIndex = -1;
                if (podcast.playlist != null) {
                    trackIndex = podcast.playlist.indexOf(uri);
                }

                // Autoplay needs the episode to be in the playlist, so its index can go out as
                // TRACK_INDEX.
                if (trackIndex != -1 &&
                        intent.getBooleanExtra("com.mivorio.dev86290.app245500.extra.AUTOPLAY", false))
                {
                    if (podcast.audioService != null) {
                        // The playlist is handed over before PLAY is sent so the service plays
                        // from the same list; refresh also runs any PLAY that arrived before a
                        // playlist did.
                        podcast.audioService.setPlaylist(podcast.playlist);
                        podcast.audioService.refresh();
                        podcast.audioService.setPlayWhenReady(true);
                    }

                    Intent audioIntent = new Intent("com.mivorio.dev86290.app245500.audio.action.PLAY");
                    audioIntent.putExtra("com.mivorio.dev86290.app245500.extra.TRACK_INDEX", trackIndex);
                    // Type 2 is the podcast player, the same default AudioService gives a PLAY
                    // without a type.
                    audioIntent.putExtra("com.mivorio.dev86290.app245500.extra.PLAYER_TYPE", 2);
                    podcast.startService(audioIntent);
                    podcast.bindPlayerService();
                }
            }
        }
    }
}
