package com.dorvavex.umdaiman;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the screen the way Android does, with the services it binds running.
 */
final class ScreenTestSupport {
    private ScreenTestSupport() {
    }

    static Audio457797 launch() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Audio457797_PlaylistManager.setCurrentPlaylist(null);
        app.deleteFile("Audio457797_playlist.json");
        TestSupport.Services.bindable(AudioService.class, new Intent("com.dorvavex.umdaiman.audio.action.START", null, app, AudioService.class));
        TestSupport.Services.bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Audio457797.class, launcher).setup().get();
    }
}
