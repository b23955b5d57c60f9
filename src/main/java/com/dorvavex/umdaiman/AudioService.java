/*
 * Service that owns one MediaPlayer at a time and walks a Playlist. It is driven by the start
 * actions PLAY, PAUSE, STOP, PREVIOUS and NEXT, and by the player's prepared, completion and error
 * callbacks, all on the main thread. A PLAY for a playlist the service doesn't hold stores the
 * request and fires the playlist's load PendingIntent. The manager's worker later calls
 * onPlaylistLoaded, which moves to the main thread to play it. Every state or text change is
 * mirrored into the playlist and sent as a local broadcast. Cached copies from the audio cache
 * replace web uris when present.
 */
package com.dorvavex.umdaiman;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Started with the actions below and bound
 * through LocalBinder; reports through local broadcasts (category DEFAULT).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * Action, extra and broadcast names are one of these prefixes followed by a name, e.g. ACTION
     * + "PLAY".
     */
    private static final String ACTION = "com.dorvavex.umdaiman.audio.action.";
    private static final String EXTRA = "com.dorvavex.umdaiman.extra.";
    private static final String BROADCAST = "com.dorvavex.umdaiman.broadcast.";

    /**
     * The running instance, for the playlist manager's worker thread to reach.
     */
    private static volatile AudioService instance;

    /**
     * Where a prepared track starts when resume is requested, ms.
     */
    public int resumePosition;
    /**
     * Set through setResumeRequested and carried over track changes until some track prepares.
     */
    private boolean resumeRequested;
    private Playlist playlist;
    /**
     * Null before the first play and after release; a new player is created for every track.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private String nowPlayingText = "";
    private boolean streaming;
    /**
     * Set while a PLAY waits for the manager to load its playlist.
     */
    private String pendingPlaylistId;
    /**
     * Index to play once the pending playlist arrives; read and written only on the main thread.
     */
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder made with this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch, so nothing happens besides
        // returning START_NOT_STICKY.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            // Without TRACK_INDEX the current index plays again, or index 0 when no playlist is
            // held yet.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Example: while holding playlist "a", a PLAY for "b" stores b and the index, then
            // fires the load intent. A PLAY without PLAYLIST_ID, or for "a", uses the held list.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Played once onPlaylistLoaded hands that playlist over.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                setNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));
                // A cancelled PendingIntent ends in error(), and the pending playlist id stays in
                // place.
                try {
                    ((PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
                } catch (PendingIntent.CanceledException e) {
                    error();
                }
            } else if (state == PlayerState.Paused && playlist != null && AudioItem.same(playlist.getItem(index), currentItem)) {
                // Resumes only when paused on the very track the index names. Any other index, or
                // a player that isn't paused, prepares a new player.
                player.start();
                setState(PlayerState.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Ignored unless the player is playing, so a pause sent while preparing still lets the
            // track start once it is prepared.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (playlist != null && getPreviousAction().equals(action)) {
            // previous and next choose the index; an index without an item stops the service
            // through play.
            play(playlist.previous());
        } else if (playlist != null && getNextAction().equals(action)) {
            play(playlist.next(Playlist.Navigation.MANUAL));
        }
        // START_NOT_STICKY: if the process is killed, the system doesn't recreate the service
        // until a new start arrives.
        return START_NOT_STICKY;
    }

    /**
     * Called on the manager's worker thread; plays the pending track if this is its playlist.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so the posted task keeps a non-null reference even if instance
        // is cleared in between.
        final AudioService service = instance;
        if (service != null) {
            // The posted task runs on the main thread, like onStartCommand, so the pending fields
            // need no locking.
            new Handler(Looper.getMainLooper()).post(() -> {
                // A load for any other playlist is ignored, and so is one arriving after a newer
                // PLAY replaced the pending id.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.pendingTrackIndex);
                }
            });
        }
    }

    /**
     * Called on the manager's worker thread; the held playlist is replaced by its expanded list,
     * keeping the current track.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (expanded.isSameAs(service.playlist)) {
                    // indexOf uses AudioItem.equals, so the current item is found only when all
                    // its fields match; otherwise the expanded list keeps its own current index.
                    int index = expanded.items.indexOf(service.currentItem);
                    if (index >= 0) {
                        expanded.setCurrentIndex(index);
                    }
                    // The new list takes the live state, since setState wrote it only into the old
                    // one.
                    expanded.playerState = service.state;
                    service.playlist = expanded;
                }
            });
        }
    }

    private void play(int index) {
        // When no playlist is held or getItem yields null for the index, playback ends and the
        // service stops itself.
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before a new one is made, so at most one MediaPlayer is ever
        // held.
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setNowPlayingText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        // Sent before opening the source, so listeners learn of the new track even if opening it
        // fails.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        try {
            streaming = false;
            if (item.isAsset()) {
                // Asset names are relative to the playlist's folder, and an empty folder means the
                // assets root. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once setDataSource has returned.
                fd.close();
            } else {
                String source = dataSource(item);
                // True only for a web uri played as it is; a cached copy gives a local path, so
                // streaming stays false.
                streaming = item.isWebUrl() && source.equals(item.uri);
                player.setDataSource(source);
            }
            setState(PlayerState.Preparing);
            // prepareAsync returns at once; onPrepared or onError follows later on the main
            // thread.
            player.prepareAsync();
        } catch (IOException e) {
            error();
        }
    }

    /**
     * Where a non-asset track plays from: the cached file when the screens' combined audio cache
     * holds the track, else its uri.
     */
    private String dataSource(AudioItem item) {
        // A null map, meaning nothing is registered under that name, or an uncached uri makes the
        // track play from its uri.
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        return cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : item.uri;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (resumeRequested) {
            // resumePosition is in ms and is applied before start, so playback begins there rather
            // than at 0.
            mp.seekTo(resumePosition);
            resumeRequested = false;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A result of -1 ends playback and stops the service; any other value prepares that track.
        int next = playlist.next(Playlist.Navigation.AUTOMATIC);
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error();
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    /**
     * Unlike stop, error doesn't call stopSelf, so the service stays started. The message names
     * nowPlayingText, the failing track's title or uri.
     */
    private void error() {
        release();
        setState(PlayerState.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.error_playing_track, nowPlayingText)));
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            // Clearing the field lets release run again without touching a released player.
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The playlist carries a copy of the state, and onPlaylistExpanded carries it over to the
        // list that replaces it.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
    }

    private void setNowPlayingText(String text) {
        // Null becomes "", so neither the broadcast extra nor the error message argument is ever
        // null.
        nowPlayingText = text == null ? "" : text;
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must include CATEGORY_DEFAULT to match these broadcasts.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching the player, the state or the current item.
        this.playlist = playlist;
    }

    public void setResumeRequested(boolean requested) {
        resumeRequested = requested;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True once the player has a prepared track: playing or paused.
     */
    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /**
     * True while the track plays from its web uri rather than a local copy.
     */
    public boolean isStreaming() {
        // Answers false once stopped, even though the flag keeps its last value until the next
        // play.
        return streaming && state != PlayerState.Stopped;
    }

    public int getDuration() {
        // -1 outside the playing and paused states, where no prepared player can be queried.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // POSITION_CHANGED is sent only for a seek that is issued; seeks while preparing or
            // stopped are dropped.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // With no playlist the mode isn't kept, and getRepeatMode answers OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }
}
