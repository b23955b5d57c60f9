/*
 * Sends action intents to Audio457797_PlaylistManager through Services.start and reads its answers
 * from local broadcasts. The broadcast actions are built from the manager's own prefix, and the
 * status and ID extras use EXTRA. The tests cover loading with no file, with an old file, and
 * after a cancel, plus an expand that saves and is then loaded back. The manager's current
 * playlist is static, so each test sets or clears it before acting on it.
 */
package com.dorvavex.umdaiman;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The action prefix is read from the manager itself, while the extras use the fixed EXTRA
     * prefix.
     */
    private static final String PREFIX = Audio457797_PlaylistManager.getPrefix();
    private static final String EXTRA = "com.dorvavex.umdaiman.PlaylistManager.extra.";
    private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED", NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED", SAVED = PREFIX + "broadcast.PLAYLIST_SAVED", ERROR = PREFIX + "broadcast.ERROR";
    private final Context context = RuntimeEnvironment.getApplication();
    private TestSupport.Recorder recorder;

    @Before
    public void setUp() {
        TestSupport.Services.reset();
        recorder = new TestSupport.Recorder(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
    }

    @After
    public void tearDown() {
        TestSupport.endTest();
    }

    private void send(Intent intent) {
        TestSupport.Services.start(Audio457797_PlaylistManager.class, intent);
    }

    private Intent request(String action) {
        // Every request names the same playlist file in the app's files folder.
        return new Intent(PREFIX + "action." + action, null, context, Audio457797_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio457797_playlist.json");
    }

    @Test
    public void loadWithoutFileIsNotFound() {
        send(request("LOAD"));
        assertEquals("NOT_FOUND", recorder.await(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandSavesAndLoadGivesSameItems() {
        // Sets a current playlist with the ID "default" and gives it to a running AudioService
        // before EXPAND, so the test can later compare the player's items with the expanded ones.
        Playlist.PlaylistExpander stub = new Playlist.PlaylistExpander(context);
        stub.playlistId = "default";
        Audio457797_PlaylistManager.setCurrentPlaylist(stub.build());
        AudioService player = TestSupport.Services.start(AudioService.class, new Intent("com.dorvavex.umdaiman.audio.action.START", null, context, AudioService.class));
        player.setPlaylist(Audio457797_PlaylistManager.getCurrentPlaylist());
        // Expands from the track resource arrays; SAVE_AFTER_EXPANDING makes EXPANDED come first,
        // followed by SAVED.
        send(request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio457797_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio457797_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio457797_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio457797_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        recorder.await(SAVED);
        assertEquals(Arrays.asList(EXPANDED, SAVED), recorder.actions());
        List<AudioItem> items = Audio457797_PlaylistManager.getCurrentPlaylist().items;
        assertEquals(3, items.size());
        // The third entry of the type array makes the last item a LIVE_STREAM.
        assertEquals(AudioItem.MediaType.LIVE_STREAM, items.get(2).mediaType);
        assertEquals(items, player.getPlaylist().items);

        // Clearing the static playlist makes the following load's items come only from the saved
        // file.
        Audio457797_PlaylistManager.setCurrentPlaylist(null);
        send(Audio457797_PlaylistManager.createLoadIntent(context, "Audio457797_playlist.json"));
        assertEquals("default", recorder.await(LOADED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(items, Audio457797_PlaylistManager.getCurrentPlaylist().items);
    }

    @Test
    public void oldFileIsStale() throws Exception {
        try (FileOutputStream out = context.openFileOutput("Audio457797_playlist.json", 0)) {
            // A file holding only a timestamp of 1, which the load checks against a
            // MAX_AGE_MILLISECS of 60000 and reports as STALE.
            out.write("{\"timestamp\":1}".getBytes("UTF-8"));
        }
        send(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals("STALE", recorder.await(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelGivesCancelledStatus() {
        // A CANCEL sent before LOAD makes the load end in an ERROR with status CANCELLED_LOADING,
        // and readStatus returns the same value afterwards.
        send(request("CANCEL"));
        send(request("LOAD"));
        assertEquals("CANCELLED_LOADING", recorder.await(ERROR).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio457797_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }
}
