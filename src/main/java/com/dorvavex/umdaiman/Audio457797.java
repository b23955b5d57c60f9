/*
 * Shows one audio playlist in a RecyclerView and controls its playback by sending intents to a
 * bound AudioService, while a bound AudioCacheService keeps track of downloaded copies of the
 * tracks. onStart binds both services and registers three local broadcast receivers, and onStop
 * undoes each of these, so service callbacks and receivers are live only between those two calls.
 * The playlist is either built at once from resource arrays in onCreate or loaded and expanded by
 * the playlist manager service, whose broadcasts replace the displayed playlist and pass it on to
 * the audio service. Shuffle and repeat modes live in shared preferences and are written onto each
 * playlist built here or delivered by the manager. Ringtone actions go through a write-settings
 * step and a storage-permission step, with the request type and track index carried between them
 * in two pending fields.
 */
package com.dorvavex.umdaiman;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists the audio playlist and controls its playback.
 */
public class Audio457797 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Playlist id given to every playlist this screen builds, both the resource playlist in
     * onCreate and the skeleton handed to the manager in expandPlaylist.
     */
    private static final String DEFAULT_PLAYLIST_ID = "Audio457797/playlist_884810_367906_457797";
    /**
     * ID number for "WriteSettings" permission request
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Track Info dialog ID
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog ID shown while the track info is being fetched
     */
    static final int GET_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Context menu group IDs
     */
    private static final int CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
    /**
     * The ringtone, notification and alarm group IDs also serve as ringtone request types in
     * setRingtoneWithPermission and as permission request codes in onRequestPermissionsResult.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_GROUP_ID = 2;
    private static final int CONTEXT_MENU_ALARM_GROUP_ID = 3;
    /**
     * Share needs no permission, so unlike the ringtone, notification and alarm groups its ID is
     * never used as a request code.
     */
    private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
    /**
     * Selecting an item in this group only records the item and shows the progress dialog;
     * onPrepareDialog then starts the actual metadata fetch.
     */
    private static final int MENU_INFO_GROUP_ID = 6;
    private static boolean allowScalableContent = true;
    /**
     * Navigation helper for checking whether the parent activity is reachable
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Background color of the music controls
     */
    private int toolbarColor;
    /**
     * Current text displayed in track title. Can be nowplaying
     * message, error message, or title metadata.
     */
    private String statusText;
    /**
     * Reference to the AudioService, if it is bound
     */
    private AudioService audioService;
    /**
     * Each of the three receiver fields here is created and registered in onStart only while it is
     * null, and is unregistered and set back to null in onStop, so a non-null value means a live
     * registration with the local broadcast manager.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop; onStart binds
     * the cache service again only while this is false.
     */
    private boolean cacheServiceBound;
    /**
     * Read by CacheSyncTask, by the download, cancel, progress and delete actions of the context
     * menu, and by cacheFileExists; it stays null until the first cache connection.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Reference to local broadcast manager
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created and started on each cache service connection and cancelled in onStop; it reads this
     * activity's fields from its background thread.
     */
    private Audio457797.CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time the track info dialog is built; refreshTrackInfoView and
     * onSaveInstanceState look up its children, and both do nothing with it while it is null.
     */
    private View trackInfoView;
    /**
     * Restored track info scroll position
     */
    int trackInfoScrollY;
    /**
     * Track info strings are filled by fillTrackInfo, written in onSaveInstanceState and read back
     * in onCreate, so the dialog can be shown again after recreation; an empty or null value hides
     * its section in refreshTrackInfoView.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch, or null; set in onPrepareDialog and cancelled by the progress
     * dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewFailedUrl compares a live stream's uri with this value; a live stream whose uri equals
     * it skips the metadata fetch and opens the dialog with empty stream info. It is saved and
     * restored with instance state.
     */
    volatile String lastFailedUrl;
    /**
     * True when the playlist comes through the playlist manager instead of straight from
     * resources; it decides whether onRestart reloads or expands and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Consumed and cleared together with autoPlayTrack in onServiceConnected and
     * refreshPlaylistView; when it is set and no track index is given, playback starts at index 0.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    /**
     * Assigned in onCreate; later code such as playTrack, refreshPlaybackUi and the receivers
     * calls getAdapter on it directly, so onCreate must have set it before services connect or
     * broadcasts arrive.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu keeps a refresh item, which requires needRefreshAction;
     * start and stop of the refresh spinner act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it finds this set, and the value is carried across recreation in the saved
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set to true for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo opens the dialog until OK or cancel; it is saved in
     * instance state, and refreshTrackInfoView does nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * The media player playlist
     */
    private Playlist playlist;
    private AudioCacheListener pendingCallback;
    /**
     * The media player control UI elements
     */
    private SeekBar seekBar;
    /**
     * Cached view lookups: each setter finds its view by id while the field is null, so clearing a
     * field, as onStop does for the seek bar and title and playTrack does for the title, forces a
     * fresh lookup.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index to this activity's class in the activity class array
     */
    int activityIndex = -1;
    /**
     * Ringtone request type and track index waiting for a permission
     */
    private int pendingRingtoneType = -1;
    /**
     * Together with pendingRingtoneType, -1 means no ringtone request is waiting; both are set
     * before any permission prompt and reset to -1 when the prompt is refused, cancelled or
     * finished.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read again from the podcast playback preferences on every onStart.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;
    /**
     * Toast for status messages
     */
    private Toast toast = null;
    /**
     * Custom accent color
     */
    private int accentColor = -536870913;
    /**
     * Replaced in applyColorTheme by a color derived from the toolbar style and the accent; the
     * shuffle and repeat icons use it while their mode is off.
     */
    private int inactiveColor = -536870913;
    /**
     * True when the AudioService is bound
     */
    private boolean serviceBound = false;
    /**
     * True while the AudioService bind is pending
     */
    private boolean serviceBindPending = false;
    /**
     * Feature switches for the context menu; each one decides both whether its entry is added in
     * onCreateTrackContextMenu and whether its selection is acted on in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar with an
     * icon or removed from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blink runnable applies next: false hides the current time, true shows it, and
     * the flag flips on each tick so the text alternates.
     */
    private boolean textBlinkOn = false;
    /**
     * Created together with the activity on the main thread, so runnables posted to it from dialog
     * and fetch callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to play as soon as the service is connected, or -1
     */
    private int autoPlayTrack = -1;
    /**
     * ServiceConnection used for the Audio Service
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's serviceReference; later steps still test
            // audioService for null before using it.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before the playlist handoff below, so they first show
            // whatever the service was already doing.
            refreshPlaybackUi();

            // startTextBlink does nothing if the blinker is already running, so repeated
            // connections do not stack blink ticks.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {
                // Playback is paused
                startTextBlink();
            }
            // Playlist handoff: if the service already holds a non-empty list that isSameAs the
            // displayed one, the service's object replaces the displayed list so both share one
            // instance; if the service holds nothing, the displayed list is given to it. A
            // non-empty list for another playlist is left in the service.
            if (playlist != null && audioService != null) {
                Playlist playbackList = audioService.getPlaylist();
                if (playbackList != null && playbackList.size() != 0) {
                    // If the playback list is the same as the one
                    // currently being displayed, use the service's instance
                    if (playlist.isSameAs(playbackList)) {
                        playlist = playbackList;
                        // The resume position and resume request are reset each time this activity
                        // hands a playlist to the service, here and in playTrack and the context
                        // menu actions.
                        audioService.resumePosition = 0;
                        audioService.setResumeRequested(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playbackList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeRequested(false);
                }
                // A track index from the launching intent takes precedence over pendingAutoPlay,
                // which starts at index 0; each is consumed here so refreshPlaylistView does not
                // play it again. Both wait until a playlist and the service exist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The icons are drawn from the saved preferences, not from the service's current
            // modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes on disconnect; audioService itself is set to null in
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * ServiceConnection used for the AudioCacheService
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Switch the service to the combined cache file
            AudioCacheService cacheService = audioCacheService;
            // Switches the service to the shared cache file: if a map is loaded under another
            // name, that file is saved and closed before the switch with false; with no current
            // name the switch passes true, and with no map loaded at all it passes false.
            String combinedCacheName = "audio_cache.dat";
            if (combinedCacheName.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!combinedCacheName.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.setCurrentFile(combinedCacheName, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.closeCache(cacheService.currentFilename);
                            cacheService.setCurrentFile(combinedCacheName, false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(combinedCacheName, false);
                }
            }

            // Merge this activity's own cache file into the combined cache
            String activityCacheName = "Audio457797_cache.dat";
            // The per-screen cache file is merged only when the service has not marked it not
            // found and it is not already the current file; AudioCacheLoader is started with the
            // merge-and-delete flag to fold it into the current cache.
            if (activityCacheName.length() > 0 && !AudioCacheService.wasNotFound(cacheService, activityCacheName)
                    && !activityCacheName.equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.dorvavex.umdaiman.extra.FILENAME", activityCacheName);
                intent.putExtra("com.dorvavex.umdaiman.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // Brings the playlist's cache status in line with the cached files.
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the activity through this field, so it must be set before execute;
            // doInBackground dereferences it at once.
            cacheSyncTask.activity = Audio457797.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The pending cache callback is dropped together with the connection.
            cacheServiceBound = false;
            pendingCallback = null;
        }
    };
    /**
     * A helper that manages the blinking of the current time while paused
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies textBlinkOn as visibility and then flips it; the null check covers
            // ticks that arrive before the time view has been looked up.
            if (currentTimeView != null) {
                int visibility = View.VISIBLE;
                if (!textBlinkOn) {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                textBlinkOn = !textBlinkOn;
            }
        }
    });
    /**
     * Runnable for playback progress updates
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service and reposts itself one second later only while the service reports
            // playing; once playback stops the chain ends and refreshPlaybackUi must start it
            // again. A position of -1 means no position and is shown as 0:00.
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Returns the formatted text for sharing a track
     * @param item the AudioItem to build the text from
     * @return the formatted text
     */
    private String getListeningText(AudioItem item) {
        // Append track metadata if available, else append plain filename
        String itemTitle = "";
        String trackDisplay = "";

        // Builds Title (Artist, Album, Year) from the parts that are present; for example title
        // Song, empty artist, album LP and year 1999 give Song (LP, 1999). Without a title the uri
        // alone is used, and a null item leaves the track part empty.
        if (item != null) {
            itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                trackDisplay = itemTitle;
                String trackName = "";
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean artistAvailable = (trackArtist != null && trackArtist.length() > 0);
                boolean albumAvailable = trackAlbum != null && trackAlbum.length() > 0;
                boolean yearAvailable = trackYear != null && trackYear.length() > 0;
                // With an artist the other parts follow it after commas; without one, album and
                // year are joined the same way. For example artist A with year 2001 and no album
                // gives A, 2001 inside the parentheses.
                if (artistAvailable || albumAvailable || yearAvailable) {
                    trackDisplay += " (";
                    if (artistAvailable) {
                        trackName += trackArtist;
                        if (albumAvailable && yearAvailable) {
                            trackName += ", " + trackAlbum;
                            trackName += ", " + trackYear;
                        } else if (albumAvailable) {
                            trackName += ", " + trackAlbum;
                        } else if (yearAvailable) {
                            trackName += ", " + trackYear;
                        }
                    } else if (albumAvailable && yearAvailable) {
                        trackName += trackAlbum;
                        trackName += ", " + trackYear;
                    } else if (albumAvailable) {
                        trackName += trackAlbum;
                    } else {
                        // Reached only when the year alone is present, because the enclosing test
                        // requires at least one of the three parts.
                        trackName += trackYear;
                    }
                    trackDisplay += trackName + ")";
                }
                // Only titled items get the web uri appended after a space; untitled items already
                // use the uri as their whole text.
                if (item.isWebUrl()) {
                    if (trackDisplay.length() > 0) {
                        trackDisplay += " ";
                    }
                    trackDisplay += item.uri;
                }
            } else {
                itemTitle = item.uri;
                if (itemTitle != null && itemTitle.length() > 0) {
                    trackDisplay = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDisplay);
    }

    /**
     * Checks to see if user has granted WRITE_EXTERNAL_STORAGE
     * permission and if not requests it.
     * @param requestType the request type
     * @param trackIndex  the track index
     */
    private void setRingtoneWithPermission(int requestType, int trackIndex) {
        // The pending pair is stored before any prompt so the dialog button and
        // onRequestPermissionsResult can find the track once the asynchronous answer arrives.
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;

        // Need to write to external storage so we can set the ringtone
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the storage permission, either a rationale dialog asks first or the system
        // prompt opens directly; in both cases the request type doubles as the request code, and
        // the method returns without setting anything yet.
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: // OK button
                                // The request code is read from pendingRingtoneType, which still
                                // holds requestType unless a newer request replaced it while the
                                // dialog was open.
                                ActivityCompat.requestPermissions(Audio457797.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
            return;
        }
        // With the permission already granted, the ringtone is set at once. Other request types do
        // nothing. Either way the pending request is cleared afterwards.
        switch (requestType) {
            case CONTEXT_MENU_RINGTONE_GROUP_ID:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_NOTIFICATION_GROUP_ID:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_ALARM_GROUP_ID:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Requests a playlist load from the playlist manager
     * @param maxAge the maximum age in milliseconds of the saved playlist
     */
    private void loadPlaylistIfStale(long maxAge) {
        // Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
        // milliseconds; onCreate passes one day normally and 0 while track info is showing or
        // pending. PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers, expanding
        // from resources when nothing was loaded.
        Intent msgIntent = new Intent("com.dorvavex.umdaiman.Audio457797.PlaylistManager.action.LOAD", null, this, Audio457797_PlaylistManager.class);
        msgIntent.putExtra("com.dorvavex.umdaiman.PlaylistManager.extra.FILENAME", "Audio457797_playlist.json");
        msgIntent.putExtra("com.dorvavex.umdaiman.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(msgIntent);
    }

    /**
     * Fills the track info dialog fields from the track item and
     * stream metadata.
     * @param item the AudioItem
     * @param info the ShoutcastInfo
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // The != test compares references with the value ShoutcastInfo.empty() returns, so that
        // value counts as having no stream data, like null.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");

            // With a stream title the dialog title becomes the item title, a blank line and the
            // stream title; for example Radio and Live Set give Radio, an empty line, then Live
            // Set.
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + separator + separator + info.getStreamTitle() : item.title;

            // Five lines built from the stream info: online or offline depending on whether status
            // is nonzero, then current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();	// multi-line
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";	// clear
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are reset to empty for every track filled here, so
        // refreshTrackInfoView hides those three sections; only title, stream info and description
        // can show.
        trackInfoArtist = ""; // clear
        trackInfoAlbum = ""; // clear
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Displays the track info dialog from the track item.
     * @param item the AudioItem
     * @param shoutcastInfo the ShoutcastInfo
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Reset fields
        trackInfoTask = null;
        // The fetch state is cleared at once, while the dialog steps are posted to the main-thread
        // handler and run after the current callback returns.
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The wait dialog is removed rather than dismissed, so the next showDialog for
                    // it rebuilds it through onCreateDialog.
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    fillTrackInfo(item, shoutcastInfo);
                    // The scroll offset is reset so new info opens at the top, and
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // calls refreshTrackInfoView, which does nothing while the flag is false.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Lets the track info callbacks show their result.
     */
    static void deliverTrackInfo(Audio457797 activity, AudioItem item, ShoutcastInfo info) {
        // Gives code that holds only an activity reference a way to reach the private
        // showTrackInfo.
        activity.showTrackInfo(item, info);
    }

    /**
     * Updates the shuffle indicator for the shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL restores the shuffle drawable with the inactive tint, SHUFFLE keeps the
        // current drawable with the accent tint, and any other value falls to the default branch
        // with the inactive tint. SRC_IN colors only the icon's opaque pixels.
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets and persists the shuffle mode
     * @param shuffleMode the Playlist shuffle mode
     * @param toastMessageString message to show in a toast, or null
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessageString) {
        // Both the displayed list and the service's list get the mode, because they may be
        // different objects.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The displayed list is shuffled first so its new order can be copied into the
            // service's list below.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playbackList;
        if (audioService != null) {
            playbackList = audioService.getPlaylist();
        } else {
            playbackList = null;
        }
        if (playbackList != null) {
            playbackList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Share the displayed list's shuffle order when it fits the playback list
                boolean orderCopied = false;
                // The displayed order is copied when the service list has no items or exactly as
                // many items as the order has entries; for example 10 items and a 10-entry order
                // share one order, while a 12-item service list is shuffled on its own.
                if (playlist != null && playlist.shuffleOrder != null && (playbackList.items == null
                        || playbackList.items.size() == 0 || playlist.shuffleOrder.size() == playbackList.items.size())) {
                    // A new list is built so later changes to one playlist's order leave the
                    // other's order as it was.
                    playbackList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    orderCopied = true;
                }
                if (!orderCopied) {
                    playbackList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // The mode is committed synchronously under PLAYLIST_MODE using the enum name, which
        // getSavedShuffleMode turns back into the enum with valueOf.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessageString != null && toastMessageString.length() > 0) {
            showToast(toastMessageString);
        }
    }

    /**
     * Updates the repeat indicator for the repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
        // accent, and ALL_TRACKS the repeat icon with the accent; the filter set after the switch
        // decides the final tint.
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets and persists the repeat mode
     * @param repeatMode the Playlist repeat mode
     * @param toastMessageString message to show in a toast, or null
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessageString) {
        // The service learns the mode through setRepeatMode, and the displayed list's field is set
        // as well, so both agree whether or not they are the same object.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE by enum name; getSavedRepeatMode, the indicator click
                // cycle and the menu check marks all read it back.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessageString != null && toastMessageString.length() > 0) {
            showToast(toastMessageString);
        }
    }

    /**
     * Shows a permission request dialog with OK and Cancel buttons
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument; a
        // back press or touch outside goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows either the play or the pause button
     * @param isPlaying true if playing, false if not
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while the service reports playing and it plays this screen's playlist;
        // in every other case play shows. Exactly one of the two is visible whenever both views
        // exist.
        boolean showPause = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true if the cache file exists
     */
    private boolean cacheFileExists(String fileName) {
        // False when the cache service is missing or the name is null or empty; otherwise the
        // service turns the name into a path and the file's presence on disk decides.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * True for any non-null url that differs from lastFailedUrl, including when lastFailedUrl is
     * still null; a null url always gives false.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Asks the user to allow writing system settings
     * @param requestType the request type
     * @param trackIndex  the track index
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        // The pending pair survives the trip to the system settings screen; onActivityResult
        // continues with setRingtoneWithPermission only if writing settings is then allowed.
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system page that lets this app's package write settings; the
                        // answer comes back in onActivityResult under
                        // REQUEST_WRITE_SETTINGS_PERMISSION.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dorvavex.umdaiman"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Synchronizes the service's playlist with the passed in Playlist
     * @param list the Playlist
     */
    private void syncPlaylist(Playlist list) {
        // Hands a newly arrived playlist to the service while keeping the current playback
        // position: when the service's list and the new list describe the same playlist, the
        // playing track is located in the new list and made current there.
        if (audioService != null && list != null) {
            Playlist playbackList = audioService.getPlaylist();
            if (playbackList != null) {
                boolean samePlaylist = true;
                // samePlaylist stays true when the service already uses the displayed object or a
                // copy equal in every listed field; then the index search is skipped and only the
                // player state is copied across.
                if (this.playlist != playbackList) {
                    if (this.playlist != null) {
                        Playlist displayedList = this.playlist;
                        if (!ObjectUtils.equal(playbackList.name, displayedList.name)
                                || !ObjectUtils.equal(playbackList.id, displayedList.id)
                                || !ObjectUtils.equal(playbackList.source, displayedList.source)
                                || !ObjectUtils.equal(playbackList.folder, displayedList.folder)
                                || !ObjectUtils.equal(playbackList.shuffleMode, displayedList.shuffleMode)
                                || !ObjectUtils.equal(playbackList.sortOrder, displayedList.sortOrder)
                                || !ObjectUtils.equal(playbackList.repeatMode, displayedList.repeatMode)
                                || !ObjectUtils.equal(playbackList.version, displayedList.version)
                                || !ObjectUtils.equal(playbackList.items, displayedList.items)
                                || !ObjectUtils.equal(playbackList.shuffleOrder, displayedList.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                if (!samePlaylist) {
                    // A service list for a different playlist ends the sync at once; the service
                    // keeps its own list and nothing is handed over.
                    if (!playbackList.isSameAs(list)) {
                        return;
                    }
                    // See if the currently playing track is also in the new list
                    int index = playbackList.getCurrentIndex();
                    // The stored index is trusted only if it still points at the item the service
                    // is playing; otherwise the search below starts again from -1.
                    if (index == -1 || !AudioItem.same(playbackList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playbackItem = audioService.getCurrentItem();
                        index = -1;
                        if (playbackItem != null) {
                            // Match by item first
                            if (list.items != null) {
                                // Matching tries an equals match on the whole item first and then
                                // a case-insensitive uri match, so an item whose other fields
                                // changed between loads is still found by its uri.
                                for (int trackIndex = 0, count = list.items.size(); trackIndex < count; trackIndex++) {
                                    if (playbackItem.equals(list.items.get(trackIndex))) {
                                        index = trackIndex;
                                        break;
                                    }
                                }
                            }
                            // If no match, fall back to matching by just url
                            if (index == -1) {
                                String url = playbackItem.uri;
                                if (list.items != null && url != null) {
                                    for (int trackIndex = 0, count = list.items.size(); trackIndex < count; trackIndex++) {
                                        if (url.equalsIgnoreCase(list.items.get(trackIndex).uri)) {
                                            index = trackIndex;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // If the playing item's index is within the new
                    // playlist's range, set it as current.
                    if (list.isValidIndex(index)) {
                        // Reached only when the search produced an index inside the new list; with
                        // -1 or an index past its end, the new list's own current index is left
                        // unchanged.
                        list.setCurrentIndex(index);
                    }
                }
                // Sync the player status
                list.playerState = audioService.getState();
            }
            // The list is handed to the service whenever the early return did not fire, including
            // when the service held no playlist; the player state copy above runs only when the
            // service had one.
            audioService.setPlaylist(list);
            audioService.resumePosition = 0;
        }
    }

    /**
     * A single Toast is reused so rapid messages replace its text instead of queueing several
     * toasts; null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Applies the accent color to the player controls
     * @param accentColor the color to apply, or -1 to use the toolbar theme color
     */
    private void applyColorTheme(int accentColor) {
        // If the toolbar theme attribute resolves to 0 with -1 passed, the accentColor field keeps
        // its previous value and that value is applied below.
        if (accentColor == -1) {
            int styleId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                accentColor = ThemeAttributes.getAccentColor(ThemeAttributes.obtainStyle(this, styleId));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // The inactive color starts as the accent and is replaced by one derived from the toolbar
        // style and the accent when that style resolves.
        inactiveColor = this.accentColor;
        int styleId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.obtainStyle(this, styleId), this.accentColor);
        }

        // Play, pause, previous, next, the title and both time texts take the accent; the shuffle
        // and repeat icons get the inactive tint until updateShuffleIcon and updateRepeatIcon tint
        // them by mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.accentColor);
        }

        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(this.accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(this.accentColor);
        }
    }

    /**
     * Sets the specified ringtone type for the track index
     * @param trackIndex the track index
     * @param ringtoneType the RingtoneManager constant for the ringtone type
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted for writing, a playlist, a valid item, not a live
        // stream, and phone hardware for the ringtone type only; the first failed check shows a
        // long toast and nothing is set.
        String extStorageState = Environment.getExternalStorageState();
        boolean availForWrite = Environment.MEDIA_MOUNTED.equals(extStorageState);
        if (availForWrite) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.mediaType.isLiveStream()) {
                        String toastMsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only
                        // TYPE_RINGTONE needs it, matching the menu entry hidden in
                        // onCreateTrackContextMenu.
                        boolean typeAvailable = hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE;
                        if (typeAvailable) {
                            final String path = playlist.folder;
                            // The write itself happens in SetRingtoneService, which receives the
                            // item, the playlist folder and the type; its result and error
                            // broadcasts reach SetRingtoneReceiver.
                            Intent msgIntent = new Intent(this, SetRingtoneService.class);
                            msgIntent.putExtra("com.dorvavex.umdaiman.SetRingtoneService.AUDIO_ITEM", item);
                            msgIntent.putExtra("com.dorvavex.umdaiman.SetRingtoneService.AUDIO_FOLDER", path);
                            msgIntent.putExtra("com.dorvavex.umdaiman.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(msgIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeText = getRingtoneTypeName(ringtoneType);
            String toastMsg = getString(R.string.unable_to_set_no_external_storage, typeText);
            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the total time text
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the specified track index
     * @param trackIndex the track index that's about to play
     */
    private void playTrack(int trackIndex) {
        // The displayed list records the chosen index as current before the list is handed to the
        // service.
        if (playlist != null) {
            // Marks the playing track as current
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is looked up through the adapter's playlist; a null item or an unbound service
        // means no play request is sent and nothing changes beyond the current index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeRequested(false);
            // The play intent starts the service with the track index; the action string comes
            // from the service's getPlayAction.
            Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            msgIntent.putExtra("com.dorvavex.umdaiman.extra.TRACK_INDEX", trackIndex);
            startService(msgIntent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // While unbound, the same intent is also used to bind, and onServiceConnected
            // refreshes the controls; serviceBindPending keeps onStart from binding a second time
            // meanwhile.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(msgIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Sets the current time text
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns the analytics event name
     */
    private static String getAnalyticsEventName() {
        // Returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the specified ringtone type string
     * @param ringtoneType the ringtone type
     * @return the ringtone type string
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, so callers pass TYPE_ALARM, TYPE_NOTIFICATION or
        // TYPE_RINGTONE.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Sets the track title to show either track name, warning, or
     * other status
     * @param title the title or status text to show
     */
    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, because it is saved with instance
        // state and compared with no_track by refreshPlaybackUi and the receivers.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Expands the playlist from the track resources
     */
    private void expandPlaylist() {
        // Rebuilds the playlist through the playlist manager: a skeleton with the saved modes
        // becomes the manager's current playlist, then the intent names the four resource arrays
        // and the JSON file to save to. The receiver's PLAYLIST_EXPANDED branch takes the result
        // and stops the spinner started here.
        Intent instructIntent = new Intent("com.dorvavex.umdaiman.Audio457797.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio457797_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = DEFAULT_PLAYLIST_ID;
        expander.progression = Playlist.Progression.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio457797_PlaylistManager.setCurrentPlaylist(expander.build());

        instructIntent.putExtra("com.dorvavex.umdaiman.PlaylistManager.extra.FILES_RES_ID", R.array.Audio457797_track_files);
        instructIntent.putExtra("com.dorvavex.umdaiman.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio457797_track_titles);
        instructIntent.putExtra("com.dorvavex.umdaiman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio457797_track_descriptions);
        instructIntent.putExtra("com.dorvavex.umdaiman.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio457797_track_types);
        instructIntent.putExtra("com.dorvavex.umdaiman.PlaylistManager.extra.FILENAME", "Audio457797_playlist.json");
        instructIntent.putExtra("com.dorvavex.umdaiman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(instructIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
        // onStop stops it.
        startRefreshProgress();
    }

    /**
     * Refreshes the playlist view
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return; // view has not been created yet
        }
        // The first call creates the adapter with this activity as click and context menu
        // listener; later calls only swap the playlist it shows.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // The scroll position comes from this activity's private preferences, written by
        // savePlaybackState, and defaults to the first row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Run any pending auto-play
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // By operator precedence this reads isStopped() || (isPaused() &&
                // !currentPlaylist): a stopped service always auto-plays, a paused one only when
                // it holds a different playlist, and a playing service is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist) { // Not already playing
                    playTrack(autoPlayTrack);
                }
                // The request is consumed whether or not it started playback, so it runs at most
                // once.
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist) { // Not already playing
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Returns the shared preference file
     */
    private SharedPreferences getAppPreferences() {
        // Shared file for the shuffle and repeat modes; it is separate from getPreferences, which
        // holds this activity's list position and player state.
        return getSharedPreferences("com.dorvavex.umdaiman.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        String defaultValue = Playlist.RepeatMode.OFF.name();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // The stored value is the enum name written by setRepeatMode, so valueOf maps it back;
            // with nothing stored the default OFF name is used.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultValue));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the saved shuffle mode
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // The stored value is the enum name written by setShuffleMode; with nothing stored the
            // default SEQUENTIAL name is used.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defaultValue));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves current list position so we can restore it later
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // The first completely visible row is saved, or 0 when none is fully visible and -1 comes
        // back, so the restore in refreshPlaylistView always gets a valid row.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

                if (playlist != null) {
                    // Player state and current track are stored as well; in this class only
                    // listIndex is read back.
                    editor.putString("playerState", playlist.playerState.name());
                    int trackIndex = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", trackIndex);
                }

                editor.commit();
            }
        }
    }

    /**
     * Returns true if the displayed playlist is the one being played
     */
    private boolean isPlaylistActive() {
        // Central test for the controls and receivers: false whenever the service is missing or
        // plays another playlist, which sends previous and next to the local list and makes
        // AudioServiceReceiver ignore broadcasts.
        boolean isActive = false;
        if (audioService != null && playlist != null) {
            Playlist activeList = audioService.getPlaylist();
            isActive = playlist.isSameAs(activeList);
        }
        return isActive;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M there is no runtime check for writing settings, so true is returned;
        // from M on Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so the ringtone entry stays
        // available; only a phone type of PHONE_TYPE_NONE removes it.
        if (tm == null) {
            hasTelephony = true;
        } else {
            int phoneType = tm.getPhoneType();
            // PHONE_TYPE_NONE means no telephony hardware
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Starts the refresh button animation, or defers it until the
     * menu item exists
     */
    private void startRefreshProgress() {
        // With a refresh item the action view becomes a ProgressBar at once; without one the
        // request is remembered in startProgressWhenReady for onCreateOptionsMenu.
        boolean hasItem = refreshMenuItem != null;
        if (hasItem) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
        }
        startProgressWhenReady = !hasItem;
    }

    /**
     * Resets the seek bar and the current time
     */
    private void resetSeekBar() {
        // The seek bar is looked up again when onStop has cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stops the refresh button animation
     */
    private void stopRefreshProgress() {
        // Removing the action view brings back the normal refresh icon, and the deferred request
        // is dropped so a later menu creation does not start a spinner.
        boolean hasItem = refreshMenuItem != null;
        if (hasItem) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes and restores any playback UI state such as seek bar progress and track title
     */
    private void refreshPlaybackUi() {
        // The seek bar is always looked up again here, because onStop sets it to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // While the service plays this screen's playlist the controls mirror it; otherwise the
            // bar is disabled, the times read 0:00, the title shows no_track and the blink stops.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                // Duration and position are read only after the service reports it is prepared;
                // before that the bar stays enabled at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when no title view is cached, no status
                    // exists, or the no_track placeholder is showing, so an error text set by a
                    // broadcast stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime;
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means no position and is shown as 0 on the bar and 0:00 in
                    // text; the duration below follows the same rule.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    String totalTime;
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }

                    setTotalTimeText(totalTime);

                    // See if we're playing; if yes, kick-off progress updater
                    if (audioService.isPlaying()) {
                        // Starts the one-second updater, which keeps reposting itself only while
                        // playback continues.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seekbar listener to update position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing; override required by API
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing; override required by API
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTextBlink();

                // Rows are redrawn so the list matches the reset controls.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the current playlist
     */
    private void savePlaylist() {
        // The displayed list becomes the manager's current playlist and the SAVE intent names the
        // JSON file; the PLAYLIST_SAVED answer is ignored by the receiver.
        Intent instructIntent = new Intent("com.dorvavex.umdaiman.Audio457797.PlaylistManager.action.SAVE", null, this, Audio457797_PlaylistManager.class);
        instructIntent.putExtra("com.dorvavex.umdaiman.PlaylistManager.extra.FILENAME", "Audio457797_playlist.json");
        Audio457797_PlaylistManager.setCurrentPlaylist(playlist);

        startService(instructIntent);
    }

    private void startTextBlink() {
        if (blinker != null) {
            // The running flag keeps repeated calls from posting the runnable more than once; the
            // first tick comes after the blinker's interval.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    private void stopTextBlink() {
        // With the time view not yet looked up nothing is stopped; otherwise pending ticks are
        // removed and the time is left visible whatever phase the blink was in.
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the shuffle and repeat indicators from the saved modes
     */
    private void updateModeIndicators() {
        // Both icons come from the saved preferences, which every mode change writes.
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Called when playlist item has been clicked
     * @param position the position of the item
     */
    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored; any other position starts that track through playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Creates and fills the context menu for the specified
     * playlist item
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry carries the track position as its item id and its action as its group id, and
        // onContextItemSelected reads them back the same way.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires phone hardware, matching the check in setRingtone.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns the activity title for analytics
     * @return the analytics title string
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio457797_activity_title);
    }

    /**
     * Returns the activity type for analytics
     * @return the analytics type string
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Same class-name array that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns true if the current activity references a detail view;
     * false if not
     * @return true if a detail view, false otherwise
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns true if parent activity can be reached by
     * navigation; false if not
     * @return true if parent is reachable, false otherwise
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Activity result override
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param data        the result data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings return is handled here; setRingtoneWithPermission may still have
        // to prompt for storage, so one ringtone request can take two round trips.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION: {
                // Returning from Settings screen, see if user enabled the permission
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        // The superclass is called for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Click handler
     * @param view the view that was clicked
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the displayed playlist to the service and starts at its current index, or
            // 0 without a playlist; with no service nothing happens.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startTrack = 0;
                    if (playlist != null) {
                        startTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dorvavex.umdaiman.extra.TRACK_INDEX", startTrack);
                    intent.putExtra("com.dorvavex.umdaiman.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the service only for the active playlist; otherwise
                // they move the displayed list's current index and redraw the rows without
                // starting playback.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Navigation.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles from the saved value, not from the playlist field: SEQUENTIAL
                // becomes SHUFFLE and any other value becomes SEQUENTIAL, each with its own toast.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Context menu selected callback
     * @param item the MenuItem
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu; an id of -1 is left
        // to the superclass.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only records the item and shows the wait dialog; onPrepareDialog starts the
        // fetch, and the item is saved in instance state meanwhile.
        if (groupId == MENU_INFO_GROUP_ID) {
            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(position);
                if (playlistItem != null) {
                    pendingTrackInfoItem = playlistItem;
                    showDialog(GET_TRACK_INFO_DIALOG_ID);
                }
            }
            return true;
        }

        Intent intent = null;
        switch (groupId) {
            // Ringtone, notification and alarm need the write settings permission first and then
            // the storage permission. The group ID carries the type through both steps.
            case CONTEXT_MENU_RINGTONE_GROUP_ID:
                // With its feature switch off, each of these cases breaks out of the switch and
                // the method still returns true at the end.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_RINGTONE_GROUP_ID, position);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_RINGTONE_GROUP_ID, position);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_GROUP_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION_GROUP_ID, position);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_NOTIFICATION_GROUP_ID, position);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_ALARM_GROUP_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_ALARM_GROUP_ID, position);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_ALARM_GROUP_ID, position);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_SHARE_GROUP_ID:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            // An empty listening text falls back to this activity's title from
                            // ActivityNames.
                            String text = getListeningText(playlistItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // A null intent here means a toast already reported the problem; the case then
                    // breaks and the method returns true.
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.mediaType.isLiveStream()) {
                        // Separate request codes from AppUtils keep the play and load
                        // PendingIntents distinct, so creating one does not replace the other.
                        int pendingRequestCode = AppUtils.nextRequestCode();

                        final Playlist currentList = playlist;
                        final String mediaTitle = playlistItem.title;
                        // The play intent carries the track index, player type 0, the playlist id,
                        // the manager prefix, the title when present, and a PendingIntent that
                        // runs the manager's load of the saved JSON file.
                        intent = new Intent("com.dorvavex.umdaiman.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dorvavex.umdaiman.extra.TRACK_INDEX", position);
                        intent.putExtra("com.dorvavex.umdaiman.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            intent.putExtra("com.dorvavex.umdaiman.extra.PLAYLIST_ID", currentList.id);
                        }
                        intent.putExtra("com.dorvavex.umdaiman.extra.PLAYLIST_MANAGER_PREFIX", Audio457797_PlaylistManager.getPrefix());
                        if (mediaTitle != null && !mediaTitle.isEmpty()) {
                            intent.putExtra("com.dorvavex.umdaiman.extra.TITLE", mediaTitle);
                        }

                        Intent loadIntent = Audio457797_PlaylistManager.createLoadIntent(this, "Audio457797_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, AppUtils.nextRequestCode(), loadIntent, 0);
                        intent.putExtra("com.dorvavex.umdaiman.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, pendingRequestCode, intent, 0);
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is requested directly with the
                        // play PendingIntent; otherwise a DOWNLOAD intent starts the service with
                        // the same uri, AUTOPLAY true and the PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(playlistItem.uri, false, true, pendingPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.dorvavex.umdaiman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dorvavex.umdaiman.extra.FROM_URI", playlistItem.uri);
                            downloadIntent.putExtra("com.dorvavex.umdaiman.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dorvavex.umdaiman.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                // Missing, non-downloadable and live-stream items are consumed without any
                // message.
                return true;
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.mediaType.isLiveStream()) {
                        // Same bound-or-intent split as the download-and-play case, here with
                        // AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(playlistItem.uri);
                            return true;
                        }
                        intent = new Intent("com.dorvavex.umdaiman.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dorvavex.umdaiman.extra.FROM_URI", playlistItem.uri);
                        intent.putExtra("com.dorvavex.umdaiman.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancel a queued or running download
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String fromUri = playlistItem.uri;
                        // Cancelling needs the bound cache service to read the item's status; only
                        // a QUEUED or DOWNLOADING item gets a CANCEL intent for FileDownloader,
                        // stamped with the current time and the current cache file name.
                        if (cacheService.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.Status status = cacheService.cacheMap.getStatus(fromUri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                intent = new Intent("com.dorvavex.umdaiman.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.dorvavex.umdaiman.extra.FROM_URI", fromUri);
                                intent.putExtra("com.dorvavex.umdaiman.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.dorvavex.umdaiman.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                cacheService.startService(intent);
                                return true;
                            }
                        }
                    }
                }
                return true;
            case 14:
            case 15:
                // Both groups start the track through playTrack.
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause the track if it is the current one
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Pause and stop act only when this row is the current track of the playlist
                    // the service is playing; for any other row nothing happens.
                    audioService.resumePosition = 0;
                    audioService.setResumeRequested(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                // Stop the track if it is the current one
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeRequested(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18:
                // Restart the track from the beginning
                if (audioService != null && playlist != null) {
                    // The row's saved progress is set to 0 in the cache even when it is not
                    // playing; if it is the current track of the active playlist, the service also
                    // seeks to 0. Without the cache service a non-playing row is left as it was
                    // and nothing is redrawn.
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        // With the cache service bound the cached copy is deleted directly;
                        // otherwise a DELETE intent for the uri starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(playlistItem.uri);
                            return true;
                        }
                        intent = new Intent("com.dorvavex.umdaiman.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dorvavex.umdaiman.extra.FROM_URI", playlistItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * onCreate callback
     * @param savedInstanceState the saved instance state Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onStart registers the receivers with this manager, so it must exist before the first
        // onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio457797_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the ID from their own layout. onToolbarSwatchReady looks
            // them up by that ID.
            musicControlsStub.setInflatedId(View.NO_ID);
            View view = musicControlsStub.inflate();
            // A stub that inflates no view is hidden.
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Add handlers for the play and pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Add handler for previous button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Add handler for next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Add handler for shuffle indicator
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        // Add handler for repeat indicator
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that content changes do not change its own size, so it can skip a
        // full relayout when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Entries in activity_000_classes are names relative to the package, for example
        // "Audio457797" matches "com.dorvavex.umdaiman.Audio457797". The index stays -1 when the
        // class is not listed.
        if (activityIndex == -1) {
            // Find this activity's class in the activity class array
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String packageName = getPackageName() + ".";
            int index = -1;
            for (int i = 0, count = classNames.length; i < count; i++) {
                if (className.equals(packageName + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean trackInfoPending;
        // An item saved mid-fetch counts as pending track info even if the dialog was not showing
        // yet; that makes the playlist load below ask for a max age of 0.
        if (savedInstanceState != null) {
            // Restore info view state, if there is one
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text goes back into the title view at once, before either service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restore menu state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra, -1 when absent, is played once by whichever of
            // onServiceConnected and refreshPlaylistView first finds both a playlist and the
            // service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;

        // The manager is neither loading nor expanding. An expandable playlist is loaded through the
        // manager, and a fixed one is built right here from resources.
        if (!Audio457797_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // Normally a saved playlist up to a day old is accepted; with track info showing
                // or pending, 0 is passed as the max age.
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0L;
                }
                loadPlaylistIfStale(maxAge);
            } else {
                // Build the list directly from static resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = DEFAULT_PLAYLIST_ID;
                expander.expandState = Playlist.PlaylistExpander.ExpandState.FROM_RESOURCES;
                Resources res = getResources();
                expander.expandFrom(res.getStringArray(R.array.Audio457797_track_files),
                        res.getStringArray(R.array.Audio457797_track_titles),
                        res.getStringArray(R.array.Audio457797_track_descriptions),
                        res.getStringArray(R.array.Audio457797_track_types));

                expander.progression = Playlist.Progression.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                // The resource playlist is complete at once, so the view is filled here without
                // waiting for any broadcast.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh launch still has to learn whether the playlist is
            // expandable; a recreated activity has already restored both flags from the saved
            // state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // The spinner shows the work already in progress; the receiver stops it when the
            // expansion ends.
            if (Audio457797_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd();

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Initialize the player control colors
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each id is built once until removeDialog, and onPrepareDialog runs
        // before every showing.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The view is kept so refreshTrackInfoView and onSaveInstanceState can reach its
                // children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, which onSaveInstanceState and
                        // refreshTrackInfoView check.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case GET_TRACK_INFO_DIALOG_ID: {
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops an unfinished fetch and removes the dialog so
                        // the next request rebuilds it; with no task running nothing is reset.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return waitDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Creates an options menu from resources
     * @param menu the menu to inflate
     * @return true for the menu to be displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon; otherwise it is removed from the
        // menu.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefreshAction is set; keeping its reference lets a
        // spinner requested earlier start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handler for advertisement loading event after specified delay
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd();
    }

    @Override
    protected void onDestroy() {
        // Cancel any ongoing TrackInfoTask
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The service reference is dropped after onStop has already unbound it.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options item selected callback
     * @param item the menu item that was selected
     * @return true if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the list position first, then rebuilds the playlist from resources
                // through the manager.
                savePlaybackState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat choices in the menu need a playlist; without one they stay unhandled
                // and reach the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String sharedText = "";
                // Share prefers what the prepared service is playing, appending a web uri after a
                // space; otherwise it describes the displayed list's current item, and an empty
                // result falls back to the activity title.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isWebUrl()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = getListeningText(playlist.getCurrentItem());
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle choices leave handled false, so after the mode is set the superclass
                // also receives the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // The superclass sees only items this switch did not handle.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so a restarted or recreated screen scrolls
        // back to it.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills the track info view from the track info fields while the dialog is showing.
     */
    void refreshTrackInfoView() {
        // Runs only while the dialog is marked showing and its view exists; each optional section
        // has a heading, divider and text that all become visible for a non-empty value and gone
        // otherwise.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String textValue = trackInfoTitle;
                if (textValue != null && textValue.length() > 0) {
                    titleText.setText(textValue);
                } else {
                    // An empty title shows the track_has_no_title placeholder instead of hiding
                    // the line.
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album and year are always empty after fillTrackInfo, so these sections show
            // only with values restored from saved state.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            // Shoutcast info
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Restore the scroll position once the dialog is laid out
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Ends the track info fetch: the task and the pending item are dropped.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Makes newly filled track info open scrolled to the top.
     */
    void applyTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Prepares any dynamic content for dialog being shown
     * @param id a dialog ID
     * @param dialog the dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                refreshTrackInfoView();
                break;
            case GET_TRACK_INFO_DIALOG_ID: {
                // Starts the metadata fetch each time the wait dialog is shown; with no pending
                // item a dismisser is posted to the handler instead, so the dialog closes after
                // preparation.
                AudioItem item = pendingTrackInfoItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoDialogDismisser(this));
                    }
                    return;
                }
                // Live streams are queried for stream info unless their uri equals lastFailedUrl,
                // in which case the info dialog opens at once with empty stream info.
                if (item.mediaType.isLiveStream()) {
                    if (isNewFailedUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        LiveTrackInfoTask liveTask = new LiveTrackInfoTask(new LiveTrackInfoListener(this, item));
                        trackInfoTask = liveTask;
                        liveTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackInfoItem = item;

                TrackInfoListener listener = new TrackInfoListener(this, item);

                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        // Assets are opened as file descriptors under the playlist folder: folder
                        // audio and file a.mp3 give audio/a.mp3, and a null or empty folder gives
                        // a.mp3.
                        String fileName = item.uri;
                        String audioFolder = playlist.folder;
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
                        assetTask.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        // A failed open clears the fetch state and posts an error notifier for the
                        // item to the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new AssetTrackInfoErrorNotifier(this, item));
                        }
                    }
                    return;
                }
                // Any other item is fetched from its uri by the remote task.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(item.uri);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Prepares the content of an Options menu before it is displayed
     * @param menu the menu to prepare
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks follow the saved preferences: shuffle off for SEQUENTIAL and on otherwise,
        // repeat off by default with single and all for ONE_TRACK and ALL_TRACKS.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int itemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request permissions result callback
     * @param requestCode  the request code
     * @param permissions  the requested permissions
     * @param grantResults the grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The ringtone request codes come from setRingtoneWithPermission. An empty result means
        // the request was cancelled and is treated as a denial.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE_GROUP_ID:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track index saved before the prompt is used; the ringtone type comes
                    // from the request code.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or denied, including codes
        // passed to the superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here: a manager status of EXPANDED starts a new
        // expansion, and SAVED a reload subject to the one-day age.
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus playlistState = Audio457797_PlaylistManager.readStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistState == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than a day
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves per-instance state so that it can be restored in onCreate(Bundle)
     * @param outState the Bundle to act as state storage
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is outstanding; onCreate treats its
        // presence as pending track info.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save menu state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playback mode is read again from the podcast preferences on every start.
        streamMode = PodcastPreferences.getPlaybackMode(this);
        // serviceBindPending blocks a second bindService while the first connection has not
        // arrived; onStop unbinds in either state.
        if (!serviceBound && !serviceBindPending) {
            // Bind to Service
            serviceBindPending = true;
            // The START action with player type 0 serves here only to bind; play requests go
            // through startService elsewhere.
            Intent intent = new Intent("com.dorvavex.umdaiman.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvavex.umdaiman.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache binding connects asynchronously, and CacheSyncTask starts from its
            // connection callback.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for local broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavex.umdaiman.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvavex.umdaiman.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvavex.umdaiman.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvavex.umdaiman.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvavex.umdaiman.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavex.umdaiman.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvavex.umdaiman.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavex.umdaiman.Audio457797.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvavex.umdaiman.Audio457797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvavex.umdaiman.Audio457797.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvavex.umdaiman.Audio457797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvavex.umdaiman.Audio457797.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The controls are refreshed with the state available now and again when the service
        // connects.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager already reports it
        // saved.
        if (playlistExpandable && Audio457797_PlaylistManager.readStatus(this) != PlaylistStatus.SAVED) {
            savePlaylist();
        }
        // Cancelling makes the sync task stop at its next per-item isCancelled check and skips its
        // redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that is still pending, which is why serviceBindPending is
        // part of the test.
        if (serviceBound || serviceBindPending) {
            // Detach our existing connection, or the bind still pending
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Invalidate so views are looked up again on start
        trackTitleView = null;
        seekBar = null;

        // Stops the spinner and drops any deferred start request.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // A toolbar color of -1 leaves the controls' background as it is, while the accent is
        // still applied below.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set Ringtone broadcast receiver implementation
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorvavex.umdaiman.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.dorvavex.umdaiman.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Playlist Manager broadcast receiver implementation
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the manager's answers: a loaded or expanded playlist replaces the
            // displayed one, a missing saved playlist triggers expansion, and an expansion error
            // stops the spinner.
            String action = intent.getAction();
            boolean playActive = false;
            if ("com.dorvavex.umdaiman.Audio457797.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playActive is decided before the new list replaces the old one: true when the
                // service holds no list or holds the one being replaced.
                if (audioService != null) {
                    Playlist compareList = audioService.getPlaylist();
                    playActive = compareList == null || compareList.isSameAs(playlist);
                }
                // The saved modes are read first and written onto the loaded list, so modes stored
                // in the playlist file do not override the user's choice.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio457797_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Make sure repeat and shuffle modes are preserved
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the playing position into the new list before the view
                    // is refreshed and the list is saved back.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    // With playActive false the service keeps its own playlist.
                    if (playActive) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        // Playback is paused
                        startTextBlink();
                    }
                }
            } else if ("com.dorvavex.umdaiman.Audio457797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.dorvavex.umdaiman.Audio457797.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded playlist, except the result is not saved again and the
                // refresh spinner is stopped.
                if (audioService != null) {
                    Playlist playbackList = audioService.getPlaylist();
                    playActive = playbackList == null || playbackList.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio457797_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Make sure repeat and shuffle modes are preserved
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (playActive) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.dorvavex.umdaiman.Audio457797.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.dorvavex.umdaiman.Audio457797.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Check the status to determine what happened
                String playlistStatus = intent.getStringExtra("com.dorvavex.umdaiman.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The STATUS extra holds an enum name; only ERROR_EXPANDING has an effect,
                    // ending the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * AudioService broadcast receiver implementation
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service plays this screen's playlist, so
            // another screen's playback leaves these controls unchanged.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.dorvavex.umdaiman.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dorvavex.umdaiman.extra.STATE");

                // The STATE extra holds the enum name, which valueOf turns back into the state.
                AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateString);
                switch (newState) {
                    // Preparing already shows pause, stops the blink and resets the time to 0:00
                    // while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopTextBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTextBlink();

                        // On stop a track title or error text is blanked, while the no_track
                        // placeholder is left showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing runs a full refresh, which also restarts the one-second position
                        // updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTextBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTextBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvavex.umdaiman.broadcast.POSITION_CHANGED".equals(action)) {
                // Update playback position UI
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dorvavex.umdaiman.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dorvavex.umdaiman.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dorvavex.umdaiman.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, non-empty text is blanked unless the
                // title shows no_track or has never been set, matching the Stopped state handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlayerState playerState = audioService.getState();
                    if (playerState == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dorvavex.umdaiman.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.dorvavex.umdaiman.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dorvavex.umdaiman.extra.ERROR_MESSAGE");
                // The error text replaces the title until a later state or text broadcast changes
                // it.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache status of the playlist items in line with the
     * cached files and the player state
     */
    final class CacheSyncTask extends AsyncTask {
        Audio457797 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread and reads the activity's playlist and services directly,
            // checking for cancellation before each item.
            Playlist list = activity.playlist;
            boolean isChanged = false;
            if (list != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only storage still counts as available, because cached files only need to
                // exist to be played.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean networkIsAvailable = ConnectivityChecker.isConnected();
                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    // Against another playlist the comparison item is AudioItem.empty() instead of
                    // the service's current item.
                    if (playlistActive) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    int itemCount = activity.playlist.size();
                    isChanged = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isPlaying;
                            if (playingItem != null && audioItem.uri != null && playingItem.uri != null) {
                                // A row counts as playing when its normalized uri equals the
                                // playing item's, ignoring case; a null uri on either side gives
                                // false.
                                isPlaying = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
                            } else {
                                isPlaying = false;
                            }
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // Brings cache flags in line with the disk: a cached item whose
                                // file is gone, or whose storage is unavailable, is marked not
                                // downloaded; a DOWNLOADED item is marked downloaded when its file
                                // exists and reset to NONE when not.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        isChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    isChanged = true;
                                }
                                // Queued downloads are restarted when the network is up and the
                                // item is downloadable and not live; a PLAYING or STREAMING status
                                // on a row that is not playing becomes STOPPED.
                                CacheItem.Status status = cacheItem.status;
                                // If downloads are possible, start queued downloads
                                if (networkIsAvailable && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playlistActive || !isPlaying)) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                    isChanged = true;
                                }
                            }
                            // The playing row of the active playlist then gets STREAMING or
                            // PLAYING from the service, or PAUSED.
                            if (playlistActive && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.Status status = activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                    activity.audioCacheService.setStatus(fromUri, status);
                                    isChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the disk check runs; rows that already agree
                    // with the disk are skipped with continue and leave isChanged alone.
                    int itemCount = activity.playlist.size();
                    isChanged = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                }
                                isChanged = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed into the Boolean that onPostExecute unboxes.
            return isChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when some cache status changed and the task was not
            // cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
