/*
 * Runs as an Android service that keeps one AudioCacheMap for the current cache file, starts
 * FileDownloader for audio URLs, and saves or restores the map through the AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. Those services report back only through local
 * broadcasts. Four inner receivers turn each broadcast into map status changes, a running count of
 * active downloads, and this service's own AudioCache broadcasts for the rest of the app. Each
 * status change stamps changedTime and a SAVED reply stamps savedTime; when the active-download
 * count falls back to zero, the map is saved if it changed and the foreground notification is
 * dropped. A static registry keyed by file name holds maps so they can be looked up with getMap,
 * while savingFilename and loadingFilename stop a second save or load of the same file from
 * starting while one is still outstanding.
 */
package com.dorvavex.umdaiman;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("deprecation")
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Turns the result of a delete made through the map into a DELETED broadcast or, on failure,
     * an ERROR broadcast whose message names the file. It is declared above cacheMap because field
     * initializers run in textual order and the map's constructor receives it.
     */
    private final AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String namespace, String filename, boolean success) {
            if (success) {
                broadcastDeleted(namespace, filename);
            } else {
                broadcastError(namespace, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * Starts as a fresh map for the unnamed file. It is swapped by setCurrentFile and by a merge
     * in the loader receiver, and it is null after onDestroy, which is why every delegate below
     * checks it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Empty means no current file; in that state saveIfChanged passes an empty name, which
     * startSave ignores, so nothing is written.
     */
    String currentFilename = "";

    /**
     * Every map status change passes through here: stamping changedTime makes hasChanged true
     * until the next SAVED reply, then the change is broadcast and forwarded to listener when one
     * is set. It is declared after cacheMap, so onCreate attaches it instead of the constructor.
     */
    private final AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status newStatus) {
            changedTime = System.currentTimeMillis();
            broadcastStatusChange(filename, newStatus);
            if (listener != null) {
                listener.onStatusChanged(filename, newStatus);
            }
        }
    };

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads counted in by download() and not yet counted off by a DOWNLOADED, CANCELLED or
     * ERROR event; it is clamped at zero, and reaching zero triggers a save and ends foreground
     * mode.
     */
    private int activeDownloads;
    /**
     * URLs with a download in flight; held as null rather than empty, so each removal that empties
     * the set also resets it to null.
     */
    private Set<String> queuedUrls;
    private AudioCacheListener.StatusListener listener;
    /**
     * Together with savedTime these millisecond stamps decide hasChanged: a change stamped 2000
     * after a save stamped 1500 means the map must be written again.
     */
    private long changedTime;
    private long savedTime;
    /**
     * File name to load once the outstanding save ends with SAVED, CANCELLED or ERROR; empty means
     * none.
     */
    private String pendingLoad = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file the saver is writing; startSave skips a second save of the same name until
     * the saver receiver clears it.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file being loaded; loadCache skips a repeat request for it, and the loader
     * receiver clears it when that load ends.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Local broadcast bus used both to receive the worker services' events and to send this
     * service's AudioCache events.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Handles downloader events for URLs of the current file or URLs the map already tracks; other
     * events are ignored, except a finished download, which is handed on to its own cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file = intent.getStringExtra("com.dorvavex.umdaiman.extra.AUDIO_CACHE_FILENAME");
            // download() stamps each request with the current file's name, so a mismatch means the
            // current file changed while the download ran. Example: started under "a", current now
            // "b", so the DOWNLOADED event is forwarded to the updater for "a".
            boolean is_current_file = file != null && file.equals(currentFilename);
            if ("com.dorvavex.umdaiman.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.dorvavex.umdaiman.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (is_current_file || cacheMap.isTracked(uri)) {
                        String path = intent.getStringExtra("com.dorvavex.umdaiman.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        // Records the URL as queued, so the completion branches below treat its
                        // end as the end of an active download.
                        addQueued(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            }
            // A finished download: after the map and queue bookkeeping, the event is also handed
            // to the updater when it belongs to another cache file.
            if ("com.dorvavex.umdaiman.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.dorvavex.umdaiman.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (is_current_file || cacheMap.isTracked(uri)) {
                        String path = intent.getStringExtra("com.dorvavex.umdaiman.extra.TO_PATH");
                        // The downloaded flag is set before the status, so the status change is
                        // the last update made to the item.
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        // When the request asked for autoplay, the caller's PendingIntent is fired
                        // once the file is in place; if it has been cancelled, it is skipped
                        // without effect.
                        if (intent.getBooleanExtra("com.dorvavex.umdaiman.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay_intent = intent.getParcelableExtra("com.dorvavex.umdaiman.extra.AUTOPLAY_INTENT");
                            if (autoplay_intent != null) {
                                try {
                                    autoplay_intent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // Read before the URL is removed from queuedUrls below; after the removal,
                        // isQueued would be false and the download would never be counted off.
                        boolean is_queued = is_current_file || isQueued(uri);
                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if (is_queued) {
                            // Clamping at zero keeps extra count-offs from driving the count
                            // negative. At zero the map is saved only if something changed, and
                            // stopForeground(true) also removes the progress notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!is_current_file) {
                        // The download belongs to another cache file, so let the updater record it there
                        String path = intent.getStringExtra("com.dorvavex.umdaiman.extra.TO_PATH");
                        // All three values are required, because the updater needs the other
                        // file's name, the URL as KEY and the saved path; an event missing any of
                        // them is dropped.
                        if (file != null && file.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
                            Intent updater_intent = new Intent("com.dorvavex.umdaiman.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied first, and the three
                                // puts after this one then override any values with the same
                                // names.
                                updater_intent.putExtras(intent.getExtras());
                            }
                            updater_intent.putExtra("com.dorvavex.umdaiman.extra.AUDIO_CACHE_FILENAME", file);
                            updater_intent.putExtra("com.dorvavex.umdaiman.extra.KEY", uri);
                            updater_intent.putExtra("com.dorvavex.umdaiman.extra.PATH", path);
                            // startForegroundService lets the start succeed on Android O and later
                            // while the app is not in the foreground; AudioCacheUpdaterReceiver
                            // handles the updater's SAVED, CANCELLED and ERROR broadcasts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updater_intent);
                        }
                    }
                }
                return;
            }
            // Progress only updates the notification; the map and the download count are left
            // alone.
            if ("com.dorvavex.umdaiman.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.dorvavex.umdaiman.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (is_current_file || cacheMap.isTracked(uri)) {
                        long bytes_downloaded = intent.getLongExtra("com.dorvavex.umdaiman.extra.PROGRESS_BYTES", 0);
                        long total_bytes = intent.getLongExtra("com.dorvavex.umdaiman.extra.TOTAL_BYTES", 0);
                        String path = "";
                        // Only the last path segment is shown: "/data/cache/abc.mp3" becomes
                        // "abc.mp3", and a path with only backslashes falls back to splitting on
                        // the backslash. With no separator the whole string is kept, and a missing
                        // TO_PATH leaves the text empty.
                        String filename = intent.getStringExtra("com.dorvavex.umdaiman.extra.TO_PATH");
                        if (filename != null) {
                            int i = filename.lastIndexOf('/');
                            if (i < 0) {
                                i = filename.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                filename = filename.substring(i + 1);
                            }
                            path = filename;
                        }
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        builder.setContentText(path)
                                .setProgress((int) total_bytes, (int) bytes_downloaded, false);
                        Notification notification = builder.build();
                        // Posting under the same id that download() passed to startForeground
                        // updates the foreground notification in place. The builder is shared, so
                        // the text set here stays until download() resets it.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            // A cancelled download keeps CANCELLED as its status and, if it was in flight, is
            // counted off like a finished one.
            if ("com.dorvavex.umdaiman.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.dorvavex.umdaiman.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (is_current_file || cacheMap.isTracked(uri)) {
                        cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                        // Computed before any removal, for the same reason as in the DOWNLOADED
                        // branch; here the URL is removed only when it was queued.
                        boolean is_queued = is_current_file || isQueued(uri);
                        if (is_queued) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(uri);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.dorvavex.umdaiman.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.dorvavex.umdaiman.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (is_current_file || cacheMap.isTracked(uri)) {
                        cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                        // A message from the downloader goes out in the FILE extra of an
                        // AudioCache ERROR broadcast; without one, broadcastFailed sends the same
                        // action with an empty FILE.
                        String error_message = intent.getStringExtra("com.dorvavex.umdaiman.extra.ERROR_MESSAGE");
                        if (error_message != null && error_message.length() > 0) {
                            Intent error_intent = new Intent();
                            error_intent.setAction("com.dorvavex.umdaiman.AudioCache.broadcast.ERROR");
                            error_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            error_intent.putExtra("com.dorvavex.umdaiman.extra.FILE", error_message);
                            broadcastManager.sendBroadcast(error_intent);
                        } else {
                            broadcastFailed();
                        }
                        boolean is_queued = is_current_file || isQueued(uri);
                        if (is_queued) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(uri);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads forwarded to another cache file and counts one
     * off only if it is still queued. A URL already counted off in the downloader receiver is no
     * longer queued, so it is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvavex.umdaiman.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.dorvavex.umdaiman.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.dorvavex.umdaiman.extra.PATH");
                    if (intent.getBooleanExtra("com.dorvavex.umdaiman.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay_intent = intent.getParcelableExtra("com.dorvavex.umdaiman.extra.AUTOPLAY_INTENT");
                        if (autoplay_intent != null) {
                            try {
                                autoplay_intent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    boolean is_queued = isQueued(uri);
                    if (is_queued) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        // DOWNLOADED is broadcast whether or not the URL was queued; only the
                        // counting differs between the two branches.
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
                return;
            }
            // Cancelled and failed updates only count the download off; this receiver broadcasts
            // nothing for them.
            if ("com.dorvavex.umdaiman.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.dorvavex.umdaiman.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    boolean is_queued = isQueued(uri);
                    if (is_queued) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.dorvavex.umdaiman.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.dorvavex.umdaiman.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    boolean is_queued = isQueued(uri);
                    if (is_queued) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(uri);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to the save this service started, matched by savingFilename; every outcome
     * clears that name and then starts the load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvavex.umdaiman.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saved_filename = intent.getStringExtra("com.dorvavex.umdaiman.extra.FILENAME");
                if (saved_filename != null && saved_filename.equals(savingFilename)) {
                    // savedTime moves past the last changedTime, so hasChanged stays false until
                    // the next status change.
                    savedTime = System.currentTimeMillis();
                    broadcastSaved(saved_filename);
                    // Cleared before loading, so a later save of the same name is no longer
                    // skipped by startSave.
                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        // loadCache clears pendingLoad itself when the name matches; the reset
                        // after it covers the case where loadCache skipped because that file was
                        // already loading.
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
                return;
            }
            if ("com.dorvavex.umdaiman.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String saved_filename = intent.getStringExtra("com.dorvavex.umdaiman.extra.FILENAME");
                if (saved_filename != null && saved_filename.equals(savingFilename)) {
                    broadcastCancelled(saved_filename);
                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
                return;
            }
            if ("com.dorvavex.umdaiman.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String saved_filename = intent.getStringExtra("com.dorvavex.umdaiman.extra.FILENAME");
                if (saved_filename != null && saved_filename.equals(savingFilename)) {
                    broadcastFailed();
                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loaded maps. A plain load makes the loaded file's map current, while a
     * merge-and-delete load folds another file's map into the current one and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvavex.umdaiman.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loaded_filename = intent.getStringExtra("com.dorvavex.umdaiman.extra.FILENAME");
                if (loaded_filename != null && loaded_filename.length() > 0) {
                    // In a merge, the loaded name is a different file whose map is registered
                    // under its own name; that map takes over as the current file's map, and the
                    // other file is deleted.
                    boolean merge_and_delete = intent.getBooleanExtra("com.dorvavex.umdaiman.extra.MERGE_AND_DELETE", false);
                    if (merge_and_delete) {
                        boolean changed = false;
                        if (loaded_filename.length() > 0 && !loaded_filename.equals(currentFilename)) {
                            // getMap finds a map only if one was registered under the loaded name;
                            // if none is registered, nothing changes and no LOADED broadcast is
                            // sent.
                            AudioCacheMap new_map = getMap(loaded_filename);
                            if (new_map != null) {
                                new_map.deleteListener = deleteListener;
                                new_map.statusListener = statusListener;
                                if (new_map != cacheMap) {
                                    if (cacheMap != null) {
                                        // transferFrom receives the map that was current until
                                        // now, and new_map then replaces it as cacheMap.
                                        new_map.transferFrom(cacheMap);
                                    }
                                }
                                cacheMap = new_map;
                                // Registered under the current name, so later lookups and saves of
                                // the current file get the merged map; the entry under the loaded
                                // name is removed a few steps below.
                                register(currentFilename, cacheMap);
                                File loaded_file = getFileStreamPath(loaded_filename);
                                final String filepath = loaded_file.getAbsolutePath();
                                if (loaded_file.exists()) {
                                    // The merged file is deleted in the background, and the result
                                    // of the delete is ignored.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) { }
                                    });
                                    task.execute(filepath);
                                }
                                // Recorded in preferences, so wasNotFound reports the file as gone
                                // from now on.
                                markNotFound(AudioCacheService.this, loaded_filename);
                                if (loaded_filename != null && loaded_filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(loaded_filename);
                                }
                                changed = true;
                            }
                        }
                        // Stamping changedTime here makes the next saveIfChanged write the merged
                        // map under the current file's name, since no status change stamped it.
                        if (changed) {
                            changedTime = System.currentTimeMillis();
                            broadcastLoaded(loaded_filename);
                        }
                    } else {
                        // A plain load is applied only if its file is still the current one; a
                        // load for a file that is no longer current is ignored.
                        if (loaded_filename.equals(currentFilename)) {
                            // Passing true makes setCurrentFile call transferFrom on the
                            // registered loaded map with the map used until now, when the two
                            // differ.
                            setCurrentFile(loaded_filename, true);
                            if (loaded_filename.equals(pendingLoad)) {
                                pendingLoad = "";
                            }
                            changedTime = System.currentTimeMillis();
                            broadcastLoaded(loaded_filename);
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }
            if ("com.dorvavex.umdaiman.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loaded_filename = intent.getStringExtra("com.dorvavex.umdaiman.extra.FILENAME");
                if (loaded_filename != null && loaded_filename.equals(loadingFilename)) {
                    broadcastCancelled(loaded_filename);
                    loadingFilename = "";
                }
                return;
            }
            // For a merge, the missing file is only recorded as not found; for a plain load, the
            // failure is broadcast, but only for the file this service is loading.
            if ("com.dorvavex.umdaiman.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loaded_filename = intent.getStringExtra("com.dorvavex.umdaiman.extra.FILENAME");
                if (intent.getBooleanExtra("com.dorvavex.umdaiman.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, loaded_filename);
                } else {
                    if (loaded_filename != null && loaded_filename.equals(loadingFilename)) {
                        broadcastFailed();
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.dorvavex.umdaiman.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loaded_filename = intent.getStringExtra("com.dorvavex.umdaiman.extra.FILENAME");
                // Errors during a merge are dropped without a broadcast, and the current map is
                // left as it was.
                boolean merge_and_delete = intent.getBooleanExtra("com.dorvavex.umdaiman.extra.MERGE_AND_DELETE", false);
                if (!merge_and_delete) {
                    if (loaded_filename != null && loaded_filename.equals(loadingFilename)) {
                        broadcastFailed();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Sets up the broadcast bus, the notification channel, the map's status listener and the four
     * receivers; each receiver is registered once, guarded by its null check, and unregistered in
     * onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; the id "audio_cache" must match the one
        // getNotificationBuilder uses, or notifications on those versions are not posted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final String channel_id = "audio_cache";
            final CharSequence channel_name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notification_channel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_LOW);
            // Low importance, with no lights, vibration, badge or lock-screen display, keeps the
            // progress notification quiet.
            notification_channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notification_channel.setShowBadge(false);
            notification_channel.enableLights(false);
            notification_channel.enableVibration(false);
            notificationManager.createNotificationChannel(notification_channel);
        }
        // Replaces a missing map or the shared EMPTY instance, so the listener below is never
        // attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Each filter lists every action its receiver branches on.
            final IntentFilter downloader_filter = new IntentFilter("com.dorvavex.umdaiman.FileDownloader.broadcast.DOWNLOADED");
            downloader_filter.addAction("com.dorvavex.umdaiman.FileDownloader.broadcast.DOWNLOADING");
            downloader_filter.addAction("com.dorvavex.umdaiman.FileDownloader.broadcast.PROGRESS");
            downloader_filter.addAction("com.dorvavex.umdaiman.FileDownloader.broadcast.CANCELLED");
            downloader_filter.addAction("com.dorvavex.umdaiman.FileDownloader.broadcast.ERROR");
            downloader_filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloader_filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter saver_filter = new IntentFilter("com.dorvavex.umdaiman.AudioCacheSaver.broadcast.SAVED");
            saver_filter.addAction("com.dorvavex.umdaiman.AudioCacheSaver.broadcast.CANCELLED");
            saver_filter.addAction("com.dorvavex.umdaiman.AudioCacheSaver.broadcast.ERROR");
            saver_filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saver_filter);
                // Any leftover save name is cleared when the receiver is set up, so the first save
                // is not skipped as a duplicate.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loader_filter = new IntentFilter("com.dorvavex.umdaiman.AudioCacheLoader.broadcast.LOADED");
            loader_filter.addAction("com.dorvavex.umdaiman.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loader_filter.addAction("com.dorvavex.umdaiman.AudioCacheLoader.broadcast.CANCELLED");
            loader_filter.addAction("com.dorvavex.umdaiman.AudioCacheLoader.broadcast.ERROR");
            loader_filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loader_filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter updater_filter = new IntentFilter("com.dorvavex.umdaiman.AudioCacheUpdater.broadcast.SAVED");
            updater_filter.addAction("com.dorvavex.umdaiman.AudioCacheUpdater.broadcast.CANCELLED");
            updater_filter.addAction("com.dorvavex.umdaiman.AudioCacheUpdater.broadcast.ERROR");
            updater_filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updater_filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action; save and load fall back to the current file when no
     * FILENAME is given. START_NOT_STICKY means the system does not recreate the service after
     * killing it unless start requests are pending.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Handle commands from other processes
        final String action = intent.getAction();

        // START: ACTION_START
        if (action.equals("com.dorvavex.umdaiman.AudioCache.action.START")) {
        }
        // END: ACTION_START

        // START: ACTION_SAVE_CACHE
        if (action.equals("com.dorvavex.umdaiman.AudioCache.action.SAVE_CACHE")) {
            String saving_filename = intent.getStringExtra("com.dorvavex.umdaiman.extra.FILENAME");
            // Example: with no FILENAME and current file "a", the service saves "a"; with no
            // current file either, the empty name reaches startSave, which ignores it.
            if ((saving_filename == null || saving_filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                saving_filename = currentFilename;
            }
            boolean only_if_changed = intent.getBooleanExtra("com.dorvavex.umdaiman.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save is skipped when hasChanged is false; without it, the
            // save runs even when nothing changed.
            if (!only_if_changed || hasChanged()) {
                saveCache(saving_filename);
            }
        }
        // END: ACTION_SAVE_CACHE

        // START: ACTION_LOAD_CACHE
        if (action.equals("com.dorvavex.umdaiman.AudioCache.action.LOAD_CACHE")) {
            String loading_filename = intent.getStringExtra("com.dorvavex.umdaiman.extra.FILENAME");
            if ((loading_filename == null || loading_filename.length() ==0) && (currentFilename != null && currentFilename.length() > 0)) {
                loading_filename = currentFilename;
            }
            loadCache(loading_filename);
        }
        // END: ACTION_LOAD_CACHE

        // START: ACTION_SET_ITEM
        if (action.equals("com.dorvavex.umdaiman.AudioCache.action.SET_ITEM")) {

        }
        // END: ACTION_SET_ITEM

        // START: ACTION_DOWNLOAD
        if (action.equals("com.dorvavex.umdaiman.AudioCache.action.DOWNLOAD")) {
            final String url = intent.getStringExtra("com.dorvavex.umdaiman.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.dorvavex.umdaiman.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.dorvavex.umdaiman.extra.AUTOPLAY", false);
            final PendingIntent autoplay_pending_intent = intent.getParcelableExtra("com.dorvavex.umdaiman.extra.AUTOPLAY_INTENT");
            // The result is dropped; callers learn the outcome from the AudioCache broadcasts.
            download(url, overwrite, autoplay, autoplay_pending_intent);
        }
        // END: ACTION_DOWNLOAD

        // START: ACTION_DELETE
        if (action.equals("com.dorvavex.umdaiman.AudioCache.action.DELETE")) {
            final String url = intent.getStringExtra("com.dorvavex.umdaiman.extra.FROM_URI");
            deleteCache(url);
        }
        // END: ACTION_DELETE

        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind rather than onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered before the final save, so the saver's reply is no longer handled
     * here; savingFilename is cleared first, so that save is not skipped as a duplicate.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            // The map can stay in the static registry after the service is gone, so its listeners
            // are detached to keep it from calling back into this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder is created for this instance on each bind.
        return new LocalBinder<>(this);
    }

    private boolean hasChanged() {
        return changedTime > savedTime;
    }

    /**
     * Called when the active-download count reaches zero and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Saves whatever map is current under the given name, even when that name differs from
     * currentFilename.
     */
    void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Null, empty and already-loading names are ignored; loadingFilename is set before the loader
     * starts, so the receiver can match the reply to this request.
     */
    void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loader_intent = new Intent(this, AudioCacheLoader.class);
                loader_intent.putExtra("com.dorvavex.umdaiman.extra.FILENAME", filename);
                loadingFilename = filename;
                // The loader is started with plain startService, unlike the saver and the updater.
                startService(loader_intent);
                if (filename.equals(pendingLoad)) {
                    pendingLoad = "";
                }
            }
        }
    }

    /**
     * Null-safe lookup: an empty name or a registry not yet created gives null, which callers
     * treat as no map for that file.
     */
    public static AudioCacheMap getMap(String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Static, so maps outlive any one service instance and can be found by name; ConcurrentHashMap
     * rejects null keys and values, which the checks in register avoid.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stores the map under the name, or removes the entry when map is null; empty names are
     * ignored.
     */
    public static void register(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * The map is registered under the target name before the saver starts, so getMap(filename)
     * returns it while the save runs. A second save of the name already being saved is skipped
     * until the saver receiver clears savingFilename.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFilename)) {
                    Intent saver_intent = new Intent(this, AudioCacheSaver.class);
                    register(filename, map);
                    saver_intent.putExtra("com.dorvavex.umdaiman.extra.FILENAME", filename);
                    savingFilename = filename;
                    ContextCompat.startForegroundService(this, saver_intent);
                }
            }
        }
    }

    /**
     * Built once and reused for every download on the "audio_cache" channel; onlyAlertOnce stops
     * each progress update from alerting again, and ongoing keeps the notification from being
     * swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Duplicates are harmless because queuedUrls is a set.
     */
    private void addQueued(final String url) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(url);
    }

    /**
     * False for a null URL and whenever the set is null, which is how an empty queue is held.
     */
    boolean isQueued(final String url) {
        return (queuedUrls != null && url != null && queuedUrls.contains(url));
    }

    /**
     * Plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean download(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already in flight, already cached on disk, or handed to the
     * downloader; returns false when there is no map or URL, or when a download is needed while
     * the device is offline.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplay_pending_intent) {
        if (isQueued(url)) {
            return true;
        }
        // The text is reset to empty because progress events leave the last file name on the
        // shared builder.
        NotificationCompat.Builder builder = getNotificationBuilder();
        builder.setContentText("");
        Notification notification = builder.build();
        if (cacheMap != null) {
            if (url != null && url.length() > 0) {
                // A cached entry whose file is missing on disk falls through to a fresh download
                // rather than being reported as READY.
                if (!overwrite && cacheMap.isCached(url)) {
                    final String filepath = cacheMap.getPath(url);
                    final File file = new File(filepath);
                    if (file.exists()) {
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                        broadcastAlreadyInCache(url, filepath);
                        return true;
                    }
                }
                if (ConnectivityChecker.isOnline()) {
                    cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                    // The cache directory is created if needed, and a new path is generated and
                    // stored before it is read back for TO_PATH.
                    File directory = new File(cacheMap.getCacheDirectory());
                    directory.mkdirs();
                    cacheMap.setPath(url, cacheMap.generatePath(url));
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.dorvavex.umdaiman.extra.FROM_URI", url);
                    intent.putExtra("com.dorvavex.umdaiman.extra.TO_PATH", cacheMap.getPath(url));
                    intent.putExtra("com.dorvavex.umdaiman.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.dorvavex.umdaiman.extra.AUTOPLAY", autoplay);
                    // This name lets FileDownloaderReceiver tell later whether the download still
                    // belongs to the current file.
                    intent.putExtra("com.dorvavex.umdaiman.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.dorvavex.umdaiman.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplay_pending_intent != null) {
                        intent.putExtra("com.dorvavex.umdaiman.extra.AUTOPLAY_INTENT", autoplay_pending_intent);
                    }
                    intent.putExtra("com.dorvavex.umdaiman.extra.OVERWRITE", overwrite);
                    ArrayList<String> mime_types_blacklist = new ArrayList<>();
                    mime_types_blacklist.add("text/html");
                    intent.putStringArrayListExtra("com.dorvavex.umdaiman.extra.UNACCEPTABLE_MIME_TYPES", mime_types_blacklist);
                    // Only a request that starts the downloader counts as one active download,
                    // until a DOWNLOADED, CANCELLED or ERROR broadcast counts it off.
                    activeDownloads++;
                    // The service enters foreground with the download notification before the
                    // downloader starts; foreground ends again when the count reaches zero.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);
                    // Queued only after the downloader is started; a second download() for the
                    // same URL then returns true at the top without a new request.
                    addQueued(url);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the URL is cached, whether a delete was started, the map was corrected, or
     * the entry had no path. Returns false with no map or URL, when the device is offline, or when
     * the URL is not cached.
     */
    public final boolean deleteCache(final String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            if (ConnectivityChecker.isOnline()) {
                if (cacheMap.isCached(url)) {
                    final String filepath = cacheMap.getPath(url);
                    if (filepath != null && filepath.length() > 0) {
                        File file = new File(filepath);
                        if (file.exists()) {
                            // The delete runs in the background; the map is updated and DELETED is
                            // broadcast only once it succeeds, so the true returned below means
                            // only that the delete was started.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onResult(boolean success) {
                                    if (success) {
                                        cacheMap.setDownloaded(url, false);
                                        cacheMap.setStatus(url, CacheItem.Status.READY);
                                        broadcastDeleted(url, filepath);
                                    } else {
                                        // The message names the path; broadcastError sends it as
                                        // ERROR_MESSAGE with the URL as FILE.
                                        broadcastError(url, getString(R.string.unable_to_delete_file, filepath));
                                    }
                                }
                            });
                            task.execute(filepath);
                            return true;
                        } else {
                            // File doesn't exist, but the cache map says it should. Fix the map.
                            cacheMap.setDownloaded(url, false);
                            cacheMap.setStatus(url, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final CacheItem getCacheItem(String url) {
        // After onDestroy cacheMap is null, so this method and the delegates below return empty
        // defaults or do nothing.
        return cacheMap != null ? cacheMap.getItem(url) : CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        return cacheMap != null && cacheMap.isTracked(key);
    }

    public final boolean isCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    public final String getPath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * The status goes out as its enum name, such as DOWNLOADED, under STATUS, with the key under
     * FILE.
     */
    void broadcastStatusChange(String filename, CacheItem.Status newStatus) {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.umdaiman.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvavex.umdaiman.extra.STATUS", newStatus.name());
        intent.putExtra("com.dorvavex.umdaiman.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map registered for the name, a fresh empty map becomes current and a load is
     * started, which loadCache skips if that file is already loading. Otherwise the registered map
     * is reused with this service's listeners attached, and currentFilename is set last.
     */
    void setCurrentFile(String filename, boolean from_saved) {
        AudioCacheMap new_map = getMap(filename);
        if (new_map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            register(filename, cacheMap);
            loadCache(filename);
        } else {
            new_map.deleteListener = deleteListener;
            new_map.statusListener = statusListener;
            // The previously current map is passed to transferFrom only when from_saved is true
            // and the two maps differ.
            if (from_saved && cacheMap != null && new_map != cacheMap) {
                new_map.transferFrom(cacheMap);
            }
            cacheMap = new_map;
        }
        currentFilename = filename;
    }

    /**
     * The file stops being current. Its map stays registered, so a save just started still finds
     * it.
     */
    void closeCache(String filename) {
        // filename must not be null; closing a name that is not current does nothing.
        if (filename.equals(currentFilename)) {
            currentFilename = "";
        }
    }

    /**
     * The path of a file of that name in the cache directory.
     */
    String getCacheFilePath(String fileName) {
        // Uses the current map's cache directory, so the result depends on which map is current.
        return new File(cacheMap.getCacheDirectory(), fileName).getPath();
    }

    /**
     * Carries the file name under FILENAME, as LOADED and CANCELLED do; the download events below
     * use FROM_URI and TO_PATH instead.
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.umdaiman.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvavex.umdaiman.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(final String uri, final String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.umdaiman.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvavex.umdaiman.extra.FROM_URI", uri);
        intent.putExtra("com.dorvavex.umdaiman.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(final String uri, final String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.umdaiman.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvavex.umdaiman.extra.FROM_URI", uri);
        intent.putExtra("com.dorvavex.umdaiman.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String new_filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.umdaiman.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvavex.umdaiman.extra.FILENAME", new_filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(final String uri, final String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.umdaiman.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvavex.umdaiman.extra.FROM_URI", uri);
        intent.putExtra("com.dorvavex.umdaiman.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(final String uri, final String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.umdaiman.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvavex.umdaiman.extra.FROM_URI", uri);
        intent.putExtra("com.dorvavex.umdaiman.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The second argument is sent as ERROR_MESSAGE and the first as FILE; callers pass a message
     * as the second.
     */
    void broadcastError(final String uri, final String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.umdaiman.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvavex.umdaiman.extra.ERROR_MESSAGE", filepath);
        intent.putExtra("com.dorvavex.umdaiman.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.umdaiman.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvavex.umdaiman.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action with an empty FILE and no ERROR_MESSAGE, used where no specific message is
     * known.
     */
    void broadcastFailed() {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.umdaiman.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvavex.umdaiman.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores a flag under "notfound_" plus the name, for example "notfound_a" for file "a", in the
     * service's private preferences; apply() writes it asynchronously, and null or empty names are
     * ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes and gives false when it is absent; filename must not
     * be null, and an empty name always gives false.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean founderror = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                founderror = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return founderror;
    }
}
