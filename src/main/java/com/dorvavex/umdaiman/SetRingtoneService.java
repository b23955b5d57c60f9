/*
 * Copies one track into the public external folder for a ringtone type and makes it that type's
 * default sound. It runs on IntentService's worker thread, one intent at a time. The result goes
 * back as a local broadcast: RINGTONE_SET on success, or ERROR with the exception message on
 * failure.
 */
package com.dorvavex.umdaiman;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the external storage folder for a ringtone type and makes it that type's
 * default sound, then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for the extra names and the result actions, so they cannot clash with other apps'
     * names.
     */
    private static final String PREFIX = "com.dorvavex.umdaiman.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // TYPE_ALARM goes to the Alarms folder and TYPE_NOTIFICATION to Notifications. Every
            // other type goes to Ringtones.
            File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            directory.mkdirs();
            // Only the last path segment is used, so the uri "music/a.mp3" becomes "a.mp3". A file
            // with the same name in that folder is overwritten.
            File file = new File(directory, new File(Uri.parse(item.uri).getPath()).getName());
            // Both streams are closed before the file is made the default sound.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            // Any RuntimeException from this call, as from the copy, is caught below and reported
            // as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
        } catch (IOException | RuntimeException e) {
            // The same intent is reused, so an ERROR broadcast keeps the default category.
            result.setAction(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        // LocalBroadcastManager delivers only to receivers inside this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An asset is read from the playlist folder, a path or file uri from the file, anything else
     * from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The playlist folder is prefixed only when it is non-empty, so "" reads from the
            // assets root.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        Uri uri = Uri.parse(item.uri);
        // A uri with no scheme is treated as a plain file path.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        return new URL(item.uri).openStream();
    }
}
