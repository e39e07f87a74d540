package com.valmerix.adapter;

import android.content.Context;

import com.valmerix.datamodels.Course;
import com.valmerix.util.CourseNavigator;

import java.util.ArrayList;

/**
 * The sub-courses of a course, one row each; a tap opens that sub-course.
 */
public class SubCourseAdapter extends CourseListAdapter {

    /** isEnrolled and courseId (the parent course) are taken as the course screen passes them; nothing shown depends on them. */
    public SubCourseAdapter(final Context context, final ArrayList<Course> subCourses, boolean isEnrolled, String courseId) {
        super(false, subCourses, (view, position) -> CourseNavigator.openCourse(context, subCourses.get(position).getCourseId()));
    }
}
