/*
 * Maps each LogLevel to the android.util.Log call of matching priority, always under the one tag.
 */
package com.developer.utsav.magnetdownloader3.helper;

import android.util.Log;

/**
 * The app's progress log, on android.util.Log under one tag.
 */
public final class Logger {

    private static final String TAG = "MagnetDownloader";

    /**
     * e is the level of the screens' lifecycle calls, logged as verbose.
     */
    public enum LogLevel {
        DEBUG, INFO, WARN, ERROR, e
    }

    public static void log(LogLevel level, String message) {
        switch (level) {
            case DEBUG:
                Log.d(TAG, message);
                break;
            case INFO:
                Log.i(TAG, message);
                break;
            case WARN:
                Log.w(TAG, message);
                break;
            case ERROR:
                Log.e(TAG, message);
                break;
            // Every value without its own case, which in LogLevel is only e, is logged at verbose
            // priority.
            default:
                Log.v(TAG, message);
                break;
        }
    }
}
