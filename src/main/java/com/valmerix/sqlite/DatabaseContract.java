package com.valmerix.sqlite;

import android.net.Uri;

/**
 * Offline store: course details (the table of CourseContract), contents (con_id,
 * content_string), tests (quiz_guid, test_string) and course lists (the table of
 * CoursesContract).
 */
public final class DatabaseContract {

    public static final class CourseEntry {
        public static final Uri CONTENT_URI = CourseContract.CourseEntry.CONTENT_URI;
    }

    public static final class ContentEntry {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AppContentProvider.BASE_URI, "content");
    }

    public static final class TestEntry {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AppContentProvider.BASE_URI, "tests");
    }

    public static final class CoursesContract {
        public static final Uri CONTENT_URI = com.valmerix.sqlite.CoursesContract.ListEntry.CONTENT_URI;
    }
}
