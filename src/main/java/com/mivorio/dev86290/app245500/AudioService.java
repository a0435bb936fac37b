/*
 * A started and bound service that owns one AudioPlayer and mirrors its state into the playlist.
 * Requests flow from onStartCommand to startPlayback and the other request methods, then through
 * playTrack and loadItem, which reset and prepare the player; onPrepared then sets Playing or
 * Paused, starts the player if the focus allows and starts the now-playing lookups. Every track
 * change passes through releasePlayer, which cancels the previous track's lookups and scheduled
 * retries. Screens call setPlaylist and then refresh, which also runs a PLAY that came before any
 * playlist.
 */
package com.mivorio.dev86290.app245500;

import java.io.IOException;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.webkit.URLUtil;

/**
 * Plays the tracks of a playlist through the media player. The screens bind it by the START action
 * and drive it by the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it answers with the
 * STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts.
 * The now-playing text of a stream comes from its server's status page, else from the title the
 * stream sends; that of a file from its tags.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioFocusCallback {

	// Lookup intervals and retry delays in milliseconds, by network.
	static long streamInfoIntervalWifi = 15000;
	static long streamInfoIntervalMobile = 30000;
	static long metadataIntervalWifi = 15000;
	static long metadataIntervalMobile = 30000;
	static long metadataRetryDelayWifi = 5000;
	static long metadataRetryDelayMobile = 10000;
	/**
	 * These two are counts of retries, not milliseconds.
	 */
	static int maxMetadataRetriesWifi = 10;
	static int maxMetadataRetriesMobile = 5;
	// How often the position is broadcast while playing.
	static long positionInterval = 1000;

	// The volume while another app holds the focus but lets us play quietly.
	static final float DUCK_VOLUME = 0.1f;
	/**
	 * The same id serves startForeground and the later notify calls, so each update replaces the
	 * one notification.
	 */
	static final int NOTIFICATION_ID = 1;

	AudioPlayer mediaPlayer;
	/**
	 * Starts Stopped; only setPlaybackState changes it, and that also pushes the state to the
	 * playlist and broadcasts it.
	 */
	PlaybackState state = PlaybackState.Stopped;
	/**
	 * Starts without focus; updateFocus asks for it before each PLAY, NEXT, PREVIOUS or URL.
	 */
	FocusState focusState = FocusState.NoFocusNoDuck;
	AudioFocusHelper focusHelper;

	Playlist playlist;
	// Index in the playlist of the track the player holds, -1 for none.
	int trackIndex = -1;
	// The track the player holds; the now-playing lookups read it.
	AudioItem metadataSource;
	// A copy of that track whose uri holds the now-playing text ("" until a lookup finds one).
	AudioItem nowPlayingItem = AudioItem.empty();
	// The player type of the last PLAY request; it goes out with each state broadcast.
	int mode;
	/**
	 * Read in onPrepared: false makes a prepared track wait as Paused. A PAUSE during preparing
	 * sets it false, and only setPlayWhenReady sets it back to true.
	 */
	boolean playWhenReady = true;
	/**
	 * Read in onCompletion; false makes every finished track stop playback.
	 */
	boolean autoAdvance = true;
	// True when the player reads its track over the network.
	boolean streaming;
	/**
	 * A seek that came before the track was prepared; onPrepared applies it when above 0 and
	 * resets it to -1.
	 */
	int pendingSeek = -1;
	// A PLAY that came before any playlist; it runs once a playlist is handed over.
	Intent pendingPlay;
	String statusText = "";
	boolean foreground;

	int metadataRetryCount;
	BackgroundTask streamInfoTask;
	BackgroundTask metadataTask;
	BackgroundTask fileMetadataTask;

	Handler handler;
	/**
	 * The token of every posted lookup runnable, so onQueueCleared can remove them all at once
	 * with removeCallbacksAndMessages.
	 */
	final Object lookupToken = new Object();
	final Runnable updateRunnable = new AudioServiceUpdateRunnable(this);
	final AudioCacheLink cacheLink = new AudioCacheLink();
	/**
	 * Holds bindService's result so onDestroy unbinds only a connection that was made.
	 */
	boolean cacheBound;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		focusHelper = new AudioFocusHelper(getApplicationContext(), this);
		// The cache service stays bound for this service's whole life so loadItem can play
		// downloaded episodes from their cached files.
		cacheBound = bindService(new Intent("com.mivorio.dev86290.app245500.AudioCache.action.START"), cacheLink, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		// Position updates and lookups are cancelled before the player is released so no posted
		// runnable reaches a released player.
		handler.removeCallbacks(updateRunnable);
		onQueueCleared();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		giveUpFocus();
		if (cacheBound) {
			unbindService(cacheLink);
			cacheBound = false;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;

		// The actions come from overridable getters, so a subclass can answer to its own action
		// names; a missing or unknown action does nothing.
		if (getPlayAction().equals(action))
			startPlayback(intent);
		else if (getPauseAction().equals(action))
			pausePlayback();
		else if (getStopAction().equals(action))
			stopPlayback();
		else if (getSkipAction().equals(action))
			skipPlayback();
		else if (getRewindAction().equals(action))
			rewindPlayback();

		// Not sticky: if the process is killed, the system does not restart the service with a
		// null intent.
		return START_NOT_STICKY;
	}

	public String getPlayAction() { return "com.mivorio.dev86290.app245500.audio.action.PLAY"; }
	public String getPauseAction() { return "com.mivorio.dev86290.app245500.audio.action.PAUSE"; }
	public String getStopAction() { return "com.mivorio.dev86290.app245500.audio.action.STOP"; }
	public String getSkipAction() { return "com.mivorio.dev86290.app245500.audio.action.NEXT"; }
	public String getRewindAction() { return "com.mivorio.dev86290.app245500.audio.action.PREVIOUS"; }

	/**
	 * The player type a PLAY request without PLAYER_TYPE gets: 2, the podcast player.
	 */
	int getPlayerKind() { return 2; }

	/**
	 * The content type the player announces (AudioAttributes): speech for podcasts.
	 */
	int getAudioKind() { return AudioAttributes.CONTENT_TYPE_SPEECH; }

	// ---- requests

	/**
	 * PLAY: plays the track at TRACK_INDEX (else the playlist's current one, else its first) from SEEK_TO. The
	 * track the player already holds goes on (paused: resumes) rather than starting over.
	 */
	void startPlayback(Intent intent) {
		// metadataSource counts too, so after playUrl without a playlist a PLAY can still replay
		// that sound.
		if (playlist == null && metadataSource == null) {
			pendingPlay = intent;
			return;
		}
		updateFocus();
		mode = intent.getIntExtra("com.mivorio.dev86290.app245500.extra.PLAYER_TYPE", getPlayerKind());
		int index = intent.getIntExtra("com.mivorio.dev86290.app245500.extra.TRACK_INDEX", -1);
		int seekTo = intent.getIntExtra("com.mivorio.dev86290.app245500.extra.SEEK_TO", -1);
		AudioItem item = null;
		if (playlist != null) {
			// An index hasIndex rejects, such as the -1 of a request without TRACK_INDEX, is
			// replaced by the current index, or by 0 when that is rejected too.
			if (!playlist.hasIndex(index)) {
				index = playlist.hasIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
			}
			item = playlist.getItem(index);
		}

		// Example: PLAY for index 3 while track 3 is Paused resumes it without reloading, while
		// the same PLAY after a stop reloads it; with no item, the held track counts as the same
		// one.
		boolean sameTrack = (item == null) || (index == trackIndex && item.isSameAs(metadataSource));
		if (sameTrack && state != PlaybackState.Stopped) {
			if (seekTo >= 0) {
				// The seek comes before the resume so playback continues from the new spot.
				seekTo(seekTo);
			}
			if (state == PlaybackState.Paused) {
				setPlaybackState(PlaybackState.Playing);
				updateNowPlaying(getNowPlaying());
			}
		} else if (item == null) {
			// Nothing in the playlist to play: the track last held plays again.
			if (metadataSource != null) {
				loadItem(metadataSource, seekTo);
			}
		} else {
			playTrack(index, seekTo);
		}
	}

	void pausePlayback() {
		if (state == PlaybackState.Playing) {
			// supports guards the pause, since MediaPlayer throws IllegalStateException when
			// paused while not prepared.
			if (mediaPlayer.supports(MediaAction.PAUSE)) {
				mediaPlayer.pause();
			}
			setPlaybackState(PlaybackState.Paused);
			// The paused position is broadcast so receivers learn where playback stopped.
			onPlayerProgress(getCurrentUri(), getPosition());
			updateStatus(getTrackTitle() + " (paused)");
			updateNotification();
		} else if (state == PlaybackState.Preparing) {
			// The track stays paused once it is ready.
			playWhenReady = false;
		}
	}

	/**
	 * NEXT: the playlist's next track, as a manual step.
	 */
	void skipPlayback() {
		// When moveToNext returns false nothing changes and the current track keeps playing.
		if (playlist != null && playlist.moveToNext(AdvanceReason.MANUAL)) {
			updateFocus();
			playTrack(playlist.getCurrentIndex(), -1);
		}
	}

	/**
	 * PREVIOUS: the playlist's previous track; at its start, the current track from the beginning.
	 */
	void rewindPlayback() {
		if (playlist != null && playlist.moveToPrevious()) {
			updateFocus();
			playTrack(playlist.getCurrentIndex(), -1);
		} else {
			seekTo(0);
		}
	}

	void stopPlayback() {
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
		giveUpFocus();
		// The player is reset and lookups cancelled before Stopped is broadcast;
		// stopForeground(true) also removes the notification, and foreground is cleared so the
		// next updateNotification calls startForeground again.
		stopForeground(true);
		foreground = false;
		onServiceStopped();
	}

	/**
	 * URL: plays the sound the intent's data names (a web address or a file path), outside the
	 * playlist.
	 */
	void playUrl(Intent intent) {
		Uri data = intent.getData();
		if (data == null) {
			return;
		}
		updateFocus();
		AudioItemBuilder builder = new AudioItemBuilder();
		builder.uri = URLUtil.isNetworkUrl(data.toString()) ? data.toString() : data.getPath();
		builder.title = (data.getLastPathSegment() != null) ? data.getLastPathSegment() : data.toString();
		builder.media = URLUtil.isNetworkUrl(data.toString()) ? MediaType.DOWNLOADABLE : MediaType.LOCAL;
		// trackIndex -1 marks the sound as outside the playlist, so onCompletion stops instead of
		// advancing.
		trackIndex = -1;
		loadItem(builder.build(), -1);
	}

	// ---- the player

	void playTrack(int index, int seekTo) {
		// The playlist's current index and trackIndex are set together; TRACK_CHANGED goes out
		// once loading has started.
		playlist.setCurrentIndex(index);
		trackIndex = index;
		loadItem(playlist.getItem(index), seekTo);
		onQueueChanged();
	}

	/**
	 * Hands the item to the player and prepares it: an embedded item from the assets, a
	 * downloadable one from its cached copy when the cache has it, else from its address.
	 */
	void loadItem(AudioItem item, int seekTo) {
		// Runs first so the old track's player state and lookups are cleared before metadataSource
		// points at the new one.
		releasePlayer();
		metadataSource = item;
		AudioItemBuilder nowPlaying = new AudioItemBuilder(item);
		// The uri is emptied so getNowPlaying shows the title until a lookup stores text there.
		nowPlaying.uri = "";
		nowPlayingItem = nowPlaying.build();
		pendingSeek = seekTo;

		// The player is created once and reused: releasePlayer only resets it, and only onDestroy
		// releases it.
		if (mediaPlayer == null) {
			mediaPlayer = new AudioPlayer();
			// A partial wake lock keeps the CPU running while playing with the screen off; it
			// needs the WAKE_LOCK permission.
			mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
		}
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_MEDIA).setContentType(getAudioKind()).build());
			} else {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			// live is set for each track before preparing so supports refuses seeks on streams.
			mediaPlayer.live = item.isStreamOnly();
			String cachedPath = item.isDownloadable() ? cacheLink.getCachedPath(item.getUrl()) : null;
			if (item.isEmbedded()) {
				String base = (playlist != null) ? playlist.getBaseFolder() : null;
				// Example: base folder sounds and url a.mp3 open the asset sounds/a.mp3; with no
				// base folder, just a.mp3.
				String path = (base != null && base.length() > 0) ? base + "/" + item.getUrl() : item.getUrl();
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// The descriptor may be closed once setDataSource returns, since the player
					// keeps its own duplicate.
					afd.close();
				}
				streaming = false;
			} else if (cachedPath != null) {
				mediaPlayer.setDataSource(cachedPath);
				streaming = false;
			} else {
				mediaPlayer.setDataSource(item.getUrl());
				// Only a local file counts as not streaming; an uncached downloadable or a stream
				// is read over the network.
				streaming = !item.isLocal();
			}
			// Preparing is set before prepareAsync so a seek or pause arriving meanwhile is stored
			// rather than applied to an unprepared player.
			setPlaybackState(PlaybackState.Preparing);
			updateStatus(getTrackTitle() + " (loading)");
			updateNotification();
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			failPlayback(e);
		} catch (RuntimeException e) {
			failPlayback(e);
		}
	}

	private void failPlayback(Exception e) {
		e.printStackTrace();
		broadcastError(getString(R.string.audio_error_playback, getTrackTitle()));
		stopPlayback();
	}

	/**
	 * Lets go of the track: the player is reset and the now-playing lookups end.
	 */
	void releasePlayer() {
		handler.removeCallbacks(updateRunnable);
		if (mediaPlayer != null) {
			// reset returns the player to idle and clears prepared, so isReady is false until the
			// next onPrepared.
			mediaPlayer.reset();
		}
		onQueueCleared();
	}

	/**
	 * Starts the player, or ducks or pauses it, as the audio focus allows.
	 */
	void configAndStartPlayer() {
		// Also called on focus changes; an unprepared player is left alone, and the Playing state
		// set in onPrepared starts it later.
		if (mediaPlayer == null || !mediaPlayer.prepared) {
			return;
		}
		// Without focus the player pauses but the state stays Playing, so onFocusGained restarts
		// it.
		if (focusState == FocusState.NoFocusNoDuck) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			return;
		}
		// Ducking plays at 0.1 on both channels; full focus restores 1.0.
		float volume = (focusState == FocusState.NoFocusCanDuck) ? DUCK_VOLUME : 1.0f;
		mediaPlayer.setVolume(volume, volume);
		if (!mediaPlayer.isPlaying()) {
			mediaPlayer.start();
		}
	}

	/**
	 * The state goes to the playlist and out as STATE_CHANGED; Playing starts the player.
	 */
	void setPlaybackState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.setState(newState);
		}
		// Any posted update is removed first so exactly one update loop runs while Playing.
		handler.removeCallbacks(updateRunnable);
		if (newState == PlaybackState.Playing) {
			configAndStartPlayer();
			// The loop starts at once, and updateState reposts it every positionInterval.
			handler.post(updateRunnable);
		}
		onPlayerEvent("com.mivorio.dev86290.app245500.broadcast.STATE_CHANGED");
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Only a positive seek is applied: 0 is already the start and -1 means none.
		if (pendingSeek > 0) {
			seekTo(pendingSeek);
		}
		pendingSeek = -1;
		setPlaybackState(playWhenReady ? PlaybackState.Playing : PlaybackState.Paused);
		updateNowPlaying(getNowPlaying());
		startNowPlayingLookup();
	}

	/**
	 * At a track's end the playlist's repeat mode picks what comes next; without auto-advance, or
	 * at the end of the list, playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		onPlayerProgress(getCurrentUri(), 0);
		// trackIndex -1 means the sound came from playUrl, outside the playlist, so it never
		// advances.
		if (autoAdvance && playlist != null && trackIndex != -1 && playlist.moveToNext(AdvanceReason.TRACK_ENDED)) {
			playTrack(playlist.getCurrentIndex(), -1);
		} else {
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		broadcastError(getString(R.string.audio_error_playback, getTrackTitle()));
		stopPlayback();
		// Returning true tells MediaPlayer the error was handled, so onCompletion is not called
		// after it.
		return true;
	}

	/**
	 * Broadcasts the position every positionInterval while playing.
	 */
	void updateState() {
		// The loop ends on its own once the state leaves Playing or the player is reset, since
		// only this method reposts it.
		if (state == PlaybackState.Playing && isReady()) {
			onPlayerProgress(getCurrentUri(), getPosition());
			handler.postDelayed(updateRunnable, positionInterval);
		}
	}

	// ---- audio focus

	void updateFocus() {
		// Asks only when not already focused; a refused request leaves the state as it was, so
		// configAndStartPlayer keeps the player paused.
		if (focusState != FocusState.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))
			focusState = FocusState.Focused;
	}

	void giveUpFocus() {
		// The focus counts as lost only when abandoning it succeeds.
		if (focusState == FocusState.Focused && focusHelper != null && focusHelper.abandonFocus())
			focusState = FocusState.NoFocusNoDuck;
	}

	public void onFocusGained() {
		focusState = FocusState.Focused;
		// A paused track stays paused when the focus returns.
		if (state == PlaybackState.Playing)
			configAndStartPlayer();
	}

	public void onFocusLost(boolean canDuck) {
		focusState = canDuck ? FocusState.NoFocusCanDuck : FocusState.NoFocusNoDuck;
		if (state == PlaybackState.Playing)
			configAndStartPlayer();
	}

	// ---- notification and status

	String getTrackTitle() {
		return (metadataSource != null) ? metadataSource.getTitle() : "";
	}

	void updateStatus(String text) {
		statusText = text;
	}

	/**
	 * Shows the status text in the now-playing notification; the first call puts the service in
	 * the foreground.
	 */
	void updateNotification() {
		// Tapping the notification opens the app's launch activity, or an empty intent when the
		// package has none.
		Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
				(open != null) ? open : new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(getApplicationContext())
				.setSmallIcon(R.drawable.icon_podcast)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(statusText)
				.setContentIntent(pi)
				.setOngoing(true)
				.build();
		// Once in the foreground, notify with the same id replaces the content of the notification
		// shown.
		if (foreground) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
		} else {
			startForeground(NOTIFICATION_ID, notification);
			foreground = true;
		}
	}

	void updateNowPlaying(String text) {
		updateStatus(text);
		updateNotification();
	}

	/**
	 * The now-playing text: what a lookup found, else the track's title ("" with no track).
	 */
	public String getNowPlaying() {
		String text = nowPlayingItem.getUrl();
		// Example: before any lookup the uri is "" and the title, say Episode 1, is shown; once a
		// stream lookup stores Artist - Song, that text is shown instead.
		return (text != null && text.length() > 0) ? text : nowPlayingItem.getTitle();
	}

	public void broadcastNowPlaying() {
		onPlayerEvent("com.mivorio.dev86290.app245500.broadcast.NOW_PLAYING_TEXT_CHANGED");
	}

	void broadcastError(String message) {
		Intent intent = new Intent("com.mivorio.dev86290.app245500.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev86290.app245500.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	// ---- hooks (SoundboardService keeps them quiet)

	/**
	 * Broadcasts an event with the state, the player type and the current item.
	 */
	protected void onPlayerEvent(String strEvent) {
		Intent intent = new Intent(strEvent);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state goes by its enum name and the item as a Parcelable, so receivers can rebuild
		// both.
		intent.putExtra("com.mivorio.dev86290.app245500.extra.STATE", state.name());
		intent.putExtra("com.mivorio.dev86290.app245500.extra.PLAYER_TYPE", mode);
		intent.putExtra("com.mivorio.dev86290.app245500.extra.CURRENT_ITEM", getCurrentItem());
		sendBroadcast(intent);
	}

	protected void onPlayerProgress(String strURL, long ms) {
		Intent intent = new Intent("com.mivorio.dev86290.app245500.broadcast.POSITION_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev86290.app245500.extra.FILE", strURL);
		// The position is narrowed to int, which holds milliseconds up to about 24 days.
		intent.putExtra("com.mivorio.dev86290.app245500.extra.SEEK_POSITION", (int) ms);
		sendBroadcast(intent);
	}

	protected void onQueueChanged() {
		Intent intent = new Intent("com.mivorio.dev86290.app245500.broadcast.TRACK_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev86290.app245500.extra.TRACK_INDEX", trackIndex);
		sendBroadcast(intent);
	}

	/**
	 * The track was let go: its now-playing lookups end.
	 */
	protected void onQueueCleared() {
		// Removes every runnable posted with lookupToken, so scheduled stream lookups and retries
		// of the old track never run.
		handler.removeCallbacksAndMessages(lookupToken);
		stopStreamInfoTask();
		stopMetadataTask();
		// metadataTask is cleared here after the cancel, so the next track starts with no task
		// recorded.
		onMetadataRequestDone();
		if (fileMetadataTask != null) {
			fileMetadataTask.cancel(true);
			onFileMetadataDone();
		}
		// Retries are counted per track.
		metadataRetryCount = 0;
	}

	/**
	 * After a reset the playlist follows the player: its state, and while a track is loaded, its
	 * current track.
	 */
	protected void onServiceReset() {
		if (playlist != null) {
			playlist.setState(state);
			if (state != PlaybackState.Stopped && metadataSource != null) {
				// indexOf finds the held track in the new playlist; -1 leaves the playlist's
				// current index as it was.
				trackIndex = playlist.indexOf(metadataSource);
				if (trackIndex != -1)
					playlist.setCurrentIndex(trackIndex);
			}
		}
	}

	/**
	 * Once stopped, the service ends when no screen is bound to it.
	 */
	protected void onServiceStopped() {
		// stopSelf ends only the started state; a bound screen keeps the service alive until it
		// unbinds.
		stopSelf();
	}

	// ---- now-playing lookups

	void startNowPlayingLookup() {
		AudioItem item = metadataSource;
		if (item == null) {
			return;
		}
		// A stream gets its text from lookups that start now and repeat; a file's tags are read
		// once.
		if (item.isStreamOnly()) {
			scheduleStreamInfoTask(item.getTitle(), 0);
			return;
		}
		try {
			if (item.isEmbedded()) {
				String base = (playlist != null) ? playlist.getBaseFolder() : null;
				String path = (base != null && base.length() > 0) ? base + "/" + item.getUrl() : item.getUrl();
				MetadataExtractTask task = new MetadataExtractTask(new MetadataResultListener(this));
				fileMetadataTask = task;
				task.execute(getAssets().openFd(path));
			} else {
				String cachedPath = item.isDownloadable() ? cacheLink.getCachedPath(item.getUrl()) : null;
				MetadataFetchTask task = new MetadataFetchTask(new MetadataResultListener(this));
				fileMetadataTask = task;
				// The cached copy is read when present, so a downloaded episode's tags need no
				// network.
				task.execute((cachedPath != null) ? cachedPath : item.getUrl());
			}
		} catch (IOException e) {
			e.printStackTrace();
			// An asset that cannot be opened only leaves the title as the now-playing text.
			fileMetadataTask = null;
		}
	}

	boolean isLoadedTrack(String trackId) {
		// A scheduled lookup carries a track id, the title or the URL; one whose id no longer
		// matches the loaded track is dropped by the callers below.
		return (trackId != null) && (metadataSource != null)
				&& (trackId.equals(metadataSource.getTitle()) || trackId.equals(metadataSource.getUrl()));
	}

	void scheduleStreamInfoTask(String trackId, long delay) {
		// Posted with lookupToken as its token so onQueueCleared can remove it; a delay of 0 runs
		// it on the handler's next turn.
		handler.postAtTime(new LoadTrackRunnable(this, trackId), lookupToken, SystemClock.uptimeMillis() + delay);
	}

	void scheduleMetadataTask(String trackId, long delay) {
		handler.postAtTime(new ReleaseTrackRunnable(this, trackId), lookupToken, SystemClock.uptimeMillis() + delay);
	}

	/**
	 * Reads the status page of the stream's server (answer: PlaybackStateListener).
	 */
	void startStreamInfoTask(String trackId) {
		if (isLoadedTrack(trackId) && metadataSource.isStreamOnly()) {
			// The running lookup is cancelled first so at most one status request is in flight.
			stopStreamInfoTask();
			StreamInfoTask task = new StreamInfoTask(new PlaybackStateListener(this));
			streamInfoTask = task;
			task.execute(metadataSource.getUrl());
		}
	}

	/**
	 * Asks the stream itself for its title (answer: TrackUrlCallback).
	 */
	void startMetadataTask(String trackId) {
		if (isLoadedTrack(trackId) && metadataSource.isStreamOnly()) {
			stopMetadataTask();
			TrackUrlTask task = new TrackUrlTask(new TrackUrlCallback(this));
			metadataTask = task;
			task.execute(metadataSource.getUrl());
		}
	}

	void stopStreamInfoTask() {
		if (streamInfoTask != null) {
			streamInfoTask.cancel(true);
			streamInfoTask = null;
		}
	}

	void stopMetadataTask() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
		}
	}

	void onMetadataRequestDone() {
		metadataTask = null;
	}

	void onMetadataFound() {
		metadataRetryCount = 0;
	}

	void onFileMetadataDone() {
		fileMetadataTask = null;
	}

	// ---- what the screens call

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// Setting the playlist alone does not sync it with the player; callers follow with
		// refresh, as AudioCacheServiceReceiver does.
		this.playlist = playlist;
	}

	/**
	 * Brings a playlist just handed over in line with the player, and runs a PLAY that waited for
	 * one.
	 */
	public void refresh() {
		onServiceReset();
		if (pendingPlay != null && playlist != null) {
			Intent play = pendingPlay;
			pendingPlay = null;
			// pendingPlay is cleared before startPlayback so the same request never runs twice.
			startPlayback(play);
		}
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
	}

	public void setAutoAdvance(boolean autoAdvance) {
		this.autoAdvance = autoAdvance;
	}

	public RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
	}

	public ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Seeks when the player holds a seekable track; while it prepares, the seek waits for it.
	 */
	public void seekTo(int position) {
		if (mediaPlayer != null && mediaPlayer.supports(MediaAction.SEEK_TO)) {
			mediaPlayer.seekTo(position);
			onPlayerProgress(getCurrentUri(), position);
		} else if (state == PlaybackState.Preparing) {
			// While preparing, the position waits in pendingSeek; in any other state without a
			// prepared, seekable player the seek is dropped.
			pendingSeek = position;
		}
	}

	/**
	 * In milliseconds; -1 when the player holds no prepared track.
	 */
	public int getPosition() {
		// Returns -1 rather than asking a player that is not prepared for its position.
		return isReady() ? mediaPlayer.getCurrentPosition() : -1;
	}

	/**
	 * In milliseconds; 0 when unknown.
	 */
	public int getDuration() {
		// Math.max turns the -1 MediaPlayer reports when no duration is known, as for live
		// streams, into 0.
		return isReady() ? Math.max(mediaPlayer.getDuration(), 0) : 0;
	}

	/**
	 * The track the player holds or last held; AudioItem.empty() before any.
	 */
	public AudioItem getCurrentItem() {
		return (metadataSource != null) ? metadataSource : AudioItem.empty();
	}

	public int getCurrentIndex() {
		return (playlist != null) ? playlist.getCurrentIndex() : -1;
	}

	public String getCurrentUri() {
		return getCurrentItem().getUrl();
	}

	public int getTrackIndex() {
		return trackIndex;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public int getMode() {
		return mode;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/**
	 * True while the player holds a prepared track.
	 */
	public boolean isReady() {
		return (mediaPlayer != null) && mediaPlayer.prepared;
	}

	/**
	 * True when the track the player holds comes over the network.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	public boolean isLocalPlayback() {
		// Both tests are false while nothing is prepared, since streaming still holds the last
		// track's value.
		return isReady() && !streaming;
	}

	public boolean isStreamPlayback() {
		return isReady() && streaming;
	}
}
