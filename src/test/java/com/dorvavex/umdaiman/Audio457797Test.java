/*
 * Robolectric tests for the Audio457797 player screen. They drive it through row taps, buttons,
 * menu items and context entries, then check the AudioService, toasts, preferences, dialogs and
 * broadcasts that result. setUp resets the service registry and starts a Recorder for the player
 * and playlist manager broadcasts before launching, so broadcasts sent during startup are
 * captured. It then waits for the three rows: Tone, Sample and the live stream at index 2. Helpers
 * pair each click with running the started services and a pause before anything is asserted.
 */
package com.dorvavex.umdaiman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Audio457797Test {
    /**
     * Listens for the player's STATE_CHANGED and the manager's EXPANDED, LOADED and SAVED
     * broadcasts from launch onward.
     */
    private TestSupport.Recorder recorder;
    private ActivityController<Audio457797> controller;
    private Audio457797 activity;

    @Before
    public void setUp() {
        TestSupport.Services.reset();
        recorder = new TestSupport.Recorder(ScreenTestSupport.PLAYER + "STATE_CHANGED", ScreenTestSupport.MANAGER + "PLAYLIST_EXPANDED",
                ScreenTestSupport.MANAGER + "PLAYLIST_LOADED", ScreenTestSupport.MANAGER + "PLAYLIST_SAVED");
        controller = ScreenTestSupport.launch();
        // Blocks until the list holds three rows, since row taps and context entries below address
        // rows 0 to 2.
        activity = ScreenTestSupport.awaitList(controller.get(), 3);
    }

    @After
    public void tearDown() {
        TestSupport.endTest();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AudioService service() {
        // Takes the AudioService instance from the controller registered under its class name in
        // the shared running map.
        return (AudioService) TestSupport.Services.running.get(AudioService.class.getName()).get();
    }

    /**
     * Runs the services the click started and then pauses, so the checks that follow see the
     * service's handling of the click.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        TestSupport.Services.runStarted();
        TestSupport.pause();
    }

    @Test
    public void tappedRowPlaysAndControlsFollow() {
        ScreenTestSupport.clickRow(activity, 0);
        assertTrue(service().isPlaying());
        assertEquals("Tone", text(R.id.track_title));
        // The total of 0:05 and the seek bar max of 5000 agree because the bar counts in
        // milliseconds.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(5000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View currentTime = activity.findViewById(R.id.time_current);
        // While paused, the elapsed time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, currentTime.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, currentTime.getVisibility());
    }

    @Test
    public void buttonsStopAndSeekBarDriveThePlayer() {
        ScreenTestSupport.clickRow(activity, 0);
        click(R.id.next);
        assertEquals("Sample", service().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Tone", service().getCurrentItem().title);
        click(R.id.pause);
        click(R.id.play);
        assertTrue(service().isPlaying());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 2000 ms then reads 0:02
        // in the elapsed time.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        TestSupport.pause();
        assertEquals(2000, service().getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        // A menu click does not go through click(), so the started services are run and the test
        // pauses by hand before checking the stop.
        shadowOf(activity).clickMenuItem(R.id.stop);
        TestSupport.Services.runStarted();
        TestSupport.pause();
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleIsSavedAndShownOnNextStart() {
        // The shuffle toggle is both sent to the service and stored, so a fresh launch shows
        // shuffle_mode_on checked.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());

        activity = ScreenTestSupport.launchWithList();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        // Rebuilds the options menu so the checked item reflects the mode just chosen.
        activity.invalidateOptionsMenu();
        TestSupport.pause();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void repeatCyclesIsSavedAndReachesTheService() {
        ScreenTestSupport.clickRow(activity, 0);
        // Each tap advances the mode, ONE_TRACK, then all tracks, then OFF, and every step
        // announces itself in a toast.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());

        // Choosing repeat all from the menu is stored, so the relaunched screen must show that
        // item checked.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        activity = ScreenTestSupport.launchWithList();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void refreshShowsProgressUntilTheManagerAnswers() {
        // Cleared so that the wait below matches the SAVED broadcast sent for this refresh.
        recorder.intents.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // During the refresh the menu item's action view is a ProgressBar, and it is removed once
        // SAVED arrives and the stored status reads SAVED.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        recorder.await(ScreenTestSupport.MANAGER + "PLAYLIST_SAVED");
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio457797_PlaylistManager.readStatus(activity));
    }

    @Test
    public void secondLaunchAndRecreationKeepTheRows() {
        // Destroys the first instance fully and starts again from the launcher intent, as a user
        // relaunch would.
        controller.pause().stop().destroy();
        Intent launcher = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        controller = Robolectric.buildActivity(Audio457797.class, launcher).setup();
        activity = ScreenTestSupport.awaitList(controller.get(), 3);

        ScreenTestSupport.clickRow(activity, 0);
        // After recreation the playing track's title comes back asynchronously, so it is awaited
        // before the pause button is checked.
        activity = ScreenTestSupport.awaitList(controller.recreate().get(), 3);
        TestSupport.awaitTrue(() -> "Tone".equals(text(R.id.track_title)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        // Nothing has been played yet, so the only possible answer is the no-current-track toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheRowOrWhatIsPlayingOrTheScreenTitle() throws Exception {
        // With nothing playing and no row chosen, the share text falls back to the screen title,
        // Audio.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Audio", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Context entry 4 on row 1 shares that row's title followed by its URL.
        ScreenTestSupport.chooseContextEntry(activity, 1, 4);
        assertEquals("Listening to Sample https://example.com/audio/sample.mp3",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Once a track plays, the menu share uses the playing title without a URL.
        ScreenTestSupport.clickRow(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pausingSavesStateAndRestartReloadsOrExpands() {
        ScreenTestSupport.clickRow(activity, 0);
        // Pausing the activity stores the player state and both indices, all 0 after tapping row
        // 0.
        controller.pause();
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals("Playing", prefs.getString("playerState", null));
        assertEquals(0, prefs.getInt("currentTrack", -1));
        assertEquals(0, prefs.getInt("listIndex", -1));

        recorder.intents.clear();
        // A plain stop and restart makes the playlist manager load the playlist again.
        controller.stop().restart();
        recorder.await(ScreenTestSupport.MANAGER + "PLAYLIST_LOADED");

        controller.stop();
        // commit writes synchronously, so the EXPANDED status is in place before the restart,
        // which then expands instead of loading.
        activity.getSharedPreferences("com.dorvavex.umdaiman.Audio457797.PlaylistManager", 0).edit().putString("STATUS", "EXPANDED").commit();
        recorder.intents.clear();
        controller.restart();
        recorder.await(ScreenTestSupport.MANAGER + "PLAYLIST_EXPANDED");
    }

    /**
     * Robolectric's showDialog prepares a dialog only when it creates it and keeps no managed
     * dialogs across recreation, so the live stream's info comes first and the recreated screen is
     * asked to show its dialog again, as Android's managed dialogs do.
     */
    @Test
    public void trackInfoShowsTheSectionsWithTextAndComesBackAfterRecreation() throws Exception {
        // Row 2's URI is pointed at a local server whose /7.html page supplies the stream stats;
        // the dialog must show the values 3 and 2 in the listeners line and Now Song in the title.
        TestSupport.Server server = new TestSupport.Server().serve("/7.html", "text/html",
                "<html><body>3,1,9,100,2,128,Now Song</body></html>".getBytes());
        Audio457797_PlaylistManager.getCurrentPlaylist().getItem(2).uri = server.url("/;stream");
        // Context entry 6 opens track info, and for the live item the title gets the server's
        // current song after a blank line.
        ScreenTestSupport.chooseContextEntry(activity, 2, 6);
        View info = awaitTrackInfo("Live radio\n\nNow Song");
        // Stopped once the dialog is up, as the stats have been read by then.
        server.stop();
        String stats = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(stats, stats.startsWith(activity.getString(R.string.metadata_status_online) + "\n" + activity.getString(R.string.metadata_current_listeners, 3, 2)));

        ScreenTestSupport.chooseContextEntry(activity, 0, 6);
        info = awaitTrackInfo("Tone");
        // Tone has no tags and the stream stats are cleared, so those sections are hidden while
        // the description shows.
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A one-second 440 Hz tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        // Gives Robolectric's retriever an artist tag for Sample's URL only, so the album stays
        // absent and its view hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("https://example.com/audio/sample.mp3", new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
        ScreenTestSupport.chooseContextEntry(activity, 1, 6);
        info = awaitTrackInfo("Sample");
        assertEquals("Someone", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.artist_line).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

        activity = controller.recreate().get();
        // The recreated screen does not bring the dialog back on its own, so id 2 is shown again,
        // and the restored fields must still give Sample and Someone.
        activity.showDialog(2);
        info = awaitTrackInfo("Sample");
        assertEquals("Someone", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
    }

    /** Waits for the track info dialog showing the title and returns its view. */
    private View awaitTrackInfo(String title) {
        // Earlier track info dialogs remain the latest dialog until the new one appears, so the
        // title check tells the new one apart.
        TestSupport.awaitTrue(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString()));
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void notificationSoundIsSetThroughThePermissionSteps() throws Exception {
        // Reported as mounted so the tone can be written under the notifications directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestSupport.Recorder ringtone = new TestSupport.Recorder("com.dorvavex.umdaiman.SetRingtoneService.RINGTONE_SET");
        // Write settings starts out denied, so confirming the dialog sends the user to the
        // manage-write-settings screen for a result.
        writeSettings(AppOpsManager.MODE_ERRORED);
        ScreenTestSupport.chooseContextEntry(activity, 0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.pause();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With the permission now allowed, returning RESULT_OK moves on to the storage permission
        // request, which uses request code 2.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests itself, so the grant is set and the
        // result delivered by hand.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        ringtone.await("com.dorvavex.umdaiman.SetRingtoneService.RINGTONE_SET");
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION);
        assertTrue(sound.getPath().contains(Environment.DIRECTORY_NOTIFICATIONS));
        try (InputStream asset = activity.getAssets().open("Audio457797_tone.wav")) {
            // The file set as the notification sound must hold exactly the bytes of the tone
            // asset.
            assertArrayEquals(readAll(asset), Files.readAllBytes(new File(sound.getPath()).toPath()));
        }

        // Entry 3 on the live stream in row 2 is refused with a toast naming the alarm sound.
        ScreenTestSupport.chooseContextEntry(activity, 2, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    /**
     * Copies the stream to its end in 4096-byte chunks, stopping when read returns -1.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    @Test
    public void detachedListDropsItsAdapter() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Removing the list from its parent must clear its adapter.
        assertTrue(list instanceof DetachingRecyclerView);
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideAppliesTheConfiguration() throws Exception {
        // Reads the decodeFormat field by reflection with access forced, to check that the app's
        // Glide configuration chose PREFER_ARGB_8888.
        java.lang.reflect.Field format = com.bumptech.glide.Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertSame(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888,
                format.get(com.bumptech.glide.Glide.get(RuntimeEnvironment.getApplication())));
    }
}
