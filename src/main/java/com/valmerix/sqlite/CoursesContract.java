package com.valmerix.sqlite;

import android.net.Uri;

/**
 * Cached course lists: one row per list (list_name such as "enrolled_courses" or
 * "infinity_data", list_string = JSON of the courses); CONTENT_URI/&lt;list name&gt; is one list.
 */
public final class CoursesContract {

    public static final class ListEntry {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AppContentProvider.BASE_URI, "lists");
    }
}
