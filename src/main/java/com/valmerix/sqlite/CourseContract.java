package com.valmerix.sqlite;

import android.net.Uri;

/**
 * Cached course details: one row per course (course_id, course_string = JSON of
 * CourseDetailsObject, course_date); CONTENT_URI/&lt;courseId&gt; is the row of one course.
 */
public final class CourseContract {

    public static final class CourseEntry {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AppContentProvider.BASE_URI, "course");
    }
}
