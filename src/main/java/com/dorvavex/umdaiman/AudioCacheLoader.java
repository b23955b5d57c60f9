/*
 * IntentService that loads one cache map file on its worker thread and hands the map to
 * AudioCacheService. It reports the outcome as a local broadcast whose action ends in the result
 * name. The cancelled flag, set in onDestroy, makes a load that finishes after the service stopped
 * skip registering its map.
 */
package com.dorvavex.umdaiman;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads FILENAME into a new map and registers it under that name before answering LOADED. Other
 * answers are FILE_NOT_FOUND, CANCELLED (stopped while reading) and ERROR. Each carries the
 * request's FILENAME and MERGE_AND_DELETE.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dorvavex.umdaiman.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            // Checked after the read, so a service stopped during a long load answers CANCELLED
            // and doesn't publish its map.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.register(filename, map);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // file is told apart from a failed read.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        AudioCacheSaver.reply(this, "com.dorvavex.umdaiman.AudioCacheLoader.broadcast." + result, intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
