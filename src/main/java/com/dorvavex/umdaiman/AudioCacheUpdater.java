/*
 * Foreground IntentService (notification id 2) that records a finished download on its worker
 * thread and writes it to disk. It prefers the live map registered with AudioCacheService, so that
 * map's status listener hears of the change. Otherwise it works on a map read from the file, or on
 * a new empty one, which is saved but never registered.
 */
package com.dorvavex.umdaiman;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Handles SET_DOWNLOADED: marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the
 * registered one, else the one in its file, else a new one) and writes that file. It answers SAVED,
 * CANCELLED (stopped before starting) or ERROR with all the request's extras, so KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT come back.
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dorvavex.umdaiman.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dorvavex.umdaiman.extra.KEY");
        String result = "SAVED";
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) {
                    // getFileStreamPath points into the app's files folder, where save and load
                    // keep the file, so existence there decides between loading and a fresh map.
                    map = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename) : new AudioCacheMap(null);
                }
                // setPath may delete a different earlier file for the key before recording the new
                // name.
                map.setPath(key, intent.getStringExtra("com.dorvavex.umdaiman.extra.PATH"));
                map.setDownloaded(key, true);
                // Runs last, so a status listener already sees the new path and the downloaded
                // flag.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, filename);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        stopForeground(true);
        AudioCacheSaver.reply(this, "com.dorvavex.umdaiman.AudioCacheUpdater.broadcast." + result, intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
