/*
 * Exercises the Podcast4013 activity with its playlist, audio and cache services run by a Host
 * and, where episodes are fetched, a WebServer that is closed after each test. start waits until
 * the list shows four episodes and both services are bound. contextMenu and optionsMenu build
 * menus by calling the activity's own creation callbacks, and entry picks a context item by group
 * id. Tests send commands through onContextItemSelected or onMenuItemSelected, then poll service
 * state with runUntil. Each group id's effect is shown by the assertions that follow it.
 */
package com.mivorio.dev86290.app245500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Podcast4013Test {
    /**
     * Source of the track at row 1; the cache service also keys that track's state, path and
     * stored position by it.
     */
    private static final String EPISODE_2 = "http://www.example.com/podcast4013/episode_2.mp3";

    /**
     * JUnit makes a new instance for each test, so this is null unless the test served files.
     */
    private WebServer web;

    @After
    public void stopServer() {
        if (web != null) {
            web.close();
        }
    }

    private static Podcast4013 start(Host host) throws Exception {
        Podcast4013 podcast = Robolectric.buildActivity(Podcast4013.class).setup().get();
        // audioService and audioCacheService are non-null only once both bindings have completed.
        assertTrue(host.runUntil(() -> (podcast.getListAdapter() != null) && (podcast.getListAdapter().getCount() == 4)
                && (podcast.audioService != null) && (podcast.audioCacheService != null)));
        return podcast;
    }

    /** The context menu that a long press on row `position` shows. */
    private static List<MenuItem> contextMenu(Podcast4013 podcast, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(podcast);
        ListView list = podcast.getListView();
        // The row position is passed as both position and id, as a long press on a list row would
        // supply them.
        podcast.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, position, position));
        List<MenuItem> items = new ArrayList<MenuItem>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    /** The options menu, built as the window builds it. */
    private static MenuBuilder optionsMenu(Podcast4013 podcast) {
        MenuBuilder menu = new MenuBuilder(podcast);
        // Create and then prepare, in that order, as the window does, so items adjusted in the
        // prepare step show their current state.
        podcast.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        podcast.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /**
     * Returns the first item in the row's context menu with this group id, or null if there is
     * none; tests use null to assert that an option is hidden.
     */
    private static MenuItem entry(Podcast4013 podcast, int position, int group) {
        for (MenuItem item : contextMenu(podcast, position)) {
            if (item.getGroupId() == group) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void listsTheEpisodesExpandedThenLoadedFromTheSavedFile() throws Exception {
        Host host = new Host();
        // Limited to this package, so the query lists only the app's own launcher activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<String> launchers = new ArrayList<String>();
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            launchers.add(info.activityInfo.name);
        }
        assertTrue(launchers.contains(Podcast4013.class.getName()));
        ActivityController<Podcast4013> first = Robolectric.buildActivity(Podcast4013.class, launcher).setup();
        Podcast4013 podcast = first.get();
        assertTrue(host.runUntil(() -> (podcast.getListAdapter() != null) && (podcast.getListAdapter().getCount() == 4)));
        ListAdapter adapter = podcast.getListAdapter();
        assertEquals("Episode 1: Welcome", ((AudioItem) adapter.getItem(0)).getTitle());
        assertEquals("Live", ((AudioItem) adapter.getItem(3)).getTitle());
        File saved = new File(podcast.getFilesDir(), "Podcast4013_playlist.json");
        // The saved playlist file appears only after the expansion, which the EXPAND assertion
        // confirms.
        assertTrue(host.runUntil(saved::exists));
        assertTrue(host.delivered.contains("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.action.EXPAND"));
        // The full teardown and 200 ms of running let unbinding settle; delivered is then cleared
        // so the second launch's actions are checked alone.
        first.pause().stop().destroy();
        host.run(200);
        host.delivered.clear();

        Podcast4013 again = Robolectric.buildActivity(Podcast4013.class).setup().get();
        assertTrue(host.runUntil(() -> (again.getListAdapter() != null) && (again.getListAdapter().getCount() == 4)));
        assertTrue(host.delivered.contains("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.action.LOAD"));
        // With the saved file present, the second launch loads it instead of expanding again.
        assertFalse(host.delivered.contains("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.action.EXPAND"));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerUntilExpanded() throws Exception {
        Host host = new Host();
        Podcast4013 podcast = start(host);
        // Cleared so only the actions caused by refresh are checked.
        host.delivered.clear();
        MenuBuilder menu = optionsMenu(podcast);
        assertTrue(podcast.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.refresh)));
        // The refresh item gets an action view as soon as it is selected, and loses it once
        // expansion finishes.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        assertTrue(host.runUntil(() -> menu.findItem(R.id.refresh).getActionView() == null));
        assertTrue(host.delivered.contains("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.action.EXPAND"));
        assertEquals(4, podcast.getListAdapter().getCount());
    }

    @Test
    public void playerButtonsDriveTheAudioService() throws Exception {
        Host host = new Host();
        Podcast4013 podcast = start(host);
        AudioService service = podcast.audioService;

        // Play starts at index 0.
        podcast.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(service::isPlaying));
        assertEquals(0, service.getCurrentIndex());
        // The bar takes the track's length as it starts, and the title line its now-playing text.
        assertEquals(Host.MEDIA_MILLIS, ((SeekBar) podcast.findViewById(R.id.seekbar)).getMax());
        assertTrue(host.runUntil(() -> "Episode 1: Welcome".equals(((TextView) podcast.findViewById(R.id.track_title)).getText().toString())));

        podcast.findViewById(R.id.next).performClick();
        assertTrue(host.runUntil(() -> service.getCurrentIndex() == 1));
        podcast.findViewById(R.id.prev).performClick();
        // Previous from index 1 returns to index 0 and keeps playing.
        assertTrue(host.runUntil(() -> (service.getCurrentIndex() == 0) && service.isPlaying()));

        podcast.findViewById(R.id.pause).performClick();
        assertTrue(host.runUntil(service::isPaused));
        podcast.findViewById(R.id.stop).performClick();
        assertTrue(host.runUntil(() -> service.getPlaybackState() == PlaybackState.Stopped));

        // Each tap on the repeat box moves to the next mode: OFF, ONE_TRACK, ALL_TRACKS, then OFF
        // again. The asserts read the mode from the playlist, the activity and the service.
        podcast.findViewById(R.id.indicator_repeat_box).performClick();
        assertEquals(RepeatMode.ONE_TRACK, podcast.playlist.getRepeatMode());
        assertEquals(RepeatMode.ONE_TRACK, podcast.currentRepeatMode());
        podcast.findViewById(R.id.indicator_repeat_box).performClick();
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("Repeating all songs.", ShadowToast.getTextOfLatestToast());
        podcast.findViewById(R.id.indicator_repeat_box).performClick();
        assertEquals(RepeatMode.OFF, podcast.currentRepeatMode());
        // The menu item sets ALL_TRACKS directly, without cycling.
        assertTrue(podcast.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(podcast).findItem(R.id.repeat_mode_all)));
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void contextMenuDownloadsPlaysSharesAndDeletesAnEpisode() throws Exception {
        // Serves 64 KiB of zero bytes, so the downloaded file's length can be checked exactly.
        web = new WebServer().serve("/podcast4013/episode_2.mp3", "audio/mpeg", new byte[64 * 1024]);
        Host host = new Host();
        Podcast4013 podcast = start(host);
        // Commands are sent only once the cache service reports its cache file as loaded.
        assertTrue(host.runUntil(() -> "Podcast4013_cache.dat".equals(podcast.audioCacheService.loadedFile)));

        // Before any download, row 1 offers group 11 but not group 19.
        assertNotNull(entry(podcast, 1, 11));
        assertNull(entry(podcast, 1, 19));
        // Group 12 downloads the episode; the file on disk must match the 64 KiB that were served.
        podcast.onContextItemSelected(entry(podcast, 1, 12));
        assertTrue(host.runUntil(() -> podcast.audioCacheService.getState(EPISODE_2) == CacheState.DOWNLOADED));
        File file = new File(podcast.audioCacheService.getPath(EPISODE_2));
        assertEquals(64 * 1024, file.length());

        // Group 15 plays row 1 from the local copy, so it is not streaming; groups 16 and 17 then
        // pause and stop it.
        podcast.onContextItemSelected(entry(podcast, 1, 15));
        assertTrue(host.runUntil(() -> podcast.audioService.isPlaying() && (podcast.audioService.getCurrentIndex() == 1)));
        assertFalse(podcast.audioService.isStreaming());
        podcast.onContextItemSelected(entry(podcast, 1, 16));
        assertTrue(host.runUntil(podcast.audioService::isPaused));
        podcast.onContextItemSelected(entry(podcast, 1, 17));
        assertTrue(host.runUntil(() -> podcast.audioService.getPlaybackState() == PlaybackState.Stopped));

        podcast.onContextItemSelected(entry(podcast, 1, 4));
        Intent share = shadowOf(podcast).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Group 4 shares the text "Listening to", then the title, then the source.
        assertEquals("Listening to Episode 2: The Interview " + EPISODE_2, share.getStringExtra(Intent.EXTRA_TEXT));

        // Group 19 deletes the cached file, after which the option is hidden again.
        podcast.onContextItemSelected(entry(podcast, 1, 19));
        assertTrue(host.runUntil(() -> !podcast.audioCacheService.isReady(EPISODE_2)));
        assertFalse(file.exists());
        assertNull(entry(podcast, 1, 19));
    }

    @Test
    public void contextMenuStreamsAndCancelsADownload() throws Exception {
        // The test relies on the download still running when it is cancelled below.
        web = new WebServer().serveSlowly("/podcast4013/episode_2.mp3", "audio/mpeg", new byte[256 * 1024], 50);
        Host host = new Host();
        Podcast4013 podcast = start(host);
        assertTrue(host.runUntil(() -> "Podcast4013_cache.dat".equals(podcast.audioCacheService.loadedFile)));

        // Group 14 plays row 1 by streaming.
        podcast.onContextItemSelected(entry(podcast, 1, 14));
        assertTrue(host.runUntil(() -> podcast.audioService.isPlaying() && podcast.audioService.isStreaming()));

        // A download of row 2 is requested before row 1; only row 1's state is checked.
        podcast.onContextItemSelected(entry(podcast, 2, 12));
        podcast.onContextItemSelected(entry(podcast, 1, 12));
        assertTrue(host.runUntil(() -> podcast.audioCacheService.getState(EPISODE_2) == CacheState.DOWNLOADING));
        // Group 13 is offered while the download runs, and choosing it leaves the state CANCELLED.
        assertNotNull(entry(podcast, 1, 13));
        podcast.onContextItemSelected(entry(podcast, 1, 13));
        assertTrue(host.runUntil(() -> podcast.audioCacheService.getState(EPISODE_2) == CacheState.CANCELLED));
    }

    @Test
    public void contextMenuDownloadsAndPlaysThenRewinds() throws Exception {
        web = new WebServer().serve("/podcast4013/episode_2.mp3", "audio/mpeg", new byte[16 * 1024]);
        Host host = new Host();
        Podcast4013 podcast = start(host);
        assertTrue(host.runUntil(() -> "Podcast4013_cache.dat".equals(podcast.audioCacheService.loadedFile)));

        // Group 11 downloads the episode and then plays it from the cache rather than streaming
        // it.
        podcast.onContextItemSelected(entry(podcast, 1, 11));
        assertTrue(host.runUntil(() -> podcast.audioService.isPlaying() && (podcast.audioService.getCurrentIndex() == 1)));
        assertFalse(podcast.audioService.isStreaming());
        assertTrue(podcast.audioCacheService.isReady(EPISODE_2));

        podcast.audioService.seekTo(5000);
        // Both the player position and the stored position are set to 5000 ms before group 18 is
        // chosen.
        podcast.audioCacheService.putInt(EPISODE_2, 5000);
        podcast.onContextItemSelected(entry(podcast, 1, 18));
        // Group 18 moves playback back under one second and resets the stored position to 0.
        assertTrue(podcast.audioService.getPosition() < 1000);
        assertEquals(0, podcast.audioCacheService.getInt(EPISODE_2));
    }

    @Test
    public void trackInfoShowsAFilesTagsOrAStreamsStatusInDialogTwo() throws Exception {
        // Row 3's dialog takes "Artist - Song" and the listener counts 12 and 9 from this
        // comma-separated body.
        web = new WebServer().serve("/7.html", "text/html", "<html><body>12,1,20,100,9,128,Artist - Song</body></html>".getBytes("UTF-8"));
        Host host = new Host();
        Podcast4013 podcast = start(host);
        // Group 6 on row 0 shows the title and description, with the stream status text hidden.
        podcast.onContextItemSelected(entry(podcast, 0, 6));
        assertTrue(host.runUntil(() -> podcast.showingTrackInfo));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Episode 1: Welcome", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short welcome to the show.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();

        // Reset, so the wait below sees the second dialog rather than the first.
        podcast.showingTrackInfo = false;
        podcast.onContextItemSelected(entry(podcast, 3, 6));
        assertTrue(host.runUntil(() -> podcast.showingTrackInfo));
        Dialog streamDialog = ShadowDialog.getLatestDialog();
        // The expected text uses the platform line separator, as the dialog text does.
        String newline = System.getProperty("line.separator");
        assertEquals("Live" + newline + newline + "Artist - Song", ((TextView) streamDialog.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) streamDialog.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Status: online" + newline + "Current Listeners: 12 (9 unique)"));
    }

    @Test
    public void tappingAnEpisodeOpensTheEpisodeScreenOnIt() throws Exception {
        Host host = new Host();
        Podcast4013 podcast = start(host);
        ListView list = podcast.getListView();
        // Measure and layout give the list child views, which performItemClick needs.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        shadowOf(list).performItemClick(2);
        Intent intent = shadowOf(podcast).getNextStartedActivity();
        assertEquals(Podcast4013_Episode.class.getName(), intent.getComponent().getClassName());
        // The episode screen receives both the row index and the whole playlist.
        assertEquals(2, intent.getIntExtra("TRACK_INDEX", -1));
        Playlist playlist = intent.getParcelableExtra("PLAYLIST");
        assertEquals("Episode 3: Questions and Answers", playlist.getItem(2).getTitle());
    }
}
