package com.valmerix.activity;

/**
 * Questions the user marked for review: a plain screen with its title.
 */
public class MarkedForReviewActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        return "Marked for Review";
    }
}
