package com.valmerix.activity;

/**
 * Tests recommended to the user: a plain screen with its title.
 */
public class RecommendedTestActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        return "Recommended Tests";
    }
}
