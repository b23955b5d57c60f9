/*
 * Holds an ordered track list, a current index, and the shuffle and repeat modes, and works out
 * which track plays next. next and previous go through step, which walks items directly or, while
 * shuffling, walks shuffleOrder and maps the result back to an item index. A playlist is made
 * either by PlaylistExpander.build after expandFrom has filled the expander from resource arrays,
 * or by the constructor that reads the JSONObject a PlaylistStore loaded. PlaylistStore.write
 * saves those same fields, so a saved playlist reads back with its modes, current index, position
 * and shuffle order.
 */
package com.dorvavex.umdaiman;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track and the modes that pick the track after it.
 * Built by a PlaylistExpander from the track resources, or from a PlaylistStore read from a file.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Progression { AUTOMATIC, MANUAL }

    /**
     * AUTOMATIC is a track ending, which obeys the repeat mode; MANUAL is the user skipping.
     */
    public enum Navigation { AUTOMATIC, MANUAL }

    public String name;
    public String id;
    public String source;
    /**
     * Assets folder of the asset tracks; "" for the assets root.
     */
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public String sortOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int version;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Item indices in play order while shuffling.
     */
    public List<Integer> shuffleOrder;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track; getCurrentItem then returns null.
     */
    public int currentIndex = -1;
    /**
     * Playback position in the current track, ms.
     */
    public int position;

    /**
     * Used only by PlaylistExpander.build, which fills the fields itself.
     */
    private Playlist() {
    }

    /**
     * The store must already have been read, because it uses store.json. The saved shuffleMode,
     * repeatMode and mediaType names must be valid enum names: a missing key gives "", and valueOf
     * throws IllegalArgumentException.
     */
    public Playlist(PlaylistStore store, Context context) {
        JSONObject json = store.json;
        name = json.optString("name", null);
        id = json.optString("id", null);
        source = json.optString("source", null);
        folder = json.optString("folder", "");
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode"));
        sortOrder = json.optString("sortOrder", null);
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode"));
        version = json.optInt("version");
        // A file without currentIndex means no current track.
        currentIndex = json.optInt("currentIndex", -1);
        position = json.optInt("position");
        JSONArray array = json.optJSONArray("items");
        // A file without an items array gives an empty playlist.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                    o.optString("description", null), AudioItem.MediaType.valueOf(o.optString("mediaType")));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
        array = json.optJSONArray("shuffleOrder");
        if (array != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // optInt gives 0 for an entry that is not a number.
                shuffleOrder.add(array.optInt(i));
            }
        }
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Audio457797_playlist_expandable);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Any index outside 0 to size-1, including -1, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * Same playlist id, whatever the items.
     */
    public boolean isSameAs(Playlist other) {
        // A playlist with a null id matches no playlist, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes the track after the current one current and returns its index, or -1 (current index
     * kept) when a track ending on the last one with repeat OFF has no track after it. A track
     * ending with ONE_TRACK keeps the current one; skipping wraps past the last.
     */
    public int next(Navigation navigation) {
        // With 3 items, current index 2 and repeat OFF: a track ending calls step(1, false), at
        // becomes 3, and it returns -1 with index 2 kept. A manual skip wraps to 0. ALL_TRACKS
        // wraps in both cases.
        if (navigation == Navigation.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex;
        }
        return step(1, navigation == Navigation.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
    }

    public int previous() {
        return step(-1, true);
    }

    /**
     * Moves by delta in play order (shuffleOrder while shuffling, made anew when it does not fit).
     */
    private int step(int delta, boolean wrap) {
        int count = items.size();
        if (count == 0) {
            return -1;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // Rebuilds the order when items were added or removed, so indexOf and get below stay
        // within the list.
        if (shuffled && (shuffleOrder == null || shuffleOrder.size() != count)) {
            shuffle();
        }
        // In shuffle mode the current track's place in the order is used. When currentIndex is -1,
        // indexOf also gives -1, so next starts at the first track of the order.
        int at = (shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex) + delta;
        if (at < 0 || at >= count) {
            if (!wrap) {
                return -1;
            }
            // at is at most one step past either end, so -1 becomes count-1 and count becomes 0.
            at = (at + count) % count;
        }
        // Turns a position in play order back into an index into items.
        currentIndex = shuffled ? shuffleOrder.get(at) : at;
        return currentIndex;
    }

    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        // Uses Collections.shuffle's default random source, so each call gives a new order.
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Builds a playlist from the four track resource arrays (files, titles, descriptions, media
     * type names), one track per index.
     */
    public static class PlaylistExpander {
        /**
         * RUNNING is set by expandFrom, DONE when it finishes, and CANCELLED by cancel. PENDING is
         * the starting value; FROM_RESOURCES is not set anywhere in this class.
         */
        public enum ExpandState { PENDING, RUNNING, FROM_RESOURCES, DONE, CANCELLED }

        public String playlistId;
        public Progression progression = Progression.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        /**
         * Volatile because the manager cancels from the main thread while expandFrom runs on its
         * worker thread.
         */
        public volatile ExpandState expandState = ExpandState.PENDING;
        /**
         * Copied into the built playlist; -1 means no current track.
         */
        public int currentIndex = -1;
        public int position;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(Context context) {
            // With no id, the playlist built by this expander matches no other playlist in
            // isSameAs.
            this(null, context.getString(R.string.Audio457797_activity_title));
        }

        public PlaylistExpander(String id, String name) {
            playlistId = id;
            this.name = name;
        }

        /**
         * Adds one track per entry of files. The other three arrays must be at least as long, and
         * types must hold MediaType names. It returns this so that build can be chained.
         */
        public PlaylistExpander expandFrom(String[] files, String[] titles, String[] descriptions, String[] types) {
            expandState = ExpandState.RUNNING;
            // Checks for cancellation before each track, so a cancel from another thread stops the
            // loop within one track. Tracks already added are kept.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.MediaType.valueOf(types[i])));
            }
            // Leaves CANCELLED in place rather than overwriting it with DONE.
            if (!isCancelled()) {
                expandState = ExpandState.DONE;
            }
            return this;
        }

        /**
         * Does not check expandState, so it builds from whatever tracks were added, even after a
         * cancel.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = name;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.currentIndex = currentIndex;
            playlist.position = position;
            playlist.items.addAll(items);
            // A shuffled playlist starts with a fresh order covering all its tracks.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            expandState = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return expandState == ExpandState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON, with the time it was written.
     */
    public static class PlaylistStore {
        public enum LoadState { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because the manager cancels from the main thread.
         */
        public volatile LoadState state;
        /**
         * When the file was written, ms since the epoch.
         */
        public long timestamp;
        /**
         * Set only by the one-argument constructor. write needs it.
         */
        private Playlist playlist;
        /**
         * Set by read and then used by the Playlist constructor that takes a store.
         */
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file from the app's files folder; FileNotFoundException when it is missing.
         */
        public void read(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            // openFileInput reads from the app's private files folder.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without timestamp throws JSONException, which is rethrown as IOException.
                // state then stays LOADING.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // A cancel during the read keeps CANCELLED instead of being overwritten with DONE.
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            // The time of this write becomes the saved timestamp that read later returns.
            timestamp = System.currentTimeMillis();
            Playlist p = playlist;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    // JSONObject.put with a null value stores no key, so null fields are left out
                    // and read back as null through optString(..., null).
                    items.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("mediaType", item.mediaType.name()));
                }
                out.write(new JSONObject().put("timestamp", timestamp).put("name", p.name).put("id", p.id)
                        .put("source", p.source).put("folder", p.folder).put("shuffleMode", p.shuffleMode.name())
                        .put("sortOrder", p.sortOrder).put("repeatMode", p.repeatMode.name()).put("version", p.version)
                        .put("currentIndex", p.currentIndex).put("position", p.position).put("items", items)
                        .put("shuffleOrder", p.shuffleOrder == null ? null : new JSONArray(p.shuffleOrder))
                        .toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }
    }
}
