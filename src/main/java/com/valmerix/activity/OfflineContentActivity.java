package com.valmerix.activity;

/**
 * The user's downloads for offline viewing: a plain screen with its title.
 */
public class OfflineContentActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        return "Downloads";
    }
}
