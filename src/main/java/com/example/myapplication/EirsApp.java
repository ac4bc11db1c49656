/*
 * Starts the offline sync manager singleton when the application process starts.
 */
package com.example.myapplication;

import android.app.Application;

public class EirsApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        OfflineSyncManager.getInstance(this).start();
    }
}
