package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics (not available here): same package and class name, only the
 * members the app calls; values are written to the Android log.
 */
public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String id) {
        Log.i("FirebaseCrashlytics", "userId=" + id);
    }

    public void setCustomKey(String key, String value) {
        Log.i("FirebaseCrashlytics", key + "=" + value);
    }
}
