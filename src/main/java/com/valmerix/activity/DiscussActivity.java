package com.valmerix.activity;

/**
 * The user's discussions and messages: a plain screen with its title.
 */
public class DiscussActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        return "Discuss";
    }
}
