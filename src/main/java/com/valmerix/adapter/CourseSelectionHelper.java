package com.valmerix.adapter;

import com.valmerix.datamodels.Course;

/**
 * The course picks of the join screens: the number of courses picked, kept across the screens
 * and reset to 0 when they close or enrol, and the unselect mark of a course.
 */
public class CourseSelectionHelper {
    private static int selectionCount;

    public static void setSelectionCount(int count) {
        selectionCount = count;
    }

    /** Clears the picked mark of a course, so the course lists show it unpicked. */
    public static void unselectCourse(Course course) {
        course.setFlag(false);
    }
}
