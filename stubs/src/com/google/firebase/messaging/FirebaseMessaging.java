package com.google.firebase.messaging;

import android.util.Log;

/**
 * Stand-in for Firebase Cloud Messaging (not available here): same package and class name, only
 * the members the app calls; calls are written to the Android log.
 */
public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Drops this device's push token (at logout). */
    public void deleteToken() {
        Log.i("FirebaseMessaging", "deleteToken");
    }
}
