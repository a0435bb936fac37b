/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It reports each
 * outcome by broadcast and stores a status name in private SharedPreferences, so other components
 * can poll it through the static is* helpers. onHandleIntent dispatches on the LOAD, EXPAND and
 * SAVE actions. LOAD reads a cached file through loadPlaylist and rejects it when it is too old;
 * EXPAND builds a playlist from string-array resources and may then call savePlaylist. CANCEL is
 * caught earlier in onStartCommand on the main thread, which sets the shared volatile fields so
 * that work in progress can see the cancellation.
 */
package com.mivorio.dev86290.app245500;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast4013_PlaylistManager extends IntentService {

	public Podcast4013_PlaylistManager() {
		super("Podcast4013_PlaylistManager");
	}

    /**
     * Written by onStartCommand and onDestroy on the main thread and read by onHandleIntent on the
     * worker thread, hence volatile. Once cancelled is set, nothing in this class clears it again.
     */
    private volatile boolean 			cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus 	status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistCache 		cache;
	private volatile PlaylistExpander	expander;
	
	/**
	 * Returns null when the file is stale, missing or unreadable, setting the matching status. If
	 * the cache reports cancellation or an ERROR state after loading, it also returns null but
	 * leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String inPlaylistFileName, long inMaxAgeMilliSecs) {
			
		Playlist thePlaylist = null;

		cache = new PlaylistCache();	
		if (cache != null) {
			try {

				// The time is taken before loading, so the age is measured from when the load
				// started.
				Long theNowMillisecs = System.currentTimeMillis();
				cache.load(this, inPlaylistFileName);
				
				if (cache != null && cache.isCancelled() == false && cache.state != TaskState.ERROR) {
					
					// check file age
					Long theAgeMilliSecs = theNowMillisecs - cache.timestamp;
					// A max age of zero or less turns the check off. For example, with the default
					// of 86,400,000 and a timestamp 25 hours old, the age is 90,000,000, which
					// exceeds the limit and gives STALE. A negative age, meaning a timestamp in
					// the future, is also treated as stale.
					if (inMaxAgeMilliSecs > 0 && (theAgeMilliSecs < 0 || theAgeMilliSecs > inMaxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						thePlaylist = null;
					} else {
						thePlaylist = new Playlist(cache, this);
						setStatus(PlaylistStatus.FRESH);
					}
					
				}
			} catch (FileNotFoundException e) {
				thePlaylist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				thePlaylist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return thePlaylist;
	}

	/**
	 * Only a successful write returns early. A null playlist, a null or empty file name, or any
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist inPlaylist, String inPlaylistFileName) {
		
		if (inPlaylist != null && inPlaylistFileName != null && !"".equals(inPlaylistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			cache = new PlaylistCache(inPlaylist);
			PlaylistCache theCache = cache;
			try {
				if (theCache != null) {
					theCache.state = TaskState.RUNNING;
					DataOutputStream theStream = null;
					try {
						// MODE_PRIVATE replaces any existing file of that name.
						theStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(inPlaylistFileName, Context.MODE_PRIVATE)));
						theCache.write(theStream);
						theCache.state = TaskState.DONE;
					} catch (IOException e) {
						// The state is marked before rethrowing, so the outer catch skips the
						// SAVED status and its broadcast.
						theCache.state = TaskState.ERROR;
						throw e;
					} finally {
						if (theStream != null) {
							// close still runs if flush throws; an exception from either goes to
							// the outer catch as a save error.
							try {
								theStream.flush();
							} finally {
								theStream.close();
							}
						}
					}

					setStatus(PlaylistStatus.SAVED);
					Intent theIntent = new Intent();
					theIntent.setAction("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.broadcast.PLAYLIST_SAVED");
					theIntent.addCategory(Intent.CATEGORY_DEFAULT);
					theIntent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.FILENAME", inPlaylistFileName);
					sendBroadcast(theIntent);
				}
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(inPlaylistFileName, null);

	}

	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows it.
	 */
	private void setStatus(PlaylistStatus inStatus) {
		status = inStatus;
		SharedPreferences thePrefs = getSharedPreferences("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager", Context.MODE_PRIVATE);
		if (thePrefs != null) {
			SharedPreferences.Editor thePrefsEditor = thePrefs.edit();
			if (thePrefsEditor != null) {
				thePrefsEditor.putString("STATUS", inStatus.name());
				thePrefsEditor.commit();
			}
		}

	}

	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String inFileName, String inPlaylistId) {
		Intent theIntent = new Intent();
		theIntent.setAction("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.broadcast.ERROR");
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theIntent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.STATUS", status.name());
		if (inFileName != null)
			theIntent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.FILENAME", inFileName);
		if (inPlaylistId != null)
			theIntent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.PLAYLIST_ID", inPlaylistId);
		sendBroadcast(theIntent);
	}


	static boolean isExpanding(ContextWrapper inActivity) {
		return readStatus(inActivity) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper inActivity) {
		PlaylistStatus theStatus = readStatus(inActivity);
		return theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, because an EXPAND request may end in savePlaylist.
	 */
	static boolean isSaving(ContextWrapper inActivity) {
		PlaylistStatus theStatus = readStatus(inActivity);
		return theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper inActivity) {
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences thePrefs = inActivity.getSharedPreferences("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager", Context.MODE_PRIVATE);
		if (thePrefs != null && thePrefs.contains("STATUS"))
			theStatus = PlaylistStatus.valueOf(
					thePrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return theStatus;
	}

	@Override public void onCreate() {
		super.onCreate();
	}
		
	/**
	 * While SAVING, the cache is not marked cancelled, so a write already under way keeps its
	 * state. A pending or running expander is always cancelled.
	 */
	@Override public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (cache != null 
					&& (cache.state == TaskState.PENDING
							||	cache.state == TaskState.RUNNING))
				cache.state = TaskState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while
	 * onHandleIntent is busy. super still queues the intent, and onHandleIntent then ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			if ("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (cache != null)
					cache.state = TaskState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String theFileName = intent.getStringExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.FILENAME");
				// The default of 24*60*60*1000 is 86,400,000 ms, one day.
				final long theMaxAge = intent.getLongExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.MAX_AGE_MILLISECS", (24*60*60*1000));
				if (theFileName != null && !"".equals(theFileName)) {
					
					Playlist thePlaylist = loadPlaylist(theFileName, theMaxAge);

					// Cancellation is checked after the load. Any cancel replaces the LOADED or
					// NOT_LOADED broadcast with CANCELLED_LOADING.
					if (!cancelled && (cache == null || cache.isCancelled() == false)
							&& (expander == null || expander.isCancelled() == false)) {
						if (thePlaylist != null) {
							if (thePlaylist != null) {
								Intent theIntent = new Intent();
								theIntent.setAction("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.broadcast.PLAYLIST_LOADED");
								theIntent.addCategory(Intent.CATEGORY_DEFAULT);
								theIntent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.PLAYLIST", thePlaylist);
								theIntent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.FILENAME", theFileName);
								sendBroadcast(theIntent);
							}
						} else {
							// The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING if the cache was cancelled or failed.
							Intent theIntent = new Intent();
							theIntent.setAction("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							theIntent.addCategory(Intent.CATEGORY_DEFAULT);
							theIntent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.STATUS", status.name());
							theIntent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.FILENAME", theFileName);
							sendBroadcast(theIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(theFileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(theFileName, null);
				}
			} else if ("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist	thePlaylistIn 				= intent.getParcelableExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.PLAYLIST");	 				// mandatory
				if (thePlaylistIn != null) {
					final String	thePlaylistId = thePlaylistIn.getId();

					// The IDs default to 0. Files and titles are read without a check, so a 0
					// there makes getStringArray throw Resources.NotFoundException. Descriptions
					// and types fall back to empty arrays instead.
					final int		theTrackFileNamesResId		= intent.getIntExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.FILES_RES_ID", 0);					// mandatory
					final int		theTrackTitlesResId			= intent.getIntExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.TITLES_RES_ID", 0);				// mandatory
					final int		theTrackDescriptionsResId	= intent.getIntExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int		theTrackTypesResId 			= intent.getIntExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final  String	theFileName 				= intent.getStringExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.FILENAME");					// used when saving
					// "".equals(null) is false, so a missing file name can still request a save.
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean	theSave 					= !("".equals(theFileName))
																&& intent.getBooleanExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist		thePlaylist					= null;

					// expands playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thePlaylistIn.getId());
					} else  if (thePlaylistIn != null) {
						// The expander is kept in a field so that onStartCommand and onDestroy can
						// cancel it during the build.
						Resources theRes = getResources();
						if (theRes != null) {
							expander = new PlaylistExpander(thePlaylistIn.getId(), thePlaylistIn.getTitle());
							if (expander != null) {
								String[] theTrackFiles				= theRes.getStringArray(theTrackFileNamesResId);
								String[] theTrackTitles				= theRes.getStringArray(theTrackTitlesResId);
								String[] theTrackDescriptions		= theTrackDescriptionsResId != 0 ? theRes.getStringArray(theTrackDescriptionsResId) : new String[0];
								String[] theTrackTypes				= theTrackTypesResId != 0 ? theRes.getStringArray(theTrackTypesResId) : new String[0];						
								thePlaylist = expander
										.setDescription(thePlaylistIn.getDescription())
										.setAuthor(thePlaylistIn.getAuthor())
										.setArtwork(thePlaylistIn.getArtwork())
										.setOptions(thePlaylistIn.getOptions())
										.addTracks(theTrackFiles, theTrackTitles, theTrackDescriptions, theTrackTypes)
										.build();
							}
						}
					}

					// check for errors expanding playlist
					boolean theErrors = false;

					// Cancellation is checked first, so CANCELLED_EXPANDING is reported even if
					// build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						theErrors = true;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thePlaylistId);
					} else if (thePlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (thePlaylist != null) {
							Intent theIntent = new Intent();
							theIntent.setAction("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							theIntent.addCategory(Intent.CATEGORY_DEFAULT);
							theIntent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.PLAYLIST", thePlaylist);
							theIntent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.PLAYLIST_ID", thePlaylist.getId());
							sendBroadcast(theIntent);
						}
					} else {
						theErrors = true;
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, thePlaylistId);
					}

					// Saving happens only after a successful expansion and only when
					// SAVE_AFTER_EXPANDING was true.
					if (!theErrors && theSave)
						savePlaylist(thePlaylist, theFileName);
				} else {
					// Without the playlist extra, the error broadcast carries neither a file name
					// nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set here before the extras are checked, and savePlaylist sets it again
				// once they pass.
				setStatus(PlaylistStatus.SAVING);
				Playlist					thePlaylist		= intent.getParcelableExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.PLAYLIST");	// mandatory
				final  String				theFileName 	= intent.getStringExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.FILENAME");		// mandatory

				savePlaylist(thePlaylist, theFileName);
			} else if ("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do here, cancelling is handled in onStartCommand(...)
			}
		}
	}

}
