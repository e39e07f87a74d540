package com.valmerix.activity;

/**
 * A course author's profile (CourseNavigator.openUserProfile): a plain screen with its title.
 */
public class UserProfileActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        return "Profile";
    }
}
