package com.valmerix.activity;

/**
 * Popular dynamic tests: a plain screen with its title.
 */
public class DynamicPopularTestActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        return "Popular Tests";
    }
}
