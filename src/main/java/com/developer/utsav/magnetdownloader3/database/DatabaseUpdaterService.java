/*
 * Owns one AppDatabaseUpdater for the service's lifetime: it is created with the service, started
 * or woken on each start request, and stopped when the service is destroyed.
 */
package com.developer.utsav.magnetdownloader3.database;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs AppDatabaseUpdater's checks while the app is in use; SplashActivity starts it, and the
 * updater stops it when cancelled (a finished check leaves it running). Starting it again wakes a
 * sleeping check.
 */
public final class DatabaseUpdaterService extends Service {

    AppDatabaseUpdater updater;

    @Override
    public void onCreate() {
        super.onCreate();
        updater = new AppDatabaseUpdater(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (updater.running) {
            updater.wakeUp();
        } else {
            updater.start();
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        // SplashActivity's next startService call does.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        updater.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
