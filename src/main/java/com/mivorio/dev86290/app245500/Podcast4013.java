/*
 * Shows one podcast's episode list and drives playback through a bound audio service and downloads
 * through a bound cache service. onCreate either sends the playlist manager service a LOAD
 * request, or builds the playlist directly and fills the list; the manager's results arrive as
 * broadcasts to a receiver built with this activity. onStart binds both services and registers
 * four broadcast receivers, and onStop saves the playlist, unbinds the services and unregisters
 * the receivers, so the service fields are usable only between those two calls. Buttons, the
 * per-row context menu and the options menu become service intents or direct calls on audioService
 * and audioCacheService, both null-checked on every use. Track details are fetched by a background
 * task started when dialog 3 is prepared and are shown in dialog 2; the instance state bundle
 * carries them across recreation.
 */
package com.mivorio.dev86290.app245500;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Fields and static helpers left package-visible can be reached from the helper objects this class
 * builds with itself, such as the service connections, receivers and runnables, which is how their
 * results flow back into the list and dialogs.
 */
public class Podcast4013 extends SherlockListActivity implements View.OnClickListener {

    /**
     * The episode list shown and handed to the audio service; null until onCreate builds it or it
     * is delivered later, so every use checks it first.
     */
    Playlist playlist;
    /**
     * -1 means not yet resolved; onCreate fills it from ActionBarHelper.getScreenIndex and it then
     * drives the bar title, the icon in onStart and the fallback share text.
     */
    int activityIndex = -1;
    /**
     * Added to every list position to get a playlist index; context-menu items store the raw row
     * position as their id and the offset is added again when an item is picked, so it must not
     * change while a menu is open.
     */
    private int listOffset;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Non-null only while the options menu keeps the refresh action; while null,
     * showRefreshProgress records the request in progressPending instead of changing the menu.
     */
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * True when a spinner was asked for before the refresh item existed; onCreateOptionsMenu
     * replays it, and it is saved in the bundle so a recreated activity still shows the spinner.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh action survives onCreateOptionsMenu; onCreate sets it when the
     * playlist is expandable and it is kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * One toast reused for repeat-mode messages, so rapid taps replace the text instead of
     * queueing several toasts.
     */
    private Toast statusToast = null;
    /**
     * serviceBound and serviceBinding together keep bindPlayerService and playTrack from binding
     * twice; onStop clears both after unbinding.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set true in onRetainNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;
    /**
     * ListView scroll state taken from the bundle in onRestoreInstanceState and applied once in
     * onResume, then cleared.
     */
    private Parcelable savedListState;
    /**
     * Looked up lazily by setTrackTitle; playTrack and onStop reset it to null so the next call
     * finds the view again.
     */
    private TextView trackTitleView;
    /**
     * Feature switches for context-menu entries: groups 1 to 3 set ringtone, notification and
     * alarm sounds and group 4 shares; shareMenuEnabled decides whether the options menu keeps its
     * share action provider.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = false;
    /**
     * True while the track-info dialog is on screen; it gates filling dialog 2, saving its scroll
     * offset, and the LOAD max age chosen in onCreate.
     */
    boolean showingTrackInfo;
    boolean showTimeNext = false;
    /**
     * Cancelled and dropped in onStop.
     */
    CacheLoadTask cacheLoadTask;
    CacheStore playlistTask;
    /**
     * Item whose details are being fetched or shown; set before showDialog(3), saved as
     * GettingTrackInfo, and cleared by clearTrackInfoTask, onDestroy or a failed asset open.
     */
    AudioItem trackInfoItem;
    SeekBar seekBar;
    TextView timeCurrentView;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and restored in
     * onCreate; resetTrackInfoView sets it back to 0.
     */
    int trackInfoScrollY;
    /**
     * The running detail fetch, cancelled with interruption in onDestroy.
     */
    BackgroundTask trackInfoTask;
    /**
     * Detail texts shown in dialog 2; a null or empty value hides that row, and all six survive
     * recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private ImageView artView;
    /**
     * Both service references are null until a connection attaches them, and they are used only
     * after a null check.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    /**
     * Same bound and binding pair as for the player service, used in onStart and onStop for the
     * cache service.
     */
    boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Each receiver is non-null exactly while registered, between onStart and onStop, which is
     * what the null checks in both methods rely on.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * When true, onStop asks the playlist manager to save the playlist unless a save is already
     * running.
     */
    private boolean playlistExpandable;
    /**
     * Last text given to setTrackTitle, saved in the bundle and reapplied in onCreate.
     */
    private String statusText;
    /**
     * Used to post error toasts so they run after the current dialog preparation returns rather
     * than inside it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Created once per activity so bindService and unbindService receive the same connection
     * object, which Android needs to match a binding with its unbind.
     */
    private ServiceConnection playerConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    private ProgressTicker progressTicker = new ProgressTicker(new VisibilityToggler(this));

    /**
     * Posted onto the seek bar by refreshPlaybackView.
     */
    Runnable progressUpdater = new ProgressUpdater(this);

