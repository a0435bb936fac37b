package com.mivorio.dev86290.app245500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String MANAGER = "com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.";

    private static Playlist podcastPlaylist() {
        Context context = RuntimeEnvironment.getApplication();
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
        assertFalse(playlist.moveToNext(AdvanceReason.TRACK_ENDED));
        assertEquals(3, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        assertTrue(playlist.moveToNext(AdvanceReason.TRACK_ENDED));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        assertTrue(playlist.moveToNext(AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(3);
        assertTrue(playlist.moveToNext(AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(3, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.OFF);
        playlist.setCurrentIndex(0);
        assertFalse(playlist.moveToPrevious());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void theExpandedPlaylistSurvivesAParcelAndItsFile() throws Exception {
        Playlist playlist = podcastPlaylist();
        playlist.setCurrentIndex(2);
        assertEquals("Podcast4013", playlist.getBaseFolder());
        assertTrue(playlist.getItem(0).isEmbedded());
        assertTrue(playlist.getItem(1).isDownloadable());
        assertTrue(playlist.getItem(3).isStreamOnly());

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(playlist, 0);
        parcel.setDataPosition(0);
        Playlist parcelled = parcel.readParcelable(Playlist.class.getClassLoader());
        assertTrue(parcelled.isSamePlaylist(playlist));
        assertEquals(2, parcelled.getCurrentIndex());
        assertTrue(parcelled.getItem(2).isSameAs(playlist.getItem(2)));
        assertEquals(MediaType.STREAM, parcelled.getItem(3).getMedia());

        Context context = RuntimeEnvironment.getApplication();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput("list.json", 0)))) {
            new PlaylistCache(playlist).write(out);
        }
        PlaylistCache cache = new PlaylistCache();
        cache.load(context, "list.json");
        Playlist loaded = new Playlist(cache, context);
        assertEquals(4, loaded.size());
        assertEquals("Listeners' questions, answered.", loaded.getItem(2).getDescription());
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Podcast4013", loaded.getBaseFolder());
    }

    @Test
    public void aStaleOrBrokenPlaylistFileIsNotLoaded() throws Exception {
        Host host = new Host();
        Context context = host.app;
        List<String> statuses = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                statuses.add(intent.getAction().endsWith("NOT_LOADED")
                        ? intent.getStringExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.STATUS") : "LOADED");
            }
        }, filter);

        File file = new File(context.getFilesDir(), "old.json");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            new PlaylistCache(podcastPlaylist()).write(out);
        }
        String json = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        long dayAndAnHourAgo = System.currentTimeMillis() - 25L * 60 * 60 * 1000;
        java.nio.file.Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + dayAndAnHourAgo).getBytes("UTF-8"));
        load(host, "old.json");
        assertTrue(host.runUntil(() -> statuses.size() == 1));
        assertEquals("STALE", statuses.get(0));

        java.nio.file.Files.write(new File(context.getFilesDir(), "broken.json").toPath(), "{\"timestamp\":".getBytes("UTF-8"));
        load(host, "broken.json");
        assertTrue(host.runUntil(() -> statuses.size() == 2));
        assertEquals("ERROR_LOADING", statuses.get(1));

        load(host, "missing.json");
        assertTrue(host.runUntil(() -> statuses.size() == 3));
        assertEquals("NOT_FOUND", statuses.get(2));
    }

    private static void load(Host host, String fileName) {
        Intent intent = new Intent(MANAGER + "action.LOAD", null, host.app, Podcast4013_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.FILENAME", fileName);
        host.app.startService(intent);
    }

    @Test
    public void datesAndTimesAreReadAndWritten() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals(1367366400000L, DateParser.parse("Wed, 01 May 2013 00:00:00 +0000").getTime());
        assertEquals(1367366400000L, DateParser.parse("2013-05-01").getTime());
        assertNull(DateParser.parse("2013-05-01 and more"));
        assertNull(DateParser.parse("soon"));

        assertEquals("0:00", TimeFormat.formatPosition(-5));
        assertEquals("1:05", TimeFormat.formatPosition(65999));
        assertEquals("1:02:03", TimeFormat.formatDuration(3723));
        assertEquals("512.0 B", TimeFormat.formatBytes(512, "%.1f %s"));
        assertEquals("1.5 MB of 3.0 MB", TimeFormat.formatProgress(1536 * 1024, 3 * 1024 * 1024, "%1$s of %2$s"));
        assertEquals(2, TimeFormat.toKilobytes(2047 + 1));
    }
}
