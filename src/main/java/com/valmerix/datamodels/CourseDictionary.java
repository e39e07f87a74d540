/*
 * Wraps the enrolled-course list; getPurchasedCourses returns that list itself, or null when it
 * was never filled.
 */
package com.valmerix.datamodels;

import java.util.ArrayList;

/**
 * The signed-in user's enrolled courses.
 */
public class CourseDictionary {
    private ArrayList<Course> purchasedCourses;

    public ArrayList<Course> getPurchasedCourses() {
        return purchasedCourses;
    }
}
