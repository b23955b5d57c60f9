/*
 * Per-URL download records for one cache file. track creates an item on the first setter call,
 * while getItem returns an unstored empty CacheItem for unknown keys, so reads never add entries.
 * Files live in one fixed external-storage folder. Items keep only file names, which getPath joins
 * to that folder and setPath strips from a full path. save and load move the items to and from a
 * private app file, and transferFrom merges one map into another.
 */
package com.dorvavex.umdaiman;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One CacheItem per URL key for one cache file. Setters create the item; getters never do. The
 * items are kept concurrent because the saver and the updater use the map on their worker threads.
 */
public class AudioCacheMap {
    /**
     * Shared static instance without a delete listener; a listener or item set on it is seen by
     * every user of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told whenever the map deletes a file itself. The namespace is the URL key, the filename the
     * deleted file's path.
     */
    public interface DeleteListener {
        void onDeleted(String namespace, String filename, boolean success);
    }

    /**
     * Public and replaceable at any time; setStatus reads it on each call, on whichever thread
     * makes that call.
     */
    public AudioCacheListener.StatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * ConcurrentHashMap rejects null keys, so a null key throws in the getters as well as the
     * setters.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is never stored, so changes made to it never reach this map.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Returns the stored item, adding a new empty one first when the key is unknown. The setters
     * and load all go through here.
     */
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.Status status) {
        // The status is stored before the listener runs, so the listener can already read the new
        // value through getStatus.
        track(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        track(key).cached = downloaded;
    }

    public void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    /**
     * The full path, or "" while the item has no file name.
     */
    public String getPath(String key) {
        String name = getItem(key).fileName;
        // Example: the name "abc.mp3" gives the cache directory path followed by "/abc.mp3".
        return name.length() > 0 ? new File(getCacheDirectory(), name).getPath() : "";
    }

    /**
     * Only the file name is kept, so the path must lie in the cache directory. A different earlier
     * file that still exists is deleted and reported to the delete listener.
     */
    public void setPath(String key, String path) {
        CacheItem item = track(key);
        String name = new File(path).getName();
        // Built even when fileName is empty; the length check below keeps that case from deleting
        // anything.
        File old = new File(getCacheDirectory(), item.fileName);
        // A delete needs three things: the item already had a name, the new name differs, and the
        // old file is present. Passing the same path again keeps the file.
        if (item.fileName.length() > 0 && !item.fileName.equals(name) && old.exists()) {
            boolean success = old.delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(key, old.getPath(), success);
            }
        }
        item.fileName = name;
    }

    /**
     * A name-based UUID of the URL keeps names unique per URL, followed by the URL's extension.
     */
    public String generatePath(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // nameUUIDFromBytes gives a type-3 (MD5-based) UUID, so the same URL always maps to the
        // same name. Example: a URL ending in "a.mp3" gives "<uuid>.mp3", and a URL without an
        // extension gives the bare uuid.
        String name = UUID.nameUUIDFromBytes(url.getBytes()).toString();
        return new File(getCacheDirectory(), extension.length() > 0 ? name + "." + extension : name).getPath();
    }

    @SuppressWarnings("deprecation")
    public String getCacheDirectory() {
        // Fixed folder under shared external storage for this package; it is the same for every
        // map instance.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dorvavex.umdaiman/files/audio_cache").getPath();
    }

    /**
     * The other map's items replace this map's items of the same key, and the other map is left
     * empty.
     */
    public void transferFrom(AudioCacheMap other) {
        // The CacheItem objects themselves move across, so later changes made through this map
        // affect those same objects.
        items.putAll(other.items);
        other.items.clear();
    }

    /**
     * Writes the item count, then for each item its key, file name, cached flag and status name,
     * into the file in the app's files folder.
     */
    void save(Context context, String filename) throws IOException {
        // The copy keeps the count written equal to the number of entries written, even if other
        // threads change the map during the write.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        // MODE_PRIVATE replaces the whole file. Try-with-resources closes the stream, flushing the
        // buffer, even when a write throws.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().fileName);
                // Progress is not written, so a loaded item's progress is whatever
                // CacheItem.empty() starts with.
                out.writeBoolean(entry.getValue().cached);
                out.writeUTF(entry.getValue().status.name());
            }
        }
    }

    /**
     * Reads a file written by save into a new map without listeners.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // The count comes first, and a count of zero or less reads no items. A repeated key
            // lets the later record overwrite the earlier one's fields.
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.track(in.readUTF());
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                // The name must match a CacheItem.Status constant, as save writes it.
                item.status = CacheItem.Status.valueOf(in.readUTF());
            }
        }
        return map;
    }
}
