package com.valmerix.datamodels;

import java.util.ArrayList;

/**
 * A course with its contents and sub-courses; also the cached row of the course screen.
 */
public class CourseDetailsObject {
    private Course courseDetails;
    private ArrayList<CourseContentList> courseContentList;
    private ArrayList<Course> subCourses;
    /** When the cached copy was fetched, "MM/dd/yyyy hh:mm:ss a" (Locale.US). */
    private String lastUpdateTime;

    public Course getCourseDetails() {
        return courseDetails;
    }

    public ArrayList<CourseContentList> getCourseContentList() {
        return courseContentList;
    }

    public ArrayList<Course> getSubCourses() {
        return subCourses;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
