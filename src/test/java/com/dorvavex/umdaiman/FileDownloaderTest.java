/*
 * Runs FileDownloader as a started service. request builds an intent naming a source URI and a
 * target folder, Services.start delivers it, and the recorder collects the downloader's broadcasts
 * in arrival order. The tests check the exact broadcast sequence, the file written into the app's
 * files folder, and the error or cancel path for a refused MIME type, a missing source, an
 * existing file and a cancel action. setUp resets and tearDown destroys the service, so each test
 * starts with a fresh instance.
 */
package com.dorvavex.umdaiman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private TestSupport.Server server;
    private TestSupport.Recorder recorder;
    private File folder;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport.Server();
        // Records all five FileDownloader broadcasts, so actions() can assert their full order and
        // not just that one arrived.
        recorder = new TestSupport.Recorder(FileDownloader.Broadcasts.DOWNLOADING, FileDownloader.Broadcasts.PROGRESS,
                FileDownloader.Broadcasts.DOWNLOADED, FileDownloader.Broadcasts.ERROR, FileDownloader.Broadcasts.CANCELLED);
        // TO_PATH is given as a folder, and the downloader adds the file name it guesses.
        folder = RuntimeEnvironment.getApplication().getFilesDir();
        TestSupport.Services.reset();
    }

    @After
    public void tearDown() {
        TestSupport.endTest();
        server.stop();
    }

    private Intent request(String uri) {
        // Explicit intent with no action, which is how a download is requested; cancel() adds the
        // CANCEL action instead.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(FileDownloader.IntentExtras.FROM_URI, uri);
        intent.putExtra(FileDownloader.IntentExtras.TO_PATH, folder.getAbsolutePath());
        return intent;
    }

    @Test
    public void downloadsIntoFolderWithGuessedName() throws Exception {
        // A 3 MB body of sevens; the test expects exactly two PROGRESS broadcasts between
        // DOWNLOADING and DOWNLOADED.
        byte[] body = new byte[3 * 1024 * 1024];
        Arrays.fill(body, (byte) 7);
        TestSupport.Services.start(FileDownloader.class, request(server.serve("/song.mp3", "audio/mpeg", body).url("/song.mp3")));

        Intent done = recorder.await(FileDownloader.Broadcasts.DOWNLOADED);
        assertEquals(Arrays.asList(FileDownloader.Broadcasts.DOWNLOADING, FileDownloader.Broadcasts.PROGRESS,
                FileDownloader.Broadcasts.PROGRESS, FileDownloader.Broadcasts.DOWNLOADED), recorder.actions());
        // DOWNLOADED reports the full file path in TO_PATH, not the folder sent in the request;
        // the name matches the URL's last segment, "song.mp3".
        File file = new File(done.getStringExtra(FileDownloader.IntentExtras.TO_PATH));
        assertEquals("song.mp3", file.getName());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void refusedMimeTypeGivesErrorAndNoFile() {
        // The response type carries a charset parameter while the refused list holds only
        // "text/html", and the test still expects a refusal.
        Intent intent = request(server.serve("/page.mp3", "text/html; charset=utf-8", "<html/>".getBytes()).url("/page.mp3"));
        intent.putStringArrayListExtra(FileDownloader.IntentExtras.UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        TestSupport.Services.start(FileDownloader.class, intent);

        Intent error = recorder.await(FileDownloader.Broadcasts.ERROR);
        assertTrue(error.getStringExtra(FileDownloader.IntentExtras.ERROR_MESSAGE).contains("text/html"));
        // The refusal must leave no partial file behind.
        assertFalse(new File(folder, "page.mp3").exists());
    }

    @Test
    public void missingSourceGivesError() {
        // No FROM_URI extra at all; the downloader must still answer with an ERROR that carries a
        // message.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(FileDownloader.IntentExtras.TO_PATH, folder.getAbsolutePath());
        TestSupport.Services.start(FileDownloader.class, intent);

        assertNotNull(recorder.await(FileDownloader.Broadcasts.ERROR).getStringExtra(FileDownloader.IntentExtras.ERROR_MESSAGE));
    }

    @Test
    public void existingFileIsKeptWithoutOverwrite() throws Exception {
        File existing = new File(folder, "kept.mp3");
        Files.write(existing.toPath(), new byte[]{1, 2, 3});
        Intent intent = request(server.serve("/kept.mp3", "audio/mpeg", new byte[]{9}).url("/kept.mp3"));
        // With OVERWRITE false and kept.mp3 already present, DOWNLOADED is still sent, but the
        // request counter stays at 0 and the old bytes remain.
        intent.putExtra(FileDownloader.IntentExtras.OVERWRITE, false);
        TestSupport.Services.start(FileDownloader.class, intent);

        recorder.await(FileDownloader.Broadcasts.DOWNLOADED);
        assertEquals(0, server.requests.get());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(existing.toPath()));
    }

    private Intent cancel(String uri) {
        // A cancel names the download to stop by its FROM_URI.
        Intent cancel = new Intent(FileDownloader.IntentActions.CANCEL, null, RuntimeEnvironment.getApplication(), FileDownloader.class);
        return cancel.putExtra(FileDownloader.IntentExtras.FROM_URI, uri);
    }

    @Test
    public void cancelForRunningUrlGivesCancelledAndAnotherIsIgnored() {
        String url = server.url("/slow.mp3");
        server.serveSlowly("/slow.mp3");
        // A cancel for a URL that is not downloading is sent first; the final action list shows it
        // produced no broadcast.
        TestSupport.Services.start(FileDownloader.class, cancel(server.url("/other.mp3")));
        TestSupport.Services.start(FileDownloader.class, request(url));
        // Waiting for DOWNLOADING makes sure the slow download is running before its cancel is
        // sent.
        recorder.await(FileDownloader.Broadcasts.DOWNLOADING);

        TestSupport.Services.start(FileDownloader.class, cancel(url));

        // CANCELLED echoes the cancelled URI, and it is the only broadcast after DOWNLOADING.
        assertEquals(url, recorder.await(FileDownloader.Broadcasts.CANCELLED).getStringExtra(FileDownloader.IntentExtras.FROM_URI));
        assertEquals(Arrays.asList(FileDownloader.Broadcasts.DOWNLOADING, FileDownloader.Broadcasts.CANCELLED), recorder.actions());
    }
}
