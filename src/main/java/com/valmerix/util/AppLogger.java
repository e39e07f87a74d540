package com.valmerix.util;

import android.util.Log;

/**
 * Writes the app's diagnostic messages to the Android log.
 */
public class AppLogger {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }
}
