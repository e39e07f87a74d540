package com.valmerix.activity;

/**
 * Creating a course of one's own: a plain screen with its title.
 */
public class CreateCourseActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        return "Create a Course";
    }
}
