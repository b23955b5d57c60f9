/*
 * Initialises ConnectivityChecker once per process, before the app's activities and services are
 * created.
 */
package com.dorvavex.umdaiman;

import android.app.Application;

public class AudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.init(this);
    }
}
