/*
 * Robolectric tests for AudioService. Every media source is given a 1000 ms duration. The service
 * is started and handed a playlist expanded from the app's track resources, and commands are sent
 * as started intents that carry a track index. State changes are read back from the STATE_CHANGED
 * broadcasts captured by the Recorder.
 */
package com.dorvavex.umdaiman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BROADCAST = "com.dorvavex.umdaiman.broadcast.", EXTRA = "com.dorvavex.umdaiman.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private TestSupport.Recorder recorder;
    private Playlist playlist;
    private AudioService service;

    @Before
    public void setUp() {
        // Every source lasts 1000 ms with no preparation delay, so idling 1100 ms in complete()
        // carries playback past the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        TestSupport.Services.reset();
        recorder = new TestSupport.Recorder(BROADCAST + "STATE_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "ERROR", BROADCAST + "TRACK_CHANGED");
        Resources res = context.getResources();
        playlist = new Playlist.PlaylistExpander("test", "Test").expandFrom(res.getStringArray(R.array.Audio457797_track_files),
                res.getStringArray(R.array.Audio457797_track_titles), res.getStringArray(R.array.Audio457797_track_descriptions),
                res.getStringArray(R.array.Audio457797_track_types)).build();
        service = TestSupport.Services.start(AudioService.class, new Intent("com.dorvavex.umdaiman.audio.action.START", null, context, AudioService.class));
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        TestSupport.endTest();
    }

    private void send(String action, int track) {
        TestSupport.Services.start(AudioService.class, new Intent(action, null, context, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", track));
        TestSupport.pause();
    }

    /**
     * Collects the STATE extra of each STATE_CHANGED broadcast in arrival order, skipping the
     * other recorded actions.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : recorder.intents) {
            if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    /** Plays to the end of the track. */
    private void complete() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        TestSupport.pause();
    }

    @Test
    public void playsPausesAndGoesToNext() {
        send(service.getPlayAction(), 0);
        // Playing track 0 passes through Preparing to Playing; Tone is not a stream, while Sample
        // at index 1 is.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Tone", recorder.last(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());

        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        send(service.getNextAction(), 0);
        // Next from the paused state prepares and plays Sample, so the full sequence is appended.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Preparing", "Playing"), states());
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertEquals("Sample", service.getNowPlayingText());
        assertTrue(service.isStreaming());
    }

    @Test
    public void completionObeysRepeatMode() {
        send(service.getPlayAction(), 2);
        complete();
        // With repeat off, the last track, index 2, stops at completion and the index stays at 2.
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        complete();
        // ONE_TRACK replays the same item after completion.
        assertTrue(service.isPlaying());
        assertEquals(playlist.getItem(1), service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        complete();
        assertTrue(service.isPlaying());
        // ALL_TRACKS wraps from the last index 2 to index 0 in the three-item playlist.
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(0), service.getCurrentItem());
    }

    @Test
    public void playerFailureGivesError() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            // An error is scheduled at 100 ms, so the broadcast message names Tone and the service
            // ends stopped.
            info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        send(service.getPlayAction(), 0);
        complete();
        assertTrue(recorder.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("Tone"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() throws Exception {
        // The playlist is stored under the id saved and then set back to test, so the play intent
        // names a playlist the service does not hold, and the PendingIntent has to load it before
        // track 1 plays.
        playlist.id = "saved";
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("Audio457797_playlist.json", 0))) {
            new Playlist.PlaylistStore(playlist).write(out);
        }
        playlist.id = "test";
        Intent load = Audio457797_PlaylistManager.createLoadIntent(context, "Audio457797_playlist.json");
        TestSupport.Services.start(AudioService.class, new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", "saved")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, 0)));
        // Waits for the track change, then pauses so that the play state has settled before the
        // checks.
        recorder.await(BROADCAST + "TRACK_CHANGED");
        TestSupport.pause();
        assertEquals("saved", service.getPlaylist().id);
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }
}
