package com.valmerix;

import android.app.Application;

import com.facebook.FacebookSdk;

/**
 * The app process: starts the Facebook SDK (ids in the manifest's meta-data) before any screen
 * logs app events, as the SDK's init provider does in a merged-manifest build.
 */
public class ValmerixApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(this);
    }
}
