package com.valmerix.activity;

/**
 * The user's daily study streaks: a plain screen with its title.
 */
public class StreakDetailsActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        return "Streaks";
    }
}
