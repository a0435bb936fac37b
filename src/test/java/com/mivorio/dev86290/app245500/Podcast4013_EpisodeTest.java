/*
 * Robolectric tests that open an episode screen from the podcast list and check what it shows and
 * what it asks the audio and cache services to do. Each test gets a new Host; list() builds the
 * list and waits for its four rows, and tap() replays the intent the list started and waits until
 * both services are bound. Tests that need network audio open a WebServer in try-with-resources,
 * so it closes when the test ends. Host.runUntil yields whether its condition came true, so every
 * wait is wrapped in assertTrue and a wait that never succeeds fails the test.
 */
package com.mivorio.dev86290.app245500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Podcast4013_EpisodeTest {

    /**
     * URL of the second episode; the cache service keys stored positions, states and downloaded
     * files by it, and the web server is given its path.
     */
    private static final String EPISODE_2 = "http://www.example.com/podcast4013/episode_2.mp3";
    /**
     * Action string looked up in host.delivered to prove that no play command went out.
     */
    private static final String PLAY = "com.mivorio.dev86290.app245500.audio.action.PLAY";
    private Host host;

    @Before
    public void startHost() throws Exception {
        // Every helper and test reaches the app, its services and the clock through this field, so
        // it must be set before anything else runs.
        host = new Host();
    }

    /**
     * Builds and sets up the list activity, then waits until its adapter exists and holds four
     * rows; the tests use rows 0 to 3 as the four episodes.
     */
    private Podcast4013 list() throws Exception {
        Podcast4013 podcast = Robolectric.buildActivity(Podcast4013.class).setup().get();
        assertTrue(host.runUntil(() -> (podcast.getListAdapter() != null) && (podcast.getListAdapter().getCount() == 4)));
        return podcast;
    }

    /** Taps the list's row and starts the episode screen with the intent the list sent. */
    private Podcast4013_Episode tap(Podcast4013 podcast, int row) throws Exception {
        // No row view is passed and the row doubles as the id; the list answers by starting the
        // episode screen, whose intent is read back next.
        podcast.getListView().performItemClick(null, row, row);
        Intent intent = shadowOf(podcast).getNextStartedActivity();
        Podcast4013_Episode episode = Robolectric.buildActivity(Podcast4013_Episode.class, intent).setup().get();
        // Waits for both bindings; anEmbeddedEpisodePlaysBeforeTheCacheServiceIsConnected cannot
        // use this helper because there the cache service never binds.
        assertTrue(host.runUntil(() -> episode.serviceBound && episode.cacheBound));
        // Runs the host a further 100 so that work posted once the services are bound finishes
        // before the caller asserts.
        host.run(100);
        return episode;
    }

    private static void menu(Podcast4013_Episode episode, int id) {
        // clickMenuItem returns false when no item with this id is found, so a missing menu entry
        // fails the test here.
        assertTrue(shadowOf(episode).clickMenuItem(id));
    }

    private static String text(Podcast4013_Episode episode, int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private static boolean shows(Podcast4013_Episode episode, int id) {
        return episode.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses the play button and picks the context menu entry with this title. */
    private void chooseFromContextMenu(Podcast4013_Episode episode, String title) throws Exception {
        // The context menu comes up as the latest dialog, an AlertDialog whose list items are the
        // entry titles.
        episode.findViewById(R.id.play).showContextMenu();
        host.run(20);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        // Compares each item's text with the title and clicks the first match, then runs the host
        // so the choice takes effect.
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                host.run(20);
                return;
            }
        }
        // No entry matched, so the test fails with the missing title as the message.
        throw new AssertionError(title);
    }

    /** Drags the seek bar's thumb to this fraction of its track, as a finger does. */
    private static void drag(Podcast4013_Episode episode, float fraction) {
        View root = episode.getWindow().getDecorView();
        // Lays the window out at 480 x 800 so the seek bar has a real width; without layout the
        // width is 0 and every fraction lands on the left padding.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Maps the fraction onto the track between the paddings; for example, with paddings of 16
        // and a width of 448, 0.5 gives x = 16 + 0.5 * 416 = 224.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // Down, move and up all share one point, at half the bar's height, and one timestamp.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        }
    }

    @Test
    public void showsTheEpisodeWithItsStoredPosition() throws Exception {
        // Writes a cache map with a position of 12000 for the second episode into the cache file
        // before the screen opens, so the screen has to read it back; 12000 ms is shown as "0:12".
        AudioCacheMap stored = new AudioCacheMap();
        stored.putInt(EPISODE_2, 12000);
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(Podcast4013_Episode.CACHE_FILENAME, 0))) {
            stored.writeTo(out);
        }
        Podcast4013_Episode episode = tap(list(), 1);
        assertEquals("Episode 2: The Interview", text(episode, R.id.title_text));
        assertEquals("2 of 4", text(episode, R.id.track_text));
        assertEquals("A talk with this month's guest.", text(episode, R.id.description_text));
        // This episode has no date, so its date view is hidden.
        assertFalse(shows(episode, R.id.date_text));
        assertEquals("0:12", text(episode, R.id.time_current));
    }

    @Test
    public void playsAnEmbeddedEpisodeAtOnceAndStreamsADownloadableOneInStreamMode() throws Exception {
        try (WebServer web = new WebServer()) {
            // Only the second episode is served; row 0 plays without the server, from local audio.
            web.serve("/podcast4013/episode_2.mp3", "audio/mpeg", new byte[4096]);
            Podcast4013 podcast = list();
            Podcast4013_Episode episode = tap(podcast, 0);
            AudioService audio = host.service(AudioService.class);
            episode.findViewById(R.id.play).performClick();
            // Waits for playback and for the play button to swap for the pause button.
            assertTrue(host.runUntil(() -> audio.isPlaying() && shows(episode, R.id.pause) && !shows(episode, R.id.play)));
            assertEquals(0, audio.getTrackIndex());
            assertTrue(audio.isLocalPlayback());
            assertEquals("Playing", text(episode, R.id.status_text));
            episode.findViewById(R.id.pause).performClick();
            assertTrue(host.runUntil(() -> audio.isPaused() && shows(episode, R.id.play)));
            assertEquals("Paused", text(episode, R.id.status_text));

            // Opens the second episode from the same list while the first stays paused; in stream
            // mode it plays from the server and the cache service never downloads it, so its state
            // stays NONE.
            Podcast4013_Episode second = tap(podcast, 1);
            assertEquals(PlayMode.STREAM, second.playMode);
            second.findViewById(R.id.play).performClick();
            assertTrue(host.runUntil(() -> audio.isPlaying() && (audio.getTrackIndex() == 1)));
            assertTrue(audio.isStreamPlayback());
            assertEquals(CacheState.NONE, host.service(AudioCacheService.class).getState(EPISODE_2));
        }
    }

    @Test
    public void thePlayModeChosenInThePreferencesDownloadsFirstThenPlays() throws Exception {
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ListPreference mode = (ListPreference) preferences.findPreference("com.mivorio.dev86290.app245500.pref.PLAY_MODE");
        // Clicks the first preference row, which opens its list dialog; item 1 turns out to be
        // DOWNLOAD, as the assertion that follows checks.
        preferences.getListView().performItemClick(null, 0, 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // The choice posts the dismiss to the dialog's window, which Robolectric never attaches.
        ShadowDialog.getLatestDialog().dismiss();
        // Runs the work that the choice and the dismiss posted to the main looper, so the stored
        // value is in place before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DOWNLOAD", mode.getValue());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(preferences));

        try (WebServer web = new WebServer()) {
            web.serve("/podcast4013/episode_2.mp3", "audio/mpeg", new byte[8192]);
            Podcast4013_Episode episode = tap(list(), 1);
            AudioService audio = host.service(AudioService.class);
            AudioCacheService cache = host.service(AudioCacheService.class);
            assertEquals(PlayMode.DOWNLOAD, episode.playMode);
            episode.findViewById(R.id.play).performClick();
            assertTrue(host.runUntil(audio::isPlaying));
            // The cached file holds the whole 8192-byte body, so in download mode the file is
            // complete before playback starts, and then it plays locally as track 1.
            assertEquals(8192, new File(cache.getPath(EPISODE_2)).length());
            assertTrue(audio.isLocalPlayback() && (audio.getTrackIndex() == 1));
        }
    }

    @Test
    public void anEmbeddedEpisodePlaysBeforeTheCacheServiceIsConnected() throws Exception {
        Podcast4013 podcast = list();
        // Binding to the cache service's start action now fails, so only the audio service ever
        // connects.
        shadowOf(host.app).declareActionUnbindable("com.mivorio.dev86290.app245500.AudioCache.action.START");
        podcast.getListView().performItemClick(null, 0, 0);
        Podcast4013_Episode episode = Robolectric.buildActivity(Podcast4013_Episode.class, shadowOf(podcast).getNextStartedActivity()).setup().get();
        assertTrue(host.runUntil(() -> episode.serviceBound));
        episode.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(host.service(AudioService.class)::isPlaying));
        // Playback went ahead without the cache binding.
        assertFalse(episode.cacheBound);
    }

    @Test
    public void withAPlaylistButNoTrackTheScreenShowsNoTrackAndNoDownloadEntries() throws Exception {
        Podcast4013 podcast = list();
        podcast.getListView().performItemClick(null, 1, 1);
        Intent intent = shadowOf(podcast).getNextStartedActivity();
        // The intent keeps its playlist but loses TRACK_INDEX, so the screen has no current track.
        intent.removeExtra("TRACK_INDEX");
        Podcast4013_Episode episode = Robolectric.buildActivity(Podcast4013_Episode.class, intent).setup().get();
        assertTrue(host.runUntil(() -> episode.serviceBound && episode.cacheBound));
        host.run(100);
        // The options menu is built by hand through the panel callbacks, so the visibility that
        // onPreparePanel leaves can be checked.
        MenuBuilder options = new MenuBuilder(episode);
        episode.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options);
        episode.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, options);
        assertFalse(options.findItem(R.id.download).isVisible());
        assertEquals("", text(episode, R.id.track_text));
    }

    @Test
    public void aSeekBarDragSeeksThisEpisodeAndStoresThePosition() throws Exception {
        Podcast4013 podcast = list();
        Podcast4013_Episode episode = tap(podcast, 0);
        AudioService audio = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        episode.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(audio::isPlaying));
        episode.findViewById(R.id.pause).performClick();
        // The episode is paused when dragged, so the seek must come from the drag itself and not
        // from playback moving on.
        assertTrue(host.runUntil(audio::isPaused));

        drag(episode, 0.5f);
        host.run(50);
        int dragged = ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress();
        // Half the track should be about half of Host.MEDIA_MILLIS; the 1000 margin allows for
        // rounding in the touch position.
        assertEquals(Host.MEDIA_MILLIS / 2, dragged, 1000);
        assertEquals(dragged, audio.getPosition());
        // The first episode's position is stored under "episode_1.wav" rather than a URL.
        assertEquals(dragged, cache.getInt("episode_1.wav"));

        // On another episode the drag is only stored.
        Podcast4013_Episode other = tap(podcast, 1);
        drag(other, 0.25f);
        host.run(50);
        // The player's position stays where the first drag left it, because the second episode is
        // not the one playing.
        assertEquals(dragged, audio.getPosition());
        assertEquals(((SeekBar) other.findViewById(R.id.seekbar)).getProgress(), cache.getInt(EPISODE_2));
    }

    @Test
    public void downloadShowsProgressThenDownloadedAndDeleteRemovesIt() throws Exception {
        try (WebServer web = new WebServer()) {
            // A slowly served 32 KiB body keeps the download running long enough to see partial
            // progress; a maximum of 32 agrees with it if progress counts in units of 1024 bytes.
            web.serveSlowly("/podcast4013/episode_2.mp3", "audio/mpeg", new byte[32 * 1024], 20);
            Podcast4013_Episode episode = tap(list(), 1);
            AudioCacheService cache = host.service(AudioCacheService.class);
            menu(episode, R.id.download);
            ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
            assertTrue(host.runUntil(() -> (progress.getVisibility() == View.VISIBLE) && (progress.getProgress() > 0)));
            assertEquals(32, progress.getMax());
            assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));
            assertTrue(host.runUntil(() -> "Downloaded".equals(text(episode, R.id.status_text))));
            // The progress bar is hidden again once the download has finished.
            assertFalse(progress.getVisibility() == View.VISIBLE);
            File file = new File(cache.getPath(EPISODE_2));

            // Delete shows in the options menu, both as the cache changes and as the menu opens.
            MenuBuilder options = new MenuBuilder(episode);
            episode.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options);
            // Called directly, as happens when the cache state changes, with the hand-built menu
            // already created.
            episode.updateMenuItems();
            assertTrue(options.findItem(R.id.delete).isVisible());
            episode.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, options);
            assertTrue(options.findItem(R.id.delete).isVisible());
            episode.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, options.findItem(R.id.delete));
            // Selecting delete removes the cached file; the extra run lets the status text update
            // after the delete.
            assertTrue(host.runUntil(() -> !file.exists()));
            host.run(50);
            assertEquals("Downloaded file deleted", text(episode, R.id.status_text));
        }
    }

    @Test
    public void aDownloadFromTheContextMenuIsCancelledFromTheOptionsMenu() throws Exception {
        try (WebServer web = new WebServer()) {
            // A 256 KiB body served slowly is still downloading when the cancel comes.
            web.serveSlowly("/podcast4013/episode_2.mp3", "audio/mpeg", new byte[256 * 1024], 50);
            Podcast4013_Episode episode = tap(list(), 1);
            AudioCacheService cache = host.service(AudioCacheService.class);
            chooseFromContextMenu(episode, "Download");
            assertTrue(host.runUntil(() -> cache.getState(EPISODE_2) == CacheState.DOWNLOADING));
            menu(episode, R.id.cancel_download);
            assertTrue(host.runUntil(() -> "Download cancelled".equals(text(episode, R.id.status_text))));
            assertFalse(shows(episode, R.id.download_progress));
            // After the cancel the episode is not marked ready, and the progress bar is gone.
            assertFalse(cache.isReady(EPISODE_2));
        }
    }

    @Test
    public void goToCurrentTrackRewindAndStopAndTheScreenFollowsThePlayer() throws Exception {
        try (WebServer web = new WebServer()) {
            web.serve("/podcast4013/episode_2.mp3", "audio/mpeg", new byte[4096]);
            Podcast4013 podcast = list();
            AudioService audio = host.service(AudioService.class);
            // Starts episode 1 (track 0) playing, then opens episode 2 on top of it.
            tap(podcast, 0).findViewById(R.id.play).performClick();
            assertTrue(host.runUntil(audio::isPlaying));

            Podcast4013_Episode episode = tap(podcast, 1);
            assertEquals("2 of 4", text(episode, R.id.track_text));
            // Switches the screen to the track the player is on, so the track text goes from "2 of
            // 4" to "1 of 4".
            menu(episode, R.id.goto_current_track);
            assertEquals("1 of 4", text(episode, R.id.track_text));

            audio.seekTo(8000);
            host.run(50);
            // Rewind after a seek to 8000 brings the player back near 0 and stores 0 under the
            // first episode's key.
            menu(episode, R.id.rewind);
            host.run(50);
            assertTrue(audio.getPosition() < 1000);
            assertEquals(0, host.service(AudioCacheService.class).getInt("episode_1.wav"));
            assertEquals("0:00", text(episode, R.id.time_current));

            // The list's next button: the screen follows TRACK_CHANGED and STATE_CHANGED.
            host.app.startService(new Intent("com.mivorio.dev86290.app245500.audio.action.NEXT"));
            assertTrue(host.runUntil(() -> "2 of 4".equals(text(episode, R.id.track_text)) && shows(episode, R.id.pause)));

            menu(episode, R.id.stop);
            // Stop leaves the player in the Stopped state and brings back the play button.
            assertTrue(host.runUntil(() -> (audio.getPlaybackState() == PlaybackState.Stopped) && shows(episode, R.id.play)));
        }
    }

    @Test
    public void aStreamOnlyEpisodeIsNotPlayedHereAndADownloadErrorIsShown() throws Exception {
        try (WebServer web = new WebServer()) {
            Podcast4013 podcast = list();
            Podcast4013_Episode live = tap(podcast, 3);
            // Row 3 is stream-only; tapping play here sends no PLAY command.
            live.findViewById(R.id.play).performClick();
            host.run(100);
            assertFalse(host.delivered.contains(PLAY));

            // Nothing is served at the third episode's address: the server answers 404.
            Podcast4013_Episode episode = tap(podcast, 2);
            menu(episode, R.id.download);
            AudioCacheService cache = host.service(AudioCacheService.class);
            // The failed download puts the third episode's cache state into ERROR; the extra run
            // lets the status text show the HTTP error.
            assertTrue(host.runUntil(() -> cache.getState("http://www.example.com/podcast4013/episode_3.mp3") == CacheState.ERROR));
            host.run(50);
            assertTrue(text(episode, R.id.status_text).startsWith("Error: HTTP error 404"));
            assertFalse(shows(episode, R.id.download_progress));
        }
    }
}
