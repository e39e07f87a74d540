package com.valmerix.activity;

/**
 * Tests the user has not attempted yet: a plain screen with its title.
 */
public class UnAttemptedTestActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        return "Unattempted Tests";
    }
}
