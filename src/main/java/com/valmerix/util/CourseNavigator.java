/*
 * Builds explicit intents for the course, test and user-profile screens and starts them from the
 * caller's context, putting each argument under the extra key that screen reads; the static
 * methods share no state and can be called in any order.
 */
package com.valmerix.util;

import android.content.Context;
import android.content.Intent;

import com.valmerix.activity.CourseActivity;
import com.valmerix.activity.TestActivity;
import com.valmerix.activity.UserProfileActivity;

/**
 * Opens the course, test and profile screens with the extras they read.
 */
public class CourseNavigator {

    /** From CourseActivity itself the intent arrives in onNewIntent (single top). */
    public static void openCourse(Context context, String courseId) {
        // Because of SINGLE_TOP, a course opened from a course page replaces what that page shows
        // instead of stacking a second page; relatedCoursesTapOpensCourse checks this.
        context.startActivity(new Intent(context, CourseActivity.class)
                .putExtra("courseId", courseId)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    public static void openUserProfile(Context context, String userId) {
        context.startActivity(new Intent(context, UserProfileActivity.class)
                .putExtra("userId", userId));
    }

    /**
     * position goes in as an int extra, so the reader must use getIntExtra; the other four are
     * string extras.
     */
    public static void openTest(Context context, String quizGuid, String subCourseId, String courseId, String docsVideosList, int position) {
        context.startActivity(new Intent(context, TestActivity.class)
                .putExtra("quizGuid", quizGuid)
                .putExtra("subCourseId", subCourseId)
                .putExtra("courseId", courseId)
                .putExtra("docsVideosList", docsVideosList)
                .putExtra("position", position));
    }
}
