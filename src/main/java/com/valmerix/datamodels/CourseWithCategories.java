/*
 * Carries the searchCourseWithCategories answer: two lists Gson fills from the JSON fields of the
 * same names, each null if absent.
 */
package com.valmerix.datamodels;

import java.util.ArrayList;

/**
 * Courses and categories that match a search.
 */
public class CourseWithCategories {
    private ArrayList<Course> courses;
    private ArrayList<Category> categories;

    public ArrayList<Course> getCourses() {
        return courses;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }
}
