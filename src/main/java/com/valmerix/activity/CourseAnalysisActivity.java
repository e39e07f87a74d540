package com.valmerix.activity;

/**
 * The user's analysis of a course (extras courseId, courseName): a plain screen with its title.
 */
public class CourseAnalysisActivity extends ScreenActivity {
    @Override
    protected CharSequence screenTitle() {
        return "Course Analysis";
    }
}
