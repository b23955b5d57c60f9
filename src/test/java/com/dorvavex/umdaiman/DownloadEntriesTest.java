/*
 * Drives a row's context-menu entries end to end. setUp serves BODY from a local server and starts
 * recording the cache and player broadcasts. launch writes a one-track playlist to the screen's
 * playlist file and starts the screen on it. Each test then picks a menu group, waits for the
 * matching broadcast, and checks the cache service, the audio service or the file on disk. Both
 * services come from TestSupport.Services.running, so they exist only after launch has made them
 * bindable, and tearDown destroys them and drops every local receiver.
 */
package com.dorvavex.umdaiman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * A row's download and playback entries, on a saved playlist whose one track is served here.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadEntriesTest {
    /**
     * Action prefix shared by the DOWNLOADING, DOWNLOADED, DELETED and LOADED broadcasts the
     * recorder listens for.
     */
    private static final String CACHE = "com.dorvavex.umdaiman.AudioCache.broadcast.";
    /**
     * Five-byte body that the download tests compare byte for byte against the file written to
     * disk.
     */
    private static final byte[] BODY = {1, 2, 3, 4, 5};
    private final Application app = RuntimeEnvironment.getApplication();
    private TestSupport.Server server;
    private TestSupport.Recorder recorder;
    private ActivityController<Audio457797> controller;
    private Audio457797 activity;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Empties the running-service map, so cache() and service() can only find instances
        // created by this test's launch.
        TestSupport.Services.reset();
        // Registers the map name that screensOwnCacheFileIsMergedOnce later reads back through
        // getMap.
        AudioCacheService.register("audio_cache.dat", null);
        server = new TestSupport.Server().serve("/track.mp3", "audio/mpeg", BODY);
        url = server.url("/track.mp3");
        // Registered before any launch, so the broadcasts the screen sends while starting are not
        // missed.
        recorder = new TestSupport.Recorder(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "DELETED", CACHE + "LOADED",
                ScreenTestSupport.PLAYER + "STATE_CHANGED");
    }

    @After
    public void tearDown() {
        TestSupport.endTest();
        server.stop();
    }

    /** Saves a playlist holding the served track, then launches the screen on it. */
    private void launch(String... trackUrls) throws Exception {
        // One title, description and type per URL, so launch works with a single URL only, which
        // matches the one row awaitList waits for.
        Playlist saved = new Playlist.PlaylistExpander("Audio457797/playlist_884810_367906_457797", "Audio")
                .expandFrom(trackUrls, new String[]{"Local"}, new String[]{"Served here"}, new String[]{"AUDIO"}).build();
        // Mode 0 replaces any earlier file, and the stream is closed before the screen starts, so
        // the manager reads the whole playlist.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio457797_playlist.json", 0))) {
            new Playlist.PlaylistStore(saved).write(out);
        }
        controller = ScreenTestSupport.launch();
        activity = ScreenTestSupport.awaitList(controller.get(), 1);
    }

    private AudioCacheService cache() {
        // Throws NullPointerException if no AudioCacheService was created, because the map lookup
        // then returns null.
        return (AudioCacheService) TestSupport.Services.running.get(AudioCacheService.class.getName()).get();
    }

    @Test
    public void downloadCachesTheTrackAndTheSyncTaskMarksIt() throws Exception {
        launch(server.url("/track.mp3"));
        // Group 12 of row 0 starts the download; its DOWNLOADED broadcast carries the written
        // file's path in TO_PATH.
        ScreenTestSupport.chooseContextEntry(activity, 0, 12);
        String path = recorder.await(CACHE + "DOWNLOADED").getStringExtra("com.dorvavex.umdaiman.extra.TO_PATH");
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache().isCached(url));

        // A downloaded entry that lost its cached mark gets it back from the next sync
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache().setDownloaded(url, false);
        // Cycling pause, stop and restart brings the screen back, and awaitTrue keeps starting
        // queued services until isCached is true again.
        controller.pause().stop().restart();
        TestSupport.awaitTrue(() -> cache().isCached(url));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        launch(url);
        // Group 11 both downloads and plays, so the test waits for DOWNLOADED before polling
        // isPlaying.
        ScreenTestSupport.chooseContextEntry(activity, 0, 11);
        recorder.await(CACHE + "DOWNLOADED");
        TestSupport.awaitTrue(() -> service().isPlaying());
        assertEquals(url, service().getCurrentItem().uri);
        // The current item still reports the URL, but isStreaming being false shows the track was
        // not played as a stream.
        assertFalse(service().isStreaming());
    }

    private AudioService service() {
        return (AudioService) TestSupport.Services.running.get(AudioService.class.getName()).get();
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        // The slow path keeps the download running long enough for the group 13 entry to arrive
        // after DOWNLOADING.
        String slow = server.url("/slow.mp3");
        server.serveSlowly("/slow.mp3");
        launch(slow);
        ScreenTestSupport.chooseContextEntry(activity, 0, 12);
        recorder.await(CACHE + "DOWNLOADING");
        ScreenTestSupport.chooseContextEntry(activity, 0, 13);
        // The cancel is checked through the cache map's status rather than a broadcast, so the
        // test polls it.
        TestSupport.awaitTrue(() -> cache().cacheMap.getStatus(slow) == CacheItem.Status.CANCELLED);
    }

    @Test
    public void deleteDownloadRemovesTheFile() throws Exception {
        launch(url);
        ScreenTestSupport.chooseContextEntry(activity, 0, 12);
        File file = new File(recorder.await(CACHE + "DOWNLOADED").getStringExtra("com.dorvavex.umdaiman.extra.TO_PATH"));
        // Group 19 is chosen only after DOWNLOADED, so the file exists before the entry deletes
        // it.
        ScreenTestSupport.chooseContextEntry(activity, 0, 19);
        recorder.await(CACHE + "DELETED");
        assertFalse(file.exists());
        assertFalse(cache().isCached(url));
    }

    @Test
    public void restartSetsTheSavedPositionBackToZero() throws Exception {
        launch(url);
        // A nonzero saved position, so the assertion after group 18 shows the entry reset it
        // within chooseContextEntry's looper pause.
        cache().setProgress(url, 1234);
        ScreenTestSupport.chooseContextEntry(activity, 0, 18);
        assertEquals(0, cache().getCacheItem(url).progress);
    }

    @Test
    public void screensOwnCacheFileIsMergedOnce() throws Exception {
        // Writes the screen's own cache file with one READY entry before launch, so loading can
        // move that entry into the shared map.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setStatus("http://example.com/old.mp3", CacheItem.Status.READY);
        own.save(app, "Audio457797_cache.dat");
        launch(url);
        recorder.await(CACHE + "LOADED");
        // Once LOADED has arrived, the entry is tracked in the shared map, the screen's file is
        // gone, and wasNotFound reports the file as absent.
        assertTrue(AudioCacheService.getMap("audio_cache.dat").isTracked("http://example.com/old.mp3"));
        assertFalse(app.getFileStreamPath("Audio457797_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(app, "Audio457797_cache.dat"));
    }
}