    /**
     * Builds share text: prefix, title, an optional bracket of artist, album and date, then the
     * URL. Example: title "Ep 1", artist "Ann", no album, a date → "prefix Ep 1 (Ann, date) url".
     * With no title the text is just prefix and URL, with nothing added after; a null item or a
     * missing title and URL gives "".
     */
    private String describeTrack(AudioItem item) {
        String result = "";

        if (item != null) {

            String prefix = getString(R.string.listening_to);

            String thisTrack = item.getTitle();

            // haveTitle decides whether the bracket and the trailing URL are added; in the
            // URL-only branch the URL is already in the text, so it is not appended twice.
            boolean haveTitle;
            if ((thisTrack != null) && (thisTrack.length() > 0)) {
                haveTitle = true;
                result = prefix + " " + thisTrack;
            } else {
                haveTitle = false;
                thisTrack = item.getUrl();
                if ((thisTrack != null) && (thisTrack.length() > 0)) {
                    result = prefix + " " + item.getUrl();
                }
            }

            if (haveTitle) {

                String artistName = item.getArtist();
                String albumName = item.getAlbum();
                String dateString = item.getDate();

                boolean haveArtist = (artistName != null) && (artistName.length() > 0);
                boolean haveAlbum = (albumName != null) && (albumName.length() > 0);
                boolean haveDate = (dateString != null) && (dateString.length() > 0);

                // The bracket appears only when at least one field is present, and entries after
                // the first are joined with ", ", so album alone gives "(Album)" and artist with
                // date gives "(Artist, date)".
                if (haveArtist || haveAlbum || haveDate) {
                    result += " (";

                    if (haveArtist) {
                        result += artistName;
                        if (haveAlbum) {
                            result += ", " + albumName;
                        }

                        if (haveDate) {
                            // The stored date string goes through DateParser and is shown as an
                            // abbreviated date without a time, formatted by DateUtils for the
                            // device locale.
                            Date date = DateParser.parse(dateString);
                            String formattedDate = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            result += ", " + formattedDate;
                        }
                    } else if (haveAlbum) {
                        result += albumName;
                        if (haveDate) {
                            Date date = DateParser.parse(dateString);
                            String formattedDate = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            result += ", " + formattedDate;
                        }
                    } else if (haveDate) {
                        Date date = DateParser.parse(dateString);
                        String formattedDate = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        result += formattedDate;
                    }

                    result += ")";
                }

                // A space separates the described part from the URL; the text always has the
                // prefix here, so the URL never starts the string.
                if (result.length() > 0) {
                    result += " ";
                }
                result += item.getUrl();
            }
        }

        return result;
    }

