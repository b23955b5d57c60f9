/*
 * Robolectric tests for AudioCacheService and AudioCacheLoader, run against a local HTTP server.
 * They cover downloads, cache hits, forced overwrites, deletes, and the saving, loading and
 * merging of cache map files. setUp builds the service directly and records its controller as the
 * running instance, so started intents reach this same object. It then binds to get that object
 * and makes audio_cache.dat the current file. Outcomes are observed through the broadcasts
 * captured by the Recorder, whose action names all start with CACHE.
 */
package com.dorvavex.umdaiman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CACHE = "com.dorvavex.umdaiman.AudioCache.";
    private static final String FROM_URI = "com.dorvavex.umdaiman.extra.FROM_URI";
    private static final String FILENAME = "com.dorvavex.umdaiman.extra.FILENAME";
    private final Application app = RuntimeEnvironment.getApplication();
    private TestSupport.Server server;
    private TestSupport.Recorder recorder;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        server = new TestSupport.Server();
        // Created before any action so that each broadcast the tests await is captured.
        recorder = new TestSupport.Recorder(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED",
                CACHE + "broadcast.LOADED");
        TestSupport.Services.reset();
        // Bound, and registered as the one running instance, so intents started for it reach it
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        TestSupport.Services.running.put(AudioCacheService.class.getName(), controller);
        // The binder's serviceReference yields the created service; the cast to LocalBinder is
        // unchecked.
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceReference.get();
        AudioCacheService.register("audio_cache.dat", null);
        service.setCurrentFile("audio_cache.dat", false);
    }

    @After
    public void tearDown() {
        TestSupport.endTest();
        server.stop();
    }

    @Test
    public void downloadGoesThroughFileDownloaderAndIsCached() throws Exception {
        byte[] body = {1, 2, 3, 4};
        // The DOWNLOADING and DOWNLOADED broadcasts must carry the same target path, which the
        // service then reports for the URL, with the .mp3 extension kept and the server's bytes
        // inside.
        String url = server.serve("/a.mp3", "audio/mpeg", body).url("/a.mp3");
        assertTrue(service.download(url));

        String path = recorder.await(CACHE + "broadcast.DOWNLOADED").getStringExtra("com.dorvavex.umdaiman.extra.TO_PATH");
        assertEquals(path, recorder.last(CACHE + "broadcast.DOWNLOADING").getStringExtra("com.dorvavex.umdaiman.extra.TO_PATH"));
        assertTrue(service.isCached(url));
        assertEquals(path, service.getPath(url));
        assertTrue(path.endsWith(".mp3"));
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void cachedUrlIsAlreadyInCacheUntilOverwritten() throws Exception {
        String url = server.serve("/b.mp3", "audio/mpeg", new byte[]{2}).url("/b.mp3");
        // The URL is already cached with a file on disk, so a plain download only broadcasts
        // ALREADY_IN_CACHE, with zero server requests and no foreground notification.
        File file = cache(url);
        assertTrue(service.download(url));

        assertEquals(file.getPath(), recorder.await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra("com.dorvavex.umdaiman.extra.TO_PATH"));
        assertEquals(0, server.requests.get());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // With true as its second argument the download runs anyway and replaces the one-byte
        // placeholder {1} with the server's {2}.
        assertTrue(service.download(url, true, false, null));
        recorder.await(CACHE + "broadcast.DOWNLOADED");
        assertArrayEquals(new byte[]{2}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = server.url("/c.mp3");
        File file = cache(url);
        // The delete goes through a started intent naming the URL in FROM_URI.
        TestSupport.Services.start(AudioCacheService.class, new Intent(CACHE + "action.DELETE").putExtra(FROM_URI, url));

        recorder.await(CACHE + "broadcast.DELETED");
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void savedCacheLoadsInAFreshService() throws Exception {
        String url = server.url("/d.mp3");
        File file = cache(url);
        // PAUSED is saved, then the services are destroyed so that the load below runs in a fresh
        // instance.
        service.setStatus(url, CacheItem.Status.PAUSED);
        TestSupport.Services.start(AudioCacheService.class, new Intent(CACHE + "action.SAVE_CACHE"));
        recorder.await(CACHE + "broadcast.SAVED");
        TestSupport.destroyServices();
        AudioCacheService.register("audio_cache.dat", null);

        TestSupport.Services.start(AudioCacheService.class, new Intent(CACHE + "action.LOAD_CACHE").putExtra(FILENAME, "audio_cache.dat"));
        // The loader registers the map it read; an earlier load's answer may still be on its way
        TestSupport.awaitTrue(() -> AudioCacheService.getMap("audio_cache.dat") != null);
        // The loaded entry must keep the cached flag, the PAUSED status and the file name.
        CacheItem item = AudioCacheService.getMap("audio_cache.dat").getItem(url);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertEquals(file.getName(), item.fileName);
    }

    @Test
    public void mergedCacheFileJoinsTheCurrentMapAndIsDeleted() throws Exception {
        String mine = server.url("/mine.mp3");
        String theirs = server.url("/theirs.mp3");
        service.setStatus(mine, CacheItem.Status.READY);
        // A second map holding another URL is written to second.dat, and loading it with
        // MERGE_AND_DELETE adds its entry to the current map and leaves the existing status as it
        // was.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus(theirs, CacheItem.Status.QUEUED);
        other.save(app, "second.dat");
        AudioCacheService.register("second.dat", null);

        TestSupport.Services.start(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(FILENAME, "second.dat").putExtra("com.dorvavex.umdaiman.extra.MERGE_AND_DELETE", true));
        recorder.await(CACHE + "broadcast.LOADED");
        assertEquals(CacheItem.Status.READY, service.getCacheItem(mine).status);
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(theirs).status);
        // The file may be deleted after LOADED is sent, so its removal is awaited.
        TestSupport.awaitTrue(() -> !app.getFileStreamPath("second.dat").exists());
    }

    @Test
    public void downloadForAFormerCacheFileIsRecordedThereByTheUpdater() {
        // The download starts while audio_cache.dat is current.
        String url = server.serve("/e.mp3", "audio/mpeg", new byte[]{5}).url("/e.mp3");
        assertTrue(service.download(url));
        // The service switches files before the download ends
        service.setCurrentFile("next.dat", false);
        String path = recorder.await(CACHE + "broadcast.DOWNLOADED").getStringExtra("com.dorvavex.umdaiman.extra.TO_PATH");
        // The finished download belongs to the former file, so loading audio_cache.dat shows it
        // DOWNLOADED at the reported path, while the service no longer tracks the URL.
        AudioCacheService.register("audio_cache.dat", null);

        TestSupport.Services.start(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class).putExtra(FILENAME, "audio_cache.dat"));
        // The loader registers the map it read; an earlier load's answer may still be on its way
        TestSupport.awaitTrue(() -> AudioCacheService.getMap("audio_cache.dat") != null);
        assertTrue(AudioCacheService.getMap("audio_cache.dat").isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheService.getMap("audio_cache.dat").getStatus(url));
        assertEquals(path, AudioCacheService.getMap("audio_cache.dat").getPath(url));
        assertFalse(service.isTracked(url));
    }

    @Test
    public void offlineDownloadStartsNothing() {
        // With no active network, download returns false, starts no service and posts no
        // foreground notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Cleared so that the check below sees only services started by this download attempt.
        shadowOf(app).clearStartedServices();

        assertFalse(service.download(server.url("/f.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void autoplayIntentIsSentWhenTheDownloadEnds() {
        String url = server.serve("/g.mp3", "audio/mpeg", new byte[]{6}).url("/g.mp3");
        Intent play = new Intent(CACHE + "action.START", null, app, AudioCacheService.class);
        // The PendingIntent passed with autoplay is sent when the download ends, which starts the
        // service with the START action.
        assertTrue(service.download(url, false, true, PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE)));

        recorder.await(CACHE + "broadcast.DOWNLOADED");
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
    }

    /** A cached entry for the URL with its file present. */
    private File cache(String url) throws Exception {
        // Builds a cache hit by hand: it writes a one-byte file at the map's generated path,
        // creating the parent directories first, then records the path and marks the URL
        // downloaded.
        File file = new File(service.cacheMap.generatePath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        service.cacheMap.setPath(url, file.getPath());
        service.setDownloaded(url, true);
        return file;
    }
}
