package com.valmerix.activity;

import android.os.Bundle;

import androidx.preference.PreferenceManager;

/**
 * The user's notifications: a plain screen with its title. Opening it stores notification_viewed,
 * which ends the home screen's "1" teaser on the bell.
 */
public class NotificationActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        return "Notifications";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("notification_viewed", true).apply();
    }
}