    /**
     * Asks SetRingtoneService to use a track as a ringtone, notification or alarm sound; the
     * result comes back later as a RINGTONE_SET or ERROR broadcast to ringtoneReceiver. Each
     * refusal instead shows a long toast: storage not mounted, no playlist, no item at the index,
     * or a live stream, which cannot be saved as a sound.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // hasIndex keeps an out-of-range index away from getItem; item then stays null and
                // the error toast is shown.
                if (playlist.hasIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.getMedia().isStream()) {
                        // ringtoneTypeName throws for any type but the three RingtoneManager
                        // constants, which are the only values the context-menu handler passes.
                        String ringtoneTypeDescription = ringtoneTypeName(ringtoneType);
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeDescription), Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev86290.app245500.SetRingtoneService.AUDIO_ITEM", item);
                        // The base folder goes with the item so the service can locate a track
                        // stored under it.
                        ringtoneIntent.putExtra("com.mivorio.dev86290.app245500.SetRingtoneService.AUDIO_FOLDER", playlist.getBaseFolder());
                        ringtoneIntent.putExtra("com.mivorio.dev86290.app245500.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String ringtoneTypeDescription = ringtoneTypeName(ringtoneType);
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeDescription), Toast.LENGTH_LONG);
            toast.show();
        }

    }

    /**
     * The first call creates the adapter; later calls put the current playlist, and the cache
     * store when bound, into the existing adapter. It then restores the scroll written by
     * saveListState, defaulting to the top: listIndex 12 and listTop -30 place row 12 thirty
     * pixels above the list's top edge.
     */
    void applyListState(ListView l) {
        if (l != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    // The cache store is replaced only while bound, so an unbound call leaves
                    // whatever store the adapter already holds, including the null onStop sets.
                    if (audioCacheService != null) {
                        adapter.setCacheStore(audioCacheService);
                    }
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int idx = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);

                getListView().setSelectionFromTop(idx, top);
            }
        }
    }

    /**
     * Pushes a repeat mode to the service and the playlist, each only if present, and always
     * stores it under REPEAT_MODE in the shared preferences file that currentRepeatMode reads,
     * then shows the message if one is given. The repeat-box cycle in onClick depends on that
     * stored value being current.
     */
    private void applyRepeatMode(RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(newMode);
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev86290.app245500.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("REPEAT_MODE", newMode.name());
                // commit writes before returning, so the next tap on the repeat box reads the mode
                // just chosen.
                prefsEd.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
                // Created once with empty text; later calls only swap the text and show it again.
                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (statusToast != null) {
                    statusToast.setText(message);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Stores the text even when the view cannot be found, so onSaveInstanceState still keeps it.
     */
    void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Defaults to OFF when nothing is stored; RepeatMode.valueOf throws IllegalArgumentException
     * if the stored name is not a constant.
     */
    RepeatMode currentRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev86290.app245500.SoundBoardActivity", MODE_PRIVATE);
        return RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Re-finds the seek bar and time view on each call, since onStop clears seekBar, then sets the
     * bar's range to the service's duration and posts progressUpdater so it runs on the UI thread
     * after the current work. Nothing is scheduled while the service is unbound.
     */
    void refreshPlaybackView() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        timeCurrentView = (TextView) findViewById(R.id.time_current);
        if ((seekBar != null) && (audioService != null)) {
            seekBar.setMax(audioService.getDuration());
            seekBar.post(progressUpdater);
        }
    }

    /**
     * Ignored until refreshPlaybackView has found the time view.
     */
    void setElapsedTime(String text) {
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Static entry points that act on a given activity; this one makes the list redraw every row,
     * which picks up changed play and cache states.
     */
    static void updateControls(Podcast4013 podcast) {
        BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Drops the cache service reference only; the adapter keeps its own store until applyListState
     * or onStop replaces it.
     */
    static void clearCacheState(Podcast4013 podcast) {
        podcast.audioCacheService = null;
    }

    /**
     * After this, onSaveInstanceState no longer stores GettingTrackInfo, so a recreated activity
     * does not restart the fetch.
     */
    static void clearTrackInfoTask(Podcast4013 podcast) {
        podcast.trackInfoTask = null;
        podcast.trackInfoItem = null;
    }

    /**
     * The next shown track-info dialog starts scrolled to the top.
     */
    static void resetTrackInfoView(Podcast4013 podcast) {
        podcast.trackInfoScrollY = 0;
    }

    /**
     * Dialog 2 is built anew, so it shows the info just read.
     */
    static void updateTrackInfo(Podcast4013 podcast) {
        podcast.removeDialog(2);
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * cache path for it; the short-circuit order keeps getPath from being called with null or "".
     */
    boolean isCachedFilePresent(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Makes the service play one track of this playlist: sets the current index, gives the
     * playlist to the service, marks it to start when ready and sends the play intent with the
     * index. A stored resume offset from the cache service is passed as SEEK_TO when it is 0 or
     * more, so offset 90000 sends 90000 and -1 sends nothing. Does nothing while the service is
     * unbound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The row is fetched from the adapter by the same index, so the adapter and playlist must
        // list tracks in the same order.
        AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
        if (item != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setPlayWhenReady(true);

                Intent play = new Intent(audioService.getPlayAction());
                play.putExtra("com.mivorio.dev86290.app245500.extra.TRACK_INDEX", trackIndex);

                if (audioCacheService != null) {
                    int offset = audioCacheService.getInt(item.getUrl());
                    if (offset >= 0) {
                        play.putExtra("com.mivorio.dev86290.app245500.extra.SEEK_TO", offset);
                    }
                }

                startService(play);
                // Forces setTrackTitle to look up the title view again for the new track.
                trackTitleView = null;
                // The play intent is reused for binding only when no binding exists, and
                // serviceBinding is set first so bindPlayerService does not bind a second time.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(play, playerConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Hands the playlist to the audio service, carrying over the track the service is on
     * when it already holds a matching playlist.
     */
    void attachPlaylistToService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // When the service already holds this activity's playlist object, the index is not
                // carried over and only the repeat mode is copied.
                if (!serviceList.equals(playlist)) {
                    // A different, unrelated playlist ends the method here, so the service keeps
                    // playing its own list untouched.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentTrack = serviceList.getCurrentIndex();
                    // The service's index is trusted only if the item there matches the service's
                    // current item; otherwise the new list is searched by item and then by URL,
                    // and -1 means not found.
                    if ((currentTrack == -1) || !serviceList.getItem(currentTrack).isSameAs(audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(item.getUrl());
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // hasIndex rejects -1 and out-of-range values, leaving the new list's own
                    // current index in place.
                    if (newPlaylist.hasIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The service's repeat mode overrides whatever the new playlist was built with.
                newPlaylist.setRepeatMode(audioService.getRepeatMode());
            }

            // Reached also when the service had no playlist, in which case the new one is handed
            // over with no index carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds a fresh playlist and sends it to the playlist manager service with the resource
     * arrays of files, titles, descriptions and track types, asking it to expand the list and save
     * it to the same JSON file that LOAD and SAVE use. The spinner stays until
     * hideRefreshProgress; completion arrives through the PLAYLIST_EXPANDED broadcast. If the
     * builder returns null, a toast appears and the current list is reapplied.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.action.EXPAND", null, this, Podcast4013_PlaylistManager.class);

        // Uses the same playlist id and owner name as the list built in onCreate, and repeat is
        // built as OFF.
        Playlist newList = new PlaylistExpander(this).setId("Podcast4013/podcast_playlist_245500_86290_4013").setSource(PlaylistSource.MANUAL).setShuffleMode(currentShuffleMode()).setRepeatMode(RepeatMode.OFF).setOwnerName("com.mivorio.dev86290.app245500.Podcast4013_Episode").build();
        if (newList != null) {
            intent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.PLAYLIST", newList);

            intent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast4013_track_files);
            intent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast4013_track_titles);
            intent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast4013_track_descriptions);
            intent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast4013_track_types);

            intent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.FILENAME", "Podcast4013_playlist.json");

            intent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);

            showRefreshProgress();
        } else {
            Toast toast = Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG);
            toast.show();
            applyListState(getListView());
        }
    }

    final ShuffleMode currentShuffleMode() {
        ShuffleMode result = ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.getShuffleMode();
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Records the first visible row and its pixel top, plus the playlist's playback state name and
     * current index, into the activity's private preferences. Example: row 7 partly scrolled off
     * with top -40 gives listIndex 7 and listTop -40, which applyListState later restores. With no
     * visible child the top is 0.
     */
    private void saveListState() {
        int scrollPos = this.getListView().getFirstVisiblePosition();

        View v = this.getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putInt("listIndex", scrollPos);
                prefsEd.putInt("listTop", top);
                if (playlist != null) {
                    // Playback state and index are written only when a playlist exists; the scroll
                    // keys are always written.
                    prefsEd.putString("playerState", playlist.getState().name());
                    prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEd.commit();
            }
        }
    }

    /**
     * Uses isSamePlaylist rather than reference equality to decide whether the service's list is
     * this one; false whenever the service or playlist is missing. prev and next use it to choose
     * between commanding the service and moving only the local index.
     */
    final boolean isPlayingThisPlaylist() {
        boolean result;
        if ((audioService != null) && (playlist != null)) {
            Playlist currentList = audioService.getPlaylist();
            result = playlist.isSamePlaylist(currentList);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Share text comes from the first source that yields text: the service's now-playing text plus
     * the current item's URL while the service is ready, else describeTrack of the playlist's
     * current item, else the prefix plus the screen title. Example: now playing "Ep 3" with URL u
     * gives "prefix Ep 3 u". The no_track placeholder text is skipped.
     */
    private Intent buildShareIntent() {
        String describe = "";

        if ((audioService != null) && audioService.isReady()) {
            String thisTrack = audioService.getNowPlaying();
            if ((thisTrack != null) && (thisTrack.length() > 0) && (!thisTrack.equals(getString(R.string.no_track)))) {
                describe = getString(R.string.listening_to) + " " + thisTrack;
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (describe.length() > 0) {
                    describe += " ";
                }

                describe += item.getUrl();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            describe = describeTrack(playlist.getCurrentItem());
        }

        if (describe.length() == 0) {
            String title = ActionBarHelper.getTitle(this, activityIndex);
            describe = getString(R.string.listening_to) + " " + title;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, describe);

        return intent;
    }

    /**
     * Swaps the refresh icon for an indeterminate spinner layout; without a refresh item it only
     * records the request so onCreateOptionsMenu can apply it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears a pending request, so a menu created afterwards does not start a spinner for a
     * finished job.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        progressPending = false;
    }

    /**
     * The result arrives as a PLAYLIST_SAVED or ERROR broadcast to playlistManagerReceiver.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.action.SAVE", null, this, Podcast4013_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.FILENAME", "Podcast4013_playlist.json");
        intent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    /**
     * Binding by action with BIND_AUTO_CREATE creates the service if it is not running; both flags
     * block a second bind while one is pending or active.
     */
    final void bindPlayerService() {
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev86290.app245500.audio.action.START");
            bindIntent.putExtra("com.mivorio.dev86290.app245500.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // LifecycleHelper is told first, then the default handling finishes the activity.
        LifecycleHelper.backPressed(this);
        super.onBackPressed();
    }

    /**
     * Player buttons: play gives the playlist to the service and starts it at the current index,
     * or 0 without a playlist; pause and stop send the service's action intents. prev and next go
     * to the service only when it is playing this playlist; otherwise they move the local index
     * and redraw rows with no audio change. The repeat box cycles the stored mode.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int buttonId = view.getId();
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    // setPlaylist and refresh come before the play intent so the service starts
                    // from this list and its index rather than one it held before.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent play = new Intent(audioService.getPlayAction());
                    play.putExtra("com.mivorio.dev86290.app245500.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    play.putExtra("com.mivorio.dev86290.app245500.extra.PLAYER_TYPE", 2);
                    startService(play);
                    Analytics.trackEvent("Podcast", "Play", "Podcast4013");
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction());
                    startService(pause);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction());
                    startService(stop);
                }
            } else if (buttonId == R.id.prev) {
                boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
                if (isPlayingThisPlaylist) {
                    Intent prev = new Intent(audioService.getRewindAction());
                    startService(prev);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (buttonId == R.id.next) {
                boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
                if (isPlayingThisPlaylist) {
                    Intent next = new Intent(audioService.getSkipAction());
                    startService(next);
                } else if (playlist != null) {
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (buttonId == R.id.indicator_shuffle_box) {
                ShuffleMode mode = currentShuffleMode();
                ShuffleMode newMode = (mode == ShuffleMode.SEQUENTIAL) ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
            } else if (buttonId == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = currentRepeatMode();
                // Cycle: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, ALL_TRACKS becomes
                // OFF, each with a short toast.
                switch(repeatMode) {
                    case OFF:
                        applyRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(RepeatMode.OFF, "Repeat is off.");
                        break;
                }
            }
        }
    }

    /**
     * The menu item's id is the raw row position and its group id names the action chosen in
     * onCreateContextMenu; listOffset is added back to reach the playlist index. An id of -1 or an
     * unknown group goes to the default handling. Every handled group returns true even when its
     * action is skipped.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result;
        int position = item.getItemId();

        if (position != -1) {
            result = true;
            position += listOffset;
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 run only when the matching enabled flag is set.
                    if (ringtoneEnabled) {
                        setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    // Sharing one row uses describeTrack on that entry, falling back to the prefix
                    // plus screen title when it yields nothing.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem entry = playlist.getItem(position);
                            if (entry != null) {
                                String describe = describeTrack(entry);

                                if (describe.length() == 0) {
                                    String title = ActionBarHelper.getTitle(this, activityIndex);
                                    describe = getString(R.string.listening_to) + " " + title;
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, describe);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(position);
                        if (entry != null) {
                            entry.getMedia().isStream();
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads it to choose and start the fetch task.
                            trackInfoItem = entry;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(position);
                        // Downloads only cacheable non-stream entries; with the cache bound the
                        // service is called directly, otherwise a DOWNLOAD intent carries the URI.
                        // Groups 11 and 12 differ in the last startDownload argument, as they do
                        // in the AUTOPLAY extra of the fallback intent.
                        if ((entry != null) && entry.isCacheable() && !entry.getMedia().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(entry.getUrl(), false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev86290.app245500.AudioCache.action.DOWNLOAD");
                                intent.putExtra("com.mivorio.dev86290.app245500.extra.FROM_URI", entry.getUrl());
                                intent.putExtra("com.mivorio.dev86290.app245500.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.trackEvent("Podcast", "Play", "Podcast4013");
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(position);
                        if ((entry != null) && entry.isCacheable() && !entry.getMedia().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(entry.getUrl(), false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev86290.app245500.AudioCache.action.DOWNLOAD");
                                intent.putExtra("com.mivorio.dev86290.app245500.extra.FROM_URI", entry.getUrl());
                                intent.putExtra("com.mivorio.dev86290.app245500.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem entry = playlist.getItem(position);
                        if (entry != null) {
                            audioCacheService.cancelDownload(entry.getUrl());
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 are the stream and play entries and both go through
                    // playTrack.
                    playTrack(position);
                    Analytics.trackEvent("Podcast", "Play", "Podcast4013");
                    break;
                case 15:
                    playTrack(position);
                    Analytics.trackEvent("Podcast", "Play", "Podcast4013");
                    break;
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            // Pause and stop act only when this row is the service's loaded track,
                            // meaning same playlist and matching current index.
                            boolean isCurrentTrack = isSamePlaylist && (playlist.getCurrentIndex() == position);
                            if (isCurrentTrack) {
                                audioService.refresh();
                                audioService.setPlayWhenReady(true);
                                Intent pause = new Intent(audioService.getPauseAction());
                                startService(pause);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrentTrack = isSamePlaylist && (playlist.getCurrentIndex() == position);
                            if (isCurrentTrack) {
                                audioService.refresh();
                                audioService.setPlayWhenReady(true);
                                Intent stop = new Intent(audioService.getStopAction());
                                startService(stop);
                            }
                        }
                    }
                    break;
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrentTrack = isSamePlaylist && (playlist.getCurrentIndex() == position);
                            boolean reloadList = false;
                            if (isCurrentTrack) {
                                audioService.refresh();
                                audioService.setPlayWhenReady(true);
                                // Rewind on the loaded track seeks the player to 0 and clears the
                                // stored resume offset; on any other track only the offset is
                                // reset. A stored 0 still passes the offset check in playTrack, so
                                // the next start sends SEEK_TO 0. Rows redraw only when something
                                // changed.
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.putInt(playlist.getItem(position).getUrl(), 0);
                                }
                                reloadList = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getItem(position).getUrl(), 0);
                                reloadList = true;
                            }

                            if (reloadList) {
                                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(position);
                        if (entry != null) {
                            if (audioCacheService != null) {
                                // Deletes the cached copy through the bound service, or through a
                                // DELETE intent when unbound.
                                audioCacheService.deleteFile(entry.getUrl());
                            } else {
                                Intent intent = new Intent("com.mivorio.dev86290.app245500.AudioCache.action.DELETE");
                                intent.putExtra("com.mivorio.dev86290.app245500.extra.FROM_URI", entry.getUrl());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Order matters: the content view exists before any lookup, the screen index before the title,
     * and saved fields are restored before choosing how to get the playlist. If the manager is
     * idle, an expandable playlist is requested by LOAD with a max age of one day (86,400,000 ms),
     * or 0 while track info is pending or shown; a plain playlist is built here and shown at once.
     * If the manager is already loading, no request is sent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        Analytics.startSession(this);

        if (activityIndex == -1) {
            activityIndex = ActionBarHelper.getScreenIndex(this);
        }

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            ActionBarHelper.setHomeUp(bar, false);
            ActionBarHelper.setTitle(bar, ActionBarHelper.getTitle(this, activityIndex));
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        View v = findViewById(R.id.background_frosting);
        if (v != null) {
            v.setBackgroundColor(0x7F333333);
        }

        boolean trackInfoActive = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A stored item means a fetch was running, and showingTrackInfo means dialog 2 was
            // open; either one sets the max age to 0.
            trackInfoActive = (trackInfoItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved track title back on screen straight after recreation.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        if (!Podcast4013_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {

                // Expandable playlists get the refresh action in the options menu.
                needRefreshAction = true;

                long maxAge = 0;
                if ((!showingTrackInfo) && (!trackInfoActive)) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                Intent intent = new Intent("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.action.LOAD", null, this, Podcast4013_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.FILENAME", "Podcast4013_playlist.json");
                intent.putExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                playlist = new PlaylistExpander(this).setId("Podcast4013/podcast_playlist_245500_86290_4013").setContext(this).setSource(PlaylistSource.MANUAL).setShuffleMode(currentShuffleMode()).setRepeatMode(RepeatMode.OFF).setOwnerName("com.mivorio.dev86290.app245500.Podcast4013_Episode").build();
                applyListState(listView);
            }
        } else {
            // Without a saved state the flags would otherwise stay false, so they are derived
            // fresh while the existing load continues.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the spinner again, deferred through progressPending until
            // the menu exists.
            if (Podcast4013_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout content = (LinearLayout) findViewById(R.id.contentLayout);
        LifecycleHelper.attach(this, content);
    }

    /**
     * Builds the per-row menu: the header is the item title, and the entries depend on the item's
     * cache state and on whether it is the service's loaded track. Each entry stores the raw row
     * position as its id and an action number as its group, matching the cases in
     * onContextItemSelected. Share (when enabled) and track info are added for any valid row, but
     * the cache-based entries only while the cache service is bound.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int position = info.position + listOffset;

        if (playlist != null) {
            if (playlist.hasIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (audioCacheService != null) {
                    // First branch: a cacheable remote item not yet ready in the cache. Everything
                    // else, including local or already cached items, goes to the second branch.
                    if ((item != null) && item.isCacheable() && (!item.isLocal()) && !audioCacheService.isReady(item.getUrl())) {

                        CacheState state = null;
                        final boolean canDownload;
                        if (audioCacheService != null) {
                            state = audioCacheService.getState(item.getUrl());
                            // Downloads are offered unless the item is queued, downloading,
                            // downloaded or playing; a streaming item gets only plain download,
                            // since download-and-play is withheld while streaming.
                            canDownload = (state != CacheState.QUEUED) && (state != CacheState.DOWNLOADING) && (state != CacheState.DOWNLOADED) && (state != CacheState.PLAYING);
                        } else {
                            canDownload = false;
                        }

                        if (canDownload) {
                            boolean canStreamAndDownload = audioCacheService.getState(item.getUrl()) != CacheState.STREAMING;
                            if (canStreamAndDownload) {
                                menu.add(11, info.position, 0, R.string.podcast_context_menu_download_and_play);
                            }
                            menu.add(12, info.position, 0, R.string.podcast_context_menu_download);
                        }

                        boolean isDownloading = false;
                        if (audioCacheService != null) {
                            state = audioCacheService.getState(item.getUrl());
                            isDownloading = state == CacheState.DOWNLOADING;
                        }

                        if (isDownloading) {
                            menu.add(13, info.position, 0, R.string.podcast_context_menu_cancel_download);
                        }

                        final boolean canStream;
                        if (audioCacheService != null) {
                            state = audioCacheService.getState(item.getUrl());
                            // Streaming is offered unless the item is already streaming,
                            // downloading, downloaded or playing.
                            canStream = (state != CacheState.STREAMING) && (state != CacheState.DOWNLOADING) && (state != CacheState.DOWNLOADED) && (state != CacheState.PLAYING);
                        } else {
                            canStream = false;
                        }

                        if (canStream) {
                            menu.add(14, info.position, 0, R.string.podcast_context_menu_stream);
                        }

                        boolean isTrackLoaded = false;

                        // A row counts as loaded only when the service holds the same playlist and
                        // this row is its current index.
                        boolean samePlaylist = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                        if (samePlaylist) {
                            isTrackLoaded = (playlist.getCurrentIndex() == position);
                        }

                        if (isTrackLoaded && audioService.isPlaying()) {
                            menu.add(16, info.position, 0, R.string.podcast_context_menu_pause);
                        }

                        // Stop appears while playing or paused, and rewind when the player
                        // position is past 0; for a track not loaded, rewind depends on a stored
                        // resume offset above 0.
                        if (isTrackLoaded && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(17, info.position, 0, R.string.podcast_context_menu_stop);

                            if ((audioService != null) && (audioService.getPosition() > 0)) {
                                menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
                            }
                        } else {
                            if (audioCacheService.getInt(item.getUrl()) > 0) {
                                menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
                            }
                        }
                    } else {
                        boolean isTrackLoaded = false;

                        boolean samePlaylist = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                        if (samePlaylist) {
                            isTrackLoaded = (playlist.getCurrentIndex() == position);
                        }

                        // Play, pause and stop in this branch follow the playlist's own playback
                        // state rather than asking the service: play unless loaded and Playing,
                        // pause when Playing or Preparing, stop unless Stopped.
                        PlaybackState playbackState = playlist.getState();

                        if (!isTrackLoaded || (playbackState != PlaybackState.Playing)) {
                            menu.add(15, info.position, 0, R.string.podcast_context_menu_play);
                        }

                        if (isTrackLoaded) {
                            if ((playbackState == PlaybackState.Playing) || (playbackState == PlaybackState.Preparing)) {
                                menu.add(16, info.position, 0, R.string.podcast_context_menu_pause);
                            }

                            if (playbackState != PlaybackState.Stopped) {
                                menu.add(17, info.position, 0, R.string.podcast_context_menu_stop);
                            }

                            if ((audioService != null) && (audioService.getPosition() > 0)) {
                                menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
                            }
                        } else {
                            if (audioCacheService.getInt(item.getUrl()) > 0) {
                                menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
                            }
                        }

                        // Delete is offered only for an item the cache reports as ready.
                        if ((item != null) && audioCacheService.isReady(item.getUrl())) {
                            menu.add(19, info.position, 0, R.string.podcast_context_menu_delete);
                        }
                    }
                }

                if (shareEnabled) {
                    menu.add(4, info.position, 0, R.string.audio_context_menu_share);
                }

                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
        }
    }

    /**
     * Dialog 0 comes from DialogHelper, dialog 2 is the track-info view and dialog 3 is a
     * cancellable spinner shown while details load. A managed dialog is built once and reused
     * until removeDialog, while onPrepareDialog runs on every show, so the contents are filled
     * there and not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case 0:
                dlg = DialogHelper.create(this);
                break;
            case 2:

                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(R.string.ok, new DismissClickListener(this));
                builder.setOnCancelListener(new DismissCancelListener(this));
                dlg = builder.create();
                break;
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dlg = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new CancelTaskListener(this));
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * The share provider gets an intent built now, so its text reflects the state at menu
     * creation. The refresh item is stored before replaying a pending spinner, so
     * showRefreshProgress can set its action view rather than deferring again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) menuItem.getActionProvider();
                actionProvider.setShareHistoryFileName("share_history.xml");

                Intent intent = buildShareIntent();
                actionProvider.setShareIntent(intent);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.inflateMenu(inflater, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the detail fetch, drops the service reference and clears the art view's image and
     * background.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        if (artView != null) {
            artView.setImageDrawable(null);
            artView.setBackgroundDrawable(null);
            artView = null;
        }
    }

    /**
     * Opens the episode screen for the tapped track with the whole playlist; CLEAR_TOP brings an
     * existing episode screen forward, closing the screens above it, instead of stacking another.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        int trackIndex = position + listOffset;

        if (trackIndex >= 0) {
            Intent startEpisode = new Intent(this, Podcast4013_Episode.class);
            startEpisode.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startEpisode.putExtra("TRACK_INDEX", trackIndex);
            startEpisode.putExtra("PLAYLIST", playlist);

            startActivity(startEpisode);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles the options menu; anything left unhandled goes to ActionBarHelper and then to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction());
                    startService(stop);
                }
                result = true;
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the list can come back at the
                // same place afterwards.
                saveListState();
                expandPlaylist();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast4013");
                Analytics.trackDialogEvent("Podcast", "Refresh", null);
                result = true;
                break;
            case R.id.share:
                Intent shareIntent = buildShareIntent();
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.shuffle_mode_on:
                ShuffleMode newMode = ShuffleMode.SHUFFLE;
                result = false;
                break;
            case R.id.shuffle_mode_off:
                newMode = ShuffleMode.SEQUENTIAL;
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Menu repeat choices pass a null message and so show no toast, and they are
                    // refused when no playlist exists.
                    applyRepeatMode(RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.goto_current_track:
                // Opens the episode screen for the current track only when the service holds this
                // playlist and an index is set; this mirrors the visibility check in
                // onPrepareOptionsMenu.
                if ((playlist != null) && (audioService != null)) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (samePlaylist && (currentTrack != -1)) {
                        Intent trackInfo = new Intent(this, Podcast4013_Episode.class);
                        trackInfo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        trackInfo.putExtra("TRACK_INDEX", currentTrack);
                        trackInfo.putExtra("PLAYLIST", playlist);

                        startActivity(trackInfo);
                    } else {
                        Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                }

                result = true;
                break;
            default:
                result = false;
                break;
        }

        if (!result) {
            result = (ActionBarHelper.onItemSelected(this, item)) || (super.onOptionsItemSelected(item));
        }

        return result;
    }

    /**
     * Saves the scroll position on every pause, then pauses and releases LifecycleHelper.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        LifecycleHelper.pause();
        LifecycleHelper.release();
        configChanging = false;
    }

    /**
     * Dialog 2 is filled from the saved detail strings on every show: the title falls back to
     * no_title, and each of the artist, album, year, shoutcast and description rows shows its
     * heading, divider and text together, or hides all three when the value is empty. Dialog 3
     * starts the fetch for trackInfoItem, and dialog 0 is prepared by DialogHelper.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.no_title));
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Once the description text is set, the scroll view is sent back
                                // to the top on a later pass.
                                scroll.post(new ScrollToTopRunnable(this, scroll));
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Streams get StreamInfoTask on the URL, items embedded in the package get
                // MetadataExtractTask on an asset file descriptor, and the rest get
                // MetadataFetchTask on the URL; each task reports through a handler built with
                // this activity.
                if (item.getMedia().isStream()) {
                    trackInfoItem = item;
                    StreamInfoHandler handler = new StreamInfoHandler(this, item);
                    StreamInfoTask t = new StreamInfoTask(handler);
                    trackInfoTask = t;
                    t.execute(item.getUrl());
                } else {
                    trackInfoItem = item;
                    MetadataInfoHandler handler = new MetadataInfoHandler(this, item);

                    if (item.isEmbedded()) {
                        MetadataExtractTask t = new MetadataExtractTask(handler);
                        trackInfoTask = t;
                        try {
                            String uri = item.getUrl();
                            // A non-empty base folder is put in front of the URL, so base "audio"
                            // and URL "ep1.mp3" open the asset "audio/ep1.mp3".
                            String base = playlist.getBaseFolder();
                            if ((base != null) && !"".equals(base)) {
                                uri = base + "/" + uri;
                            }

                            t.execute(getAssets().openFd(uri));
                        } catch (IOException ex) {
                            // When the asset cannot be opened, the task and item are cleared so
                            // nothing is saved as pending, and the error is posted to run
                            // afterwards.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoErrorHandler(this, item));
                            }
                        }
                    } else {
                        MetadataFetchTask t = new MetadataFetchTask(handler);
                        trackInfoTask = t;
                        t.execute(item.getUrl());
                    }
                }
            } else {
                // No item to fetch: a toast is posted and the failure is logged to analytics.
                if (uiHandler != null) {
                    uiHandler.post(new UnavailableTrackToast(this));
                }
                Analytics.trackDialogEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == 0) {
            DialogHelper.prepare(dialog);
        }
    }

    /**
     * The jump-to-current-track item is shown only while the service holds this playlist and a
     * current index is set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                item.setVisible(samePlaylist && (currentTrack != -1));
            } else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume, when the list exists with its adapter.
        savedListState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applied once and cleared, so later resumes do not restore an old scroll state.
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        LifecycleHelper.resume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being rebuilt for a configuration change.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate and onRestoreInstanceState read back.
     * GettingTrackInfo is stored only when a fetch is pending, so onCreate sees null otherwise.
     * The dialog's scroll offset is read live only while dialog 2 is shown; otherwise the last
     * stored value remains in the field but is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroll != null) {
                trackInfoScrollY = trackInfoScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers receivers for cache, player, ringtone and
     * playlist-manager broadcasts. The null checks keep a repeated onStart from registering a
     * receiver twice, and onStop undoes each step. Each filter adds the default category alongside
     * its actions.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHelper.start();

        ActionBarHelper.setIcon(getSupportActionBar(), activityIndex);

        playMode = PodcastPreferences.getPlayMode(this);

        bindPlayerService();
        // The cache service is bound here directly, using the same bound and binding guard as the
        // player service.
        if ((!cacheBound) && (!cacheBinding)) {
            cacheBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev86290.app245500.AudioCache.action.START");
            bindService(bindIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioCacheReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev86290.app245500.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.mivorio.dev86290.app245500.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.mivorio.dev86290.app245500.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.mivorio.dev86290.app245500.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.mivorio.dev86290.app245500.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("com.mivorio.dev86290.app245500.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.mivorio.dev86290.app245500.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, cacheIntentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev86290.app245500.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev86290.app245500.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev86290.app245500.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev86290.app245500.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev86290.app245500.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev86290.app245500.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev86290.app245500.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }
        Analytics.trackScreen(this, "Podcast");
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache load,
     * unbinds both services, unregisters all receivers and drops view references. The adapter's
     * cache store is set to null before the cache service is unbound, so the adapter holds no
     * reference to the service once it is unbound. The spinner is hidden, and any pending request
     * is cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast4013_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheLoadTask != null) {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
            adapter.setCacheStore(null);
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are found again after the next start, by setTrackTitle and refreshPlaybackView.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

        LifecycleHelper.stop();
        Analytics.endSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
