/*
 * Robolectric tests of the playback services, driven the way the app drives them: intents for
 * commands, the binder for the playlist and settings, and broadcasts for results. The receiver set
 * up before each test turns player broadcasts into short strings in events. events() returns that
 * list and clears it, so each assertion compares one exact sequence. The player's state, volume
 * and data source are read from Robolectric's ShadowMediaPlayer through player(). statusPage()
 * serves the status page that the live stream's StreamInfoTask reads.
 */
package com.mivorio.dev86290.app245500;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action and extra name; the receiver strips it off before matching.
     */
    static final String P = "com.mivorio.dev86290.app245500.";
    /**
     * These must equal the titles of playlist items 0 to 2 in the track resources.
     */
    static final String E1 = "Episode 1: Welcome", E2 = "Episode 2: The Interview", E3 = "Episode 3: Questions and Answers";

    /** Player broadcasts as "STATE title", "track N", "error MESSAGE". */
    final List<String> events = new ArrayList<String>();
    /**
     * SetRingtoneService's answers, kept as whole intents so tests can read the action.
     */
    final List<Intent> ringtone = new ArrayList<Intent>();
    /**
     * Set by the receiver on a now-playing text change and polled through runUntil, so it is
     * declared volatile.
     */
    volatile boolean nowPlayingChanged;
    /**
     * The latest POSITION_CHANGED, stored as file@milliseconds.
     */
    String position;
    Host host;
    AudioService audio;
    Playlist playlist;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "broadcast.STATE_CHANGED", "broadcast.TRACK_CHANGED", "broadcast.ERROR", "broadcast.POSITION_CHANGED",
                "broadcast.NOW_PLAYING_TEXT_CHANGED", "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR" }) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring(P.length());
                // This check comes before the suffix checks, because SetRingtoneService.ERROR also
                // ends with ERROR and would otherwise be logged as a player error.
                if (action.startsWith("SetRingtoneService.")) {
                    ringtone.add(intent);
                } else if (action.endsWith("STATE_CHANGED")) {
                    AudioItem item = intent.getParcelableExtra(P + "extra.CURRENT_ITEM");
                    events.add(intent.getStringExtra(P + "extra.STATE") + " " + item.getTitle());
                } else if (action.endsWith("TRACK_CHANGED")) {
                    // The default of -2 tells a missing index apart from a real one.
                    events.add("track " + intent.getIntExtra(P + "extra.TRACK_INDEX", -2));
                } else if (action.endsWith("ERROR")) {
                    events.add("error " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                } else if (action.endsWith("POSITION_CHANGED")) {
                    position = intent.getStringExtra(P + "extra.FILE") + "@" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1);
                } else {
                    // Of the filtered actions, only NOW_PLAYING_TEXT_CHANGED reaches this branch.
                    nowPlayingChanged = true;
                }
            }
        }, filter);
        // The podcast's playlist, as Podcast4013_PlaylistManager expands it.
        Resources res = host.app.getResources();
        playlist = new PlaylistExpander("Podcast4013/podcast_playlist_245500_86290_4013", "Podcast")
                .addTracks(res.getStringArray(R.array.Podcast4013_track_files), res.getStringArray(R.array.Podcast4013_track_titles),
                        res.getStringArray(R.array.Podcast4013_track_descriptions), res.getStringArray(R.array.Podcast4013_track_types))
                .build();
    }

    /** Binds the player as the screens do and, like Podcast4013.playTrack, hands it the playlist. */
    void bind(boolean handPlaylist) throws Exception {
        host.app.bindService(new Intent(P + "audio.action.START"), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                audio = (AudioService) ((ServiceBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Hands on the bind so the connection callback sets audio before any playlist is given.
        host.run(0);
        if (handPlaylist) {
            handPlaylist();
        }
    }

    /**
     * One test calls this late, to show that a PLAY sent before it waits for the playlist.
     */
    void handPlaylist() {
        audio.setPlaylist(playlist);
        audio.refresh();
        audio.setPlayWhenReady(true);
    }

    void send(String action, int trackIndex) throws Exception {
        Intent intent = new Intent(P + action);
        // A negative index sends no TRACK_INDEX extra; PAUSE, STOP, NEXT and PREVIOUS are sent
        // that way.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        host.app.startService(intent);
        // 50 ms covers the 10 ms preparation, so a PLAY has reached Playing by the time send
        // returns.
        run(50);
    }

    /** Hands on the started intents and runs the main looper's clock on (a source prepares in 10 ms). */
    void run(long millis) throws Exception {
        // Runs both before and after the clock moves, so the started intents and any work posted
        // while idling are both handed on.
        host.run(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run(0);
    }

    String events() {
        String seen = events.toString();
        events.clear();
        return seen;
    }

    /**
     * For example, playing(E1, 0) gives "[Preparing Episode 1: Welcome, track 0, Playing Episode
     * 1: Welcome]": a fresh start prepares, reports the index, then plays.
     */
    static String playing(String title, int track) {
        return "[Preparing " + title + ", track " + track + ", Playing " + title + "]";
    }

    /** Serves the live stream's status page (its server's 7.html). */
    static WebServer statusPage() throws IOException {
        // The status parser splits at most 7 fields, so the title keeps its comma: "Artist - Song,
        // live".
        return new WebServer().serve("/7.html", "text/html", "<html><body>12,1,20,100,9,128,Artist - Song, live</body></html>".getBytes("UTF-8"));
    }

    /** Plays the live stream until its status page was read. */
    void playStream() throws Exception {
        nowPlayingChanged = false;
        // Playlist item 3 is the live stream. Waiting for the now-playing change means its status
        // page has been read.
        send("audio.action.PLAY", 3);
        assertTrue(host.runUntil(() -> nowPlayingChanged));
        // Clears the stream's start events so callers see only what follows.
        events();
    }

    static ShadowMediaPlayer player(AudioService service) {
        // Reads the service's mediaPlayer field through Robolectric's shadow.
        return shadowOf(service.mediaPlayer);
    }

    @Test
    public void playsPausesStopsAndStepsThroughThePlaylist() throws Exception {
        bind(true);
        send("audio.action.PLAY", 0);
        assertEquals(playing(E1, 0), events());
        assertEquals(ShadowMediaPlayer.State.STARTED, player(audio).getState());
        send("audio.action.PAUSE", -1);
        assertEquals("[Paused " + E1 + "]", events());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player(audio).getState());
        send("audio.action.PLAY", 0);
        // Playing the paused track resumes it, with no Preparing and no track broadcast.
        assertEquals("[Playing " + E1 + "]", events());
        send("audio.action.NEXT", -1);
        assertEquals(playing(E2, 1), events());
        // NEXT must load item 1's URL into the player.
        assertEquals(DataSource.toDataSource(playlist.getItem(1).getUrl()), player(audio).getDataSource());
        send("audio.action.PREVIOUS", -1);
        assertEquals(playing(E1, 0), events());
        send("audio.action.STOP", -1);
        assertEquals("[Stopped " + E1 + "]", events());
        // STOP leaves the player IDLE rather than PAUSED.
        assertEquals(ShadowMediaPlayer.State.IDLE, player(audio).getState());
    }

    @Test
    public void theRepeatModeDecidesWhatFollowsATrackEnd() throws Exception {
        // Every source lasts 1000 ms and prepares in 10 ms, so each run(1000) reaches the end of
        // one item.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        try (WebServer web = statusPage()) {
            bind(true);
            send("audio.action.PLAY", 1);
            events();
            run(1000);
            // With default settings, the end of track 1 starts track 2.
            assertEquals(playing(E3, 2), events());
            audio.setRepeatMode(RepeatMode.ONE_TRACK);
            run(1000);
            assertEquals(playing(E3, 2), events());
            audio.setRepeatMode(RepeatMode.OFF);
            // The stream also ends after 1000 ms here, and with repeat OFF playback then stops.
            playStream();
            run(1000);
            assertEquals("[Stopped Live]", events());
            audio.setRepeatMode(RepeatMode.ALL_TRACKS);
            playStream();
            run(1000);
            // ALL_TRACKS wraps from the live stream, the last item, back to track 0.
            assertEquals(playing(E1, 0), events());
            audio.setAutoAdvance(false);
            run(1000);
            // Without auto-advance, a finished track stops even under ALL_TRACKS.
            assertEquals("[Stopped " + E1 + "]", events());
        }
    }

    @Test
    public void aStreamTakesItsNowPlayingTextFromItsServersStatusPage() throws Exception {
        try (WebServer web = statusPage()) {
            bind(true);
            playStream();
            assertEquals("Artist - Song, live", audio.getNowPlaying());
            Notification shown = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(AudioService.NOTIFICATION_ID);
            // The notification text is the same title from the status page.
            assertEquals("Artist - Song, live", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }

    @Test
    public void aPlaybackErrorBroadcastsErrorAndStops() throws Exception {
        bind(true);
        send("audio.action.PLAY", 0);
        events();
        // A player error after playback starts gives an error broadcast, then Stopped.
        player(audio).invokeErrorListener(1, 0);
        run(0);
        assertEquals("[error Unable to play " + E1 + ", Stopped " + E1 + "]", events());
        // A source the player cannot open.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(1).getUrl()), new IOException("unreachable"));
        send("audio.action.PLAY", 1);
        // A source that fails to open gives no Preparing, and the track broadcast comes after
        // Stopped.
        assertEquals("[error Unable to play " + E2 + ", Stopped " + E2 + ", track 1]", events());
    }

    @Test
    public void aPlayBeforeThePlaylistWaitsForItAndSeeksWhereItSays() throws Exception {
        bind(false);
        host.app.startService(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.SEEK_TO", 5000));
        run(50);
        // Without a playlist the PLAY is held, and nothing is broadcast.
        assertEquals("[]", events());
        handPlaylist();
        run(50);
        assertEquals(playing(E2, 1), events());
        // The SEEK_TO extra is applied at the start, leaving room for under 100 ms of playing.
        assertTrue(audio.getPosition() >= 5000 && audio.getPosition() < 5100);
        run(1000);
        // Playing 5000 + 50 + 1000 ms gives about 6050, matched as 60 followed by two digits. The
        // \Q and \E mark the URL as literal text, and position is printed on failure.
        assertTrue(position, position.matches("\\Q" + playlist.getItem(1).getUrl() + "\\E@60\\d\\d"));
        // A live stream cannot be sought.
        try (WebServer web = statusPage()) {
            playStream();
            audio.seekTo(5000);
            // The seek is ignored, so the position stays near the start.
            assertTrue(audio.getPosition() < 1000);
        }
    }

    @Test
    public void theAudioFocusSilencesDucksAndResumesThePlayer() throws Exception {
        bind(true);
        send("audio.action.PLAY", 0);
        // The listener the service registered with its focus request; it is called directly to
        // simulate focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(host.app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player(audio).getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A duck after a transient loss resumes playing at DUCK_VOLUME.
        assertEquals(ShadowMediaPlayer.State.STARTED, player(audio).getState());
        assertEquals(AudioService.DUCK_VOLUME, player(audio).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Regaining focus restores full volume and keeps the player playing.
        assertEquals(1.0f, player(audio).getLeftVolume(), 0.001f);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void theSoundboardAnswersItsActionsQuietly() throws Exception {
        // The soundboard instance comes from host.service, not from a binding.
        SoundboardService board = host.service(SoundboardService.class);
        // Nothing in the app sends URL yet; its filter names no data, so it goes to the class.
        host.app.startService(new Intent(P + "soundboard.action.URL", Uri.parse("http://www.example.com/sounds/bell.mp3"), host.app, SoundboardService.class));
        run(2000);
        // The title is the URL's last path segment, and after 2000 ms playback is well under way.
        assertEquals("bell.mp3", board.getCurrentItem().getTitle());
        assertTrue(board.isPlaying() && board.getPosition() > 1500);
        send("soundboard.action.PLAY", -1);
        // PLAY on a playing soundboard restarts from the beginning.
        assertTrue(board.getPosition() < 100);
        send("soundboard.action.PAUSE", -1);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player(board).getState());
        send("soundboard.action.PLAY", -1);
        send("soundboard.action.SKIP", -1);
        run(1000);
        // SKIP does not stop the player, which is still STARTED a second later.
        assertEquals(ShadowMediaPlayer.State.STARTED, player(board).getState());
        send("soundboard.action.REWIND", -1);
        assertTrue(board.getPosition() < 100);
        send("soundboard.action.STOP", -1);
        assertEquals(PlaybackState.Stopped, board.getPlaybackState());
        assertEquals(ShadowMediaPlayer.State.IDLE, player(board).getState());
        // None of the soundboard's commands broadcast a player state, track or error.
        assertEquals("[]", events());
    }

    /** As Podcast4013.setRingtoneFromTrack starts the service; waits for its answer. */
    Intent setRingtone(int track, int type) throws Exception {
        // Cleared first, so only this start's answer is returned.
        ringtone.clear();
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", (Parcelable) playlist.getItem(track))
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.getBaseFolder())
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type));
        // Waits for either RINGTONE_SET or ERROR, whichever arrives first.
        assertTrue(host.runUntil(() -> !ringtone.isEmpty()));
        return ringtone.get(0);
    }

    @Test
    public void setsAnEpisodeAsRingtone() throws Exception {
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", setRingtone(0, RingtoneManager.TYPE_RINGTONE).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream asset = host.app.getAssets().open("Podcast4013/episode_1.wav");
                InputStream set = host.app.getContentResolver().openInputStream(sound)) {
            // The default ringtone's content must match the episode asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), set.readAllBytes());
        }
    }

    @Test
    public void aSoundSetAgainReplacesItsEntryAndOneThatCannotBeFetchedIsReported() throws Exception {
        setRingtone(0, RingtoneManager.TYPE_ALARM);
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", setRingtone(0, RingtoneManager.TYPE_ALARM).getAction());
        try (Cursor entries = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] { "episode_1.wav" }, null)) {
            // Setting the same file twice leaves one MediaStore row with its name.
            assertEquals(1, entries.getCount());
        }
        try (WebServer web = new WebServer()) {
            // With WebServer running but serving nothing, track 1 cannot be fetched, so the
            // service answers ERROR.
            Intent error = setRingtone(1, RingtoneManager.TYPE_NOTIFICATION);
            assertEquals(P + "SetRingtoneService.ERROR", error.getAction());
        }
    }
}
