/*
 * Starts the screen through Robolectric with its services already created and bindable, then waits
 * for rows and acts on them. launch stubs the media player, clears the manager's static playlist
 * and registers the AudioService and AudioCacheService binds before building the activity, so
 * binds made during setup reach real instances. chooseContextEntry and clickRow act on one row and
 * then run the looper, and clickRow also starts queued services, so their effects are in place
 * before the caller checks.
 */
package com.dorvavex.umdaiman;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the screen the way Android does, with the services it binds running, and picks entries of
 * a row's context menu.
 */
final class ScreenTestSupport {
    /**
     * Broadcast prefixes for the manager and the player; DownloadEntriesTest records PLAYER +
     * "STATE_CHANGED".
     */
    static final String MANAGER = "com.dorvavex.umdaiman.Audio457797.PlaylistManager.broadcast.";
    static final String PLAYER = "com.dorvavex.umdaiman.broadcast.";

    private ScreenTestSupport() {
    }

    /** Launches the screen on a fresh process state; the list fills once the manager answers. */
    static ActivityController<Audio457797> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Every data source reports a 5000 ms duration and no preparation delay, so playback can
        // prepare without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Clearing the static playlist makes the screen load the saved file rather than reuse one
        // left by an earlier test.
        Audio457797_PlaylistManager.setCurrentPlaylist(null);
        // The binds are registered before setup(), because setup runs the activity's start, which
        // may bind at once.
        TestSupport.Services.bindable(AudioService.class, new Intent("com.dorvavex.umdaiman.audio.action.START", null, app, AudioService.class));
        TestSupport.Services.bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        // Builds the activity from the package's launcher intent, as the home screen would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Audio457797.class, launcher).setup();
    }

    /** Launches the screen and waits until its list shows the three tracks of the arrays. */
    static Audio457797 launchWithList() {
        return awaitList(launch().get(), 3);
    }

    static Audio457797 awaitList(Audio457797 activity, int rows) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Polls, starting queued services as it goes, until exactly the given number of rows
        // exists, and fails after ten seconds.
        TestSupport.awaitTrue(() -> list.getChildCount() == rows);
        return activity;
    }

    /** Builds the row's context menu as Android does and selects its entry of the group. */
    static void chooseContextEntry(Audio457797 activity, int row, int group) throws Exception {
        // The internal ContextMenuBuilder is made through reflection, so the row fills a real menu
        // as it would on a long press.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // group is a menu group ID, not an index, and the first item in that group is chosen.
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                TestSupport.pause();
                return;
            }
        }
        // Reached only when the row's menu has no item in the group.
        throw new AssertionError("no entry of group " + group);
    }

    static void clickRow(Audio457797 activity, int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        // The click may start services, so runStarted creates them and delivers their intents.
        TestSupport.Services.runStarted();
        TestSupport.pause();
    }
}
