package com.valmerix.activity;

/**
 * The user's saved content: a plain screen with its title.
 */
public class SavedListActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        return "My Saved List";
    }
}
