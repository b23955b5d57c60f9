/*
 * Foreground IntentService that writes the map AudioCacheService holds for a file name back to
 * that file, then replies with a local broadcast. Each start enters the foreground with
 * notification id 1 before the worker runs, and the notification is removed once the write ends.
 * AudioCacheUpdater reuses enterForeground with id 2, and both it and AudioCacheLoader send their
 * answers through reply.
 */
package com.dorvavex.umdaiman;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME into that file and answers SAVED, CANCELLED (stopped
 * before writing) or ERROR, with FILENAME.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread at each start, so the service is in the foreground before the
        // queued request reaches onHandleIntent.
        enterForeground(this, 1);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dorvavex.umdaiman.extra.FILENAME");
        String result = "SAVED";
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheService.getMap(filename).save(this, filename);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The true argument also removes the notification; this happens after every request.
        stopForeground(true);
        reply(this, "com.dorvavex.umdaiman.AudioCacheSaver.broadcast." + result, intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Services started with startForegroundService must enter the foreground themselves. The
     * "audio_cache" channel is created the way AudioCacheService creates it, if it is missing.
     */
    static void enterForeground(Service service, int id) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the null check skips creation when the
        // channel is already there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("audio_cache") == null) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
        // Reusing the same id replaces this service's earlier notification, so repeated starts
        // show a single notice.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }

    /**
     * Sends the answer as a local broadcast carrying every extra of the request.
     */
    static void reply(Context context, String action, Intent request) {
        // putExtras copies all the request's extras, so FILENAME and any other extra the caller
        // added come back. A receiver's filter must list CATEGORY_DEFAULT to match.
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
