/*
 * Tests Playlist navigation under each repeat mode, and the playlist manager service's LOAD and
 * EXPAND commands. Playlists are built from the Podcast4013 track resource arrays through
 * PlaylistExpander. The service tests create a Host, register a receiver for the manager's
 * broadcasts, and start the service with explicit intents. They then poll with runUntil until the
 * expected number of broadcasts has arrived. Action and broadcast names use the MANAGER prefix,
 * while extra keys use a shorter prefix without the Podcast4013 part.
 */
package com.mivorio.dev86290.app245500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Ends with a dot, so suffixes such as "action.LOAD" are appended directly.
     */
    private static final String MANAGER = "com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.";

    private static Playlist podcastPlaylist() {
        Context context = RuntimeEnvironment.getApplication();
        // The four arrays are passed as files, titles, descriptions, types; the tests below rely
        // on the result holding four tracks, indexed 0 to 3.
        return new PlaylistExpander("Podcast4013/podcast_playlist_245500_86290_4013", "Podcast")
                .addTracks(context.getResources().getStringArray(R.array.Podcast4013_track_files),
                        context.getResources().getStringArray(R.array.Podcast4013_track_titles),
                        context.getResources().getStringArray(R.array.Podcast4013_track_descriptions),
                        context.getResources().getStringArray(R.array.Podcast4013_track_types))
                .build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = podcastPlaylist();
        playlist.setCurrentIndex(3);
        // Under the starting repeat mode, a track ending at the last index does not advance; the
        // call returns false and the index stays at 3.
        assertFalse(playlist.moveToNext(AdvanceReason.TRACK_ENDED));
        assertEquals(3, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        // ONE_TRACK replays the same index when a track ends, yet a manual advance still moves on,
        // from 1 to 2.
        assertTrue(playlist.moveToNext(AdvanceReason.TRACK_ENDED));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        assertTrue(playlist.moveToNext(AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(3);
        // ALL_TRACKS wraps both ways: from 3 forward to 0, and from 0 back to 3.
        assertTrue(playlist.moveToNext(AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(3, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.OFF);
        playlist.setCurrentIndex(0);
        // With OFF, previous from the first track returns false and leaves the index at 0.
        assertFalse(playlist.moveToPrevious());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aStaleOrBrokenPlaylistFileIsNotLoaded() throws Exception {
        Host host = new Host();
        Context context = host.app;
        List<String> statuses = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_LOADED");
        // Android matches a broadcast only if all its categories are in the filter, so DEFAULT is
        // added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Records the status extra for a failed load, or "LOADED" for a successful one.
                statuses.add(intent.getAction().endsWith("NOT_LOADED")
                        ? intent.getStringExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.STATUS") : "LOADED");
            }
        }, filter);

        File file = new File(context.getFilesDir(), "old.json");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // A real cache file is written first, so only its timestamp differs from a valid one.
            new PlaylistCache(podcastPlaylist()).write(out);
        }
        String json = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        long dayAndAnHourAgo = System.currentTimeMillis() - 25L * 60 * 60 * 1000;
        // replaceFirst rewrites the first "timestamp" number to 25 hours ago, and the test expects
        // a file that old to be reported as STALE.
        java.nio.file.Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + dayAndAnHourAgo).getBytes("UTF-8"));
        load(host, "old.json");
        // Each load waits for its own broadcast before the next one starts, so list index n
        // belongs to the nth file.
        assertTrue(host.runUntil(() -> statuses.size() == 1));
        assertEquals("STALE", statuses.get(0));

        // The JSON is cut off after the key, which yields ERROR_LOADING instead of NOT_FOUND.
        java.nio.file.Files.write(new File(context.getFilesDir(), "broken.json").toPath(), "{\"timestamp\":".getBytes("UTF-8"));
        load(host, "broken.json");
        assertTrue(host.runUntil(() -> statuses.size() == 2));
        assertEquals("ERROR_LOADING", statuses.get(1));

        load(host, "missing.json");
        assertTrue(host.runUntil(() -> statuses.size() == 3));
        assertEquals("NOT_FOUND", statuses.get(2));
    }

    @Test
    public void anExpandWithoutDescriptionsOrTypesStillExpands() throws Exception {
        Host host = new Host();
        List<Playlist> expanded = new ArrayList<Playlist>();
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                expanded.add((Playlist) intent.getParcelableExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.PLAYLIST"));
            }
        }, filter);
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, host.app, Podcast4013_PlaylistManager.class);
        // The cast selects the Parcelable overload of putExtra. The playlist starts with no
        // tracks.
        intent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.PLAYLIST", (Parcelable) new PlaylistExpander("list", "Podcast").build());
        intent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast4013_track_files);
        intent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast4013_track_titles);
        host.app.startService(intent);
        assertTrue(host.runUntil(() -> expanded.size() == 1));
        // Only the file and title array ids are sent; the result still has four tracks, and a
        // missing description becomes an empty string.
        assertEquals(4, expanded.get(0).size());
        assertEquals("Episode 2: The Interview", expanded.get(0).getItem(1).getTitle());
        assertEquals("", expanded.get(0).getItem(1).getDescription());
    }

    private static void load(Host host, String fileName) {
        // The intent names the component, so Host.deliver uses its class name without resolving.
        Intent intent = new Intent(MANAGER + "action.LOAD", null, host.app, Podcast4013_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.FILENAME", fileName);
        host.app.startService(intent);
    }
}
