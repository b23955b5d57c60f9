/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts and a status name kept in shared preferences. A
 * load reads a stored playlist from app-private storage, checks its age and publishes it as the
 * process-wide current playlist. An expand builds a new playlist from four string-array resources,
 * seeded with the current playlist's playback state, and can then save it. A cancel intent is
 * acted on in onStartCommand on the main thread, which sets a flag and marks the live store and
 * expander so the worker's later checks report cancellation. Other components poll the stored
 * status through the static query helpers.
 */
package com.dorvavex.umdaiman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.dorvavex.umdaiman.Playlist.PlaylistExpander;
import com.dorvavex.umdaiman.Playlist.PlaylistStore;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio457797_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from getPrefix(), so receivers and senders must use
     * these constants or the same prefix.
     */
    private static final String ACTION_LOAD_PLAYLIST
            = Audio457797_PlaylistManager.getPrefix() + "action.LOAD";

    private static final String ACTION_EXPAND_PLAYLIST
            = Audio457797_PlaylistManager.getPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE_PLAYLIST
            = Audio457797_PlaylistManager.getPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL_PLAYLIST_OP
            = Audio457797_PlaylistManager.getPrefix() + "action.CANCEL";

    /**
     * Extra keys use a fixed literal rather than getPrefix(), so callers must use these constants
     * and not build keys from the prefix.
     */
    private static final String EXTRA_FILENAME
            = "com.dorvavex.umdaiman.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID
            = "com.dorvavex.umdaiman.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID
            = "com.dorvavex.umdaiman.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.dorvavex.umdaiman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.dorvavex.umdaiman.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS
            = "com.dorvavex.umdaiman.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID
            = "com.dorvavex.umdaiman.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * A value of zero or less turns the staleness check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.dorvavex.umdaiman.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.dorvavex.umdaiman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED
            = Audio457797_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = Audio457797_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED
            = Audio457797_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED
            = Audio457797_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR
            = Audio457797_PlaylistManager.getPrefix() + "broadcast.ERROR";

    /**
     * The last status is stored in this preferences file under PREFS_LAST_STATUS as the enum
     * constant's name.
     */
    private static final String PREFS_NAME
            = "com.dorvavex.umdaiman.Audio457797.PlaylistManager";

    private static final String PREFS_LAST_STATUS
            = "STATUS";

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; nothing in this class clears it, so it holds for the rest of this service
     * instance.
     */
    private volatile boolean cancelRequested;

    /**
     * In-memory copy of the last status written by setStatus; the error and not-loaded broadcasts
     * send its name.
     */
    private volatile PlaylistStatus status
            = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
     * the main thread to mark it cancelled.
     */
    private volatile PlaylistStore playlistStore;

    private volatile PlaylistExpander playlistExpander;

    /**
     * Static so the playlist outlives a single service instance and can be read by other
     * components through getCurrentPlaylist; it is written on the worker thread without locking.
     */
    private static Playlist currentPlaylist;

    /**
     * The max age of 0 turns the staleness check off; an intent lacking this extra would instead
     * get the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio457797_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or ends in the FAILED
     * state, and sets the matching status for the first three. For example, with maxAge 86,400,000
     * (one day) and a stored timestamp two days before startTime, age is 172,800,000, which
     * exceeds maxAge, so the result is STALE; a timestamp later than startTime gives a negative
     * age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new PlaylistStore();
        if (playlistStore != null) {
            try {
                long startTime = System.currentTimeMillis();
                playlistStore.read(this, filename);
                // On cancellation or a FAILED read the status is left as the caller set it, and
                // the caller's cancel check decides what is reported.
                if (!playlistStore.isCancelled() && playlistStore.state != PlaylistStore.LoadState.FAILED) {
                    long age = startTime - playlistStore.timestamp;
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = new Playlist(playlistStore, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent makes it
                        // the current playlist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit() writes synchronously, so readStatus from another component sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set before the preferences write, so broadcasts carry the new status even
        // if the preferences or editor are unavailable.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(Audio457797_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio457797_PlaylistManager.PREFS_LAST_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is turned back
     * into the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio457797_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Audio457797_PlaylistManager.PREFS_LAST_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(prefs.getString(Audio457797_PlaylistManager.PREFS_LAST_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * The current status name tells receivers which stage failed; the filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio457797_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio457797_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio457797_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio457797_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. A successful
     * write ends with SAVED and a saved broadcast; an IOException is printed and falls through to
     * the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                PlaylistStore store = playlistStore;
                DataOutputStream outputStream = null;
                try {
                    // Marking the store SAVING lets onStartCommand and onDestroy see an
                    // in-progress write.
                    store.state = PlaylistStore.LoadState.SAVING;
                    // MODE_PRIVATE replaces any existing file of that name.
                    outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    store.write(outputStream);
                    store.state = PlaylistStore.LoadState.DONE;
                } catch (IOException ioe) {
                    // The store records FAILED before the exception is rethrown to the outer
                    // catch, which routes to the error status and broadcast.
                    store.state = PlaylistStore.LoadState.FAILED;
                    throw ioe;
                } finally {
                    // Close sits in an inner finally so the stream is closed even when flush
                    // throws.
                    if (outputStream != null) {
                        try {
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                    }
                }
                // Status and broadcast come only after the stream has been flushed and closed
                // without error.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(Audio457797_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio457797_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    public Audio457797_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio457797_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must exist before any
        // intent is handled; onCreate runs before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store belonging to a save in progress is not marked cancelled, since the status check
        // skips it while SAVING; only a live load or save under another status is.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.state == PlaylistStore.LoadState.LOADING || playlistStore.state == PlaylistStore.LoadState.SAVING)) {
            playlistStore.state = PlaylistStore.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.expandState == PlaylistExpander.ExpandState.PENDING || playlistExpander.expandState == PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audio457797_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see the job as soon
                // as it starts.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio457797_PlaylistManager.EXTRA_FILENAME);
                // Without the extra, a stored playlist older than one day is treated as stale.
                long maxAge = intent.getLongExtra(Audio457797_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading and covers the flag, the store, or an
                // expander left from an earlier expand in this instance; any of these turns the
                // result into CANCELLED_LOADING even if a playlist was read.
                if (cancelRequested || (playlistStore != null && playlistStore.isCancelled() || (playlistExpander != null && playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(Audio457797_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before the broadcast so receivers can fetch it
                    // with getCurrentPlaylist.
                    Audio457797_PlaylistManager.setCurrentPlaylist(playlist);
                    loadedIntent.putExtra(Audio457797_PlaylistManager.EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(Audio457797_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(Audio457797_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name tells receivers why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the store ended FAILED.
                    notLoadedIntent.putExtra(Audio457797_PlaylistManager.EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(Audio457797_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (Audio457797_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already published by an earlier load or expand.
                Playlist playlist = Audio457797_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each of the four ids must name a string-array resource; with the default 0,
                // getStringArray throws Resources.NotFoundException, which is not caught here.
                int filesResId = intent.getIntExtra(Audio457797_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Audio457797_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Audio457797_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Audio457797_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(Audio457797_PlaylistManager.EXTRA_FILENAME);
                // Only an empty filename turns saving off here; a null filename passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio457797_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel that arrived before expansion begins is reported without building
                // anything.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander is seeded with the current index, repeat and shuffle
                            // modes and position before building.
                            playlistExpander.currentIndex = playlist.currentIndex;
                            playlistExpander.repeatMode = playlist.repeatMode;
                            playlistExpander.shuffleMode = playlist.shuffleMode;
                            playlistExpander.position = playlist.position;
                            expandedPlaylist = playlistExpander.expandFrom(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion wins over a built playlist and is reported as
                // CANCELLED_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before it replaces the current
                    // playlist and is broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(Audio457797_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio457797_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                    expandedIntent.putExtra(Audio457797_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                    // The save runs after the expanded broadcast, so the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (Audio457797_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is stored here and again inside savePlaylist; a null current playlist or
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio457797_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(Audio457797_PlaylistManager.EXTRA_FILENAME));
            } else if (Audio457797_PlaylistManager.ACTION_CANCEL_PLAYLIST_OP.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // a job is still running; the cancel intent itself still reaches onHandleIntent, where it
        // does nothing.
        if (intent != null) {
            if (Audio457797_PlaylistManager.ACTION_CANCEL_PLAYLIST_OP.equals(intent.getAction())) {
                cancelRequested = true;
                if (playlistStore != null) {
                    playlistStore.state = PlaylistStore.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service also leads to onDestroy, which cancels any pending or
                // running expansion again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These helpers read the stored status, so they reflect the last setStatus call even when no
     * service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Shared by the action and broadcast names above; receivers register for names starting with
     * this prefix.
     */
    public static String getPrefix() {
        return "com.dorvavex.umdaiman.Audio457797.PlaylistManager.";
    }

    /**
     * Called on the worker thread after a successful load or expansion; the field is static, so
     * the value is shared by the whole process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
