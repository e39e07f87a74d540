package com.valmerix.activity;

/**
 * The user's study time: a plain screen with its title.
 */
public class TimeTrackingActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        return "Time Tracking";
    }
}
