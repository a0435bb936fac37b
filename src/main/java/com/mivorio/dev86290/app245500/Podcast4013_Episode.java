/*
 * Shows one episode from a Playlist and lets the user play, pause, stop, rewind, download, cancel
 * a download of, or delete it. onStart binds to an audio playback service and an audio cache
 * service and registers three broadcast receivers, and onStop undoes all of it, so every service
 * call must null-check its reference. The helper objects built with `this` (click and seek
 * listeners, connections, receivers, progress updater) call back into the package-private fields
 * and methods here. showTrack is the central refresh: it fills the text views, restores the saved
 * position, sets the seek bar range, and updates the menus and play controls from the playback
 * state. Playback commands go to the audio service as action intents, while the cache service
 * holds each URL's saved position and cache state.
 */
package com.mivorio.dev86290.app245500;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast4013_Episode extends SherlockActivity {
	/**
	 * Name of the file the cache service is told to save to when the activity stops, either
	 * directly or through a SAVE_CACHE intent when the cache service is not bound.
	 */
	static final String CACHE_FILENAME = "Podcast4013_cache.dat";

	/**
	 * Taken from the "PLAYLIST" parcelable extra of the start or new intent and null until then.
	 * Most methods return early, or hide menu items, while it is null.
	 */
	Playlist playlist;
	/**
	 * Looked up lazily by getSeekBar or updateSeekBar and set back to null in onStop, so the next
	 * start finds the view again. Its progress is the value sent as SEEK_TO and stored per URL in
	 * the cache service.
	 */
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageView frostingView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	/**
	 * Index into playlist of the episode on screen, where -1 means none. It is saved under the
	 * "Track" key in onSaveInstanceState and read back in onCreate.
	 */
	int trackIndex = -1;
	/**
	 * Position of the Podcast4013 class among the entries of the activity_classes array. onCreate
	 * finds it once, and it picks the action bar title and the analytics label; it stays -1 when
	 * there is no match.
	 */
	int activityIndex = -1;
	/**
	 * These options-menu items are captured in onCreateOptionsMenu and are null before the menu is
	 * inflated, so every method that changes their visibility checks them first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of building a share intent.
	 */
	private boolean shareEnabled = false;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart. When a downloadable file is not cached
	 * yet, playCurrent streams it in STREAM mode and otherwise starts a download.
	 */
	PlayMode playMode = PlayMode.STREAM;
	/**
	 * Set to null in onStop after unbinding, so any use must check it for null.
	 */
	AudioService audioService;
	/**
	 * serviceBound is true while connected. serviceBinding marks a bind request still in flight,
	 * so that onStart does not call bindService a second time before the connection answers.
	 * onStop clears both flags.
	 */
	boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * Bound and cleared in the same way as audioService, with cacheBound and cacheBinding playing
	 * the same roles for the cache connection.
	 */
	AudioCacheService audioCacheService;
	boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * Each receiver is registered in onStart only when its field is null, and unregistered and
	 * nulled in onStop. Each is therefore registered at most once per start and stop cycle.
	 */
	private EpisodeAudioServiceReceiver audioServiceReceiver;
	private EpisodeFileDownloaderReceiver fileDownloaderReceiver;
	private EpisodeAudioCacheServiceReceiver audioCacheReceiver;
	
	/**
	 * A Handler made with no arguments uses the looper of the thread that creates the activity, so
	 * anything posted to it runs on that thread.
	 */
	final Handler handler = new Handler();
	ProgressBar downloadProgress;
	boolean showTimeNext;

	/**
	 * The same two listener instances are set on the play and pause buttons in onCreate, and
	 * updatePlayControls swaps them onto the shared buttons container.
	 */
	private EpisodePlayClickListener playListener = new EpisodePlayClickListener(this);
	private EpisodeToggleClickListener pauseListener = new EpisodeToggleClickListener(this);

	private ServiceConnection audioConnection = new EpisodeAudioConnection(this);
	
	private ServiceConnection cacheConnection = new EpisodeCacheConnection(this);
	
	/**
	 * startTicker and stopTicker reach into the ticker's handler, task, delay and running fields
	 * directly. The running flag stops the task from being posted twice.
	 */
	private ProgressTicker progressTicker = new ProgressTicker(new EpisodeVisibilityToggler(this));
	
    /**
     * Caches the lookup in the field and returns null when the layout has no seek bar. Callers
     * check the result, then use the seekBar field directly.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    
    /**
     * Asks the cache service for the file's state and falls back to def when the service is
     * unbound or reports NONE. For example, with the cache unbound and def PLAYING, the result is
     * PLAYING.
     */
    final CacheState statusOrDefault(String file, CacheState def) {
        CacheState status = CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getState(file);
        }
        if (status == CacheState.NONE) {
            status = def;
        }
        return status;
    }
    
	/**
	 * Does nothing, and leaves trackIndex unchanged, when there is no playlist or no item at the
	 * given index. Only after that check does trackIndex move to the new track.
	 */
	void showTrack(int track) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(track);
		if (item == null) {
			return;
		}
		trackIndex = track;
		String title = item.getTitle();
		String description = item.getDescription();
		String date = "";
		// A date that parses is shown as a span relative to now, in abbreviated form and to the
		// minute. A date that does not parse is shown as its raw text, and an absent date hides
		// the view.
		if ((item.getDate() != null) && (item.getDate().length() > 0)) {
			Date published = DateParser.parse(item.getDate());
			Date now = new Date();
			if (published != null) {
				date = DateUtils.getRelativeTimeSpanString(published.getTime(),
						now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			} else {
				date = item.getDate();
			}
		}
		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
		TextView trackText = (TextView)findViewById(R.id.track_text);
		// The "x of y" text is 1-based: track 0 of a 12-item playlist is formatted with arguments
		// 1 and 12.
		if ((trackIndex != -1) && (playlist != null)) {
			String text = getString(R.string.x_of_y,
					trackIndex + 1, playlist.size());
			
			if (trackText != null) {
				trackText.setText(text);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if ((date != null) && (date.length() > 0)) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}
		TextView descText = (TextView)findViewById(R.id.description_text);
		if (descText != null) {
			// A null description shows the no_description string instead of an empty view.
			if (description != null) {
				descText.setText(description);
			} else {
				descText.setText(getString(R.string.no_description));
			}
		}
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}
		// The cache state fills the status line first, and then any saved position (if positive)
		// is put back on the seek bar and the current-time text.
		refreshStatus(item.getUrl());
		restoreProgress(item.getUrl());
		// The item duration is scaled by 1000 to give the seek bar range, so a duration of 90
		// gives a max of 90000. A duration of zero or less leaves the previous max and total time
		// in place.
		if (item.getDuration() > 0) {
			setTotalTime(TimeFormat.formatDuration(item.getDuration()));
			if (getSeekBar() != null) {
				seekBar.setMax(item.getDuration() * 1000);
			}
		}
		updateGotoItem();
		updateMenuItems();
		// The play controls and status follow the service's playback state. When playing, the seek
		// bar is refreshed and the ticker stopped. When paused, the ticker starts and PAUSED is
		// shown. When stopped, progress resets to 0.
		if (audioService != null) {
			updatePlayControls(audioService.isPlaying());
			PlaybackState state = audioService.getPlaybackState();
			// statusOrDefault keeps a more specific cache state, such as STREAMING, and shows
			// PLAYING only when the cache has none.
			if (state == PlaybackState.Playing) {
		    	updateSeekBar();
		    	stopTicker();
				showStatus(statusOrDefault(getCurrentFile(), CacheState.PLAYING));
			} else if (state == PlaybackState.Paused) {
				startTicker();
				showStatus(CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetProgress();
				stopTicker();
				showStatus(statusOrDefault(getCurrentFile(), CacheState.STOPPED));
			} else if (state == PlaybackState.Preparing) {
			    stopTicker();
			    if(playlist != null) {
			        AudioItem current = playlist.getItem(trackIndex);
			        if(current != null && current.isDownloadable()) {
			            if (audioCacheService == null || !audioCacheService.isReady(current.getUrl())) {
			                setStatusText(getString(R.string.buffering));
			            }
			        }
			    }
			}
		}
		// The event category holds the action bar title for activityIndex, so it differs between
		// entries of the activity_classes array.
		Analytics.trackEvent("Podcast ("
				+ ActionBarHelper.getTitle(this, activityIndex) + ")",
				"Show Track", title);
	}

	/**
	 * The intent is always delivered through startService so that the service receives the
	 * command. The service is bound only when not yet bound, with serviceBinding marking the
	 * pending request. When it is already bound, the seek bar is refreshed at once.
	 */
	void startAudioService(Intent audioIntent) {
		startService(audioIntent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Skips ids already in the menu, so calling this twice for the same id never adds a duplicate.
	 * The numeric ids are the ones that onContextItemSelected switches on.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int label) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, label);
		}
	}

	/**
	 * Chooses one of four routes for the shown track. Local or embedded items play at once. For
	 * downloadable items that are not stream-only and have the cache bound: a cached file plays,
	 * STREAM mode streams, and any other mode starts a download. Items outside these cases get no
	 * action.
	 */
	void playCurrent(PlayMode playMode) {
		if ((playlist == null) || !playlist.hasIndex(trackIndex)) {
			return;
		}
		// The service gets this playlist before the PLAY intent, so that the TRACK_INDEX extra
		// refers to the same list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setPlayWhenReady(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		if (item.isLocal() || item.isEmbedded()) {
			Intent audioIntent = new Intent("com.mivorio.dev86290.app245500.audio.action.PLAY");
			audioIntent.putExtra("com.mivorio.dev86290.app245500.extra.TRACK_INDEX", trackIndex);
			// The current seek bar progress goes out as SEEK_TO and is also stored under the item
			// URL in the cache service, so a later visit can restore the same spot.
			audioIntent.putExtra("com.mivorio.dev86290.app245500.extra.PLAYER_TYPE", 2);
			int position = getProgressPosition();
			audioIntent.putExtra("com.mivorio.dev86290.app245500.extra.SEEK_TO", position);
			if (audioCacheService != null) {
				audioCacheService.putInt(item.getUrl(), position);
			}
			
			showStatus(CacheState.PLAYING);
			startAudioService(audioIntent);
		} else if (!item.isStreamOnly() && item.isDownloadable()) {
			if (audioCacheService != null) {
				if (audioCacheService.isReady(item.getUrl())) {
					Intent audioIntent = new Intent("com.mivorio.dev86290.app245500.audio.action.PLAY");
					audioIntent.putExtra("com.mivorio.dev86290.app245500.extra.TRACK_INDEX",
							trackIndex);
					audioIntent.putExtra("com.mivorio.dev86290.app245500.extra.PLAYER_TYPE", 2);
					int position = getProgressPosition();
					audioIntent.putExtra("com.mivorio.dev86290.app245500.extra.SEEK_TO", position);
					audioCacheService.putInt(item.getUrl(), position);
					if (audioService != null
							&& isCurrentFile(audioService.getCurrentItem().getUrl())
							&& audioService.isLocalPlayback()) {
						showStatus(CacheState.STREAMING);
					} else {
						showStatus(CacheState.PLAYING);
					}
					startAudioService(audioIntent);
				} else if (playMode == PlayMode.STREAM) {
					Intent audioIntent = new Intent("com.mivorio.dev86290.app245500.audio.action.PLAY");
					audioIntent.putExtra("com.mivorio.dev86290.app245500.extra.TRACK_INDEX",
							trackIndex);
					audioIntent.putExtra("com.mivorio.dev86290.app245500.extra.PLAYER_TYPE", 2);
					int position = getProgressPosition();
					audioIntent.putExtra("com.mivorio.dev86290.app245500.extra.SEEK_TO", position);
					audioCacheService.putInt(item.getUrl(), position);
					if (audioService != null
							&& isCurrentFile(audioService.getCurrentItem().getUrl())
							&& audioService.isStreamPlayback()) {
						showStatus(CacheState.PLAYING);
					} else {
						showStatus(CacheState.STREAMING);
					}
					startAudioService(audioIntent);
				} else {
				    // The download starts only when the cache state is none of QUEUED,
				    // DOWNLOADING, DOWNLOADED or PLAYING. It also needs a non-empty URL and
				    // available storage. The third startDownload argument matches the AUTOPLAY
				    // extra used elsewhere, so this download starts playing when it finishes.
				    if (isDownloadable(item.getUrl())) {
	    		        String url = item.getUrl();
	    		        if ((url != null) && (url.length() > 0)) {
	    		            if(StorageHelper.isAvailable()) {
	        		            audioCacheService.putInt(item.getUrl(), getProgressPosition());
	        		            if (!audioCacheService.startDownload(url, false, true)) {
	        		                Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
	        		            }
	    		            } else {
	    		                Toast.makeText(this, "Error: external storage not available (no SD card).", Toast.LENGTH_LONG).show();
	    		            }
	    		        }
				    }
				}
            } else {
                // Reached only for downloadable items while the cache service is not bound.
                Toast.makeText(this, "Error: unable to access cache.", Toast.LENGTH_LONG).show();
            }
		}
	}

	/**
	 * STOPPED and READY blank the status line. Every other state shows its label.
	 */
	void showStatus(CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if ((status == CacheState.STOPPED)
					|| (status == CacheState.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. The container's click listener matches them, so a
	 * tap on it pauses while playing and plays otherwise.
	 */
	void updatePlayControls(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseListener
					: playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns true when the cache is bound and the URL is not queued, downloading, downloaded or
	 * playing, so NONE or PAUSED gives true. It returns false whenever the cache service is
	 * unbound.
	 */
	private boolean isDownloadable(String from) {
		if (audioCacheService != null) {
		    CacheState state = audioCacheService.getState(from);
		    return ((state != CacheState.QUEUED)
		            && (state != CacheState.DOWNLOADING)
		            && (state != CacheState.DOWNLOADED)
		            && (state != CacheState.PLAYING));
		}
		return false;
	}
	
	/**
	 * True when the service's current URI belongs to this playlist, whichever track that is.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null)
				&& (playlist != null)
				&& playlist.containsUri(audioService.getCurrentUri());
	}
	
	/**
	 * Returns true only for QUEUED or DOWNLOADING, and false when the cache is unbound.
	 */
	private boolean isDownloading(String from) {
		if (audioCacheService != null) {
		    CacheState state = audioCacheService.getState(from);
		    return ((state == CacheState.QUEUED)
		            || (state == CacheState.DOWNLOADING));
		}
		return false;
	}
	
	/**
	 * Like isPlaylistActive, but the service's track index must also equal the shown track.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null)
			&& (playlist != null)
			&& playlist.containsUri(audioService.getCurrentUri())
			&& (audioService.getTrackIndex() == trackIndex);
	}
	
	/**
	 * A null or empty file never matches, so when no valid track is shown nothing counts as
	 * current.
	 */
	final boolean isCurrentFile(String file) {
	    return ((file != null) && (file.length() > 0) && file.equals(getCurrentFile()));
	}
	
	/**
	 * Acts only when the service is on this exact track. It records PAUSED in the cache before
	 * sending the PAUSE intent.
	 */
	final void pausePlayback() {
		if ((audioService != null) && (playlist != null)
				&& (playlist.containsUri(audioService.getCurrentUri()))
				&& (audioService.getTrackIndex() == trackIndex)) {
			if (audioCacheService != null) {
				audioCacheService.putState(getCurrentFile(), CacheState.PAUSED);
			}
			Intent audioIntent = new Intent("com.mivorio.dev86290.app245500.audio.action.PAUSE");
			startService(audioIntent);
		}
	}
	
	final void setStatusText(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	/**
	 * Returns 0 when there is no seek bar view.
	 */
	private int getProgressPosition() {
		int position = 0;
		if ((getSeekBar() != null)) {
			position = seekBar.getProgress();
		}
		return position;
	}

    /**
     * Leaves the status text untouched when the cache service is unbound.
     */
    final void refreshStatus(String currentFile) {
        if (audioCacheService != null) {
            CacheState state = audioCacheService.getState(currentFile);
            showStatus(state);
        }
    }
	
	/**
	 * Returns an empty string when no playlist is loaded or it has no item at the track index.
	 */
	final String getCurrentFile() {
		return playlist != null && playlist.hasIndex(trackIndex) ? playlist.getItem(trackIndex).getUrl() : "";
	}
    
	/**
	 * Only positive saved positions are applied. A stored 0 leaves the seek bar and time text as
	 * they were.
	 */
	final void restoreProgress(String currentFile) {
		if (audioCacheService != null) {
			int position = audioCacheService.getInt(currentFile);
			if ((position > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.formatPosition(position));
			}
		}
	}
	
	/**
	 * The item is visible when the service is playing from this playlist and the playlist's
	 * current index differs from the shown track. The menu is invalidated only when the visibility
	 * actually changes.
	 */
	final void updateGotoItem() {
		if (gotoTrackItem != null) {
			boolean wasVisible = gotoTrackItem.isVisible();
			boolean visible = ((audioService != null) && (trackIndex != -1)
					&& isPlaylistActive()
					&& !((playlist != null) && (playlist.getCurrentIndex() == trackIndex)));
			if (wasVisible != visible) {
				gotoTrackItem.setVisible(visible);
				invalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * Download is shown for a downloadable item that is not cached and is in a state that allows a
	 * new download. Cancel is shown here only while DOWNLOADING. Delete is shown when the file is
	 * cached. A single invalidate covers all three changes.
	 */
	final void updateMenuItems() {
		boolean redraw = false;
		if ((audioCacheService != null) && (playlist != null)) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = ((item != null) && item.isDownloadable() && !audioCacheService
					.isReady(currentFile));
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean visible = downloadable && isDownloadable(currentFile);
				if (wasVisible != visible) {
					downloadItem.setVisible(visible);
					redraw = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean visible = downloadable
						&& (audioCacheService
								.getState(currentFile) == CacheState.DOWNLOADING);
				if (wasVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					redraw = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean visible = (item != null) && item.isDownloadable()
						&& audioCacheService.isReady(getCurrentFile());
				if (wasVisible != visible) {
					deleteItem.setVisible(visible);
					redraw = true;
				}
			}
		} else {
			// Without a bound cache or a playlist, all three items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				redraw = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				redraw = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				redraw = true;
			}
		}
		if (redraw) {
			invalidateOptionsMenu();
		}
	}

	final void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Clears only the displayed progress. The seek bar max and the position stored in the cache
	 * are left alone.
	 */
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Looks the seek bar up again on every call. When the service is not ready or is on another
	 * track, the shown track's saved position from the cache is displayed, or 0 if there is none.
	 * Otherwise the range, position and total time come from the service. The seek listener is
	 * reattached each time.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			int duration = 0;
			boolean isTrackActive = (playlist != null)
					&& playlist.containsUri(audioService.getCurrentUri())
					&& (audioService.getTrackIndex() == trackIndex);
			if (!audioService.isReady() || !isTrackActive) {
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}
				if ((audioCacheService != null) && (currentItem != null)) {
					int progress = audioCacheService.getInt(currentItem.getUrl());
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.formatPosition(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
				} else {
					seekBar.setProgress(0);
				}
			} else {
				duration = audioService.getDuration();
				seekBar.setMax(duration);
	
				int currentPosition = audioService.getPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormat.formatPosition(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
	
				duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormat.formatPosition(duration));
				} else {
					setTotalTime("0:00");
				}
				// While playing, seekUpdater is posted for one second later.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekListener(this));
			// The pause control shows only when the service is playing and this is the track it is
			// playing.
			updatePlayControls((audioService.isPlaying()) && isTrackActive);
		}
	}

	/**
	 * Posted with a one-second delay from updateSeekBar while audio is playing.
	 */
	Runnable seekUpdater = new EpisodeProgressUpdater(this);
    
    /**
     * Posts the ticker task once after the ticker's delay. The running flag stops repeated calls
     * from queuing more copies.
     */
    final void startTicker() {
        if (progressTicker != null) {
            ProgressTicker ticker = progressTicker;
            if (!ticker.running) {
                ticker.handler.postDelayed(ticker.task, ticker.delay);
                ticker.running = true;
            }
        }
    }

    /**
     * Works only once currentTimeText has been looked up. It removes the pending task and makes
     * the time text visible again.
     */
    final void stopTicker() {
        if ((progressTicker != null) && (currentTimeText != null)) {
            ProgressTicker ticker = progressTicker;
            ticker.handler.removeCallbacks(ticker.task);
            ticker.running = false;
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onBackPressed() {
    	// LifecycleHelper is told before finish, so it sees the back press while the activity is
    	// still running.
    	LifecycleHelper.backPressed(this);
        finish();
    }

    /**
     * These ids match the addMenuItem calls: 11 download and play, 12 download, 13 cancel, 14
     * stream, 15 play in the preferred mode, 16 pause, 17 stop, 18 rewind, 19 delete.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case 14: {
                playCurrent(PlayMode.STREAM);
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast4013");
            } break;
            case 15: {
                playCurrent(playMode);
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast4013");
            } break;
            // Without a bound cache, a DOWNLOAD intent carries the URL and the AUTOPLAY flag,
            // doing the same job as the third startDownload argument.
            case 11: {
                if(audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false, true);
                } else {
                    Intent audioIntent = new Intent("com.mivorio.dev86290.app245500.AudioCache.action.DOWNLOAD");
                    audioIntent.putExtra("com.mivorio.dev86290.app245500.extra.FROM_URI", getCurrentFile());
                    audioIntent.putExtra("com.mivorio.dev86290.app245500.extra.AUTOPLAY", true);
                    startService(audioIntent);
                }
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast4013");
            } break;
            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false, false);
                } else {
                    Intent audioIntent = new Intent("com.mivorio.dev86290.app245500.AudioCache.action.DOWNLOAD");
                    audioIntent.putExtra("com.mivorio.dev86290.app245500.extra.FROM_URI", getCurrentFile());
                    audioIntent.putExtra("com.mivorio.dev86290.app245500.extra.AUTOPLAY", false);
                    startService(audioIntent);
                }
            } break;
            // Cancel does nothing while the cache service is unbound.
            case 13: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
            } break;
            case 16: {
                if(isCurrentTrackActive()) {
                    pausePlayback();
                }
            } break;
            case 17: {
    		    if (isPlaylistActive()) {
                    Intent audioIntent = new Intent("com.mivorio.dev86290.app245500.audio.action.STOP");
                    startService(audioIntent);
                }
            } break;
            // Rewind seeks the service to 0 and zeroes the stored position of the playlist's
            // current item, which can differ from the shown track. The seek bar is reset only when
            // the shown track is the one playing.
            case 18: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem current = playlist.getCurrentItem();
                            if(current != null) {
                                audioCacheService.putInt(current.getUrl(), 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if(isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
            } break;
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev86290.app245500.AudioCache.action.DELETE");
                    intent.putExtra("com.mivorio.dev86290.app245500.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
            } break;
            default: {
                handled = super.onContextItemSelected(item);
            } break;
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast4013);
		Analytics.startSession(this);
        // All three button views are registered for the context menu, so a long press on any of
        // them opens the same episode menu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // Each entry of the array is compared after the package name and a dot are put in front of
        // it. The entry "Podcast4013" therefore matches, and its index becomes activityIndex.
        if (activityIndex == -1) {
            String[] classes = getResources().getStringArray(
                    R.array.activity_classes);
            String packagePrefix = getPackageName() + ".";
            String clazz = "com.mivorio.dev86290.app245500.Podcast4013";
            int indexOf = -1;
            for (int i = 0, n = classes.length; i < n; i++) {
                if (clazz.equals(packagePrefix + classes[i])) {
                    indexOf = i;
                    break;
                }
            }
            activityIndex = indexOf;
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setHomeUp(actionBar, true);
            
            if (activityIndex >= 0) {
                ActionBarHelper.setTitle(actionBar,
                        ActionBarHelper.getTitle(this, activityIndex));
            } else {
                ActionBarHelper.setTitle(actionBar,
                        getString(R.string.app_name));
            }
        }
        View background = findViewById(R.id.background_frosting);
        if (background != null) {
            background.setBackgroundColor(0x7f333333);
        }
        // Restores the shown track index after recreation. showTrack runs only if a playlist is
        // already present and the index is not -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = intent.getParcelableExtra("PLAYLIST");
                showTrack(trackIndex);
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        LifecycleHelper.attach(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Items are added only when the cache is bound and a playlist is loaded. For a downloadable
     * file that is not cached, the download, cancel and stream entries depend on the cache state,
     * and pause and stop depend on whether this track is playing. Other files get play, pause and
     * stop when the service is bound. Rewind and delete are added last.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if ((audioCacheService != null) && (playlist != null)) {
                AudioItem item = playlist.getItem(trackIndex);
                boolean downloadable = ((item != null) && item.isDownloadable() && !audioCacheService.isReady(getCurrentFile()));
                if (downloadable) {
                    if (isDownloadable(getCurrentFile())) {
                        addMenuItem(menu, 11,
                                R.string.podcast_context_menu_download_and_play);
                        addMenuItem(menu, 12,
                                R.string.podcast_context_menu_download);
                    }
                    if (isDownloading(getCurrentFile())) {
                        addMenuItem(menu, 13,
                                R.string.podcast_context_menu_cancel_download);
                    }
                    String file = getCurrentFile();
                    boolean visible = false;
                    if (audioCacheService != null) {
                        CacheState state = audioCacheService.getState(file);
                        // Stream is offered only when the file is not already streaming,
                        // downloading, downloaded, playing or paused.
                        visible = ((state != CacheState.STREAMING)
                                && (state != CacheState.DOWNLOADING)
                                && (state != CacheState.DOWNLOADED)
                                && (state != CacheState.PLAYING)
                                && (state != CacheState.PAUSED));
                    }
                    if (visible) {
                        addMenuItem(menu, 14,
                                R.string.podcast_context_menu_stream);
                    }
                    if (isCurrentTrackActive()
                            && audioService.isPlaying()) {
                        addMenuItem(menu, 16,
                                R.string.podcast_context_menu_pause);
                    }
                    if (isCurrentTrackActive()
                            && (audioService.isPlaying()
                                    || audioService.isPaused())) {
                        addMenuItem(menu, 17,
                                R.string.podcast_context_menu_stop);
                    }
                } else if (audioService != null) {
                    if (!isCurrentTrackActive()
                            || !audioService.isPlaying()) {
                        addMenuItem(menu, 15,
                                R.string.podcast_context_menu_play);
                    }
                    if (isCurrentTrackActive()
                            && audioService.isPlaying()) {
                        addMenuItem(menu, 16,
                                R.string.podcast_context_menu_pause);
                    }
                    if (isCurrentTrackActive()
                            && (audioService.isPlaying()
                                    || audioService.isPaused())) {
                        addMenuItem(menu, 17,
                                R.string.podcast_context_menu_stop);
                    }
                } else if (!isCurrentTrackActive()
                        || !audioService.isPlaying()) {
                    addMenuItem(menu, 15,
                            R.string.podcast_context_menu_play);
                }
                // Rewind appears only when the seek bar shows progress above 0.
                if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                    addMenuItem(menu, 18,
                            R.string.podcast_context_menu_rewind);
                }
                if (audioCacheService.isReady(getCurrentFile())) {
                    addMenuItem(menu, 19,
                            R.string.podcast_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        // Dialog id 0 is built by DialogHelper and filled in onPrepareDialog. Other ids go to the
        // superclass.
        case 0: {
            dialog = DialogHelper.create(this);
        } break;
        default: {
            dialog = super.onCreateDialog(id);
        } break;
        }

        return dialog;
    }

    /**
     * Captures the download, cancel, delete and go-to menu items for the update methods, then
     * builds the share text when sharing is enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem
                        .getActionProvider();
                shareActionProvider.setShareHistoryFileName("share_history.xml");
                String intro = getString(R.string.listening_to);
                String text = "";
                String allTracks = getTitle().toString();
                String title = allTracks;
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        title = currentItem.getTitle();
                        // The text is the listening_to string, the title, an optional byline in
                        // parentheses, and the URL. For title T, artist A, album B and no date, it
                        // reads "intro T (A, B) url".
                        text = intro + " " + title;
                        boolean hasByline = false;
                        boolean hasArtist = false;
                        boolean hasAlbum = false;
                        boolean hasDate = false;
                        String artist = currentItem.getArtist();
                        String album = currentItem.getAlbum();
                        String date = currentItem.getDate();
                        if ((artist != null) && (artist.length() > 0)) {
                            hasArtist = true;
                        }
                        if ((album != null) && (album.length() > 0)) {
                            hasAlbum = true;
                        }
                        if ((date != null) && (date.length() > 0)) {
                            hasDate = true;
                        }
                        if (hasArtist || hasAlbum || hasDate) {
                            hasByline = true;
                        }
                        if (hasByline) {
                            text += " (";
                            if (hasArtist) {
                                text += artist;
                                if (hasAlbum) {
                                    text += ", " + album;
                                }
                                if (hasDate) {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null) {
                                        text += ", " + DateUtils
                                                .formatDateTime(
                                                        this,
                                                        releaseDate.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE
                                                                | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                text += album;
                                if (hasDate) {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null) {
                                        text += ", " + DateUtils
                                                .formatDateTime(
                                                        this,
                                                        releaseDate.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE
                                                                | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            if (hasDate) {
                                Date releaseDate = DateParser.parse(date);
                                if (releaseDate != null) {
                                    text += DateUtils.formatDateTime(this,
                                            releaseDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            text += ")";
                        }
                        text += " ";
                        text += currentItem.getUrl();
                    }
                } else {
                    // With no playlist, the share text is the intro and the activity title, and no
                    // URL is added.
                    text = intro + " " + allTracks;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                shareActionProvider.setShareIntent(intent);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // ActionBarHelper adds its own items after this menu has been inflated.
        ActionBarHelper.inflateMenu(inflater, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        // Drops the frosting view's drawables and the reference itself, if the view was set.
        if (frostingView != null) {
            frostingView.setImageDrawable(null);
            frostingView.setBackgroundDrawable(null);
            frostingView = null;
        }
    }

    /**
     * The playlist is replaced only when the new intent carries one, and the track changes only
     * when it carries TRACK_INDEX. An intent with neither only becomes the activity's intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	if (intent != null) {
    		setIntent(intent);
    		Playlist playlist = intent.getParcelableExtra("PLAYLIST");
    		if (playlist != null) {
    			this.playlist = playlist;
    		}
    		int track = intent.getIntExtra("TRACK_INDEX", -1);
    		if (track != -1) {
    			showTrack(track);
    		}
    	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.preferences: {
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
            } break;
            case R.id.stop: {
                if (isPlaylistActive()) {
                    Intent audioIntent = new Intent("com.mivorio.dev86290.app245500.audio.action.STOP");
                    startService(audioIntent);
                }
            } break;
            // Does the same as context item 18: seek to 0, zero the stored position of the playing
            // item, and reset the seek bar only if the shown track is playing.
            case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null) {
					    if (playlist != null) {
					        AudioItem current = playlist.getCurrentItem();
					        if(current != null) {
					            audioCacheService.putInt(current.getUrl(), 0);
					        }
				        }
					}
					if (getSeekBar() != null) {
					    if(isCurrentTrackActive()) {
	                        seekBar.setProgress(0);
	                        setCurrentTime("0:00");
					    }
					}
				}
            } break;
            // Jumps to the playlist's current index, or shows a toast when there is no current
            // track or no playlist.
            case R.id.goto_current_track: {
                if(playlist != null) {
                    int track = playlist.getCurrentIndex();
                    if (track != -1) {
                        showTrack(track);
                    } else {
                        Toast.makeText(this, R.string.error_no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } break;
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false, false);
                } else {
                    Intent audioIntent = new Intent("com.mivorio.dev86290.app245500.AudioCache.action.DOWNLOAD");
                    audioIntent.putExtra("com.mivorio.dev86290.app245500.extra.FROM_URI", getCurrentFile());
                    audioIntent.putExtra("com.mivorio.dev86290.app245500.extra.AUTOPLAY", false);
                    startService(audioIntent);
                }
            } break;
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
            } break;
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.mivorio.dev86290.app245500.AudioCache.action.DELETE");
                    intent.putExtra("com.mivorio.dev86290.app245500.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
            } break;
            // ActionBarHelper gets the first chance at unknown items, and the superclass handles
            // only what it does not.
            default: {
                if (!ActionBarHelper.onItemSelected(this, item)) {
                    handled = super.onOptionsItemSelected(item);
                }
            }
        }
        return handled;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // LifecycleHelper is both paused and released on every pause, and resumed in onResume.
        LifecycleHelper.pause();
        LifecycleHelper.release();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 0: {
            DialogHelper.prepare(dialog);
        } break;
        default: {
        } break;
        }
    }

    /**
     * Sets every visibility here on each call, while the update methods change only what differs.
     * Here the cancel item uses isDownloading, so it also appears for QUEUED downloads.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean inPlaylist = playlist.containsUri(audioService
						.getCurrentUri());
				// Go-to is visible only when the service's URI is in this playlist and its current
				// index is neither -1 nor the shown track.
				int track = playlist.getCurrentIndex();
				boolean visible = inPlaylist && (track != -1)
						&& (track != trackIndex);
				gotoTrackItem.setVisible(visible);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		if ((audioCacheService != null) && (playlist != null)) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = ((item != null) && item.isDownloadable() && !audioCacheService
					.isReady(currentFile));
			if (downloadItem != null) {
				boolean visible = downloadable && isDownloadable(currentFile);
				downloadItem.setVisible(visible);
			}
			if (cancelDownloadItem != null) {
				boolean visible = downloadable && isDownloading(currentFile);
				cancelDownloadItem.setVisible(visible);
			}
			if (deleteItem != null) {
				boolean visible = (item != null) && item.isDownloadable()
						&& audioCacheService.isReady(getCurrentFile());
				deleteItem.setVisible(visible);
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifecycleHelper.resume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written after the superclass call under the "Track" key, which onCreate reads back.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.start();

        // Loads the playlist from the start intent if there is none yet. Then it shows the saved
        // track, or the intent's TRACK_INDEX when none was saved.
        if(playlist == null) {
            Intent startIntent = getIntent();
            playlist = startIntent.getParcelableExtra("PLAYLIST");
        }
        if(playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if(intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getPlayMode(this);
        // Each service is bound only when neither bound nor binding, so calls to onStart made
        // before a connection answers do not bind twice.
        if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.mivorio.dev86290.app245500.audio.action.START");
			audioIntent.putExtra("com.mivorio.dev86290.app245500.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
        if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent cacheIntent = new Intent("com.mivorio.dev86290.app245500.AudioCache.action.START");
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
        // The receivers listen for playback state, position, track and error broadcasts, for
        // downloader progress, and for cache status changes.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev86290.app245500.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev86290.app245500.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev86290.app245500.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev86290.app245500.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev86290.app245500.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new EpisodeAudioServiceReceiver(this);
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev86290.app245500.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev86290.app245500.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev86290.app245500.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev86290.app245500.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new EpisodeFileDownloaderReceiver(this);
            if(fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if(audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev86290.app245500.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev86290.app245500.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev86290.app245500.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev86290.app245500.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev86290.app245500.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev86290.app245500.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev86290.app245500.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev86290.app245500.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new EpisodeAudioCacheServiceReceiver(this);
            if(audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }
        // Refreshes from whatever audio service is attached. It does nothing while audioService is
        // null.
        updateSeekBar();
		Analytics.trackScreen(this, "Podcast Episode");
    }

    @Override
    protected void onStop() {
    	super.onStop();
        // The cache is saved first, while its service may still be bound. When it is not bound, a
        // SAVE_CACHE intent is sent instead.
        if (audioCacheService != null) {
			audioCacheService.startSave(CACHE_FILENAME);
		} else {
			Intent intent = new Intent("com.mivorio.dev86290.app245500.AudioCache.action.SAVE_CACHE");
			intent.putExtra("com.mivorio.dev86290.app245500.extra.FILENAME", CACHE_FILENAME);
			startService(intent);
		}
        // Unbinding clears both the bound and binding flags and the reference, so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // The cached views are dropped so that later lookups find them again by id.
        statusText = null;
        seekBar = null;
        LifecycleHelper.stop();
		Analytics.endSession(this);
	}
	
}
